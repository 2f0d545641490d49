package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.reader.BaseReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfReader;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Downloads the magazine layout's parts, 1.zip to N.zip (N is the publication's aantalTar),
 * unpacks them, then joins the PDF parts they hold (1.pdf to N.pdf), in order, into pdfmerged.pdf.
 */
public class DownloadMagazineLayout extends DownloadGlobal {
    public static final String LAYOUT_FOLDER = "MAGAZINE_LAYOUT";
    public static final String PDF_NAME = "pdfmerged.pdf";
    private static final Set<String> publicationsToCancel = ConcurrentHashMap.newKeySet();

    public DownloadMagazineLayout(PublicationDate publicationDate, Publication publication, Activity activity) {
        super(publicationDate, publication, activity, LAYOUT_FOLDER);
    }

    public static boolean isThereCurrentDownloadOfPublication(String publicationKey) {
        return poolOfDownloadPublicationMagazine.contains(publicationKey);
    }

    /** The running download stops at its next read, removes its files and sends its last message. */
    public static void addPublicationToListOfPublicationToCancel(String publicationKey) {
        if (isThereCurrentDownloadOfPublication(publicationKey)) publicationsToCancel.add(publicationKey);
    }

    @Override
    protected boolean isTabletLayout() {
        return false;
    }

    @Override
    protected Set<String> publicationsToCancel() {
        return publicationsToCancel;
    }

    @Override
    protected void download() throws IOException {
        // A layout that was joined before goes straight to its reader.
        if (Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) return;
        int parts = publication.getAantalTar();
        // Parts that were downloaded before (by the old app too) are only unpacked.
        if (!new File(layoutFolder, ".end_download.txt").exists()) {
            for (int i = 1; i <= parts; i++) {
                downloadFile(i + ".zip", new File(layoutFolder, i + ".zip"), (i - 1) * 100 / parts, i * 100 / parts);
            }
            Utils.createEmptyFile(new File(layoutFolder, ".end_download.txt"));
        }
        for (int i = 1; i <= parts; i++) {
            File zip = new File(layoutFolder, i + ".zip");
            unzip(zip, layoutFolder);
            zip.delete();
        }
        Utils.createEmptyFile(new File(layoutFolder, ".end_extraction.txt"));

        try (OutputStream merged = new FileOutputStream(new File(layoutFolder, PDF_NAME))) {
            for (int i = 1; i <= parts; i++) {
                File part = new File(layoutFolder, i + ".pdf");
                Files.copy(part.toPath(), merged);
                part.delete();
            }
        }
        Utils.createEmptyFile(new File(layoutFolder, ".end_fusion.txt"));
    }

    @Override
    protected BaseReader reader() {
        return PdfReader.getInstance();
    }
}
