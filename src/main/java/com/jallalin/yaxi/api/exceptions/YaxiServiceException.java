/*
 * Checked exception for service failures, with or without message text.
 */
package com.jallalin.yaxi.api.exceptions;

public class YaxiServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final String NO_INTERNET_MESSAGE = "No hay conexión a Internet";

    public YaxiServiceException(String Message) {
        super(Message);
    }

    public YaxiServiceException() {
    }

}
