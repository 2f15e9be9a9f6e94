package com.jallalin.yaxi.driver.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class UtilsGeolocation {

    private UtilsGeolocation() {
    }

    /**
     * A missing current fix always loses, and a null new fix never wins. Accuracy is a radius in
     * metres, so larger is worse. Example: new 260 vs current 50 gives a delta of 210, which is
     * rejected; new 240 vs current 50 gives 190, which is accepted.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if(location == null){
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Reject the new location only if it is much less accurate
        return isMoreAccurate || !(isLessAccurate && isSignificantlyLessAccurate);
    }

    /*
* Method to try and get the last known location.
* Gets the last known locations from different providers
* to compute the best location.
*/
    public static Location getBestLastKnownLocation(Context context) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps, network, best;

        gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        best = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if(isBetterLocation(network, best)){
            best = network;
        }

        if(isBetterLocation(gps, best)){
            best = gps;
        }

        return best;
    }

    /**
     * Obtiene la distancia en kilómetros entre dos puntos geográficos.
     * @param lat1 Latitud punto inicial
     * @param lon1 Longitud punto inicial
     * @param lat2 Latitud punto final
     * @param lon2 Longitud punto final
     * @return Distancia en kilómetros.
     */
    public static double getDistanceFrom2Points(double lat1, double lon1, double lat2, double lon2) {

        // Spherical law of cosines on degrees. Each degree of arc is 60 nautical miles, times
        // 1.1515 statute miles, times 1.609344 km. Example: 1 degree of latitude gives 69.09 mi,
        // which is about 111.19 km.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly outside [-1, 1]
        dist = Math.max(-1.0, Math.min(1.0, dist));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;

        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Converts radians to decimal degrees.
     * This function converts radians to decimal
     * degrees.
     *
     * @param rad	No dimensional angular measurement in Radians.
     * @return A double number linked to the angular measurement in degrees.
     */
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

}
