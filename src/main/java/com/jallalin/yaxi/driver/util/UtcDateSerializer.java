/*
 * Writes every Date that Gson hands it as a JSON string built by Utilidades.formatLocalToUtc. The
 * text format lives entirely in that method, so changing it changes the JSON produced here.
 */
package com.jallalin.yaxi.driver.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Serializa una fecha local como texto en UTC.
 */
public class UtcDateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsc) {
        return new JsonPrimitive(Utilidades.formatLocalToUtc(date));
    }
}
