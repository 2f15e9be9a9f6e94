/*
 * Robolectric tests that run the API clients against the shared backend server. setUp points both
 * Yaxi and WrapperApi at the server, fixes the device id and creates a fresh fare for the drivers
 * each test makes. The tests cover login for verified, pending and unknown drivers, refusal of a
 * bad signature, a trip taken by only one of two drivers and priced from its steps, and signed
 * requests whose values the server must receive unchanged, including a token request.
 */
package com.jallalin.yaxi.api;

import com.google.gson.Gson;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.backend.BackendServer;
import com.jallalin.yaxi.driver.api2.WrapperApi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class YaxiBackendTest {

    private BackendServer server;
    /**
     * Id of the fare made in setUp; every driver a test creates is put on it.
     */
    private String fare;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        // Yaxi and WrapperApi must both reach the same server, since tests mix Yaxi calls with
        // WrapperApi calls read through toBlocking.
        Yaxi.baseUrl = server.baseUrl();
        // The same "test-device" string is passed as the device argument to setAvailability and
        // sendDebtEmail below.
        Yaxi.setUUID("test-device");
        WrapperApi.get().init(server.baseUrl(), new Gson());
        fare = server.createFare("taxi", "Taxi", 10, 8, 2);
    }

    @Test
    public void verifiedUnverifiedAndUnknownDriversLogIn() throws Exception {
        String verified = server.createDriver("Ana", "Ruiz", "5550001", "AAA111", fare);
        // Only this driver is verified, which is what separates the two logins below.
        server.verifyDriver(verified);
        String unverified = server.createDriver("Luis", "Paz", "5550002", "BBB222", fare);

        assertTrue(Yaxi.getYaxi().loginDriver(driver(verified)).isVerified());
        YaxiDriver pending = driver(unverified);
        assertFalse(Yaxi.getYaxi().loginDriver(pending).isVerified());
        // The message is read from the object passed in after the call, so login fills it in on
        // that object.
        assertEquals("Cuenta en revisión", pending.getRegistrationMessage().title);
        try {
            // An id no driver has; login must throw YaxiMessageException carrying the server's
            // message, and fail catches a silent return.
            Yaxi.getYaxi().loginDriver(driver("999999"));
            fail();
        } catch (YaxiMessageException e) {
            assertEquals("Conductor no encontrado", e.getYaxiMessage().title);
        }
    }

    @Test
    public void wrongSignatureIsRefused() {
        String url = server.baseUrl() + "driver/login";
        String id = server.createDriver("Eva", "Sol", "5550003", "CCC333", fare);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("driver_id", id));
        params.add(new BasicNameValuePair("signature", "0123456789abcdef"));
        // A hand-made signature with the last argument false gets no response (null).
        assertNull(NetClient.request(url, params, "POST", false));
        // Drops the signature pair at index 1; the same request with the last argument true does
        // get a response.
        params.remove(1);
        assertNotNull(NetClient.request(url, params, "POST", true));
    }

    @Test
    public void tripTakenOnceThenPricedFromSteps() throws Exception {
        String first = availableDriver("5550004", "DDD444"), second = availableDriver("5550005", "EEE555");
        String trip = server.createTrip("Pasajero", "5559999", "Reforma", "10", "Centro", 19.43, -99.13, "cash");
        // Both drivers receive an offer for the same trip, so the second take below races an
        // already taken trip.
        Trip offer = offer(trip, first), sameOffer = offer(trip, second);

        assertTrue(Yaxi.getYaxi().takeTrip(driver(first), offer, false, false));
        // The second driver's take on the same trip returns false instead of throwing.
        assertFalse(Yaxi.getYaxi().takeTrip(driver(second), sameOffer, false, false));

        // The two steps, status 9 then 15, are ten minutes apart and move 0.01 degrees of latitude
        // at a fixed longitude; the expected price is 10 + 8.896 + 20 = 38.896, within 0.02 of
        // 38.9.
        JSONArray steps = new JSONArray()
                .put(step(offer, 9, "2025-01-01 10:00:00", 19.43))
                .put(step(offer, 15, "2025-01-01 10:10:00", 19.44));
        // 0.01 degrees of latitude are 1.112 km: 10 + 8 * 1.112 + 2 * 10 minutes
        assertEquals(38.9, Yaxi.getYaxi().updateDriverStatus(offer, 15, steps.toString(), first).getTaximeterPrice(), 0.02);
    }

    @Test
    public void signedQueryAndFormValuesReachTheServerAsSent() {
        String id = availableDriver("5550006", "FFF666");
        String url = server.baseUrl() + "driver/debt/" + id;
        // The address contains a plus sign, which form decoding would turn into a space, so the
        // email the server records shows whether the value arrived as sent.
        assertEquals("success", WrapperApi.get().getYaxiApi().sendDebtEmail("test-device", "ana+taxi@correo.mx", url)
                .toBlocking().first().status);
        // The server records each email as the address, a space, then the URL; only the latest
        // entry is checked.
        assertEquals("ana+taxi@correo.mx " + url, server.sentEmails().get(server.sentEmails().size() - 1));

        // Quotes, an ampersand and an accented letter in a JSON value; the driver state must hold
        // exactly this string.
        String apps = "[{\"appName\":\"Radio & Música\",\"packageName\":\"com.radio\",\"enabled\":true}]";
        assertEquals("success", WrapperApi.get().getYaxiApi().sendInstalledApps(id, apps).toBlocking().first().status);
        assertEquals(apps, server.driverState(id).get("installed_apps").getAsString());
    }

    /**
     * Only the id is set, which is all login and takeTrip read here.
     */
    private YaxiDriver driver(String id) {
        YaxiDriver driver = new YaxiDriver();
        driver.setId(id);
        return driver;
    }

    private String availableDriver(String phone, String plates) {
        // The plates double as the last name, so each driver gets a distinct name too.
        String id = server.createDriver("Conductor", plates, phone, plates, fare);
        server.verifyDriver(id);
        assertEquals("success", WrapperApi.get().getYaxiApi().setAvailability("test-device", id, true).toBlocking().first().status);
        return id;
    }

    private Trip offer(String tripId, String driverId) throws Exception {
        // offerTrip returns JSON text, and only its "contents" object is parsed into a Trip.
        return Utils.parseJsonTrip(new JSONObject(server.offerTrip(tripId, driverId)).getJSONObject("contents"), false);
    }

    private JSONObject step(Trip trip, int status, String time, double lat) throws Exception {
        // Steps carry the offer's custom trip id, not the server's trip id string; the fixed
        // longitude leaves latitude as the only change in distance.
        return new JSONObject().put("status_timestamp", time).put("status_tripid", trip.getCustomTripId())
                .put("status_id", status).put("status_trip_lat", lat).put("status_trip_lng", -99.13);
    }

    @Test
    public void aTokenRequestFollowsTheMovedAddressWithItsFormIntact() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", "+52 55 1234 5678"));
        // The phone's plus sign and spaces must come back unchanged in the response's "fields".
        JSONObject token = NetClient.requestToken(server.baseUrl() + "token", params, "POST");
        assertNotNull(token);
        assertEquals("success", token.getString("status"));
        assertEquals("+52 55 1234 5678", token.getJSONObject("fields").getString("phone"));
    }
}
