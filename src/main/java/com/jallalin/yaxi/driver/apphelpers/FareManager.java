/*
 * Keeps one Fare as JSON under the fare key in the signup_fields preferences file, and each create
 * overwrites it.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jallalin.yaxi.driver.model.Fare;

public class FareManager {

    private static final String PREF_FILENAME = "signup_fields";

    private final Gson mGson = new Gson();
    private final SharedPreferences mSharedPreferences;

    public FareManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    }

    public void create(Fare fare) {
        mSharedPreferences.edit().putString("fare", mGson.toJson(fare)).apply();

    }

    public Fare get() {
        String fareJson = mSharedPreferences.getString("fare", null);
        // When nothing has been stored, fareJson is null and Gson returns null for it.
        return mGson.fromJson(fareJson, Fare.class);
    }

}
