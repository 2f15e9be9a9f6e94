/*
 * Lists the three outcomes of a driver registration: success, already registered, or error.
 */
package com.jallalin.yaxi.api.entities;

public enum DriverRegistration {

	SUCCESS,
	ALREADY_REGISTERED,
	ERROR,
}
