/*
 * Wraps each endpoint of the legacy driver API as a method that funnels through the private call
 * helper, which builds the form pairs, resolves the URL against baseUrl and turns an error status
 * into a YaxiMessageException. Public methods then pick fields out of the returned JSONObject,
 * deserialize nested objects through JsonSerializer, or write results back onto the YaxiDriver or
 * Trip passed in. The static baseUrl and uuid are read by every call, so baseUrl has to be set
 * before the first request and uuid before any request that should carry the device id. Each
 * method waits for the answer before returning, which is why the launcher runs launchingInfoDriver
 * inside an AsyncTask.
 */
package com.jallalin.yaxi.api;

import android.location.Location;
import android.text.TextUtils;

import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.entities.LaunchingInfoDriver;
import com.jallalin.yaxi.api.entities.ModelBankInfo;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.TripHistory;
import com.jallalin.yaxi.api.entities.YaxiCar;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.api.exceptions.YaxiServiceException;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.api.utils.JsonSerializer;
import com.jallalin.yaxi.api.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cliente del API legado de Yaxi: cada llamada es una request firmada a una ruta de baseUrl.
 */
public class Yaxi {

    /**
     * Server URL ending in "/", set by DriverApplication from the server setting.
     */
    public static String baseUrl = "";

    /**
     * Device id sent as the "uuid" pair with every request while it is non-empty; the launcher
     * fills it from SecurityUtils.id when it is still unset.
     */
    private static String uuid;

    /**
     * Eagerly created instance; Yaxi has no instance fields, so all of its state lives in the
     * static baseUrl and uuid.
     */
    private static final Yaxi YAXI = new Yaxi();

    public static Yaxi getYaxi() {
        return YAXI;
    }

    public static String getUUID() {
        return uuid;
    }

    public static void setUUID(String value) {
        uuid = value;
    }

    /**
     * Signed request with the device id and the name/value pairs given; an absolute path is used
     * as it is. A refusal carrying a title and message becomes a YaxiMessageException, no answer a
     * YaxiServiceException.
     */
    private JSONObject call(String path, String method, String... nameValues) throws YaxiServiceException, YaxiMessageException {
        // nameValues alternate name and value: index i is a name and i + 1 its value, so
        // ("driver_id", "7") becomes driver_id=7. A null value drops the whole pair instead of
        // sending an empty field, which is how optional arguments such as steps or comment are
        // left out.
        List<NameValuePair> params = new ArrayList<>();
        if (!TextUtils.isEmpty(uuid)) params.add(new BasicNameValuePair("uuid", uuid));
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        JSONObject json = NetClient.request(path.startsWith("https://") ? path : baseUrl + path, params, method, true, true);
        // A null answer from NetClient is reported as missing connectivity.
        if (json == null) throw new YaxiServiceException(YaxiServiceException.NO_INTERNET_MESSAGE);
        // Only status "error" fails here; any other status, including none, returns the JSON, and
        // callers' getX calls may then throw JSONException for absent keys.
        if ("error".equals(json.optString("status")))
            throw new YaxiMessageException(new YaxiMessage(json.optString("title"), json.optString("message")));
        return json;
    }

    /**
     * Reads the nested "driver" object; an answer without it throws JSONException.
     */
    private YaxiDriver parseDriver(JSONObject json) throws JSONException {
        return JsonSerializer.deserialize(json.getJSONObject("driver").toString(), YaxiDriver.class);
    }

    /**
     * The registration message is also set on the driver given, whose screen shows it.
     */
    public YaxiDriver loginDriver(YaxiDriver driver) throws YaxiServiceException, YaxiMessageException, JSONException {
        // The returned driver is a new object parsed from the answer; apart from the registration
        // message, the argument keeps its old fields.
        YaxiDriver result = parseDriver(call("driver/login", "POST", "driver_id", driver.getId()));
        driver.setRegistrationMessage(result.getRegistrationMessage());
        return result;
    }

    /**
     * A migrated driver is found by saferId; the driver given gets the id the server knows.
     */
    public LaunchingInfoDriver launchingInfoDriver(YaxiDriver driver) throws YaxiServiceException, YaxiMessageException, JSONException {
        // getString runs before setId, so an answer without driver_id throws JSONException and
        // leaves the driver's id unchanged.
        JSONObject json = call("driver/launching_info", "GET", "driver_id", driver.getId(), "safer_id", driver.saferId);
        driver.setId(json.getString("driver_id"));
        LaunchingInfoDriver info = new LaunchingInfoDriver();
        info.setDisplayNoShowTimer(json.optBoolean("display_no_show_timer"));
        info.setNoShowTimer(json.optLong("no_show_timer"));
        info.setVenueQR(json.optBoolean("venue_qr"));
        info.setSendPhoneList(json.optBoolean("send_phone_list"));
        // priority is an ordinal into priorityStatus that defaults to 1 when absent, so a missing
        // field selects the second constant; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        info.setPriority(LaunchingInfoDriver.priorityStatus.values()[json.optInt("priority", 1)]);
        // The null default keeps an absent message null instead of the empty string optString
        // would otherwise return.
        info.setPriorityMessage(json.optString("priority_message", null));
        // Each optional section is set only when its key is present; otherwise the field keeps its
        // default, and the launcher treats a null block as not blocked.
        if (json.has("bank_info"))
            info.bankInfo = JsonSerializer.deserialize(json.getJSONObject("bank_info").toString(), ModelBankInfo.class);
        if (json.has("block"))
            info.setBlockUser(JsonSerializer.deserialize(json.getJSONObject("block").toString(), BlockUser.class));
        if (json.has("current_trip"))
            info.setCurrentTrip(Utils.parseJsonTrip(json.getJSONObject("current_trip"), driver.isCompactCar()));
        return info;
    }

    /**
     * Returns the answer, which reads as a PreRegistration.
     */
    public JSONObject registerDriverFromPhone(YaxiDriver driver, String deviceId, String lat, String lng) throws YaxiServiceException, YaxiMessageException {
        // A driver without a car still registers through an empty YaxiCar; car_owner is always
        // sent, since String.valueOf of a boolean is never null.
        YaxiCar car = driver.getCar() == null ? new YaxiCar() : driver.getCar();
        return call("driver/register_from_phone", "POST", "name", driver.getName(), "last_name", driver.getLastName(),
                "phone", driver.getPhoneNumber(), "recommended_by", driver.getRecommended_by(), "imei", driver.getIMEI(),
                "rut", driver.mRut, "device_id", deviceId, "lat", lat, "lng", lng, "car_model", car.getModel(),
                "car_plates", car.getPlates(), "car_color", car.getColor(), "car_year", car.getYear(),
                "car_owner", String.valueOf(car.isCarOwner));
    }

    public boolean SendRegisterImage(String driverId, String base64, String filename, String bucket) throws YaxiServiceException, YaxiMessageException {
        // The answer body is not read: the method either returns true or throws from call.
        call("driver/upload_image", "POST", "driver_id", driverId, "filename", filename, "bucket", bucket, "image", base64);
        return true;
    }

    /**
     * False when another driver has the trip. A rejection is only recorded.
     */
    public boolean takeTrip(YaxiDriver driver, Trip trip, boolean reject, boolean isQr) throws YaxiServiceException, YaxiMessageException, JSONException {
        // reject and qr are sent as "true" or "false"; an answer lacking "taken" throws
        // JSONException.
        return call("driver/take_trip", "POST", "driver_id", driver.getId(), "trip_id", trip.getTripId(),
                "reject", String.valueOf(reject), "qr", String.valueOf(isQr)).getBoolean("taken");
    }

    /**
     * Updates the trip given with the server's status and, once it has one, its taximeter price.
     */
    public Trip updateDriverStatus(Trip trip, int status, String steps, String driverId) throws YaxiServiceException, YaxiMessageException, JSONException {
        JSONObject json = call("driver/update_status", "POST", "driver_id", driverId, "trip_id", trip.getTripId(),
                "status", String.valueOf(status), "steps", steps).getJSONObject("trip");
        // Linear scan for the TripStatus whose statusCode equals the server's number; if none
        // matches, the trip keeps its previous status.
        for (Trip.TripStatus s : Trip.TripStatus.values()) {
            if (s.statusCode == json.getInt("status")) trip.setStatus(s);
        }
        // Without taximeter_price in the answer, the trip's taximeter price is left untouched.
        if (json.has("taximeter_price")) trip.setTaximeterPrice(json.getDouble("taximeter_price"));
        return trip;
    }

    public boolean endDriverTrip(YaxiDriver driver, Trip trip, int rating, String comment, String steps) throws YaxiServiceException, YaxiMessageException {
        // amount is the trip's own price as a string; the commission is stored on the trip as
        // returned, with optString giving "" when it is absent.
        trip.tripComission = call("driver/end_trip", "POST", "driver_id", driver.getId(), "trip_id", trip.getTripId(),
                "amount", String.valueOf(trip.getTripPrice()), "payment_method", trip.getPaymentMethod(),
                "rating", String.valueOf(rating), "comment", comment, "steps", steps).optString("commission");
        return true;
    }

    public boolean ratePassenger(String tripId, String driverId, String rating) throws YaxiServiceException, YaxiMessageException {
        call("driver/rate_passenger", "POST", "trip_id", tripId, "driver_id", driverId, "rating", rating);
        return true;
    }

    public YaxiMessage setDriverClaim(String driverId, String tripId, String reason, String comment, boolean noShow) throws YaxiServiceException, YaxiMessageException, JSONException {
        JSONObject json = call("driver/claim", "POST", "driver_id", driverId, "trip_id", tripId, "reason", reason,
                "comment", comment, "no_show", String.valueOf(noShow));
        // The acknowledgement title and message come on a success answer, and both are required
        // here.
        return new YaxiMessage(json.getString("title"), json.getString("message"));
    }

    /**
     * The server gives the venue's next trip to the driver of this device.
     */
    public String getVenueTripId(Location location, String venueId) throws YaxiServiceException, YaxiMessageException, JSONException {
        // Without a location fix, lat and lng are sent as "0" so the request still goes out.
        return call("driver/venue_trip", "POST", "venue_id", venueId,
                "lat", location == null ? "0" : String.valueOf(location.getLatitude()),
                "lng", location == null ? "0" : String.valueOf(location.getLongitude())).getString("trip_id");
    }

    public YaxiDriver getDriverProfile(YaxiDriver driver) throws YaxiServiceException, YaxiMessageException, JSONException {
        // Returns a new driver parsed from the answer; the argument is only read for its id.
        return parseDriver(call("driver/profile", "GET", "driver_id", driver.getId()));
    }

    public String getDriverBalance(String driverId) throws YaxiServiceException, YaxiMessageException, JSONException {
        return call("driver/balance", "GET", "driver_id", driverId).getString("balance");
    }

    public String getDriverAccountStatement(String driverId, String from, String to) throws YaxiServiceException, YaxiMessageException, JSONException {
        // The statement comes back as HTML text; a null from or to is omitted from the request.
        return call("driver/account_statement", "GET", "driver_id", driverId, "from", from, "to", to).getString("html");
    }

    public String getDriverInvitePromo(String driverId) throws YaxiServiceException, YaxiMessageException, JSONException {
        return call("driver/invite_promo", "GET", "driver_id", driverId).getString("html");
    }

    public List<TripHistory> getDriverHistory(YaxiDriver driver) throws YaxiServiceException, YaxiMessageException {
        JSONObject json = call("driver/history", "GET", "driver_id", driver.getId());
        List<TripHistory> trips = new ArrayList<>();
        // The whole answer is serialized again so the helper can pull out its "trips" array.
        TripHistory[] array = JsonSerializer.getArrayFromJson(json.toString(), "trips", TripHistory.class);
        for (TripHistory trip : array) {
            // Each entry carries its time as epoch milliseconds, turned into a Date before it is
            // added.
            trip.setDate(new Date(trip.getDateInMillis()));
            trips.add(trip);
        }
        return trips;
    }

    public boolean sendDebtToEmail(String email, String url) throws YaxiServiceException, YaxiMessageException {
        call("driver/debt_email", "POST", "email", email, "url", url);
        return true;
    }

    /**
     * url is the block's callback URL.
     */
    public boolean setDriverBlockResponse(String url, String driverId, boolean accepted) throws YaxiServiceException, YaxiMessageException {
        // url is a full https address, so call posts to it as it is instead of under baseUrl.
        call(url, "POST", "driver_id", driverId, "accepted", String.valueOf(accepted));
        return true;
    }

    public ModelBankInfo getDriverPaymentReference(String driverId) throws YaxiServiceException, YaxiMessageException, JSONException {
        // Unlike launchingInfoDriver, this requires bank_info and throws JSONException when it is
        // missing.
        return JsonSerializer.deserialize(call("driver/payment_reference", "GET", "driver_id", driverId)
                .getJSONObject("bank_info").toString(), ModelBankInfo.class);
    }
}
