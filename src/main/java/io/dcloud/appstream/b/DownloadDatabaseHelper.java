/*
 * Keeps resume records for downloads in a one-table SQLite database keyed by temporary file path,
 * each row holding bytes downloaded and total length. One helper built on the application context
 * is shared by all callers. openDatabase and closeDatabase count users, so the connection opens on
 * the first and closes on the last. Every record method goes through mDb, so callers must open the
 * database first, and all of them lock on the helper.
 */
package io.dcloud.appstream.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 断点下载记录的数据库，各下载线程共用一个实例：openDatabase() 打开，closeDatabase() 关闭，最后一个使用者关闭时才真正关闭
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "download_info";
	private static DownloadDatabaseHelper sInstance;
	private SQLiteDatabase mDb;
	/**
	 * Number of callers currently holding the database open.
	 */
	private int mOpenCount;

	private DownloadDatabaseHelper(Context context) {
		super(context, "stream_download.db", null, 1);
	}

	public static synchronized DownloadDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, downloaded INTEGER, total INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void openDatabase() {
		// Post-increment means only the call that takes the count from 0 to 1 opens the
		// connection; e.g. three opens then two closes leave it open with a count of 1.
		if (mOpenCount++ == 0) {
			mDb = getWritableDatabase();
		}
	}

	public synchronized void closeDatabase() {
		// A close at count zero is ignored rather than driving the count negative.
		if (mOpenCount > 0 && --mOpenCount == 0) {
			close();
			mDb = null;
		}
	}

	/** 该路径的下载记录，没有时返回null */
	public synchronized DownloadInfo getDownloadInfo(String path) {
		Cursor cursor = mDb.query(TABLE, new String[] { "downloaded", "total" }, "path = ?", new String[] { path }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DownloadInfo info = new DownloadInfo();
			info.setPath(path);
			info.setDownloaded(cursor.getInt(0));
			info.setTotal(cursor.getInt(1));
			return info;
		} finally {
			cursor.close();
		}
	}

	public synchronized void insertDownloadInfo(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("path", info.path);
		values.put("downloaded", info.downloaded);
		values.put("total", info.total);
		// Replace on conflict, so a second insert for the same path overwrites the old row instead
		// of failing.
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void updateDownloaded(String path, int downloaded) {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		// Writes only the downloaded column; a path with no row matches nothing and no row is
		// created.
		mDb.update(TABLE, values, "path = ?", new String[] { path });
	}

	public synchronized void deleteDownloadInfo(DownloadInfo info) {
		mDb.delete(TABLE, "path = ?", new String[] { info.path });
	}
}
