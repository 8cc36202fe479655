/*
 * Keeps a single SQLite table that maps a file name to a wcaid and qualifier pair, built on
 * Android's SQLiteOpenHelper. saveAlias first calls findByFilename to check that a known filename
 * keeps its pair. It then either renames the row that already holds the pair or inserts a new row.
 * Both lookups return a FileEntry whose uid is the filename, whose name is the wcaid and whose
 * index is the qualifier, or null when no row matches. Every method gets the database through
 * getWritableDatabase and closes it before it returns normally, so no connection is held between
 * calls.
 */
package com.telmerex.bleplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AliasDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bleplugin.db";

    private static final int DATABASE_VERSION = 1;

    AliasDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alias (id INTEGER PRIMARY KEY, " +
            "filename TEXT, wcaid TEXT, qualifier INTEGER, created INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final void saveAlias(String filename, String wcaid, int qualifier) {
        FileEntry entry;
        // A filename that is already stored may only be saved again with the same wcaid and
        // qualifier. With row ("f1", "A", 2), saveAlias("f1", "A", 3) throws -103 and writes
        // nothing.
        if ((entry = findByFilename(filename)) != null) {
            if (!entry.getName().equals(wcaid) ||
                entry.getIndex() != qualifier) {
                throw new PluginException(-103,
                    "filename already exist with a different walletCustomerAppId + qualifier");
            }
        }

        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("wcaid", wcaid);
        values.put("qualifier", qualifier);

        // Looks up the row by the pair rather than by filename. If ("A", 2) sits on "f1", then
        // saveAlias("f2", "A", 2) moves that row to "f2", so this method never adds a second row
        // for a pair.
        Cursor cursor = db.query("alias", new String[]{"filename"}, "wcaid=? AND qualifier=?",
            new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);
        if (cursor.moveToFirst()) {
            // The update is keyed by the filename just read from the cursor. If it changes zero
            // rows, the save is reported as -100.
            if (db.update("alias", values, "filename=?", new String[]{cursor.getString(0)}) == 0) {
                throw new PluginException(-100, "file not found in database");
            }
        } else {
            db.insert("alias", null, values);
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns null when no row has this filename. Only the first matching row is used.
     */
    public final FileEntry findByFilename(String filename) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final Cursor cursor = db.query("alias", new String[]{"wcaid", "qualifier"},
            "filename=?", new String[]{filename}, null, null, null);

        FileEntry entry;
        if (cursor.moveToFirst()) {
            entry = new FileEntry();
            entry.setUid(filename);
            entry.setName(cursor.getString(0));
            entry.setIndex(cursor.getInt(1));
            cursor.close();
            db.close();
            return entry;
        }
        cursor.close();
        db.close();
        return null;
    }

    public final FileEntry findByWcaid(String wcaid, int qualifier) {
        final SQLiteDatabase db = this.getWritableDatabase();
        // The qualifier is bound as decimal text, for example 7 becomes "7", in the same way as in
        // saveAlias.
        final Cursor cursor = db.query("alias", new String[]{"filename"},
            "wcaid=? AND qualifier=?", new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);

        FileEntry entry;
        if (cursor.moveToFirst()) {
            entry = new FileEntry();
            entry.setUid(cursor.getString(0));
            entry.setName(wcaid);
            entry.setIndex(qualifier);
            cursor.close();
            db.close();
            return entry;
        }
        cursor.close();
        db.close();
        return null;
    }

    public final void deleteAlias(String filename) {
        final SQLiteDatabase db = this.getWritableDatabase();
        // The number of deleted rows is not checked, so removing an unknown filename passes
        // silently.
        db.delete("alias", "filename=?", new String[]{filename});
        db.close();
    }
}
