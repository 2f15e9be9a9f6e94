/*
 * Pairs a title and message text with an optional Bundle of extra data and carries them as a
 * Parcelable; YaxiDriver nests it as its registration message.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class YaxiMessage implements Parcelable{
    public String title = "";
    public String message = "";

    /**
     * May be null; writeBundle then writes a null marker and readBundle returns null.
     */
    public Bundle data;

    public YaxiMessage(String title, String message){
        this.title = title;
        this.message = message;
    }

    public YaxiMessage(String title, String message, Bundle data){
        this.title = title;
        this.message = message;
        this.data = data;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(message);
        parcel.writeBundle(data);

    }

    public YaxiMessage(Parcel parcel) {
        title = parcel.readString();
        message = parcel.readString();
        // Passes this class's loader so Parcelable values inside the Bundle can be resolved when
        // it is unpacked.
        data = parcel.readBundle(YaxiMessage.class.getClassLoader());
    }

    public static final Creator<YaxiMessage> CREATOR = new Creator<YaxiMessage>() {
        @Override
        public YaxiMessage createFromParcel(Parcel parcel) {
            return new YaxiMessage(parcel);
        }

        @Override
        public YaxiMessage[] newArray(int i) {
            return new YaxiMessage[i];
        }
    };
}
