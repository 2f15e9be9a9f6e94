package com.jallalin.yaxi.driver.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Deserializa una fecha en UTC a hora local; si no se puede,
 * la interpreta como fecha local.
 */
public class UtcDateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        // Tries the UTC reading first. Only a null result falls back to a local-time parse, and
        // the method returns null when both fail.
        Date utcDate = Utilidades.parseUtcToLocal(je.getAsString());
        if(utcDate == null){
            utcDate = Utilidades.parse(je.getAsString());
        }
        return utcDate;
    }
}
