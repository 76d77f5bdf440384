/*
 * Keeps a local SQLite cache of app details in one table keyed by package name, with helpers to
 * list all rows sorted by name and to look up, insert, update or delete one package. Each method
 * opens the database through the helper, and select and getAppInfo return an open Cursor that the
 * caller must close.
 */
package tw.belrovo.AppBackupReinstall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppInfoDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "app_info_db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "app_info_table";
	public static final String FIELD_id = "packageName";

	public AppInfoDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order sets the indices callers read: 0 packageName, 1 name, 2 modifyDate, 3
		// versionCode, 4 exclude, 5 size, 6 icon, 7 sourceDir, 8 version. Because packageName is
		// the primary key, a second insert of the same package fails.
		String sql = "CREATE TABLE "+TABLE_NAME+" (" + FIELD_id
				+ " String primary key ,  name text, modifyDate text, versionCode INTEGER, exclude INTEGER, size BIGINT, icon BLOG, sourceDir text, version text" + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public Cursor select() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, "name asc");
		return cursor;
	}

	public boolean isExist(String packageName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, FIELD_id + " = ?", new String[] { packageName }, null, null, null);
		// True when at least one row matches; the cursor is closed here, unlike in getAppInfo.
		boolean exist = (cursor.getCount() == 0) ? false : true;
		cursor.close();
		return exist;
	}

	public Cursor getAppInfo(String packageName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, FIELD_id + " = ?", new String[] { packageName }, null, null, null);
		return cursor;
	}

	public long insert(String packageName, String name, String modifyDate, Integer versionCode, Integer exclude,
			Long size, byte[] icon, String sourceDir, String version) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_id, packageName);
		cv.put("name", name);
		cv.put("modifyDate", modifyDate);
		cv.put("version", version);
		cv.put("versionCode", versionCode);
		cv.put("exclude", exclude);
		cv.put("size", size);
		cv.put("icon", icon);
		cv.put("sourceDir", sourceDir);
		// Returns the new row id, or -1 when the insert fails, for example on a duplicate
		// packageName; SQLiteDatabase.insert logs such failures rather than throwing.
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}

	public void delete(String packageName) {
		SQLiteDatabase db = getWritableDatabase();
		String where = FIELD_id + " = ?";
		String[] whereValue = { packageName };
		db.delete(TABLE_NAME, where, whereValue);
	}

	public void update(String packageName, String name, String modifyDate, Integer versionCode, Integer exclude,
			Long size, byte[] icon, String sourceDir, String version) {
		SQLiteDatabase db = getWritableDatabase();
		String where = FIELD_id + " = ?";
		String[] whereValue = { packageName };
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("modifyDate", modifyDate);
		cv.put("version", version);
		cv.put("versionCode", versionCode);
		cv.put("exclude", exclude);
		cv.put("size", size);
		cv.put("icon", icon);
		cv.put("sourceDir", sourceDir);
		// Rewrites every column except the key; if the package has no row, nothing changes and
		// nothing is reported.
		db.update(TABLE_NAME, cv, where, whereValue);
	}
}
