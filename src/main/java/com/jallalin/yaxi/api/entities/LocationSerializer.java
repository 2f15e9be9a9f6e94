/*
 * Gson serializer that writes an Android Location as a flat JSON object of eight properties, from
 * provider through altitude.
 */
package com.jallalin.yaxi.api.entities;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<Location> {

    @Override
    public JsonElement serialize(Location t, Type type, JsonSerializationContext jsc) {

        // t must be non-null, since each getter is called on it directly; mTime carries the
        // millisecond value that getTime returns.
        JsonObject jo = new JsonObject();
        jo.addProperty("mProvider", t.getProvider());
        jo.addProperty("mAccuracy", t.getAccuracy());
        jo.addProperty("mLatitude", t.getLatitude());
        jo.addProperty("mLongitude", t.getLongitude());
        jo.addProperty("mBearing", t.getBearing());
        jo.addProperty("mSpeed", t.getSpeed());
        jo.addProperty("mTime", t.getTime());
        jo.addProperty("mAltitude", t.getAltitude());
        return jo;
    }

}
