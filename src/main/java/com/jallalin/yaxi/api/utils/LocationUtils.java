/*
 * Parses "lat,lng" text such as "19.43,-99.13" into a Location with an empty provider; a missing
 * comma or a non-numeric part throws.
 */
package com.jallalin.yaxi.api.utils;

import android.location.Location;

public class LocationUtils {

    public static Location parseLocation(String s) {

        Location l = new Location("");

        String latlng[] = s.split(",");

        l.setLatitude(Double.parseDouble(latlng[0]));
        l.setLongitude(Double.parseDouble(latlng[1]));

        return l;
    }
}
