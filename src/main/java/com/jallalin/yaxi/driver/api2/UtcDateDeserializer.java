/*
 * Parses JSON strings in the yyyy-MM-dd HH:mm:ss pattern into Dates read as UTC, for registration
 * as a Gson deserializer; text that fails to parse yields null instead of an error.
 */
package com.jallalin.yaxi.driver.api2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UtcDateDeserializer implements JsonDeserializer<Date> {

    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public UtcDateDeserializer() {
        super();
        // The zone is set on the static formatter shared by every instance, so deserialize depends
        // on at least one constructor having run.
        FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        Date utcDate = null;
        try {
            // Each call parses with its own clone of the shared formatter, and the clone carries
            // over the UTC zone.
            utcDate = ((SimpleDateFormat) FORMATTER.clone()).parse(json.getAsString());
        } catch (ParseException e) {
            // ignore
        }
        return utcDate;
    }

}
