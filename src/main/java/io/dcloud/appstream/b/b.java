package io.dcloud.appstream.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 断点下载记录的数据库，各下载线程共用一个实例：a() 打开，b() 关闭，最后一个使用者关闭时才真正关闭
 */
public class b extends SQLiteOpenHelper {
	private static final String TABLE = "download_info";
	private static b sInstance;
	private SQLiteDatabase mDb;
	private int mOpenCount;

	private b(Context context) {
		super(context, "stream_download.db", null, 1);
	}

	public static synchronized b a(Context context) {
		if (sInstance == null) {
			sInstance = new b(context.getApplicationContext());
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

	public synchronized void a() {
		if (mOpenCount++ == 0) {
			mDb = getWritableDatabase();
		}
	}

	public synchronized void b() {
		if (mOpenCount > 0 && --mOpenCount == 0) {
			close();
			mDb = null;
		}
	}

	/** 该路径的下载记录，没有时返回null */
	public synchronized c a(String path) {
		Cursor cursor = mDb.query(TABLE, new String[] { "downloaded", "total" }, "path = ?", new String[] { path }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			c info = new c();
			info.a(path);
			info.a(cursor.getInt(0));
			info.b(cursor.getInt(1));
			return info;
		} finally {
			cursor.close();
		}
	}

	public synchronized void a(c info) {
		ContentValues values = new ContentValues();
		values.put("path", info.path);
		values.put("downloaded", info.downloaded);
		values.put("total", info.total);
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void a(String path, int downloaded) {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		mDb.update(TABLE, values, "path = ?", new String[] { path });
	}

	public synchronized void b(c info) {
		mDb.delete(TABLE, "path = ?", new String[] { info.path });
	}
}
