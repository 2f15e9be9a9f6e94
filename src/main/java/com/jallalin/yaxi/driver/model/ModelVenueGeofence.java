/*
 * Plain holder of a venue's position, id and geofence radius.
 */
package com.jallalin.yaxi.driver.model;

import com.google.android.gms.maps.model.LatLng;

public class ModelVenueGeofence {
    public LatLng latLng;
    public String venueId;
    /**
     * The two-argument constructor keeps this default of 100, and the three-argument one overrides
     * it.
     */
    public float geofenceRadius = 100;

    public ModelVenueGeofence(LatLng latLng, String venueId) {
        this.latLng = latLng;
        this.venueId = venueId;
    }

    public ModelVenueGeofence(LatLng latLng, String venueId, float geofenceRadius) {
        this.latLng = latLng;
        this.venueId = venueId;
        this.geofenceRadius = geofenceRadius;
    }
}
