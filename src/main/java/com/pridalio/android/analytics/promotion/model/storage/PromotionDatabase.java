/*
 * Keeps promotion data in one SQLite file with three tables: resource blobs cached by key, cached
 * promotion JSON, and per-adspace hide settings. Each access method opens its own database handle,
 * runs one statement and closes the handle in finally, so no connection is held between calls.
 * Errors are logged and turned into a fallback result: -1 for inserts, null or an empty list for
 * reads, and visible for the visibility check.
 */
package com.pridalio.android.analytics.promotion.model.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridalio.android.analytics.util.Logger;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class PromotionDatabase extends SQLiteOpenHelper {
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@SuppressLint("SimpleDateFormat")
	public PromotionDatabase(Context context) {
		// Schema version 1; raising it triggers onUpgrade, which discards all stored data.
		super(context, "PROMOTION_DATA.db", null, 1);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Column order matters: getResource reads resource by index 2, after seq_id and key.
		db.execSQL("CREATE TABLE IF NOT EXISTS ResourceCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " key TEXT NOT NULL," + " resource BLOB," + " expire DATE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS PromotionCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " promotion_id INTEGER NOT NULL," + " json TEXT NOT NULL,"
				+ " expire DATE)");
		// adspace_name is the primary key, so each ad space has at most one row, and regdate
		// records in UTC when it was added.
		db.execSQL(" create table if not exists promotion_visivility "
				+ " ( adspace_name text not null primary key,"
				+ "    visible_type text not null,"
				+ "    regdate      datetime not null default CURRENT_TIMESTAMP )");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades drop every table with its rows and recreate them empty.
		db.execSQL("DROP TABLE IF EXISTS ResourceCache");
		db.execSQL("DROP TABLE IF EXISTS PromotionCache");
		db.execSQL("DROP TABLE IF EXISTS promotion_visivility");
		this.onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example when adspaceName already
	 * has a row; a repeated call does not refresh regdate.
	 */
	public final long insertPromotionVisibility(String adspaceName,
			String visibleType) {
		long row = -1L;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("adspace_name", adspaceName);
			values.put("visible_type", visibleType);
			row = db.insert("promotion_visivility", null, values);
		} catch (Exception ex) {
			Logger.logError("@addPromotionVisivility" + ex.getMessage());
		} finally {
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		return row;
	}

	// 영구 비노출 또는 24시간 이내 비노출로 등록된 광고 영역이면 false
	public final boolean isPromotionVisible(String adspaceName) {
		StringBuilder query = new StringBuilder();
		query.append(" select count(1) FROM promotion_visivility ");
		query.append(" where adspace_name = ? ");
		query.append(" and ( visible_type = 'INVISIBLE_FOREVER' or ");
		// Both sides are UTC text: an INVISIBLE_24HR row added 23 hours ago matches and hides the
		// space, while after 25 hours it no longer matches. Other visible_type values never match.
		query.append("       (visible_type = 'INVISIBLE_24HR' and regdate > datetime('now', '-1 day')) ");
		query.append("      )");

		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(query.toString(), new String[] { String.valueOf(adspaceName) });
			if ((cursor != null) && (cursor.moveToFirst())) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			Logger.logError("@isPromotionVisible" + ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// A failed query leaves count at 0, so errors report the space as visible.
		return count <= 0;
	}

	public final List<String> getBlockedPromotionList() {
		StringBuilder query = new StringBuilder();
		query.append(" select adspace_name, visible_type, regdate");
		query.append(" FROM promotion_visivility ");

		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<String> list_result = new ArrayList<>();
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(query.toString(), null);

			while (cursor.moveToNext()) {
				StringBuffer buf = new StringBuffer();
				// Each entry joins name, type and regdate with '+', so a row (A,
				// INVISIBLE_FOREVER, t) becomes "A+INVISIBLE_FOREVER+t".
				buf.append(cursor.getString(0)).append("+");
				buf.append(cursor.getString(1)).append("+");
				buf.append(cursor.getString(2));
				list_result.add(buf.toString());
			}
		} catch (Exception ex) {
			Logger.logError("@getBlockedPromotionList" + ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return list_result;
	}

	public final long setResource(byte[] resource, String key, String expire) {
		long row = -1L;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			// The key is URL-encoded as UTF-8, and getResource encodes its argument the same way
			// so lookups match. key is not unique, so storing a key twice adds a second row.
			values.put("key", URLEncoder.encode(key, "UTF-8"));
			values.put("resource", resource);
			values.put("expire", expire);
			row = db.insert("ResourceCache", null, values);
		} catch (Exception ex) {
			Logger.logError("@setResource" + ex.getMessage());
		} finally {
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		return row;
	}

	/**
	 * Returns the resource blob of the first row the cursor yields for the encoded key, or null
	 * when none matches or the query fails.
	 */
	public final byte[] getResource(String key) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		byte[] resultData = null;
		try {
			String Query = "SELECT * FROM ResourceCache WHERE key='"
					+ URLEncoder.encode(key, "UTF-8") + "'";
			db = getReadableDatabase();
			cursor = db.rawQuery(Query, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				// resource 컬럼
				resultData = cursor.getBlob(2);
			}
		} catch (Exception ex) {
			Logger.logError("@getResource" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultData;
	}

}
