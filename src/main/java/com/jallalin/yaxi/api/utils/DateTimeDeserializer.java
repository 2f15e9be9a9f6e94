package com.jallalin.yaxi.api.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import org.joda.time.DateTime;

import java.lang.reflect.Type;

/**
 * Reads an ISO-8601 date as a joda DateTime, and writes it the same way.
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime>, com.google.gson.JsonSerializer<DateTime> {
    @Override
    public DateTime deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return new DateTime(je.getAsString());
    }

    @Override
    public JsonElement serialize(DateTime src, Type type, JsonSerializationContext jsc) {
        return new JsonPrimitive(src.toString());
    }
}
