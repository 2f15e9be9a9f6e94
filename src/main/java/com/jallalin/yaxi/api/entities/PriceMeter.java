/*
 * Deprecated Parcelable that holds five price figures as strings: the meter price, the cash and
 * electronic commissions, and the electronic and cash totals. The Parcel constructor reads them in
 * the same order that writeToParcel writes them, so the two lists must stay aligned.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class PriceMeter implements Parcelable {
	public String meterPrice;
	public String cashCommission;
	public String electronicCommission;
	public String electronicTotal;
	public String cashTotal;

	public PriceMeter(Parcel in) {
		// The field order here must match writeToParcel; a string written as null is read back as
		// null.
		this.meterPrice = in.readString();
		this.cashCommission = in.readString();
		this.electronicCommission = in.readString();
		this.electronicTotal = in.readString();
		this.cashTotal = in.readString();		
	}

	public PriceMeter() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(meterPrice);
		dest.writeString(cashCommission);
		dest.writeString(electronicCommission);
		dest.writeString(electronicTotal);
		dest.writeString(cashTotal);
	}

	public static final Creator<PriceMeter> CREATOR = new Creator<PriceMeter>() {
		@Override
		public PriceMeter createFromParcel(Parcel source) {
			return new PriceMeter(source);
		}

		@Override
		public PriceMeter[] newArray(int size) {
			return new PriceMeter[size];
		}
	};

}
