package com.jallalin.yaxi.driver.bus.logic.event;

/**
 * Evento para guardar las geofence en las que se encuentra el conductor
 */
public class EventGeofence {

    /**
     * True when entering the venue's geofence, false when leaving it.
     */
    public boolean isEventEnter;
    public String venueId;

    public EventGeofence(boolean isEventEnter, String venueId) {
        this.isEventEnter = isEventEnter;
        this.venueId = venueId;
    }

}
