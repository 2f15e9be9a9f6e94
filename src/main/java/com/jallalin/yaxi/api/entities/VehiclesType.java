/*
 * Describes one selectable vehicle category with its id, name, description, image URL, display
 * order and fare, and a selected flag that a user can toggle. Trip.setVehicleSelected keeps only
 * instances whose flag is true and keys them by getId(). The Parcel constructor and writeToParcel
 * share one field order.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class VehiclesType implements Parcelable {

    private int id;
    private String description;
    private String imageUrl;
    /**
     * Starts true, so the six-argument constructor yields a selected vehicle.
     */
    private boolean selected = true;
    private String name;

    private int order;

    private String fare;

    public VehiclesType(int id, String description, String imageUrl, String name, int order, String fare) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.description = description;
        this.imageUrl = imageUrl;
        this.fare = fare;
    }

    /**
     * Its parameter order differs from the other constructor: name and order come before
     * description and imageUrl.
     */
    public VehiclesType(int id, boolean selected, String name, int order, String description, String imageUrl, String fare) {
        this.id = id;
        this.selected = selected;
        this.name = name;
        this.order = order;
        this.description = description;
        this.imageUrl = imageUrl;
        this.fare = fare;
    }

    /**
     * Reads fields in writeToParcel's order, with selected taken from one byte where 1 means true.
     */
    public VehiclesType(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.selected = in.readByte() == 1;
        this.name = in.readString();
        this.order = in.readInt();
        this.fare = in.readString();
    }

    public static final Parcelable.Creator<VehiclesType> CREATOR = new Parcelable.Creator<VehiclesType>() {
        @Override
        public VehiclesType createFromParcel(Parcel in) {
            return new VehiclesType(in);
        }

        @Override
        public VehiclesType[] newArray(int size) {
            return new VehiclesType[size];
        }
    };

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new instance with the same field values through the seven-argument constructor; the
     * strings are shared between the two.
     */
    public VehiclesType clone() {
        return new VehiclesType(this.id, this.selected, this.name, this.order, this.description, this.imageUrl, this.fare);
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeString(this.name);
        dest.writeInt(this.order);
        dest.writeString(this.fare);
    }

}
