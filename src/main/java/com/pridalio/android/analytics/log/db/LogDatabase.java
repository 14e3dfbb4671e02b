/*
 * Stores queued analytics requests in a local SQLite table and hands them out one at a time,
 * oldest first. The helper creates the table on first open, and on any version change it drops and
 * recreates the table, discarding stored rows. peekNextLog reads the row with the lowest sequence
 * id. When that row's expiry time has passed, it removes the row through deleteLog instead of
 * returning it. countLogs reports the row count, and each reader catches its own exceptions, logs
 * them and falls back to 0, null or false.
 */
package com.pridalio.android.analytics.log.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.log.JsonPayload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class LogDatabase extends SQLiteOpenHelper {
	
	/**
	 * analytics_logs 테이블
	 * seq_id INTEGER PRIMARY KEY AUTOINCREMENT
	 * command TEXT
	 * req_data TEXT
	 * expire DATETIME
	 */
	public final static String TABLE_ANALYTICS_LOG = "analytics_logs";

	private final static String COL_SEQ_ID = "seq_id";

	private final static String COL_REQUEST_DATA = "req_data";

	private final static String COL_EXPIRE_TIME = "expire";

	private final static String DB_NAME = "ANALYTICS_LOG_DATA";

	private final static int DB_VERSION = 1;

	/**
	 * The expire column is parsed with this pattern; a value that does not match makes peekNextLog
	 * return null for that row.
	 */
	public SimpleDateFormat dateFormat;

	@SuppressLint("SimpleDateFormat")
	public LogDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AnalyticsLogger.trace();
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append(TABLE_ANALYTICS_LOG);
		buf.append(" ( ");
		// Column order matters: peekNextLog reads seq_id, req_data and expire by index 0, 2 and 3,
		// with command at 1.
		buf.append(COL_SEQ_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
		buf.append(",command TEXT");
		buf.append(", " + COL_REQUEST_DATA + " TEXT");
		buf.append(", " + COL_EXPIRE_TIME + " DATETIME");
		buf.append(")");
		db.execSQL(buf.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AnalyticsLogger.trace();
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANALYTICS_LOG);
			onCreate(db);
		}
	}

	public final int countLogs() {
		int count = 0;

		Cursor cursor = null;
		try {
			// Counts by fetching every row and taking the cursor size; on any failure the count
			// stays 0.
			cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ANALYTICS_LOG, null);
			count = cursor.getCount();
		} catch (SQLException e) {
			Logger.logError(e.getMessage());
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return count;
	}

	public final JsonPayload peekNextLog() {

		Cursor cursor = null;

		try {
			cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ANALYTICS_LOG + " ORDER BY " + COL_SEQ_ID + " ASC LIMIT 1", null);
			if (cursor != null) {

				if (!cursor.moveToFirst())
					return null; // none rows.

				// create request data.
				JsonPayload data = new JsonPayload();
				
				data.seqId = Integer.parseInt(cursor.getString(0));
				data.setJson(cursor.getString(2));
				
				try {
					String expire = cursor.getString(3);
					Date dateExpire = dateFormat.parse(expire);
					Date dateCurrent = Calendar.getInstance().getTime();
					// An expiry earlier than now means the row is deleted and null is returned, so
					// the caller gets no log on this call even when newer rows exist.
					if (dateExpire.compareTo(dateCurrent) < 0) {
						cursor.close();
						deleteLog(data);
						return null; // request expired!
					}
				} catch (ParseException e) {
					// An unparseable expiry returns null without deleting the row.
					Logger.logError(e.getMessage());
					return null;
				}

				return data;
			}
		} catch (SQLException e) {
			Logger.logError(e.getMessage());
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	public final boolean deleteLog(JsonPayload data) {
		int result = -1;
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			result = db.delete(
					TABLE_ANALYTICS_LOG,
					COL_SEQ_ID + " = ?",
					new String[] { String.valueOf(data.seqId) });
		} catch (SQLException e) {
			Logger.logError(e.getMessage());
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		} finally {
			if (db != null)
				db.close();
		}

		// Zero deleted rows still counts as success: seqId 7 with no matching row makes delete
		// return 0, which gives true. False comes only when an exception leaves result at -1.
		return (result >= 0);
	}
}
