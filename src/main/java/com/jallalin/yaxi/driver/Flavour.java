package com.jallalin.yaxi.driver;

/**
 * The values of the flavour this build is made for.
 */
public class Flavour {

    public static final boolean SET_GEO_FENCE = true;
    public static final boolean SHOW_CURRENCY = false;
    public static final boolean SHOW_DRIVER_RUT_FIELD = true;
}
