/*
 * Pairs a flag that says whether a cancelation message should be shown with the YaxiMessage
 * itself, and lets both travel through a Parcel. Only getters are exposed, so the object does not
 * change after construction.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CancelationMessage implements Parcelable {

	private boolean					showCancelationMessage	= false;
	private YaxiMessage				cancelationMessage;

	public CancelationMessage(boolean showCancelationMessage, YaxiMessage cancelationMessage) {
		this.showCancelationMessage = showCancelationMessage;
		this.cancelationMessage = cancelationMessage;

	}

	public YaxiMessage getCancelationMessage() {
		return cancelationMessage;
	}

	public boolean isShowCancelationMessage() {
		return showCancelationMessage;
	}

	public static final Parcelable.Creator<CancelationMessage>	CREATOR					= new Parcelable.Creator<CancelationMessage>() {

																									@Override
																									public CancelationMessage createFromParcel(Parcel in) {
																										return new CancelationMessage(in);
																									}

																									@Override
																									public CancelationMessage[] newArray(int size) {
																										return new CancelationMessage[size];
																									}
																								};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flag is written as one byte, 1 for true, and read back as true only when it equals
		// 1.
		out.writeByte((byte) (showCancelationMessage ? 1 : 0));
		out.writeParcelable(cancelationMessage, flags);
	}

	public CancelationMessage(Parcel in) {
		showCancelationMessage = in.readByte() == 1;
		// Uses YaxiMessage's class loader so the nested Parcelable written by writeParcelable can
		// be resolved when it is read back.
		cancelationMessage = in.readParcelable(YaxiMessage.class.getClassLoader());
	}

}
