/*
 * Opens the old app's database through MySQLiteHelper and turns every row of its cover table into
 * a Publication. Each column is read by name. Flag columns that held a link are turned into
 * booleans through isSet, and isESingles is read as an integer. The database is closed before the
 * list is returned, whether or not the read succeeds.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

/**
 * Reads the covers that the old app kept in its cover table.
 */
public class DatabaseHandler {
    private final MySQLiteHelper helper;

    public DatabaseHandler(Context context) {
        helper = new MySQLiteHelper(context);
    }

    public ArrayList<Publication> getAllOldCovers() {
        ArrayList<Publication> covers = new ArrayList<>();
        // Each call opens its own readable database. The cursor closes first through
        // try-with-resources, then the database closes in finally.
        SQLiteDatabase database = helper.getReadableDatabase();
        try (Cursor cursor = database.query("cover_tbl", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The row's price goes into the constructor, and the second argument is left null.
                Publication publication = new Publication(text(cursor, "price"), null);
                publication.setPublicationKey(text(cursor, "publicationKey"));
                publication.setEditionCode(text(cursor, "editionCode"));
                publication.setNr(text(cursor, "nr"));
                publication.setCover(text(cursor, "cover"));
                publication.setDate(text(cursor, "date"));
                publication.setPublicationDate(text(cursor, "publicationDate"));
                publication.setMagazineName(text(cursor, "title"));
                String aantalTar = text(cursor, "aantal_tar");
                // An empty or null count becomes 0; a non-numeric value throws
                // NumberFormatException.
                publication.setAantalTar(aantalTar == null || aantalTar.isEmpty() ? 0 : Integer.parseInt(aantalTar));
                publication.setPdf(isSet(text(cursor, "pdf")));
                publication.setOtl(isSet(text(cursor, "otl")));
                // Only the value 1 marks an extra edition; 0 or any other number gives false.
                publication.setExtra(cursor.getInt(cursor.getColumnIndexOrThrow("isESingles")) == 1);
                covers.add(publication);
            }
        } finally {
            database.close();
        }
        return covers;
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, which
        // aborts the whole read.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** The old app kept a layout's link, or "0" or nothing when the layout did not exist. */
    private static boolean isSet(String value) {
        // For example, "0", "" and null all give false, while a stored link gives true.
        return value != null && !value.isEmpty() && !value.equals("0");
    }
}
