/*
 * Starts the Twixl reader activity for a publication through TwixlIntent with the reader key, then
 * logs the opening to Firebase as sol on phones and tol otherwise. There is one shared instance;
 * its publication and activity are set through BaseReader before open is called.
 */
package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.app.AlertDialog;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.ui.activities.Intent.TwixlIntent;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Opens a downloaded tablet layout in the Twixl reader, once the reader's licence key is accepted.
 */
public class TwixlReader extends BaseReader {
    private static final TwixlReader instance = new TwixlReader();

    public static TwixlReader getInstance() {
        return instance;
    }

    @Override
    public void open() {
        // Copied into locals so the posted task keeps this call's publication and activity.
        final Publication publication = this.publication;
        final Activity activity = this.activity;
        activity.runOnUiThread(() -> {
            // Any RuntimeException from building the intent or starting the activity is shown in
            // an alert with its message, and the Firebase event is then skipped.
            try {
                activity.startActivity(new TwixlIntent(activity, Constants.TWIXL_READER_KEY, publication, false));
                FirebaseController.getInstance().editionOpen(publication, publication.getPublicationDate(),
                        Utils.isPhone(activity) ? "sol" : "tol", publication.getPublicationDate(), "");
            } catch (RuntimeException e) {
                new AlertDialog.Builder(activity).setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }
}
