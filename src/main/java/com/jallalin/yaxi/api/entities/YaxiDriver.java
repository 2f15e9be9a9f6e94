/*
 * Models a driver profile: identity and contact strings, image and verification flags, and the
 * nested YaxiCar, Fares and YaxiMessage objects, all flattened as one Parcelable. The nested
 * objects are written with writeParcelable and rebuilt with their own class loaders, so each must
 * itself be Parcelable, and a null reference is carried through as null. writeToParcel and the
 * Parcel constructor list twenty values in the same order, so any change must be made in both
 * places at once.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class YaxiDriver implements Parcelable {
	private String company ;
	private String id ;
	private String lastName ;
	private String name = "" ;
	private String phoneNumber = "" ;
	private String photoURL = "";
	private boolean hasImage = true;
	private boolean hasUnverifiedImage = false;
	private YaxiCar car ;
	private String IMEI = "";

	private String clabe = "";
	private String recommended_by = "";
	private boolean isVerified = false;
	/**
	 * Null until setFares is called; isCompactCar checks for this before reading its type.
	 */
	private Fares fares = null;

	private boolean isFavorite;
	private String idEnc;
	private YaxiMessage registrationMessage;

	/**
	 * These three public fields have no accessors but are still parcelled, as the last values
	 * after isFavorite.
	 */
	public String mRut;
	public String saferId;
	public boolean isMigratedDriver;

	public boolean getHasUnverifiedImage() {
		return hasUnverifiedImage;
	}

	public void setHasUnverifiedImage(boolean hasUnverifiedImage) {
		this.hasUnverifiedImage = hasUnverifiedImage;
	}
	public boolean getHasImage() {
		return hasImage;
	}
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	/**
	 * True only when fares is set, has a non-null type, and that type equals "sitio" exactly, case
	 * included; otherwise false.
	 */
	public boolean isCompactCar() {
		return fares != null && fares.getType() != null && fares.getType().equals("sitio");
	}

	public Fares getFares() {
		return fares;
	}
	public void setFares(Fares fares) {
		this.fares = fares;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}
	public String getClabe() {
		return clabe;
	}
	public void setClabe(String clabe) {
		this.clabe = clabe;
	}



	public void setIsFavorite(boolean favorite) {
		isFavorite = favorite;
	}
	public boolean isFavorite() {
		return isFavorite;
	}
	public String getRecommended_by() {
		return recommended_by;
	}
	public void setRecommended_by(String recommended_by) {
		this.recommended_by = recommended_by;
	}
	public YaxiDriver(){

	}

	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public YaxiCar getCar() {
		return car;
	}
	public void setCar(YaxiCar car) {
		this.car = car;
	}
	public String getPhotoURL() {
		return photoURL;
	}
	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public boolean isVerified() {
		return isVerified;
	}
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	/**
	 * Each boolean is written as one byte, 1 for true and 0 for false, which the Parcel
	 * constructor turns back with == 1.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(company);
		parcel.writeString(id);
		parcel.writeString(lastName);
		parcel.writeString(name);
		parcel.writeString(phoneNumber);
		parcel.writeString(photoURL);
		// Passes the caller's flags on to the nested car, fares and registrationMessage writes.
		parcel.writeParcelable(car, i);
		parcel.writeString(IMEI);
		parcel.writeString(clabe);
		parcel.writeString(recommended_by);
		// idEnc is written here, between recommended_by and isVerified, though its accessors sit
		// at the end of the class.
		parcel.writeString(idEnc);
		parcel.writeByte((byte) (isVerified ? 1 : 0));
		parcel.writeParcelable(fares, i);
		parcel.writeByte((byte) (hasImage ? 1 : 0));
		parcel.writeByte((byte) (hasUnverifiedImage ? 1 : 0));
		parcel.writeParcelable(registrationMessage, i);
		parcel.writeByte((byte) (isFavorite ? 1 : 0));
		parcel.writeString(mRut);
		parcel.writeString(saferId);
		parcel.writeByte((byte) (isMigratedDriver ? 1 : 0));

	}

	public void setRegistrationMessage(YaxiMessage registrationMessage) {
		this.registrationMessage = registrationMessage;
	}
	public YaxiMessage getRegistrationMessage() {
		return registrationMessage;
	}

	/**
	 * Reads back in writeToParcel's order; one read out of place shifts all later values onto the
	 * wrong fields.
	 */
	public YaxiDriver(Parcel parcel) {
		company = parcel.readString();
		id = parcel.readString();
		lastName = parcel.readString();
		name = parcel.readString();
		phoneNumber = parcel.readString();
		photoURL = parcel.readString();
		car = parcel.readParcelable(YaxiCar.class.getClassLoader());
		IMEI = parcel.readString();
		clabe = parcel.readString();
		recommended_by = parcel.readString();
		idEnc = parcel.readString();
		isVerified = parcel.readByte() == 1;
		// Fares is created through its own class loader, like car and registrationMessage.
		fares = parcel.readParcelable(Fares.class.getClassLoader());
		hasImage = parcel.readByte() == 1;
		hasUnverifiedImage = parcel.readByte() == 1;
		registrationMessage = parcel.readParcelable(YaxiMessage.class.getClassLoader());
		isFavorite = (parcel.readByte() == 1 ? true : false);
		mRut = parcel.readString();
		saferId = parcel.readString();
		isMigratedDriver = parcel.readByte() == 1;

	}

	/**
	 * Required by Android under this exact public static name to rebuild YaxiDriver objects from a
	 * Parcel.
	 */
	public static final Creator<YaxiDriver> CREATOR = new Creator<YaxiDriver>() {
		@Override
		public YaxiDriver createFromParcel(Parcel parcel) {
			return new YaxiDriver(parcel);
		}

		@Override
		public YaxiDriver[] newArray(int i) {
			return new YaxiDriver[i];
		}
	};
	public String getIdEnc() {
		return idEnc;
	}
	public void setIdEnc(String idEnc) {
		this.idEnc = idEnc;
	}



}
