/*
 * Describes a saved payment card, or a charge made to one: its last four digits, type, token, id,
 * logo, whether it is the default card, and a charge amount. Three constructors fill different
 * subsets of these, and fields they skip keep their defaults of empty strings, zero and false. A
 * card is parcelled and rebuilt with a fixed field order, and isCoorporateCard classifies it by
 * its type text.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {

	/**
	 * Matched against card_type as a substring, not by equality.
	 */
	public static final String		CARD_TYPE_ENTERPRISE	= "coorporate";

	private String					last_four				= "";
	private String					card_type				= "";
	private String					token					= "";
	private double					chargeAmount			= 0;
	private boolean					defaultCard				= false;
	private long					id;
	private String					logo					= "";

	public CreditCard(String last_four, String card_type, String token, long id, boolean defaultCard) {
		this.last_four = last_four;
		this.card_type = card_type;
		this.token = token;
		this.id = id;
		this.defaultCard = defaultCard;

	}

	public CreditCard(String last_four, String card_type, String token, String logo, long id, boolean defaultCard) {
		this.last_four = last_four;
		this.card_type = card_type;
		this.token = token;
		this.logo = logo;
		this.id = id;
		this.defaultCard = defaultCard;

	}

	/**
	 * Builds a charge record; token and logo stay empty and id stays 0.
	 */
	public CreditCard(String last_four, String card_type, double chargeAmount) {
		this.last_four = last_four;
		this.card_type = card_type;
		this.chargeAmount = chargeAmount;

	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public void setChargeAmount(double chargeAmount) {
		this.chargeAmount = chargeAmount;
	}

	public void setLast_four(String last_four) {
		this.last_four = last_four;
	}

	public void setDefaultCard(boolean defaultCard) {
		this.defaultCard = defaultCard;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * Reports defaultCard under a name that does not follow the field name.
	 */
	public boolean getDefault() {
		return defaultCard;
	}

	public String getLast_four() {
		return last_four;
	}

	public String getCard_type() {
		return card_type;
	}

	public String getToken() {
		return token;
	}

	public long getId() {
		return id;
	}

	public double getChargeAmount() {
		return chargeAmount;
	}

	public static final Parcelable.Creator<CreditCard>	CREATOR	= new Parcelable.Creator<CreditCard>() {

																	@Override
																	public CreditCard createFromParcel(Parcel in) {
																		return new CreditCard(in);
																	}

																	@Override
																	public CreditCard[] newArray(int size) {
																		return new CreditCard[size];
																	}
																};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor; card_type goes first even though it
		// is declared second.
		out.writeString(card_type);
		out.writeString(last_four);
		out.writeString(token);
		out.writeLong(id);
		out.writeDouble(chargeAmount);
		out.writeByte((byte) (defaultCard ? 1 : 0));
		out.writeString(logo);
	}

	public CreditCard(Parcel in) {
		card_type = in.readString();
		last_four = in.readString();
		token = in.readString();
		id = in.readLong();
		chargeAmount = in.readDouble();
		// Any nonzero byte reads as true.
		defaultCard = in.readByte() != 0;
		logo = in.readString();
	}

	/**
	 * True when card_type contains "coorporate" anywhere, so a type such as "coorporate_visa" also
	 * counts; Destination uses this to choose the corporate commission.
	 */
	public boolean isCoorporateCard(){
		return card_type.contains(CARD_TYPE_ENTERPRISE);
	}
}
