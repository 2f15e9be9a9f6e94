/*
 * Saves one YaxiDriver as JSON in the driver_credentials preferences file and reads it back,
 * giving null if none was stored.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jallalin.yaxi.api.entities.YaxiDriver;

public class YaxiDriverCredentialsManager {
    private final SharedPreferences sp;

    public YaxiDriverCredentialsManager(Context context) {
        sp = context.getSharedPreferences("driver_credentials", Context.MODE_PRIVATE);
    }

    public void create(YaxiDriver driver) {
        Gson gson = new Gson();
        // apply writes to disk in the background, but a get on the same preferences right
        // afterwards already sees the new value.
        sp.edit().putString("driver", gson.toJson(driver)).apply();

    }

    public YaxiDriver get(){
        Gson gson = new Gson();
        return gson.fromJson(sp.getString("driver",null), YaxiDriver.class);
    }
}
