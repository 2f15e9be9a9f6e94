/*
 * Static helpers for UTC date text, device id lookup, building a Trip from trip JSON, and currency
 * formatting. parseJsonTrip reads required fields with getString or getInt, which throw
 * JSONException when a key is absent. It reads optional fields behind has checks or with
 * optString, maps numeric status codes to TripStatus, and turns "lat,lng" text into coordinates
 * through LocationUtils. The date helpers share DATEFORMAT and build a new SimpleDateFormat on
 * each call.
 */
package com.jallalin.yaxi.api.utils;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.jallalin.yaxi.api.entities.Destination;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.Trip.TripStatus;
import com.jallalin.yaxi.api.entities.YaxiAddress;
import com.jallalin.yaxi.api.entities.YaxiUser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Has second resolution, so formatting drops milliseconds.
     */
    public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats the calendar's instant in UTC, whatever zone the calendar itself uses.
     */
    public static String GetUTCdatetimeAsString(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date(cal.getTimeInMillis()));
        return utcTime;
    }

    public static Date GetUTCdatetimeAsDate(Date date) {
        // Formats in UTC, then parses that text in the device's zone, so the returned Date's local
        // fields show the UTC wall time; at UTC-6, 12:00 UTC comes back as 12:00 local.
        return StringDateToDate(GetUTCdatetimeAsString(date));
    }

    public static String GetUTCdatetimeAsString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(date);
        return utcTime;
    }

    /**
     * Text that does not match DATEFORMAT prints a stack trace and yields null; characters after a
     * full match are ignored.
     */
    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());

        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    /**
     * Needs the READ_PHONE_STATE permission.
     */
    public static String getImeiNumber(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mngr.getDeviceId();
    }

    /**
     * A missing traveler_name, traveler_phone, neighborhood, streetNumber, route, comment,
     * time_to_passenger, id, origin_geo, time_on_screen or relative_expiration throws
     * JSONException. isCompactCar chooses price_compacto over price_amplio.
     */
    public static Trip parseJsonTrip(JSONObject response, boolean isCompactCar) throws JSONException {

        // Kept when status is absent or its code is not one of the six mapped below.
        Trip.TripStatus status = TripStatus.BUSCANDO_TAXI_CERCANO;

        YaxiUser user = new YaxiUser();
        user.setName(response.getString("traveler_name"));
        user.setTelephone(response.getString("traveler_phone"));

        YaxiAddress address = new YaxiAddress();
        address.setNeighborhood(response.getString("neighborhood"));
        address.setStreetNumber(response.getString("streetNumber"));
        address.setRoute(response.getString("route"));

        Trip newTrip = new Trip();
        newTrip.setComment(response.getString("comment"));
        // Read as text and then parsed, so both "7" and 7 work, but "7.5" throws
        // NumberFormatException rather than JSONException.
        newTrip.setMinutesToPassenger(Integer.valueOf(response.getString("time_to_passenger")));
        newTrip.setTripId(response.getString("id"));
        newTrip.setPickupLocation(LocationUtils.parseLocation(response.getString("origin_geo")));

        if (response.has("status")) {
            // Example: status 9 gives VIAJANDO and 5 keeps the default; getInt also accepts a
            // numeric string such as "9".
            switch (response.getInt("status")) {
                case 3:
                    status = TripStatus.TAXI_EN_CAMINO;
                    break;
                case 4:
                    status = TripStatus.HA_LLEGADO_TU_TAXI;
                    break;
                case 9:
                    status = TripStatus.VIAJANDO;
                    break;
                case 15:
                    status = TripStatus.HAZ_LLEGADO_A_TU_DESTINO;
                    break;
                case 17:
                    status = TripStatus.COBRANDO_VIAJE;
                    break;
                case 18:
                    status = TripStatus.NOSHOW;
                    break;
            }
        }

        // The status given gets the time it was read.
        status.timestamp = Calendar.getInstance();
        newTrip.setStatus(status);
        newTrip.setUser(user);
        newTrip.setTimeStamp(Calendar.getInstance());

        // optString gives "" rather than null when custom_id or payment_method is missing.
        newTrip.setCustomTripId(response.optString("custom_id"));

        newTrip.setTimeOnScreen(response.getInt("time_on_screen"));

        newTrip.setExpirationTime(response.getInt("relative_expiration"));

        newTrip.setPaymentMethod(response.optString("payment_method"));

        if (response.has("virtual_taximeter")) {
            newTrip.setTaxiMeter(response.getBoolean("virtual_taximeter"));
        }

        if (response.has("ask_for_price")) {
            newTrip.setAskForPrice(response.getBoolean("ask_for_price"));
        }

        if (response.has("reservation_id")) {
            newTrip.setReservationId(response.getString("reservation_id"));
        }

        // Once both keys are present, dest_streetNumber, dest_neighborhood and dest_subLocality
        // become required and throw if missing.
        if (response.has("destination_address") && response.has("destination_geo")) {

            Destination destination = new Destination();

            Location location = LocationUtils.parseLocation(response.getString("destination_geo"));

            destination.latitude = location.getLatitude();
            destination.longitude = location.getLongitude();
            destination.destinationTitle = response.getString("destination_address");
            destination.number = response.getString("dest_streetNumber");
            destination.neighborhood = response.getString("dest_neighborhood");
            destination.city = response.getString("dest_subLocality");

            // driverPrice stays unset unless both prices are present, even though only one of them
            // is read.
            if (response.has("price_compacto") && response.has("price_amplio")) {

                destination.driverPrice = response.getString(isCompactCar ? "price_compacto" : "price_amplio");

            }

            newTrip.setDestination(destination);

        }
        newTrip.setAddress(address);

        return newTrip;
    }

    /**
     * Uses a plain es-MX number format with at most two decimals, so 1234.567 gives "1,234.57";
     * this pattern prints no currency symbol. An unknown code throws IllegalArgumentException.
     */
    public static NumberFormat getCurrencyFormat(String currency){
        NumberFormat nf = NumberFormat.getInstance(new Locale( "es", "MX" ));
        nf.setMaximumFractionDigits(2);
        Currency c = Currency.getInstance(currency);
        nf.setCurrency(c);
        return nf;

    }

    /**
     * Uses the device's currency pattern with a swapped symbol: BRL in any case gets the default
     * locale's symbol, and every other code prints "$". Under en_US, ("MXN", 1234.5) gives
     * "$1,234.50".
     */
    public static String getFormattedCurrencyString(String isoCurrencyCode, double amount){

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(2);


        // Runs before the BRL check, so every code is validated, and an unknown one throws
        // IllegalArgumentException.
        Currency currency = Currency.getInstance(isoCurrencyCode);
        String symbol;
        if (isoCurrencyCode.equalsIgnoreCase("brl")) {
            symbol = currency.getSymbol(Locale.getDefault());
        }else{
            symbol = "$";
        }
        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) formatter).getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol(symbol);
        ((DecimalFormat) formatter).setDecimalFormatSymbols(decimalFormatSymbols);

        return formatter.format(amount);
    }


}
