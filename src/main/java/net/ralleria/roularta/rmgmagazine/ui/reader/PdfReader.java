/*
 * Opens the merged PDF of a publication's magazine layout in whatever app handles application/pdf,
 * then logs the opening to Firebase as a pdf edition. The file is found under the publication's
 * folder through LAYOUT_FOLDER and PDF_NAME. There is one shared instance; its publication and
 * activity must be set through BaseReader before open is called.
 */
package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;

/**
 * Opens a downloaded magazine layout, pdfmerged.pdf, in the device's PDF viewer.
 */
public class PdfReader extends BaseReader {
    private static final PdfReader instance = new PdfReader();

    public static PdfReader getInstance() {
        return instance;
    }

    @Override
    public void open() {
        // Copied into locals so the posted UI task uses the values current at this call, even if
        // the shared instance is given another publication meanwhile.
        final Publication publication = this.publication;
        final Activity activity = this.activity;
        File pdf = new File(Utils.Publication.getPublicationFolder(publication.getPublicationKey()),
                DownloadMagazineLayout.LAYOUT_FOLDER + "/" + DownloadMagazineLayout.PDF_NAME);
        // The authority is the package name plus .fileprovider. It must match a provider declared
        // in the manifest, and the file must lie under a path that provider exposes, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pdf);
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting the viewer and logging are posted to the UI thread, so open can be called from
        // any thread.
        activity.runOnUiThread(() -> {
            activity.startActivity(intent);
            FirebaseController.getInstance().editionOpen(publication, publication.getPublicationDate(), "pdf", publication.getPublicationDate(), "");
        });
    }
}
