/*
 * Describes a driver shown on a map: image URL, position, heading, vehicle type, a driver string
 * and a time value. It can be sent through a Parcel and also serialized by Java, which lets the
 * Serializable LaunchingInfo hold a list of markers.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DriverMarker implements Parcelable, Serializable {

	private String									imageUrl;
	private double									lat;
	private double									longitude;
	private double									heading;
	/**
	 * Public and not set by the constructor, so it stays 0 until assigned, yet it is parcelled
	 * like the other fields.
	 */
	public int										time;
	private int										vehicleType	= -1;
	private String									driver;

	public DriverMarker(String mImageUrl, double mLat, double mLongitude, double mHeading, int mVehicleType, String mDriver) {
		imageUrl = mImageUrl;
		lat = mLat;
		longitude = mLongitude;
		heading = mHeading;
		vehicleType = mVehicleType;
		driver = mDriver;
	}

	public int getVehicleType() {
		return vehicleType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public double getLat() {
		return lat;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}

	public double getHeading() {
		return heading;
	}

	public String getDriver() {
		return driver;
	}

	public static final Parcelable.Creator<DriverMarker>	CREATOR	= new Parcelable.Creator<DriverMarker>() {

																		@Override
																		public DriverMarker createFromParcel(Parcel in) {
																			return new DriverMarker(in);
																		}

																		@Override
																		public DriverMarker[] newArray(int size) {
																			return new DriverMarker[size];
																		}
																	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match the Parcel constructor field for field.
		out.writeString(imageUrl);
		out.writeDouble(lat);
		out.writeDouble(longitude);
		out.writeDouble(heading);
		out.writeInt(vehicleType);
		out.writeInt(time);
		out.writeString(driver);
	}

	public DriverMarker(Parcel in) {
		imageUrl = in.readString();
		lat = in.readDouble();
		longitude = in.readDouble();
		heading = in.readDouble();
		vehicleType = in.readInt();
		time = in.readInt();
		driver = in.readString();
	}

}
