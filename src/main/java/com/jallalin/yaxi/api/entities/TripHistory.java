/*
 * Holds one past trip record (street, meter price, rating, custom id, number, date, payment
 * method, commission and dispute state) and passes it through a Parcel. The date is kept twice, as
 * a Date and as epoch milliseconds. setDate updates both, setDateInMillis updates only the number,
 * and the Parcel constructor rebuilds the Date from the number. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class TripHistory implements Parcelable {

    public static final Parcelable.Creator<TripHistory> CREATOR = new Parcelable.Creator<TripHistory>() {

        public TripHistory createFromParcel(Parcel in) {
            return new TripHistory(in);
        }

        public TripHistory[] newArray(int size) {
            return new TripHistory[size];
        }
    };
    /**
     * Public and the last field in the parcel; null unless set.
     */
    public String comission;
    private String street;
    private String meter_price;
    private Date date;
    private String rating = "";
    private String trip_custom_id;
    private String number;
    private long dateInMillis;
    /**
     * New records start as open to dispute with status UNKNOW until a setter or the parcel changes
     * them.
     */
    private boolean canBeDisputed = true;
    private DisputeStatus disputeStatus = DisputeStatus.UNKNOW;
    private String paymentMethod = "";

    /**
     * Leaves date null and dateInMillis at 0, so getDate() returns null until setDate is called.
     */
    public TripHistory() {
    }

    public TripHistory(Parcel in) {
        street = in.readString();
        meter_price = in.readString();
        rating = in.readString();
        trip_custom_id = in.readString();
        number = in.readString();
        dateInMillis = in.readLong();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateInMillis);
        date = c.getTime();
        canBeDisputed = in.readByte() == 1;
        // The dispute state travels as its ordinal, so reordering DisputeStatus constants changes
        // how parcels decode. A number outside the array throws ArrayIndexOutOfBoundsException.
        disputeStatus = DisputeStatus.values()[in.readInt()];
        paymentMethod = in.readString();
        comission = in.readString();
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public DisputeStatus getStatus() {
        return disputeStatus;
    }

    public void setStatus(DisputeStatus status) {
        this.disputeStatus = status;
    }

    public long getDateInMillis() {
        return dateInMillis;
    }

    /**
     * Changes only the millisecond value; the Date returned by getDate() is not updated.
     */
    public void setDateInMillis(long miliseconds) {
        this.dateInMillis = miliseconds;
    }

    public boolean isCanBeDisputed() {
        return canBeDisputed;
    }

    public void setCanBeDisputed(boolean canBeDisputed) {
        this.canBeDisputed = canBeDisputed;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getMeter_price() {
        return meter_price;
    }

    public void setMeter_price(String meter_price) {
        this.meter_price = meter_price;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Keeps dateInMillis in step with date; a null argument throws NullPointerException at
     * getTime().
     */
    public void setDate(Date date) {
        this.date = date;
        this.dateInMillis = date.getTime();
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getTrip_custom_id() {
        return trip_custom_id;
    }

    public void setTrip_custom_id(String trip_custom_id) {
        this.trip_custom_id = trip_custom_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.street);
        parcel.writeString(this.meter_price);
        parcel.writeString(this.rating);
        parcel.writeString(this.trip_custom_id);
        parcel.writeString(this.number);
        parcel.writeLong(this.dateInMillis);
        parcel.writeByte((byte) (canBeDisputed ? 1 : 0));
        parcel.writeInt(disputeStatus.ordinal());
        parcel.writeString(paymentMethod);
        parcel.writeString(this.comission);
    }

    /**
     * Declaration order is the wire format used by writeToParcel, so constants may only be
     * appended.
     */
    public enum DisputeStatus {
        UNKNOW, CHECKING, REJECTED, REFUNDED
    }
}
