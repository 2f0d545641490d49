/*
 * Runs whole edition downloads from the kiosk against the test server. It checks the files left in
 * each publication folder, the recorded status messages, the saved dates and the analytics events.
 * tapPublication opens the newest date with a subscription, registers the recorder observer and
 * then taps one edition. The recorder keeps each StatusPublication, and when cancelKey is set it
 * asks for that edition to be cancelled on every status. That is how the cancel test stops a
 * download midway.
 */
package net.ralleria.roularta.rmgmagazine.webservices.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication.PublicationItemStatusObservable.StatusPublication;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.ReadPublicationDialog;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class DownloadTest extends AppTestCase {
    /**
     * Thread-safe list, since the test reads it while statuses may still be arriving.
     */
    private final List<StatusPublication> messages = new CopyOnWriteArrayList<>();
    private String cancelKey;
    /**
     * Every status is recorded. With cancelKey set, each status also re-requests the cancel, so
     * the request lands once the download has reported.
     */
    private final Observer recorder = (observable, message) -> {
        messages.add((StatusPublication) message);
        if (cancelKey != null) DownloadMagazineLayout.addPublicationToListOfPublicationToCancel(cancelKey);
    };

    /** Opens the newest date in the kiosk and taps its publication at the position. */
    private HomeActivity tapPublication(int position) {
        // The subscription number makes the date click open the editions instead of an offer.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
        waitUntil(() -> grid.getAdapter() instanceof PublicationAdapter);
        // The observer is added only after the date opens, so messages starts with the tapped
        // edition's first status.
        app.getPublicationItemStatusObservable().addObserver(recorder);
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
        return activity;
    }

    /**
     * Folder of one layout, such as TWIXL_LAYOUT or MAGAZINE_LAYOUT, inside the publication's
     * folder.
     */
    private static File layout(String key, String layout) {
        return new File(Utils.Publication.getPublicationFolder(key), layout);
    }

    @Test
    public void aTapDownloadsTheTabletLayoutThatEndsAtTheRefusedLicence() {
        tapPublication(0);
        idle();
        // The read choice dialog is the most recently shown dialog.
        ReadPublicationDialog choice = (ReadPublicationDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertTrue(app.inReadDialog);
        choice.findViewById(R.id.read_tablet_layout).performClick();
        // The download ends with the layout present and a licence alert shown. The wait needs
        // both.
        waitUntil(() -> Utils.Publication.tabletVersionIsPresent("DBMAG20261210") && ShadowAlertDialog.getLatestAlertDialog() != null);

        File folder = layout("DBMAG20261210", "TWIXL_LAYOUT");
        // .end_download.txt marks a finished download, the same marker the conversion test
        // expects.
        assertTrue(new File(folder, ".end_download.txt").exists());
        assertTrue(new File(folder, "twixl/publication.plist").exists());
        assertEquals(app.getString(R.string.downloading), messages.get(0).message);
        assertTrue(messages.get(messages.size() - 1).lastMessage);
        assertEquals("Twixl reader licence key refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Starting home again reads the saved dates back, and the downloaded date comes first.
        startHome();
        assertEquals("20261210", SavePublicationDate.readFromJson().get(0).getDate());
    }

    @Test
    public void theMagazineLayoutIsJoinedIntoOnePdfThatOpens() throws Exception {
        SharedPreferencesManager.setMagazinePreference(app, Reader.MAGAZINE);
        HomeActivity activity = tapPublication(1);
        waitUntil(() -> Utils.Publication.magazineVersionIsPresent("DBPLUS20261210"));
        // Expected bytes are the stub parts 1.pdf and 2.pdf joined in order. pdfmerged.pdf must
        // match them byte for byte.
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        for (int i = 1; i <= 2; i++) {
            parts.write(Files.readAllBytes(new File("stubs/data/publications/DBPLUS20261210/magazine/" + i + "/" + i + ".pdf").toPath()));
        }
        assertArrayEquals(parts.toByteArray(), Files.readAllBytes(new File(layout("DBPLUS20261210", "MAGAZINE_LAYOUT"), "pdfmerged.pdf").toPath()));
        // The reader opens only after the merge, so the ACTION_VIEW intent is awaited.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("2026-50", lastEvent("EditionDownload").getString("dl_dwl_publication"));
        assertEquals("DBPLUS20261210", lastEvent("EditionOpen").getString("dl_art_print_edition"));

        // A second tap reads the same file again, without fetching or unpacking it.
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(Utils.Publication.magazineVersionIsPresent("DBPLUS20261210"));
    }

    /**
     * Scans all logged events and keeps the last bundle with this name, or returns null when none
     * was logged.
     */
    private Bundle lastEvent(String name) {
        Bundle found = null;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (event.first.equals(name)) found = event.second;
        }
        return found;
    }

    /**
     * Shared by the cancel and failure tests. However the download stops, its layout folder must
     * be gone, the last status must be flagged last and no date may be kept.
     */
    private void assertAStoppedDownloadLeavesNothing() {
        tapPublication(1);
        waitUntil(() -> !DownloadMagazineLayout.isThereCurrentDownloadOfPublication("DBPLUS20261210"));
        assertFalse(layout("DBPLUS20261210", "MAGAZINE_LAYOUT").exists());
        assertTrue(messages.get(messages.size() - 1).lastMessage);
        assertTrue(SavePublicationDate.readFromJson().isEmpty());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFiles() {
        SharedPreferencesManager.setMagazinePreference(app, Reader.MAGAZINE);
        // The cancel is requested from the first recorded status on.
        cancelKey = "DBPLUS20261210";
        assertAStoppedDownloadLeavesNothing();
    }

    @Test
    public void aFailedDownloadLeavesNothingBehind() {
        // The second zip gets a null response, so fetching that part fails.
        server.setResponse("publications/DBPLUS20261210/2.zip", null);
        SharedPreferencesManager.setMagazinePreference(app, Reader.MAGAZINE);
        assertAStoppedDownloadLeavesNothing();
    }

    @Test
    public void deletingAPublicationRemovesItsFilesBookmarksAndKeptDate() {
        SharedPreferencesManager.setMagazinePreference(app, Reader.MAGAZINE);
        HomeActivity activity = tapPublication(1);
        waitUntil(() -> Utils.Publication.magazineVersionIsPresent("DBPLUS20261210") && !SavePublicationDate.readFromJson().isEmpty());
        // Writes the bookmark flag straight into rmg_preferences, under magazineBookmark_ plus the
        // key. isMagazineBookmark is checked against it after the delete.
        SharedPreferences preferences = app.getSharedPreferences("rmg_preferences", 0);
        preferences.edit().putBoolean("magazineBookmark_DBPLUS20261210", true).apply();

        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        // The cross comes from the cell the adapter built, and it is visible because the edition
        // is downloaded.
        View cross = ((PublicationAdapter) grid.getAdapter()).getAdapterViews().get(1).findViewById(R.id.delete_content_cross);
        assertEquals(View.VISIBLE, cross.getVisibility());
        cross.performClick();
        // Confirms the delete in the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs both the folder gone and deletingPublication cleared, so the delete has
        // finished.
        waitUntil(() -> !layout("DBPLUS20261210", "MAGAZINE_LAYOUT").exists() && !app.deletingPublication);
        assertFalse(SharedPreferencesManager.isMagazineBookmark(app, "DBPLUS20261210"));
        assertTrue(SavePublicationDate.readFromJson().isEmpty());

        // Downloading the whole date again opens no reader, though the PDF reader kept this edition.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.download_all_button).performClick();
        // Waits for the file and for the edition to leave DownloadGlobal's pool. The whole
        // download has then ended before checking that no reader was started.
        waitUntil(() -> Utils.Publication.magazineVersionIsPresent("DBPLUS20261210") && !DownloadGlobal.isInPool("DBPLUS20261210"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
