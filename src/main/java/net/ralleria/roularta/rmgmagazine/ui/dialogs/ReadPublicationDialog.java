/*
 * Shows a two-button dialog for one publication: the tablet layout (labelled as the smartphone
 * layout on phones) or the magazine layout. The chosen layout goes to the listener together with a
 * new download object for it. RMGApplication's inReadDialog flag is true while the dialog is
 * shown, and its show and dismiss listeners set and clear it. A choice is dropped when a download
 * of that layout for the same publication key is already reported as running.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ListenerAdapterTabletMagazine;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

/**
 * Asks which layout of a publication to read when the settings leave the choice open.
 */
public class ReadPublicationDialog extends AppCompatDialog {
    private final Activity activity;
    private final PublicationDate publicationDate;
    private final Publication publication;
    private final ListenerAdapterTabletMagazine listener;

    public ReadPublicationDialog(Activity activity, PublicationDate publicationDate, Publication publication, ListenerAdapterTabletMagazine listener) {
        super(activity);
        this.activity = activity;
        this.publicationDate = publicationDate;
        this.publication = publication;
        this.listener = listener;
        // The flag is set on show rather than in the constructor, so it is true only while the
        // dialog is on screen. The dismiss listener also runs when the dialog is cancelled, so the
        // flag is cleared either way.
        setOnShowListener(dialog -> RMGApplication.getInstance().inReadDialog = true);
        setOnDismissListener(dialog -> RMGApplication.getInstance().inReadDialog = false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_publication_dialog);
        Button tablet = findViewById(R.id.read_tablet_layout);
        // Only the label changes on phones; the button still starts a DownloadTabletLayout.
        if (Utils.isPhone(activity)) tablet.setText(R.string.smartphone_layout);
        tablet.setOnClickListener(v -> {
            // The dialog closes even when the choice is then dropped because a download is
            // running.
            dismiss();
            // A new DownloadTabletLayout is made and passed on only when none is reported running
            // for this publication key; otherwise the tap does nothing more.
            if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey()))
                listener.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, activity));
        });
        findViewById(R.id.read_magazine_layout).setOnClickListener(v -> {
            dismiss();
            // Same rule for the magazine layout, checked through DownloadMagazineLayout.
            if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey()))
                listener.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, activity));
        });
    }
}
