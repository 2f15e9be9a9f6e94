/*
 * Three verification outcomes, as plain constants with no codes or behavior.
 */
package com.jallalin.yaxi.api.entities;

public enum VerificationStatus {

    VALIDATED, OK, ERROR;

}
