/*
 * Holds the parts of a postal address as ten nullable strings and moves them between Android
 * components as a Parcelable. Callers fill it through one of the constructors and the setters,
 * then pass it in an Intent or Bundle. The receiving side rebuilds it through CREATOR, which calls
 * the Parcel constructor. writeToParcel and the Parcel constructor share one fixed field order, so
 * adding or moving a field means changing both in the same way.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class YaxiAddress implements Parcelable {
    private String country;
    private String locality;
    private String neighborhood;
    private String postalCode;
    private String route;
    private String state;
    private String streetNumber;
    private String subLocality;
    private String street;
    /**
     * No constructor takes this value; it is set only through setOriginAddress or read back from a
     * Parcel.
     */
    private String originAddress;



    public String getOriginAddress() {
        return originAddress;
    }

    public void setOriginAddress(String originAddress) {
        this.originAddress = originAddress;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }


    public YaxiAddress() {
    }

    /**
     * Leaves street and originAddress null; use the nine-argument form or setStreet when a street
     * name is needed.
     */
    public YaxiAddress(String country, String locality, String neighborhood, String postalCode, String route, String state, String streetNumber, String subLocality) {
        this.country = country;
        this.locality = locality;
        this.neighborhood = neighborhood;
        this.postalCode = postalCode;
        this.route = route;
        this.state = state;
        this.streetNumber = streetNumber;
        this.subLocality = subLocality;
    }

    /**
     * Takes street between state and streetNumber; with nine adjacent String parameters, a swapped
     * argument still compiles. originAddress is still left null.
     */
    public YaxiAddress(String country, String locality, String neighborhood, String postalCode, String route, String state,String street, String streetNumber, String subLocality) {
        this.country = country;
        this.locality = locality;
        this.neighborhood = neighborhood;
        this.postalCode = postalCode;
        this.route = route;
        this.state = state;
        this.streetNumber = streetNumber;
        this.subLocality = subLocality;
        this.street = street;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    /**
     * Reads the ten strings in exactly the order writeToParcel wrote them; a null written for any
     * field reads back as null.
     */
    public YaxiAddress(Parcel parcel) {
        country = parcel.readString();
        locality = parcel.readString();
        neighborhood = parcel.readString();
        postalCode = parcel.readString();
        route = parcel.readString();
        state = parcel.readString();
        streetNumber = parcel.readString();
        subLocality = parcel.readString();
        street = parcel.readString();
        originAddress = parcel.readString();
    }

    /**
     * Writes all ten fields, including street and originAddress, even when the eight-argument
     * constructor left them null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(country);
        parcel.writeString(locality);
        parcel.writeString(neighborhood);
        parcel.writeString(postalCode);
        parcel.writeString(route);
        parcel.writeString(state);
        parcel.writeString(streetNumber);
        parcel.writeString(subLocality);
        parcel.writeString(street);
        parcel.writeString(originAddress);
    }

    /**
     * Zero means the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to unparcel the class; newArray only
     * allocates a null-filled array of the given size.
     */
    public static final Creator<YaxiAddress> CREATOR = new Creator<YaxiAddress>() {
        @Override
        public YaxiAddress createFromParcel(Parcel parcel) {
            return new YaxiAddress(parcel);
        }

        @Override
        public YaxiAddress[] newArray(int i) {
            return new YaxiAddress[i];
        }
    };
}
