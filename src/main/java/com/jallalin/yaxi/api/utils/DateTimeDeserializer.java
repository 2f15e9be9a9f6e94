package com.jallalin.yaxi.api.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import org.joda.time.DateTime;

import java.lang.reflect.Type;

/**
 * Reads an ISO-8601 date as a joda DateTime.
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime> {
    @Override
    public DateTime deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return new DateTime(je.getAsString());
    }
}
