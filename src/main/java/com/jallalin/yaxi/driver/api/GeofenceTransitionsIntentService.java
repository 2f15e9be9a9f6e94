/*
 * Receives geofence transitions from Google Play services on the IntentService worker thread and
 * turns them into bus events. An entry posts EventGeofence(true, id) at once. An exit posts
 * EventGeofence(false, id) and brings the main activity forward, but only while YaxiTripManager
 * reports the WAITING stage. Other transition types are ignored.
 */
package com.jallalin.yaxi.driver.api;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.bus.logic.BusLogic;
import com.jallalin.yaxi.driver.bus.logic.event.EventGeofence;
import com.jallalin.yaxi.driver.util.log.Logger;

public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // After logging the error code, stop here, because an event with an error carries no
        // geofences.
        if(geofencingEvent.hasError()){
            Logger.d("GeofencingEvent Error: " + geofencingEvent.getErrorCode());
            return;
        }

        // Only the first triggering geofence is used when several fire together.
        String triggeredGeoFenceId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();


        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            BusLogic.get().post(new EventGeofence(true, triggeredGeoFenceId));
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            YaxiTripManager.DriverStage stage = YaxiTripManager.getTripStage(this);
            if(stage== YaxiTripManager.DriverStage.WAITING){
                BusLogic.get().post(new EventGeofence(false, triggeredGeoFenceId));
                Logger.d("Call service for take trip!");
                Intent intentToCall = new Intent(getApplicationContext(), YaxiDriverMainActivity.class);
                // NEW_TASK is needed to start an activity from a service context rather than an
                // activity.
                getApplicationContext().startActivity(intentToCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
            }
        }
    }
}
