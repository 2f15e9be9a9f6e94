/*
 * On the service's worker thread, builds a driver and a trip that carry only the ids from the
 * "driverId" and "tripId" extras and passes them to takeTrip with the flags true and false. Any
 * exception is printed and dropped, so the caller gets no result back.
 */
package com.jallalin.yaxi.driver.services;

import android.app.IntentService;
import android.content.Intent;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;

/**
 * Rejects, off the main thread, an offer that expired while it waited in the queue.
 */
public class TakeTripIntentService extends IntentService {

    public TakeTripIntentService() {
        super("TakeTripIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        YaxiDriver driver = new YaxiDriver();
        driver.setId(intent.getStringExtra("driverId"));
        Trip trip = new Trip();
        trip.setTripId(intent.getStringExtra("tripId"));
        try {
            Yaxi.getYaxi().takeTrip(driver, trip, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
