/*
 * Holds the state of one taxi trip (pickup and real locations, driver, user, prices, payment card,
 * reservation status, destination fares and the chosen vehicle types) and carries it between
 * Android components as a Parcelable. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them, so the two must always change together. setVehicleSelected
 * narrows a vehicle map to its selected entries. getCurrentVehicleName and
 * getCurrentVehicleDescription read that map only when it holds a single entry. The nested
 * TripStatus and ReservationTripStatus enums pair each state with a numeric code that is separate
 * from its ordinal.
 */
package com.jallalin.yaxi.api.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Trip implements Parcelable {

    /**
     * Payment method string for electronic payment; isElectronic does not compare against it and
     * decides from the credit card type instead.
     */
    public static final String PAYMENT_METHOD_ELECTRONIC = "electronic";
    /**
     * Lets readParcelable and createTypedArray rebuild a Trip through the Parcel constructor;
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
    private YaxiAddress address;
    private TripStatus status;
    private String tripId;
    private String customTripId;
    private String comment;
    private Location pickupLocation;
    private Location realLocation;
    private YaxiDriver driver;
    private YaxiUser user;
    private Sitio[] sitios;
    private int minutesToPassenger;
    private int timeOnScreen;
    private int expirationTime;
    private float tripPrice;
    private int tripRating;
    private String paymentMethod;
    private String extraBadInfo;
    private CreditCard creditCard;
    private boolean pay_negative_balance;
    private String NegativeMessage;
    private String NegativeTitle;
    /**
     * Set to the creation time by default; it crosses a Parcel as epoch milliseconds only, so the
     * Calendar's time zone and other settings are not carried.
     */
    private Calendar timeStamp;
    private boolean taximeter;
    private double taximeterPrice;
    private String reservationId;
    private ReservationTripStatus reservationStatus;
    private boolean showSuggestion;
    private boolean askForPrice;
    private CancelationMessage cancelationMessage;
    private Destination destination;
    private YaxiMessage noShowMessage;

    /**
     * Public, so direct reads see null or empty, while getTripComission substitutes "0" for both.
     */
    public String tripComission;
    public boolean processed;
    /**
     * Vehicle types keyed by their own getId(); null until setVehicleSelected or the Parcel
     * constructor fills it.
     */
    private HashMap<Integer, VehiclesType> currentVehicles;

    /**
     * Sets the defaults; fields not named here, such as status, address, driver, destination and
     * currentVehicles, start as null, and numeric fields start at zero.
     */
    public Trip() {
        this.showSuggestion = false;
        this.askForPrice = false;
        this.noShowMessage = null;
        this.reservationStatus = ReservationTripStatus.SEARCHING_CAB;

        this.pay_negative_balance = false;

        this.NegativeTitle = "";
        this.NegativeMessage = "";

        this.timeStamp = Calendar.getInstance();

        this.paymentMethod = "";
        this.extraBadInfo = "";

        this.taximeterPrice = 0;
        this.reservationId = null;

        this.taximeter = false;

    }


    /**
     * Replaces currentVehicles with a new map that keeps only entries whose isSelected() is true,
     * keyed by each vehicle's getId() rather than the input key; the argument map is not changed,
     * and the same VehiclesType objects are shared, not cloned. For example {1: sedan selected, 2:
     * van unselected} becomes {1: sedan}. Input that is empty, or has nothing selected, leaves an
     * empty map, not null.
     */
    public void setVehicleSelected(HashMap<Integer, VehiclesType> currentVehicles) {
        HashMap<Integer, VehiclesType> newVehicles = new HashMap<>();

        Iterator it = currentVehicles.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry) it.next();

            VehiclesType vehiclesType = (VehiclesType) pair.getValue();
            if (vehiclesType.isSelected()) {
                // If two selected vehicles share an id, the one the iterator reaches later
                // replaces the earlier one.
                newVehicles.put(vehiclesType.getId(), vehiclesType);
            }
        }

        this.currentVehicles = newVehicles;

    }

    public HashMap<Integer, VehiclesType> getCurrentVehicles() {
        return currentVehicles;
    }

    /**
     * Repeats the no-argument defaults, but every one of them is then overwritten by the reads
     * below, which must follow writeToParcel's order field for field.
     */
    public Trip(Parcel in) {
        this.showSuggestion = false;
        this.askForPrice = false;
        this.noShowMessage = null;
        this.reservationStatus = ReservationTripStatus.SEARCHING_CAB;

        this.pay_negative_balance = false;

        this.NegativeTitle = "";
        this.NegativeMessage = "";

        this.timeStamp = Calendar.getInstance();

        this.paymentMethod = "";
        this.extraBadInfo = "";

        this.taximeterPrice = 0;
        this.reservationId = null;

        this.taximeter = false;

        // Read order must match writeToParcel
        this.address = in.readParcelable(YaxiAddress.class.getClassLoader());
        this.comment = in.readString();
        this.status = (TripStatus) in.readSerializable();
        this.tripId = in.readString();
        this.customTripId = in.readString();
        this.pickupLocation = in.readParcelable(Location.class.getClassLoader());
        this.realLocation = in.readParcelable(Location.class.getClassLoader());
        this.driver = in.readParcelable(YaxiDriver.class.getClassLoader());
        this.user = in.readParcelable(YaxiUser.class.getClassLoader());
        // Needs Sitio.CREATOR because writeTypedArray stores only each element's fields, not its
        // class.
        this.sitios = in.createTypedArray(Sitio.CREATOR);
        this.minutesToPassenger = in.readInt();
        this.timeOnScreen = in.readInt();
        this.expirationTime = in.readInt();
        this.tripPrice = in.readFloat();
        this.tripRating = in.readInt();
        this.paymentMethod = in.readString();
        this.extraBadInfo = in.readString();
        this.creditCard = in.readParcelable(CreditCard.class.getClassLoader());
        // Booleans travel as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.pay_negative_balance = in.readByte() == 1;
        this.NegativeMessage = in.readString();
        this.NegativeTitle = in.readString();
        // Rebuilds the Calendar from epoch milliseconds in the device's default time zone and
        // locale.
        Calendar timeStamp = Calendar.getInstance();
        timeStamp.setTimeInMillis(in.readLong());
        this.timeStamp = timeStamp;
        this.taximeter = in.readByte() == 1;
        this.taximeterPrice = in.readDouble();
        this.reservationId = in.readString();
        this.reservationStatus = (ReservationTripStatus) in.readSerializable();
        this.showSuggestion = in.readByte() == 1;
        this.noShowMessage = in.readParcelable(YaxiMessage.class.getClassLoader());
        this.askForPrice = in.readByte() == 1;
        this.cancelationMessage = in.readParcelable(CancelationMessage.class.getClassLoader());
        this.destination = in.readParcelable(Destination.class.getClassLoader());
        this.tripComission = in.readString();
        this.processed = in.readByte() == 1;
        // The VehiclesType class loader lets the map's Parcelable values be recreated; the keys
        // come back as boxed Integers, as writeMap stored them.
        this.currentVehicles = in.readHashMap(VehiclesType.class.getClassLoader());
    }

    /**
     * Returns "0" when the commission is null or empty, so the result is never empty.
     */
    public String getTripComission() {
        return TextUtils.isEmpty(tripComission) ? "0" : tripComission;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public YaxiMessage getNoShowMessage() {
        return noShowMessage;
    }

    public void setNoShowMessage(YaxiMessage noShowMessage) {
        this.noShowMessage = noShowMessage;
    }

    public ReservationTripStatus getReservationStatus() {
        return reservationStatus;
    }

    public boolean getShowSuggestion() {
        return showSuggestion;
    }

    public void setShowSuggestion(boolean value) {
        this.showSuggestion = value;
    }

    public boolean getAskForPrice() {
        return askForPrice;
    }

    public void setAskForPrice(boolean value) {
        this.askForPrice = value;
    }

    public void setReservationStatus(ReservationTripStatus tripState) {
        this.reservationStatus = tripState;
    }

    /**
     * True only when a destination exists and its tripFares list is non-null and has at least one
     * fare.
     */
    public boolean hasFixedPrice() {
        return destination != null && destination.tripFares != null && destination.tripFares.size() > 0;
    }

    /**
     * Independent of hasFixedPrice: true whenever the destination has a non-empty driverPrice
     * string, whatever its fares.
     */
    public boolean hasDriverFixedPrice() {
        return destination != null && !TextUtils.isEmpty(destination.driverPrice);
    }

    public String getNegativeTitle() {
        return NegativeTitle;
    }

    public void setNegativeTitle(String value) {
        NegativeTitle = value;
    }

    public String getNegativeMessage() {
        return NegativeMessage;
    }

    public void setNegativeMessage(String value) {
        this.NegativeMessage = value;
    }

    public boolean getTaxiMeter() {
        return taximeter;
    }

    public void setTaxiMeter(boolean virtualCHarge) {
        this.taximeter = virtualCHarge;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Sitio[] getSitios() {
        return sitios;
    }

    public void setSitios(Sitio[] sitios) {
        this.sitios = sitios;
    }

    public int getTimeOnScreen() {
        return timeOnScreen;
    }

    public void setTimeOnScreen(int timeOnScreen) {
        this.timeOnScreen = timeOnScreen;
    }

    public int getMinutesToPassenger() {
        return minutesToPassenger;
    }

    public void setMinutesToPassenger(int minutesToPassenger) {
        this.minutesToPassenger = minutesToPassenger;
    }

    public YaxiAddress getAddress() {
        return address;
    }

    public void setAddress(YaxiAddress address) {
        this.address = address;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public TripStatus getStatus() {
        return status;
    }

    public void setStatus(TripStatus status) {
        this.status = status;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public Location getRealLocation() {
        return realLocation;
    }

    public void setRealLocation(Location realLocation) {
        this.realLocation = realLocation;
    }

    public YaxiDriver getDriver() {
        return driver;
    }

    public void setDriver(YaxiDriver driver) {
        this.driver = driver;
    }

    public YaxiUser getUser() {
        return user;
    }

    public void setUser(YaxiUser user) {
        this.user = user;
    }

    public float getTripPrice() {
        return tripPrice;
    }

    public void setTripPrice(float tripPrice) {
        this.tripPrice = tripPrice;
    }

    public int getTripRating() {
        return tripRating;
    }

    public void setTripRating(int tripRating) {
        this.tripRating = tripRating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCustomTripId() {
        return customTripId;
    }

    public void setCustomTripId(String customTripId) {
        this.customTripId = customTripId;
    }

    public String getExtraBadInfo() {
        return extraBadInfo;
    }

    public void setExtraBadInfo(String badInfo) {
        this.extraBadInfo = badInfo;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; adding, dropping or moving one
     * write without mirroring it there shifts every later read. The timestamp is written through
     * getTimeInMillis(), so timeStamp must be non-null here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeParcelable(this.address, i);
        parcel.writeString(this.comment);
        parcel.writeSerializable(this.status);
        parcel.writeString(this.tripId);
        parcel.writeString(this.customTripId);
        parcel.writeParcelable(this.pickupLocation, i);
        parcel.writeParcelable(this.realLocation, i);
        parcel.writeParcelable(this.driver, i);
        parcel.writeParcelable(this.user, i);
        parcel.writeTypedArray(this.sitios, i);
        parcel.writeInt(this.minutesToPassenger);
        parcel.writeInt(this.timeOnScreen);
        parcel.writeInt(this.expirationTime);
        parcel.writeFloat(this.tripPrice);
        parcel.writeInt(this.tripRating);
        parcel.writeString(this.paymentMethod);
        parcel.writeString(this.extraBadInfo);
        parcel.writeParcelable(this.creditCard, i);
        parcel.writeByte((byte) (pay_negative_balance ? 1 : 0));
        parcel.writeString(this.NegativeMessage);
        parcel.writeString(this.NegativeTitle);
        parcel.writeLong(this.timeStamp.getTimeInMillis());
        parcel.writeByte((byte) (taximeter ? 1 : 0));
        parcel.writeDouble(this.taximeterPrice);
        parcel.writeString(this.reservationId);
        parcel.writeSerializable(this.reservationStatus);
        parcel.writeByte((byte) (showSuggestion ? 1 : 0));
        parcel.writeParcelable(this.noShowMessage, i);
        parcel.writeByte((byte) (askForPrice ? 1 : 0));
        parcel.writeParcelable(this.cancelationMessage, 0);
        parcel.writeParcelable(this.destination, i);
        parcel.writeString(this.tripComission);
        parcel.writeByte((byte) (this.processed ? 1 : 0));
        // Pairs with readHashMap in the Parcel constructor; a null map is read back as null.
        parcel.writeMap(this.currentVehicles);
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String value) {
        reservationId = value;
    }

    public double getTaximeterPrice() {
        return taximeterPrice;
    }

    public void setTaximeterPrice(double value) {
        taximeterPrice = value;
    }

    public Calendar getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Calendar value) {
        timeStamp = value;
    }

    public boolean isPay_negative_balance() {
        return pay_negative_balance;
    }

    /**
     * Decides from the stored card alone: true when a card is set and its type is neither empty
     * nor "cash". The paymentMethod string is not consulted. For example, card type "credit" gives
     * true, while type "cash" or a null card gives false.
     */
    public boolean isElectronic() {
        return creditCard != null
                && !TextUtils.isEmpty(creditCard.getCard_type())
                && !creditCard.getCard_type().equals("cash");
    }

    public void setPay_negative_balance(boolean pay_negative_balance) {
        this.pay_negative_balance = pay_negative_balance;
    }

    public void setCancelationMessage(CancelationMessage cancelationMessage) {
        this.cancelationMessage = cancelationMessage;
    }

    public CancelationMessage getCancelationMessage() {
        return cancelationMessage;
    }

    /**
     * Takes the only entry's key from keySet() and returns that vehicle's name. A null map, an
     * empty map or one with two or more entries returns defaultString; for example, after two
     * vehicles are selected the caller's default is shown.
     */
    public String getCurrentVehicleName(String defaultString) {
        return currentVehicles != null && currentVehicles.size() == 1 ? currentVehicles.get(currentVehicles.keySet().toArray()[0]).getName() : defaultString;
    }

    /**
     * Same single-entry rule as getCurrentVehicleName, returning the description instead.
     */
    public String getCurrentVehicleDescription(String defaultString) {
        return currentVehicles != null && currentVehicles.size() == 1 ? currentVehicles.get(currentVehicles.keySet().toArray()[0]).getDescription() : defaultString;
    }

    /**
     * statusCode is not the ordinal and does not follow declaration order:
     * HAZ_LLEGADO_A_TU_DESTINO is 15 but is declared before GRACIAS_POR_TU_CALIFICACION at 6. Code
     * matching numbers must therefore use statusCode.
     */
    public enum TripStatus {

        BUSCANDO_TAXI_CERCANO(1), PEDIDO_REGISTRADO(2), TAXI_EN_CAMINO(3), HA_LLEGADO_TU_TAXI(4),
        TU_TAXI_ESTA_POR_LLEGAR(5), HAZ_LLEGADO_A_TU_DESTINO(15), GRACIAS_POR_TU_CALIFICACION(6),
        SELF_SERVICE(7), PIDIENDO_TAXI(8), VIAJANDO(9), GRACIAS_POR_TU_PAGO(10), COBRANDO_VIAJE(17),
        CANCELADO(16), NOSHOW(18);

        /**
         * Each constant is one shared instance, so a message or timestamp set through one trip is
         * seen by every trip that holds the same status.
         */
        public String message;
        public Calendar timestamp;

        /**
         * Takes the first two-digit HH:MM:SS run found anywhere in value and applies it to today's
         * date in the default time zone, keeping the current milliseconds. For example "at
         * 14:05:09" sets today at 14:05:09, because Integer.valueOf("05") is 5. With no match, the
         * previous timestamp is kept.
         */
        public void setTimestamp(String value) {

            Calendar rightNow = Calendar.getInstance();
            Pattern p = Pattern.compile("\\d\\d:\\d\\d:\\d\\d");
            Matcher matcher = p.matcher(value);
            if (matcher.find()) {
                String time = matcher.group();
                String[] hours = time.split(":");
                int hoursInt = Integer.valueOf(hours[0]);
                int minutesInt = Integer.valueOf(hours[1]);
                int secondsInt = Integer.valueOf(hours[2]);
                rightNow.set(Calendar.HOUR_OF_DAY, hoursInt);
                rightNow.set(Calendar.MINUTE, minutesInt);
                rightNow.set(Calendar.SECOND, secondsInt);

                timestamp = rightNow;
            }

        }

        public int statusCode;

        private TripStatus(int statusCode) {
            this.statusCode = statusCode;
        }

    }

    /**
     * SELF_SERVICE and CANCELED use codes 7 and 16, the same numbers as TripStatus SELF_SERVICE
     * and CANCELADO.
     */
    public enum ReservationTripStatus {

        SEARCHING_CAB(1), DRIVER_ASSIGNED(2), DRIVER_ON_WAY(3), FINISHED(4),
        SELF_SERVICE(7), CANCELED(16);

        public int statusCode;

        private ReservationTripStatus(int statusCode) {
            this.statusCode = statusCode;
        }

    }


}
