/*
 * Carries one fare's numbers (id, price, cash, regular and corporate commissions, and currency) as
 * public fields with no validation or logic. It moves through a Parcel by writing the six fields
 * in a fixed order and reading them back in the same order.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class UserFares implements Parcelable {

    public int id;
    public double price;
    public double cashCommission;
    public double commission;
    public double corporateCommission;
    public String currency;


    public UserFares() {
    }

    /**
     * Reads id, price, the three commissions and currency in writeToParcel's order; doubles keep
     * full precision.
     */
    protected UserFares(Parcel in) {
        this.id = in.readInt();
        this.price = in.readDouble();
        this.cashCommission = in.readDouble();
        this.commission = in.readDouble();
        this.corporateCommission = in.readDouble();
        this.currency = in.readString();
    }

    public static final Creator<UserFares> CREATOR = new Creator<UserFares>() {
        @Override
        public UserFares createFromParcel(Parcel in) {
            return new UserFares(in);
        }

        @Override
        public UserFares[] newArray(int size) {
            return new UserFares[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeDouble(this.price);
        dest.writeDouble(this.cashCommission);
        dest.writeDouble(this.commission);
        dest.writeDouble(this.corporateCommission);
        dest.writeString(this.currency);
    }
}
