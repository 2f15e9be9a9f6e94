/*
 * Handles the notification broadcast by opening the screen that matches the driver's current trip
 * stage, as reported by YaxiTripManager. The stage picks the activity class. The intent is then
 * given launcher MAIN flags and started from the receiver's context.
 */
package com.jallalin.yaxi.driver.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallalin.yaxi.driver.YaxiDriverMainActivity;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.ui.ActivityNewTrip;
import com.jallalin.yaxi.driver.ui.EndTripActivity;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivity;

/**
 * BroadcastReceiver lanzado al mostrar una notificacion
 */
public class BroadcastReceiverNotification extends BroadcastReceiver {

    /**
     * onReceive never checks the incoming intent's action, so any broadcast routed here is handled
     * the same way.
     */
    public static final String NOTIFICATION_RECEIVER = "com.jallalin.yaxi.driver.SHOW_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        YaxiTripManager.DriverStage state = YaxiTripManager.getTripStage(context);
        Intent i;
        // All four in-trip stages share one screen, and any stage not listed falls back to the
        // main activity.
        switch (state) {
            case REVIEWING_TRIP:
                i = new Intent(context, ActivityNewTrip.class);
                break;
            case ON_WAY_TO_PASSENGER:
            case WAITING_FOR_PASSENGER:
            case TRAVELING:
            case ARRIVED_AT_DESTINATION:
                i = new Intent(context, OnGoingTripActivity.class);
                break;
            case TRIP_CHARGE:
                i = new Intent(context, EndTripActivity.class);
                break;
            default:
                i = new Intent(context, YaxiDriverMainActivity.class);
                break;
        }
        // NEW_TASK is required because a receiver's context is not an Activity. SINGLE_TOP reuses
        // the target when it is already on top instead of stacking a copy.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(i);
    }
}
