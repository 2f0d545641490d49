/*
 * Opens the SQLite file DBDB.db at schema version 12. When that file is first created, it builds
 * the single cover_tbl table of issue records, with text columns for codes, keys, paths and price
 * and integer columns used as flags.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DBDB.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file and calls onUpgrade
     * when the stored one is lower.
     */
    private static final int DATABASE_VERSION = 12;

    private static final String COVER_TBL = "cover_tbl";

    private static final String STR_CREATE_COVER_TABLE = "CREATE TABLE IF NOT EXISTS " + COVER_TBL + "( " +
            "id INTEGER PRIMARY KEY, " +
            "editionCode TEXT, " +
            "year TEXT, " +
            "nr TEXT, " +
            "cover TEXT, " +
            "coverHD TEXT, " +
            "date TEXT, " +
            "publicationDate TEXT, " +
            "publicationKey TEXT, " +
            "publicationKey2 TEXT, " +
            "pdf TEXT, " +
            "otl TEXT, " +
            "aantal_tar TEXT, " +
            "path TEXT, " +
            "lastupdate TEXT, " +
            "title TEXT, " +
            "summary TEXT, " +
            "isPrimary INTEGER, " +
            "isOtlDownloaded INTEGER, " +
            "isPdfDownloaded INTEGER, " +
            "isCurrent INTEGER, " +
            "isBought INTEGER, " +
            "isESingles INTEGER,  " +
            "isDemo INTEGER, " +
            "isDownloaded INTEGER, " +
            "fkCoverId TEXT, " +
            "price TEXT "+
            ");";


    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls this only when the file is first opened and has no schema yet.
        database.execSQL(STR_CREATE_COVER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
