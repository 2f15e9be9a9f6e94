/*
 * Plain record of one trip status change: when it happened, which trip, the status code and the
 * position. The row id comes only through setId and is not a constructor argument.
 */
package com.jallalin.yaxi.driver.customclass;

/**
 * One stage change of a trip, kept in SQLite until the server has it.
 */
public class TripStep {

	/**
	 * Stays 0 until setId is called, since neither constructor sets it.
	 */
	private int id;
	/**
	 * Kept as the text it was given; nothing here parses it.
	 */
	private String timeStamp;
	private String tripId;
	private int tripStatus;
	private double lat;
	private double lng;

	public TripStep() {
	}

	/**
	 * The argument order (time, lat, lng, status, trip) differs from the field order, so a swapped
	 * lat/lng or status/trip call still compiles.
	 */
	public TripStep(String timeStamp, double lat, double lng, int tripStatus, String tripId) {
		this.timeStamp = timeStamp;
		this.lat = lat;
		this.lng = lng;
		this.tripStatus = tripStatus;
		this.tripId = tripId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTripId() {
		return tripId;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	public int getTripStatus() {
		return tripStatus;
	}

	public void setTripStatus(int tripStatus) {
		this.tripStatus = tripStatus;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
