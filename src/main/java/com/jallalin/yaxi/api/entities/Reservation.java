/*
 * Parcelable reservation with a status, a reservation date, an expiration date, a trip, and
 * canceled and reasignation flags. A new instance starts PENDING, with both dates set to the
 * moment of construction. writeToParcel and the Parcel constructor handle the same six values in
 * the same order: the status as its ordinal, the dates as millisecond longs, the trip as a nested
 * Parcelable, then two flag bytes. getStatusTitle maps the status to a Spanish display label.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class Reservation implements Parcelable {

public enum ReservationStatus {
	PENDING, CONFIRMED, CANCELED
}

/**
 * Parcels store this by ordinal, so reordering the enum constants changes how existing parcels
 * decode.
 */
private ReservationStatus status = ReservationStatus.PENDING;
private DateTime reservationDate = new DateTime();
private boolean canceled = false;

public boolean isReasignation() {
	return reasignation;
}

public void setReasignation(boolean reasignation) {
	this.reasignation = reasignation;
}

public boolean isCanceled() {
	return canceled;
}

public void setCanceled(boolean canceled) {
	this.canceled = canceled;
}

private boolean reasignation = false;
private DateTime reservationExpiration = new DateTime();

public DateTime getReservationExpiration() {
	return reservationExpiration;
}

public void setReservationExpiration(DateTime reservationExpiration) {
	this.reservationExpiration = reservationExpiration;
}

public String getStatusTitle() {
	// The fallback label is returned only if the status matches no case below; each current
	// constant has one.
	String status="Desconocido";
	switch (this.status) {
	case PENDING:
		status = "Pendiente";
		break;
	case CANCELED:
		status = "Cancelado";
		break;
	case CONFIRMED:
		status = "Confirmado";
		break;
	}
	return status;
}

public ReservationStatus getStatus() {
	return status;
}

public void setStatus(ReservationStatus status) {
	this.status = status;
}

public DateTime getReservationDate() {
	return reservationDate;
}

public void setReservationDate(DateTime reservationDate) {
	this.reservationDate = reservationDate;
}

public Trip getReservationTrip() {
	return reservationTrip;
}

public void setReservationTrip(Trip reservationTrip) {
	this.reservationTrip = reservationTrip;
}

private Trip reservationTrip;

public Reservation() {
}

public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
	public Reservation createFromParcel(Parcel in) {
		return new Reservation(in);
	}

	public Reservation[] newArray(int size) {
		return new Reservation[size];
	}
};

public Reservation(Parcel in) {
	// Indexes values() with the written ordinal, so for example 2 decodes to CANCELED.
	this.status = ReservationStatus.values()[in.readInt()];
	// Only the instant is kept, so the rebuilt DateTime uses the default time zone.
	this.reservationDate = new DateTime(in.readLong());
	// Uses Trip's class loader to find the nested type; a trip written as null is read back as
	// null.
	this.reservationTrip = in.readParcelable(Trip.class.getClassLoader());
	this.canceled = in.readByte() == 1;
	this.reasignation = in.readByte() == 1;
	this.reservationExpiration = new DateTime(in.readLong());
	
}

@Override
public int describeContents() {
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	// The two getMillis calls below need both dates to be non-null when parceling.
	dest.writeInt(this.status.ordinal());
	dest.writeLong(this.reservationDate.getMillis());
	dest.writeParcelable(this.reservationTrip, flags);
	dest.writeByte((byte) (this.canceled ? 1 : 0));
	dest.writeByte((byte) (this.reasignation ? 1 : 0));
	dest.writeLong(this.reservationExpiration.getMillis());
}
}
