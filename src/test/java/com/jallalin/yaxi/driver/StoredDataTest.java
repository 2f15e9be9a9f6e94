/*
 * Checks, without driving any screen, four pieces the trip flow depends on. Utils.parseJsonTrip
 * turns a push JSON into a Trip. TripsDataSource collapses repeated steps of one trip and status.
 * Utilidades.validateClabe checks length, digits and the check digit. PreferenceHelper writes
 * strings to SharedPreferences in a form that is not the plain text, and reads them back
 * decrypted.
 */
package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.driver.customclass.TripStep;
import com.jallalin.yaxi.driver.database.TripsDataSource;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;
import com.jallalin.yaxi.driver.utils.Utilidades;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the push payload, the stored trip steps, the CLABE check and the
 * encrypted preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    @Test
    public void pushPayloadBecomesATrip() throws JSONException {
        JSONObject push = new JSONObject()
                .put("traveler_name", "Ana").put("traveler_phone", "5551234")
                .put("neighborhood", "Centro").put("streetNumber", "12").put("route", "Alameda")
                .put("comment", "porton azul").put("time_to_passenger", "4").put("id", "T9")
                .put("origin_geo", "-33.45,-70.66").put("time_on_screen", 20)
                .put("relative_expiration", 30).put("status", 9);
        // Both calls pass true as the second argument; the other value is not exercised here.
        Trip trip = Utils.parseJsonTrip(push, true);
        assertEquals("T9", trip.getTripId());
        assertEquals("Ana", trip.getUser().getName());
        // origin_geo is read as latitude,longitude, so the second number, -70.66, becomes the
        // pickup longitude.
        assertEquals(-70.66, trip.getPickupLocation().getLongitude(), 1e-9);
        assertEquals(Trip.TripStatus.VIAJANDO, trip.getStatus());

        // The same payload without origin_geo must throw JSONException; reaching the
        // AssertionError means the parser accepted it.
        push.remove("origin_geo");
        try {
            Utils.parseJsonTrip(push, true);
            throw new AssertionError("a payload without origin_geo must be refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void oneStepIsKeptPerTripAndStatus() {
        TripsDataSource steps = new TripsDataSource(RuntimeEnvironment.getApplication());
        // The first two steps share trip T1 and the third int 4, so only one of them is kept. T1
        // with 9 and T2 with 4 are distinct, which gives the 3 rows asserted below.
        steps.insertTripStep(new TripStep("2016-10-17 16:00:00", 1, 2, 4, "T1"));
        steps.insertTripStep(new TripStep("2016-10-17 16:05:00", 3, 4, 4, "T1"));
        steps.insertTripStep(new TripStep("2016-10-17 16:06:00", 3, 4, 9, "T1"));
        steps.insertTripStep(new TripStep("2016-10-17 16:06:00", 3, 4, 4, "T2"));
        assertEquals(3, steps.getAllTrips().size());
        // deleteTripBatch reports true after removing rows; given an empty list it must return
        // false, as the last assertion requires.
        assertTrue(steps.deleteTripBatch(steps.getAllTrips()));
        assertEquals(0, steps.getAllTrips().size());
        assertFalse(steps.deleteTripBatch(steps.getAllTrips()));
    }

    @Test
    public void clabeCheckDigit() {
        // The 18-digit value passes. Changing only its last digit must fail the check digit, 17
        // digits must fail, and a trailing letter in place of a digit must fail.
        assertTrue(Utilidades.validateClabe("002180000118359710"));
        assertFalse(Utilidades.validateClabe("002180000118359711"));
        assertFalse(Utilidades.validateClabe("00218000011835971"));
        assertFalse(Utilidades.validateClabe("00218000011835971x"));
    }

    @Test
    public void preferenceStringsAreStoredAsCipherText() {
        PreferenceHelper prefs = PreferenceHelper.get();
        prefs.save("prefs_server_name", "https://localhost:8443/");
        // Reads the raw value straight from the same preference file and key the helper writes,
        // bypassing its decryption.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("safertaxi.driver.settings", Context.MODE_PRIVATE)
                .getString("prefs_server_name", null);
        assertNotEquals("https://localhost:8443/", stored);
        assertFalse(stored.contains("localhost"));
        // Reading back through the helper must restore the exact original string, so encryption
        // and decryption round-trip.
        assertEquals("https://localhost:8443/", prefs.getString("prefs_server_name"));
    }
}
