/*
 * Stores one row per backed-up package in a single SQLite table keyed by package name. Each row
 * holds the label, modified date, version code and name, a category, the size, the icon bytes and
 * the path of the saved file. The helper opens the database lazily through getReadableDatabase or
 * getWritableDatabase. The select methods hand back open cursors that the caller must read and
 * close before closing the helper. Category 0 and category 1 split the rows into the app list and
 * the game list.
 */
package tw.belrovo.AppBackupReinstall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupAppDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "backup_app_db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "backup_app_table";
	public static final String FIELD_id = "packageName";

	public BackupAppDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the cursor indexes that callers of the select methods and
		// getAppInfo rely on: 0 packageName, 1 name, 2 modifyDate, 3 versionCode, 4 category, 5
		// size, 6 icon, 7 sourceDir, 8 version.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + FIELD_id
				+ " String primary key ,  " + "name text, "
				+ "modifyDate text, " + "versionCode INTEGER, "
				+ "category INTEGER, " + "size BIGINT, " + "icon BLOG, "
				+ "sourceDir text, " + "version text" + ")";
		db.execSQL(sql);
	}

	/**
	 * With DATABASE_VERSION fixed at 1, no upgrade is triggered, so this body never runs a
	 * migration.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				"name asc");
		return cursor;
	}

	public Cursor selectApp() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "category=0", null, null,
				null, "name asc");
		return cursor;
	}

	public Cursor selectGame() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "category=1", null, null,
				null, "name asc");
		return cursor;
	}

	/**
	 * Returns true when at least one row has this package name; the cursor is closed here, unlike
	 * the cursors from the other queries.
	 */
	public boolean isExist(String packageName) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, FIELD_id + "=?",
				new String[] { packageName }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if (count == 0)
			return false;
		else
			return true;
	}

	public Cursor getAppInfo(String packageName) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, FIELD_id + "=?",
				new String[] { packageName }, null, null, null);

		return cursor;
	}

	public long insert(String packageName, String name, String modifyDate,
						Integer versionCode, Integer category, Long size,
						byte[] icon, String sourceDir, String version) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_id, packageName);
		cv.put("name", name);
		cv.put("modifyDate", modifyDate);
		cv.put("version", version);
		cv.put("versionCode", versionCode);
		cv.put("category", category);
		cv.put("size", size);
		cv.put("icon", icon);
		cv.put("sourceDir", sourceDir);
		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be written, for
		// example a duplicate package name.
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}

	public void delete(String packageName) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_id + " = ?";
		String[] whereValue = { packageName };
		db.delete(TABLE_NAME, where, whereValue);
	}

	/**
	 * Overwrites every other column of the row with this package name. The key itself is not
	 * changed, and no row is added if none matches.
	 */
	public void update(String packageName, String name, String modifyDate,
						Integer versionCode, Integer category, Long size,
						byte[] icon, String sourceDir, String version) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_id + " = ?";
		String[] whereValue = { packageName };
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("modifyDate", modifyDate);
		cv.put("version", version);
		cv.put("versionCode", versionCode);
		cv.put("category", category);
		cv.put("size", size);
		cv.put("icon", icon);
		cv.put("sourceDir", sourceDir);
		db.update(TABLE_NAME, cv, where, whereValue);
	}

}
