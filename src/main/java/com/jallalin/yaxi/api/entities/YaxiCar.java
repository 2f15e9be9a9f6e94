/*
 * Describes a vehicle, with its display text, type code, insurance end date, last known Location
 * and ownership flag, and flattens it for Android IPC as a Parcelable. writeToParcel and the
 * Parcel constructor handle the thirteen values in the same order and with the same types, because
 * a Parcel carries no field names.
 */
package com.jallalin.yaxi.api.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class YaxiCar implements Parcelable {
	private String color ;
	private String model ;
	private String plates ;
	private String unitNumber = "" ;
	private String year ;
	private String info = "" ;
	private String site = "";
	/**
	 * Starts at -1 until setVehicleType is called; it is parcelled as an int.
	 */
	private int vehicleType = -1;
	/**
	 * Public and changed directly rather than through a setter; parcelled as one byte, 1 for true
	 * and 0 for false.
	 */
	public boolean isCarOwner = true;
	private String vehicle_number;


	/**
	 * Parcelled as epoch milliseconds, with 0 used when there is no end date.
	 */
	private Calendar insurance_end;

	public int getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(int vehicleType) {
		this.vehicleType = vehicleType;
	}

	private String carImageUrl;
	/**
	 * Package-private, so classes in this package may set it without the setter; it travels in the
	 * Parcel as a nested Parcelable.
	 */
	Location carLocation ;
	public YaxiCar(){

	}
	public void setCarImageUrl (String url){
		carImageUrl = url;
	}
	public String getCarImageUrl(){
		return carImageUrl;
	}



	public Calendar getInsurance_end() {
		return insurance_end;
	}

	public void setInsurance_end(Calendar insurance_end) {
		this.insurance_end = insurance_end;
	}

	public String getSite() {
		return site;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public Location getCarLocation() {
		return carLocation;
	}

	public void setCarLocation(Location carLocation) {
		this.carLocation = carLocation;
	}

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getPlates() {
		return plates;
	}
	public void setPlates(String plates) {
		this.plates = plates;
	}
	public String getUnitNumber() {
		return unitNumber;
	}
	public void setUnitNumber(String unitNumber) {
		this.unitNumber = unitNumber;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(color);
        parcel.writeString(model);
		parcel.writeString(plates);
        parcel.writeString(unitNumber);
        parcel.writeString(year);
		parcel.writeString(info);
		// Android writes a null marker when carLocation is null, so the read side gets null back.
		parcel.writeParcelable(carLocation, i);
		// A null end date becomes 0 here; a date set 1000 ms after the epoch is written as 1000
		// and rebuilt as a Calendar holding 1000.
		parcel.writeLong(insurance_end == null ? 0 : insurance_end.getTimeInMillis());
		parcel.writeString(site);
		parcel.writeString(vehicle_number);
		parcel.writeInt(vehicleType);
		parcel.writeString(carImageUrl);
		parcel.writeByte((byte) (isCarOwner ? 1 : 0));



	}

	public YaxiCar(Parcel parcel) {
		color = parcel.readString();
        model = parcel.readString();
		plates = parcel.readString();
        unitNumber = parcel.readString();
        year = parcel.readString();
		info = parcel.readString();
		// Uses Location's class loader so the nested Parcelable can be created.
		carLocation = parcel.readParcelable(Location.class.getClassLoader());
		// A written 0 (no end date) comes back as null.
		Calendar insuranceEnd = Calendar.getInstance();
		insuranceEnd.setTimeInMillis(parcel.readLong());
		insurance_end = insuranceEnd.getTimeInMillis() == 0 ? null : insuranceEnd;
		site = parcel.readString();
		vehicle_number = parcel.readString();
		vehicleType = parcel.readInt();
		carImageUrl = parcel.readString();
		// Only the byte 1 reads as true, matching the 1 or 0 written in writeToParcel.
		isCarOwner = parcel.readByte() == 1;





	}
	public String getVehicle_number() {
		return vehicle_number;
	}
	public void setVehicle_number(String vehicle_number) {
		this.vehicle_number = vehicle_number;
	}

	public static final Creator<YaxiCar> CREATOR = new Creator<YaxiCar>() {
		@Override
		public YaxiCar createFromParcel(Parcel parcel) {
			return new YaxiCar(parcel);
		}

		@Override
		public YaxiCar[] newArray(int i) {
			return new YaxiCar[i];
		}
	};


}
