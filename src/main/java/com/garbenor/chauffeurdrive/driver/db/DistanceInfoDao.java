/*
 * Stores DistanceInfo rows in the distance_info table of distance.db. insertAndGet creates a row
 * and returns its id, which the caller keeps and passes to getById, update and delete; every call
 * gets its database from the one helper.
 */
package com.garbenor.chauffeurdrive.driver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenor.chauffeurdrive.driver.bean.DistanceInfo;

/**
 * The DistanceInfo rows, in SQLite.
 */
public class DistanceInfoDao {
	private static final String TABLE = "distance_info";
	private final SQLiteOpenHelper helper;

	public DistanceInfoDao(Context context) {
		// The application context lets the helper outlive whichever activity or service created
		// the DAO; onCreate builds the table on the first open of version 1.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "distance.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " distance REAL NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Inserts the row and returns its id, or -1 when the insert fails.
	 */
	public int insertAndGet(DistanceInfo info) {
		// The id column is left out of the values, so SQLite assigns the next AUTOINCREMENT id.
		return (int) helper.getWritableDatabase().insert(TABLE, null, values(info));
	}

	public DistanceInfo getById(int id) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "distance", "latitude", "longitude"},
				"id = ?", new String[]{String.valueOf(id)}, null, null, null);
		try {
			// An id with no row gives null.
			if (!cursor.moveToFirst()) return null;
			DistanceInfo info = new DistanceInfo();
			info.setId(cursor.getInt(0));
			info.setDistance(cursor.getFloat(1));
			info.setLatitude(cursor.getDouble(2));
			info.setLongitude(cursor.getDouble(3));
			return info;
		} finally {
			cursor.close();
		}
	}

	public void update(DistanceInfo info) {
		// Matches on info's id; all three values are rewritten, and an id with no row changes
		// nothing.
		helper.getWritableDatabase().update(TABLE, values(info), "id = ?", new String[]{String.valueOf(info.getId())});
	}

	public void delete(int id) {
		helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
	}

	private static ContentValues values(DistanceInfo info) {
		ContentValues values = new ContentValues();
		values.put("distance", info.getDistance());
		values.put("latitude", info.getLatitude());
		values.put("longitude", info.getLongitude());
		return values;
	}
}
