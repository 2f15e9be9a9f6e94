/*
 * Reads, inserts and deletes trip status rows through MySqliteHelper. Every public method opens a
 * writable database, does its work and closes the helper again, so no connection is held between
 * calls. Inserts skip duplicates of the same trip id and status. Rows are deleted by their local
 * _id, which getAllTrips copies into each TripStep, so those steps can later go to
 * deleteTripBatch.
 */
package com.jallalin.yaxi.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallalin.yaxi.driver.customclass.TripStep;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.util.ArrayList;

public class TripsDataSource {

	/**
	 * Set by open() and usable only until close(). Private helpers that use it must run between
	 * the two calls.
	 */
	private SQLiteDatabase database;
	private MySqliteHelper dbHelper;
	
	public TripsDataSource(Context context) {
		dbHelper = new MySqliteHelper(context);
	}

	private void open() {
        database = dbHelper.getWritableDatabase();
	}
	private void close() {
		// Closing the helper also closes the database it opened.
		dbHelper.close();
	}
	
	// CRUD TRABAJO DE INSERTAR...
	public ArrayList<TripStep> getAllTrips() {
		ArrayList<TripStep> tripList = new ArrayList<TripStep>();
		this.open();
		// The null arguments select every column and every row, with no filter or ordering.
		Cursor c = database.query(MySqliteHelper.TABLE_TRIPS, null, null, null, null, null, null);
        while(c.moveToNext()) {
            TripStep trip = getTripStepFromCursor(c);
			tripList.add(trip);
		}
		c.close();
        this.close();
		return tripList;
	}
	
	public void insertTripStep(TripStep trip) {
		this.open();
		// checar si ya existe el trip con ese status exactamente
		// si no existe, lo inserta, de lo contrario ignora el trip
		Cursor c = database.query(MySqliteHelper.TABLE_TRIPS, new String[] {MySqliteHelper.COLUMN_ID}, MySqliteHelper.TRIPS_FIELD_TRIP_ID+"=? and "+MySqliteHelper.TRIPS_FIELD_TRIP_STATUS+"=?", new String[] {trip.getTripId(), String.valueOf(trip.getTripStatus())}, null, null, null);
		// For example, if (trip A, status 2) is stored, inserting (A, 2) again does nothing, while
		// (A, 3) adds a new row.
		if(!c.moveToFirst()) { // si no existe
			ContentValues cv = getContentValuesFromTrip(trip);
			database.insert(MySqliteHelper.TABLE_TRIPS, null, cv);
		}		
		c.close();
		this.close();
	}
	
	// Intento de borrado de los trips guardados
	
	public void deleteTrip(int id) {
		this.open();
		deleteTripById(id);
		this.close();
	}
	
	private void deleteTripById(int id) {
		database.delete(MySqliteHelper.TABLE_TRIPS, MySqliteHelper.COLUMN_ID+"=?", new String[]{String.valueOf(id)});
	}

	public void deleteAllTrips() {
		this.open();
		database.delete(MySqliteHelper.TABLE_TRIPS, null, null);
		this.close();
	}
	
	/**
	 * Returns false for null or empty input without opening the database. Otherwise it returns
	 * true, even when some ids matched no row.
	 */
	public boolean deleteTripBatch(ArrayList<TripStep> batch) {
		boolean success = false;
		if(batch != null && batch.size() != 0) {
			int size = batch.size();
			Logger.d("Borrando trips: " + size);
			this.open();
			// All deletes share one open connection instead of reopening it for each row.
			for(int i = 0; i < size; i++) {
				deleteTripById(batch.get(i).getId());
			}
			this.close();
			success = true;
		}
		return success;
	}

    private ContentValues getContentValuesFromTrip(TripStep trip) {
        ContentValues cv = new ContentValues();
        // The keys are the column constants, so this must stay in step with CREATE_TABLE_TRIPS in
        // MySqliteHelper.
        cv.put(MySqliteHelper.TRIPS_FIELD_TIMESTAMP, trip.getTimeStamp());
        cv.put(MySqliteHelper.TRIPS_FIELD_TRIP_ID, trip.getTripId());
        cv.put(MySqliteHelper.TRIPS_FIELD_TRIP_STATUS, trip.getTripStatus());
        cv.put(MySqliteHelper.TRIPS_FIELD_LOC_LAT, trip.getLat());
        cv.put(MySqliteHelper.TRIPS_FIELD_LOC_LONG, trip.getLng());
        return cv;
    }

    private TripStep getTripStepFromCursor(Cursor c) {
        TripStep trip = new TripStep();
        trip.setId(c.getInt(c.getColumnIndex(MySqliteHelper.COLUMN_ID)));
        trip.setTimeStamp(c.getString(c.getColumnIndex(MySqliteHelper.TRIPS_FIELD_TIMESTAMP)));
        trip.setTripId(c.getString(c.getColumnIndex(MySqliteHelper.TRIPS_FIELD_TRIP_ID)));
        trip.setTripStatus(c.getInt(c.getColumnIndex(MySqliteHelper.TRIPS_FIELD_TRIP_STATUS)));
        // Coordinates are nullable columns. A failure while reading them is only printed, and the
        // step keeps its existing coordinate values.
        try {
            double lat = c.getDouble(c.getColumnIndex(MySqliteHelper.TRIPS_FIELD_LOC_LAT));
            double lng = c.getDouble(c.getColumnIndex(MySqliteHelper.TRIPS_FIELD_LOC_LONG));
            trip.setLat(lat);
            trip.setLng(lng);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trip;
    }

}
