package com.calrolix.lokplatform.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrevia.sdk.storage.StorageParams;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * PersistentStore on an SQLite database of the application. Each table named by the SDK is an
 * SQLite table of (name, data) rows.
 */
public final class SQLitePersistentStore extends SQLiteOpenHelper implements PersistentStore {

	private static final String DATABASE_NAME = "persistent_store.db";

	// The tables named by the SDK's storage.
	private static final List<String> TABLES = Arrays.asList(StorageParams.TABLE_CARDS, StorageParams.TABLE_CONFIG,
			StorageParams.TABLE_ACTIVE, StorageParams.TABLE_BLE);

	private final Context context;

	/**
	 * One step of work on an open database.
	 */
	private interface Operation<T> {
		T run(SQLiteDatabase db);
	}

	public SQLitePersistentStore(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES)
			db.execSQL("CREATE TABLE " + table + " (name TEXT PRIMARY KEY, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists
	}

	/**
	 * Runs the operation on the table, turning database failures into PersistentStoreException.
	 * Table names go into the SQL text, so only the known ones are accepted.
	 */
	private synchronized <T> T run(String table, Operation<T> operation) throws PersistentStoreException {
		if (!TABLES.contains(table))
			throw new PersistentStoreException("Unknown table " + table, null);
		try {
			return operation.run(getWritableDatabase());
		} catch (SQLException e) {
			throw new PersistentStoreException("Failed to access table " + table, e);
		}
	}

	@Override
	public int count(String table) throws PersistentStoreException {
		return run(table, db -> (int) DatabaseUtils.queryNumEntries(db, table));
	}

	@Override
	public Enumeration<byte[]> getAll(String table) throws PersistentStoreException {
		return run(table, db -> {
			Vector<byte[]> values = new Vector<byte[]>();
			try (Cursor cursor = db.query(table, new String[] {"data"}, null, null, null, null, "rowid")) {
				while (cursor.moveToNext())
					values.addElement(cursor.getBlob(0));
			}
			return values.elements();
		});
	}

	@Override
	public void clear(String table) throws PersistentStoreException {
		run(table, db -> db.delete(table, null, null));
	}

	@Override
	public void remove(String table, String key) throws PersistentStoreException {
		run(table, db -> db.delete(table, "name = ?", new String[] {key}));
	}

	@Override
	public void put(String table, String key, byte[] value) throws PersistentStoreException {
		ContentValues row = new ContentValues();
		row.put("name", key);
		row.put("data", value);
		run(table, db -> db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE));
	}

	@Override
	public byte[] get(String table, String key) throws PersistentStoreException {
		return run(table, db -> {
			try (Cursor cursor = db.query(table, new String[] {"data"}, "name = ?", new String[] {key}, null, null, null)) {
				return cursor.moveToFirst() ? cursor.getBlob(0) : null;
			}
		});
	}

	@Override
	public synchronized void deleteDatabase() throws PersistentStoreException {
		// the next operation opens the database again and onCreate makes the tables anew
		close();
		if (context.getDatabasePath(DATABASE_NAME).exists() && !context.deleteDatabase(DATABASE_NAME))
			throw new PersistentStoreException("Failed to delete the database", null);
	}
}
