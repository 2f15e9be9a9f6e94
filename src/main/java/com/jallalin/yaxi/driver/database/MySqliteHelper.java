/*
 * Defines the schema of driver.db: one trips table with a row per recorded trip status, holding a
 * timestamp, trip id, integer status and optional coordinates. SQLiteOpenHelper calls onCreate
 * when the database does not exist yet. It calls onUpgrade when DATABASE_VERSION is higher than
 * the stored version.
 */
package com.jallalin.yaxi.driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "driver.db";
	private static final int DATABASE_VERSION = 3; 

	// Siempre que se mande la version superior, se tiene que analizar onUpgrade
	// para, actualizar las tablas / trips a nuevas versiones o modificaciones

	/* TABLA DE TRIPS */
	public static final String TABLE_TRIPS = "trips"; 
	/**
	 * The "_id" name is the key Android cursor adapters expect.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String TRIPS_FIELD_TIMESTAMP = "timestamp";
	public static final String TRIPS_FIELD_TRIP_ID = "trip_id";
	public static final String TRIPS_FIELD_TRIP_STATUS = "trip_status";
	public static final String TRIPS_FIELD_LOC_LAT = "trip_lat";
	public static final String TRIPS_FIELD_LOC_LONG = "trip_lng";

	/**
	 * The timestamp is stored as text and the coordinates as nullable reals. The autoincrement key
	 * is the id that TripsDataSource reads back and deletes by.
	 */
	private static final String CREATE_TABLE_TRIPS = "create table " + TABLE_TRIPS
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " 		
			+ TRIPS_FIELD_TIMESTAMP + " text not null, " 
			+ TRIPS_FIELD_TRIP_ID + " text not null, " 
			+ TRIPS_FIELD_TRIP_STATUS + " integer not null, "
			+ TRIPS_FIELD_LOC_LAT + " real null, " 
			+ TRIPS_FIELD_LOC_LONG + " real null); ";

	public MySqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_TRIPS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
