/*
 * Checks the start-up conversion of the old app's downloads. The test writes rows into the
 * MySQLiteHelper cover table and empty files under the old app's external folder, then starts the
 * home screen. It waits until the old folder is gone and an activity has been started. It then
 * checks where each set of files landed in the cache folder, that all saved dates were kept and
 * that HomeActivity was started again.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;

import java.io.File;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class OldAppMagazinesConverterTest extends AppTestCase {

    /**
     * Inserts one cover_tbl row; only the key and the date differ between calls.
     */
    private static void cover(SQLiteDatabase database, String key, String date) {
        ContentValues values = new ContentValues();
        values.put("publicationKey", key);
        values.put("publicationDate", date);
        values.put("editionCode", "DB");
        values.put("title", "Le magazine");
        values.put("pdf", "1");
        values.put("otl", "1");
        values.put("aantal_tar", "2");
        values.put("isESingles", 0);
        database.insert("cover_tbl", null, values);
    }

    @Test
    public void theOldAppsDownloadsAreConvertedAtStart() {
        SQLiteDatabase database = new MySQLiteHelper(app).getWritableDatabase();
        cover(database, "DBMAG20261203", "20261203");
        cover(database, "DBMAG20261126", "20261126");
        cover(database, "DBMAG20261119", "20261119");
        database.close();
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/be.appsolution.datanewsfr.tablet/.DB/pdf");
        // A merged PDF plus a twixl plist make the first edition present in both the magazine and
        // the tablet layouts.
        Utils.createEmptyFile(new File(old, "DBMAG20261203/pdfmerged.pdf"));
        Utils.createEmptyFile(new File(old, "DBMAG20261203/twixl/publication.plist"));
        // A magazine layout that was still downloading: both of its parts are kept.
        Utils.createEmptyFile(new File(old, "DBMAG20261126/1.zip"));
        Utils.createEmptyFile(new File(old, "DBMAG20261126/2.zip"));
        // One whose first part is missing gets no marker, so it is downloaded again.
        Utils.createEmptyFile(new File(old, "DBMAG20261119/2.zip"));

        HomeActivity activity = startHome();
        // The conversion finishes after start-up, so the test waits for the old folder to
        // disappear and for a started activity to be queued.
        waitUntil(() -> !old.exists() && shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(Utils.Publication.magazineVersionIsPresent("DBMAG20261203"));
        assertTrue(Utils.Publication.tabletVersionIsPresent("DBMAG20261203"));
        File parts = new File(Constants.CACHE_FOLDER_NAME, "pdf/DBMAG20261126/MAGAZINE_LAYOUT");
        // Both zip parts are moved into MAGAZINE_LAYOUT, along with the .end_download.txt marker.
        assertTrue(new File(parts, "1.zip").exists() && new File(parts, "2.zip").exists() && new File(parts, ".end_download.txt").exists());
        assertFalse(new File(Constants.CACHE_FOLDER_NAME, "pdf/DBMAG20261119/MAGAZINE_LAYOUT/.end_download.txt").exists());
        // All three cover rows become saved dates, including the one whose layout will be
        // downloaded again.
        assertEquals(3, SavePublicationDate.readFromJson().size());
        // After converting, the app starts HomeActivity again.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
