/*
 * Parcelable holder of a stand's id and name, so it can travel inside Intents and Bundles.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A taxi stand ("sitio") offered with a trip.
 */
public class Sitio implements Parcelable {

	private String	id;
	private String	name;

	public Sitio() {

	}

	/**
	 * Reads id, then name, the order writeToParcel writes them; changing one side alone swaps the
	 * fields.
	 */
	protected Sitio(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
	}

	/**
	 * Android finds this CREATOR by name to rebuild a Sitio from a Parcel.
	 */
	public static final Creator<Sitio>	CREATOR	= new Creator<Sitio>() {
		public Sitio createFromParcel(Parcel source) {
			return new Sitio(source);
		}

		public Sitio[] newArray(int size) {
			return new Sitio[size];
		}
	};
}
