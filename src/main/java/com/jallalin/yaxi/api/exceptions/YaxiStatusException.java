/*
 * Checked exception that adds nothing to Exception except a serial version identifier.
 */
package com.jallalin.yaxi.api.exceptions;

public class YaxiStatusException extends Exception {

    private static final long serialVersionUID = -3021280120183053410L;

}
