package com.jallalin.yaxi.driver.bus.logic.event;

/**
 * Evento para mostrar la interfaz de tomar el viaje
 */
public class EventTakeTrip {

    /**
     * Fields are public and delivery is asynchronous, so they must not be changed after posting.
     */
    public String tripId;
    public boolean showStartRideButton; // Si el pasajero ya estaba incluido en el trip antes de aceptar

    public EventTakeTrip(String tripId, boolean showStartRideButton) {
        this.tripId = tripId;
        this.showStartRideButton = showStartRideButton;
    }

}
