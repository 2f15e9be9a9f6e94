/*
 * Parcelable bean with a passenger's name, last name and telephone, so it can be passed inside
 * Intents and Bundles.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The passenger of a trip.
 */
public class YaxiUser implements Parcelable {

	private String	name;
	private String	lastName;
	private String	telephone;

	public YaxiUser() {

	}

	/**
	 * Reads name, lastName, telephone in the order writeToParcel writes them; reordering only one
	 * side shifts values into the wrong fields.
	 */
	protected YaxiUser(Parcel in) {
		this.name = in.readString();
		this.lastName = in.readString();
		this.telephone = in.readString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.lastName);
		dest.writeString(this.telephone);
	}

	/**
	 * Android rebuilds a YaxiUser through this CREATOR, which delegates to the Parcel constructor.
	 */
	public static final Creator<YaxiUser>	CREATOR	= new Creator<YaxiUser>() {
		public YaxiUser createFromParcel(Parcel source) {
			return new YaxiUser(source);
		}

		public YaxiUser[] newArray(int size) {
			return new YaxiUser[size];
		}
	};
}
