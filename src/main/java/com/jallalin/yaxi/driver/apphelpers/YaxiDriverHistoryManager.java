/*
 * Persists a list of TripHistory as JSON under driver_hist. Writing uses the util-package Date
 * serializer, and reading registers its matching deserializer.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jallalin.yaxi.api.entities.TripHistory;
import com.jallalin.yaxi.driver.util.UtcDateDeserializer;
import com.jallalin.yaxi.driver.util.UtcDateSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class YaxiDriverHistoryManager {

    private final SharedPreferences sp;


    public YaxiDriverHistoryManager(Context context) {
        sp = context.getSharedPreferences("driver_history", Context.MODE_PRIVATE);
    }

    public void create(List<TripHistory> driver) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtcDateSerializer()).create();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("driver_hist", gson.toJson(driver));
        editor.apply();

    }

    public List<TripHistory> get() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UtcDateDeserializer())
                .registerTypeAdapter(Date.class, new UtcDateSerializer())
                .create();
        // The TypeToken keeps the TripHistory element type, which a plain List.class would lose,
        // so entries are not read back as generic maps.
        Type tTypes = new TypeToken<List<TripHistory>>() {}.getType();
        // Returns null when nothing has been stored under driver_hist.
        return gson.fromJson(sp.getString("driver_hist", null), tTypes);
    }
}
