/*
 * Represents a trip destination with its address parts, coordinates, score and provider, plus
 * per-vehicle fares used to price the trip. getPriceByVehicleId prices one vehicle type, and
 * getPriceInterval reports the lowest to highest price across the selected vehicle types. Both add
 * a commission, chosen by payment method, to the base fare and format the sum with
 * Utils.getFormattedCurrencyString. The public fields are parcelled in a fixed order that the
 * Parcel constructor mirrors.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallalin.yaxi.api.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class Destination implements Parcelable {

	public String										destinationTitle;
	public String										number;
	public String										neighborhood;
	public String										city;
	public double										latitude;
	public double										longitude;
	public float										score;
	public String										provider;
	/**
	 * Keyed by an integer and read back with PriceMeter's class loader.
	 */
	public HashMap<Integer, PriceMeter>					price;
	/**
	 * Keyed by vehicle type id, which getPriceByVehicleId looks up directly.
	 */
	public HashMap<Integer, UserFares>					tripFares;
	public String										priceId;
	public String										driverPrice;

	/**
	 * Returns the driver price text unchanged, or "0" when it is null or empty.
	 */
	public String getPrice() {
		return TextUtils.isEmpty(driverPrice) ? "0" : driverPrice;
	}

	/**
	 * Returns "0" when there are no fares or none for the given id.
	 */
	public String getPriceByVehicleId(int id, CreditCard creditCard) {
		if (tripFares == null || tripFares.size() == 0) {
			return "0";
		}
		UserFares fare = tripFares.get(id);
		if (fare == null) {
			return "0";
		} else {
			// Any card whose type is non-empty and not "cash" counts as credit; a null card or a
			// "cash" card uses the cash commission.
			boolean withCredit = (creditCard != null && !TextUtils.isEmpty(creditCard.getCard_type()) && !creditCard.getCard_type().equals("cash")) ? true : false;
			// Example: price 100, commission 10, corporateCommission 20 and cashCommission 5 give
			// 110 for a regular card, 120 for a corporate card and 105 for cash or no card, before
			// formatting.
			return String.format("%s", Utils.getFormattedCurrencyString(fare.currency, withCredit ? fare.price + (creditCard.isCoorporateCard() ? fare.corporateCommission : fare.commission) : fare.price + fare.cashCommission));
		}
	}
	
	/**
	 * Only fares whose vehicle is present in vehicles and selected are counted. The first such
	 * fare fixes the currency for the whole range. When none is counted the price is "0".
	 */
	public String getPriceInterval(HashMap<Integer, VehiclesType> vehicles, CreditCard card) {
		if (tripFares == null || tripFares.size() == 0) {
			return "0";
		}
		
		String currencySymbol = null;
		// Starts at opposite extremes so the first counted fare sets both bounds.
		double minPrice = Integer.MAX_VALUE;
		double maxPrice = 0;
		
		boolean withCredit = (card != null && !TextUtils.isEmpty(card.getCard_type()) && !card.getCard_type().equals("cash")) ? true : false;
		
		Iterator<Entry<Integer, UserFares>> it = tripFares.entrySet().iterator();
	    while (it.hasNext()) {
	        Entry<Integer, UserFares> pairs = it.next();
	        UserFares fare = pairs.getValue();
	        // Looks up the vehicle by the fare's own id field, not by the map key.
	        VehiclesType type = vehicles.get(fare.id);
	        if (type != null && type.isSelected()){
	        	// HashMap iteration order is unspecified, so when selected fares carry different
	        	// currencies, which one is used is not fixed.
	        	if(currencySymbol == null){
	        		currencySymbol = fare.currency;
	        	}
		        double price = withCredit ? fare.price + (card.isCoorporateCard() ? fare.corporateCommission : fare.commission) : fare.price + fare.cashCommission;
		        //keep the maximum price
		        if (maxPrice < price) {
		            maxPrice = price;
		        }
		        //keep the minimum price
		        if (minPrice > price) {
		            minPrice = price;
		        }
	        }
	    }
	    if (currencySymbol == null) {
	    	return "0";
	    }
	    
	    // Example: selected fares totalling 80 and 120 give the two formatted amounts joined by "
	    // - "; when every selected fare totals the same amount, a single formatted amount is
	    // returned.
	    return maxPrice == minPrice ? String.format("%s", Utils.getFormattedCurrencyString(currencySymbol, maxPrice))
	    					: String.format("%s - %s", Utils.getFormattedCurrencyString(currencySymbol, minPrice), Utils.getFormattedCurrencyString(currencySymbol, maxPrice));
	}

	public Destination() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(destinationTitle);
		dest.writeString(number);
		dest.writeString(neighborhood);
		dest.writeString(city);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeFloat(score);
		dest.writeString(provider);
		dest.writeMap(price);
		dest.writeString(priceId);
		dest.writeString(driverPrice);
		dest.writeMap(tripFares);
		
	}

	public Destination(Parcel in) {
		destinationTitle = in.readString();
		number = in.readString();
		neighborhood = in.readString();
		city = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		score = in.readFloat();
		provider = in.readString();
		price = in.readHashMap(PriceMeter.class.getClassLoader());
		priceId = in.readString();
		driverPrice = in.readString();
		tripFares = in.readHashMap(UserFares.class.getClassLoader());
		
	}

	public static final Parcelable.Creator<Destination>	CREATOR	= new Parcelable.Creator<Destination>() {

																	@Override
																	public Destination createFromParcel(Parcel source) {
																		return new Destination(source);
																	}

																	@Override
																	public Destination[] newArray(int size) {
																		return new Destination[size];
																	}
																};

	/**
	 * Appends the number after a space only when it is non-empty, e.g. title "Main" and number
	 * "12" give "Main 12".
	 */
	public String getFormattedAddress() {
		return destinationTitle + (TextUtils.isEmpty(number) ? "" : " " + number);
	}

	/**
	 * Returns null when there is no neighborhood; otherwise the neighborhood, followed by ", " and
	 * the city when a city is present.
	 */
	public String getFormattedNeighborhood() {
		return TextUtils.isEmpty(neighborhood) ? null : neighborhood + (TextUtils.isEmpty(city) ? "" : ", " + city);
	}

}
