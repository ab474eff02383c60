/*
 * Manages the SQLite file maps.db through the platform's SQLiteOpenHelper. On first open it
 * creates two map tables with identical columns for an id, latitude, longitude and address, plus
 * one table of time and channel records. When the stored schema version is older, it drops every
 * table and recreates them, so stored rows do not survive an upgrade.
 */
package com.galranix.auvilink.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperUtil extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the platform call onUpgrade on the next open, which wipes and
	 * rebuilds all tables.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DB_NAME = "maps.db";
	public static final String TABLE_SCN_TITLEINFO = "maps_scn_table";
	public static final String TABLE_CMCC_TITLEINFO = "maps_cmcc_table";
	// cmcc title info key
	public static final String MAP_ID = "map_id";
	public static final String MAP_MLAT = "map_mLat";
	public static final String MAP_MLON = "map_mLon";
	public static final String MAP_ADDRESS = "map_address";

	/**
	 * Both map tables are created and dropped by looping over this array, so another table with
	 * the same layout only needs adding here.
	 */
	private String tables[] = { TABLE_CMCC_TITLEINFO, TABLE_SCN_TITLEINFO };

	// 时间信息 表
	public static final String TABLE_TIME_INFO = "table_time_info";
	public static final String TIME_ID = "time_id";
	public static final String TIME_DATE = "time_date";
	public static final String EPG_ID = "";
	public static final String EPG_NAME = "";
	public static final String TIME_CREAT = "time_creat";
	public static final String CHANNEL_ID = "channel_id";
	public static final String IMAGE_URL = "image_url";
	public static final String CHANNEL_NAME = "channel_name";
	public static final String CHANNEL_IMAGE_URL = "channel_image_url";

	public DBHelperUtil(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.d("DBHelperUtil onCreate", "onCreate");

		for (int i = 0; i < tables.length; i++) {
			// Coordinates and address are all stored as text columns, not numeric ones.
			String sql = "create table " + tables[i] + " (" + MAP_ID
					+ " integer primary key autoincrement, " //
					+ MAP_MLAT + " text, " //
					+ MAP_MLON + " text, " //
					+ MAP_ADDRESS + " text);";
			db.execSQL(sql);
		}

		// The two epg columns are written as literals in this statement rather than through the
		// EPG_ID and EPG_NAME constants.
		String sqlTime = "create table " + TABLE_TIME_INFO + " (" + TIME_ID
				+ " integer primary key autoincrement, " //
				+ TIME_DATE + " text, " //
				+ "epg_id text, " //
				+ "epg_name text, " //
				+ TIME_CREAT + " text, " //
				+ CHANNEL_ID + " text, " //
				+ IMAGE_URL + " text, " //
				+ CHANNEL_NAME + " text, " //
				+ CHANNEL_IMAGE_URL + " text);";
		db.execSQL(sqlTime);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.d("DBHelperUtil onUpgrade", "onUpgrade");

		// The platform calls onUpgrade only when the stored version is lower, so any upgrade to
		// version 10 passes this test.
		if (oldVersion != DATABASE_VERSION) {
			for (int i = 0; i < tables.length; i++) {
				String sql = "DROP TABLE IF EXISTS " + tables[i];
				db.execSQL(sql);
			}

			String sqlTime = "DROP TABLE IF EXISTS " + TABLE_TIME_INFO;
			db.execSQL(sqlTime);

			// Rebuilding through onCreate keeps an upgraded schema identical to a fresh install.
			onCreate(db);
		}
	}

}
