/*
 * Tracks the driver's current trip stage and the active trip in private preferences files. Each
 * DriverStage carries the integer that is stored, and getTripStage maps a stored integer back to
 * its constant. The trip itself is saved and read as JSON through Gson. All helpers are static and
 * take a Context; the singleton instance holds no state.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.driver.util.log.Logger;

public class YaxiTripManager {

    private static final YaxiTripManager INSTANCE = new YaxiTripManager();

    public static YaxiTripManager getInstance() {
        return INSTANCE;
    }

    /**
     * The numbers are neither consecutive nor in declaration order (TRIP_CANCELED is 7), so the
     * stored value must be val, not ordinal().
     */
    public enum DriverStage {
        UNKNOW_REQUEST(-1),
        WAITING(0),
        REVIEWING_TRIP(1),
        ON_WAY_TO_PASSENGER(2),
        WAITING_FOR_PASSENGER(4),
        HAS_DESTINATION(5),
        TRAVELING(9),
        ARRIVED_AT_DESTINATION(15),
        TRIP_CHARGE(17),
        NO_SHOW(18),
        TRIP_CANCELED(7),
        TRIP_RATE_PASSENGER(96),
        TRIP_RESERVATION(97),
        REVIEWING_RESERVATION(98),
        CREDIT_CARD_PAYMENT(99),
        SURVEY_MIXPANEL(100);


        public int val = 0;

        DriverStage(int val) {
            this.val = val;
        }
    }

    public static DriverStage getTripStage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("yaxi.driver", Context.MODE_PRIVATE);
        DriverStage result = null;
        // A missing entry reads as 0, which maps to WAITING.
        int val = sp.getInt("yaxi.driver.trip_stage", 0);

        // The cases repeat each constant's val, so a new stage needs a case here too; any stored
        // number without one yields null.
        switch (val) {
            case -1:
                result = DriverStage.UNKNOW_REQUEST;
                break;
            case 0:
                result = DriverStage.WAITING;
                break;
            case 1:
                result = DriverStage.REVIEWING_TRIP;
                break;
            case 2:
                result = DriverStage.ON_WAY_TO_PASSENGER;
                break;
            case 4:
                result = DriverStage.WAITING_FOR_PASSENGER;
                break;
            case 5:
                result = DriverStage.HAS_DESTINATION;
                break;
            case 9:
                result = DriverStage.TRAVELING;
                break;
            case 15:
                result = DriverStage.ARRIVED_AT_DESTINATION;
                break;
            case 17:
                result = DriverStage.TRIP_CHARGE;
                break;
            case 18:
                result = DriverStage.NO_SHOW;
                break;
            case 7:
                result = DriverStage.TRIP_CANCELED;
                break;

            case 96:
                result = DriverStage.TRIP_RATE_PASSENGER;
                break;

            case 97:
                result = DriverStage.TRIP_RESERVATION;
                break;

            case 98:
                result = DriverStage.REVIEWING_RESERVATION;
                break;

            case 99:
                result = DriverStage.CREDIT_CARD_PAYMENT;
                break;
            case 100:
                result = DriverStage.SURVEY_MIXPANEL;
                break;
        }
        return result;
    }

    public static void saveTrip(Context context, Trip trip) {
        SharedPreferences tripPreferences = context.getSharedPreferences("yaxi.driver.trip", Context.MODE_PRIVATE);
        tripPreferences.edit().putString("trip", new Gson().toJson(trip))
                .apply();
    }

    public static Trip getTrip(Context context) {
        SharedPreferences tripPreferences = context.getSharedPreferences("yaxi.driver.trip", Context.MODE_PRIVATE);
        // Returns null when no trip has been saved, because fromJson gives null for a null string.
        return new Gson().fromJson(tripPreferences.getString("trip", null), Trip.class);
    }

    public static void setTripStage(Context context, DriverStage tripStage) {
        // commit writes synchronously, unlike the apply calls elsewhere, so the stage is on disk
        // when this returns.
        context.getSharedPreferences("yaxi.driver", Context.MODE_PRIVATE)
                .edit()
                .putInt("yaxi.driver.trip_stage", tripStage.val)
                .commit();
        Log.v("yaxi", "estado cambiado a " + tripStage);
        
        // Only WAITING gets an extra error-level log line.
        if(tripStage == DriverStage.WAITING)
        {
            Logger.e("Waitin");
            
        }
    }
}
