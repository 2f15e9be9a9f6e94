/*
 * Parcelable set of six feature flags: five start true and corporate payments starts false.
 * Getters and setters read and write each flag directly. writeToParcel writes one byte per flag,
 * and the Parcel constructor reads them back in the same order. Adding, removing or reordering a
 * flag therefore needs the same change in both places, or every later flag is read from the wrong
 * byte.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ParamFlags implements Parcelable {

    private boolean showShareSection = true;
    private boolean enableDestinationPrice = true;
    private boolean enableEpayments = true;
    private boolean enablePromoCodes = true;
    private boolean inAppSupport = true;
    private boolean enableCorporatePayments = false;

    public boolean isEnableCorporatePayments() {
        return enableCorporatePayments;
    }

    public void setEnableCorporatePayments(boolean enableCorporatePayments) {
        this.enableCorporatePayments = enableCorporatePayments;
    }

    public boolean isShowShareSection() {
        return showShareSection;
    }

    public void setShowShareSection(boolean showShareSection) {
        this.showShareSection = showShareSection;
    }

    public boolean isEnableDestinationPrice() {
        return enableDestinationPrice;
    }

    public void setEnableDestinationPrice(boolean enableDestinationPrice) {
        this.enableDestinationPrice = enableDestinationPrice;
    }

    public boolean isEnableEpayments() {
        return enableEpayments;
    }

    public void setEnableEpayments(boolean enableEpayments) {
        this.enableEpayments = enableEpayments;
    }

    public boolean isEnablePromoCodes() {
        return enablePromoCodes;
    }

    public void setEnablePromoCodes(boolean enablePromoCodes) {
        this.enablePromoCodes = enablePromoCodes;
    }

    public boolean isInAppSupport() {
        return inAppSupport;
    }

    public void setInAppSupport(boolean inAppSupport) {
        this.inAppSupport = inAppSupport;
    }

    /**
     * Keeps the field defaults, so an unparceled instance has everything enabled except corporate
     * payments.
     */
    public ParamFlags() {
    }

    /**
     * Android calls this to rebuild instances from a Parcel and to size typed arrays; newArray
     * returns an array whose slots are all null.
     */
    public static final Creator<ParamFlags> CREATOR = new Creator<ParamFlags>() {
        @Override
        public ParamFlags createFromParcel(Parcel in) {
            return new ParamFlags(in);
        }

        @Override
        public ParamFlags[] newArray(int size) {
            return new ParamFlags[size];
        }
    };

    protected ParamFlags(Parcel in) {
        // Only a byte equal to 1 reads as true, so any other value becomes false, and the read
        // order must mirror writeToParcel exactly.
        showShareSection = in.readByte() == 1;
        enableDestinationPrice = in.readByte() == 1;
        enableEpayments = in.readByte() == 1;
        enablePromoCodes = in.readByte() == 1;
        inAppSupport = in.readByte() == 1;
        // Read last because writeToParcel writes it last.
        enableCorporatePayments=in.readByte()==1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // true becomes 1 and false becomes 0; for example, the default showShareSection of true
        // writes byte 1.
        dest.writeByte((byte) (showShareSection ? 1 : 0));
        dest.writeByte((byte) (enableDestinationPrice ? 1 : 0));
        dest.writeByte((byte) (enableEpayments ? 1 : 0));
        dest.writeByte((byte) (enablePromoCodes ? 1 : 0));
        dest.writeByte((byte) (inAppSupport ? 1 : 0));
        dest.writeByte((byte) (enableCorporatePayments?1:0));
    }
}
