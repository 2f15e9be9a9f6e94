/*
 * Holds a fare type with a day fare and a night fare, each given as a description plus start and
 * end times kept as strings. Setters fill an instance after the empty constructor, and the object
 * can be parcelled and rebuilt.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Fares implements Parcelable {
	private String	type;
	private String	dayFareDesc;
	/**
	 * Times are stored as raw strings; nothing here parses or checks them.
	 */
	private String	dayFareInitTime;
	private String	dayFareEndTime;
	private String	nightFareDesc;
	private String	nightFareInitTime;
	private String	nightFareEndTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDayFareDesc() {
		return dayFareDesc;
	}

	public void setDayFareDesc(String dayFareDesc) {
		this.dayFareDesc = dayFareDesc;
	}

	public String getDayFareInitTime() {
		return dayFareInitTime;
	}

	public void setDayFareInitTime(String dayFareInitTime) {
		this.dayFareInitTime = dayFareInitTime;
	}

	public String getDayFareEndTime() {
		return dayFareEndTime;
	}

	public void setDayFareEndTime(String dayFareEndTime) {
		this.dayFareEndTime = dayFareEndTime;
	}

	public String getNightFareDesc() {
		return nightFareDesc;
	}

	public void setNightFareDesc(String nightFareDesc) {
		this.nightFareDesc = nightFareDesc;
	}

	public String getNightFareInitTime() {
		return nightFareInitTime;
	}

	public void setNightFareInitTime(String nightFareInitTime) {
		this.nightFareInitTime = nightFareInitTime;
	}

	public String getNightFareEndTime() {
		return nightFareEndTime;
	}

	public void setNightFareEndTime(String nightFareEndTime) {
		this.nightFareEndTime = nightFareEndTime;
	}

	public static final Parcelable.Creator<Fares>	CREATOR	= new Parcelable.Creator<Fares>() {

																@Override
																public Fares createFromParcel(Parcel in) {
																	return new Fares(in);
																}

																@Override
																public Fares[] newArray(int size) {
																	return new Fares[size];
																}
															};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in a fixed order: each description, then its end time, then its start time, with
		// type last. The Parcel constructor reads in the same order, so a change to one side needs
		// the same change to the other.
		out.writeString(dayFareDesc);
		out.writeString(dayFareEndTime);
		out.writeString(dayFareInitTime);
		out.writeString(nightFareDesc);
		out.writeString(nightFareEndTime);
		out.writeString(nightFareInitTime);
		out.writeString(type);
	}

	/**
	 * Leaves all fields null until the setters run.
	 */
	public Fares() {

	}

	public Fares(Parcel in) {
		dayFareDesc = in.readString();
		dayFareEndTime = in.readString();
		dayFareInitTime = in.readString();
		nightFareDesc = in.readString();
		nightFareEndTime = in.readString();
		nightFareInitTime = in.readString();
		type = in.readString();
	}

}
