/*
 * Turns a YaxiAddress into display text in one of three layouts chosen by an int code, after
 * replacing null text fields with empty strings.
 */
package com.jallalin.yaxi.api.utils;

import com.jallalin.yaxi.api.entities.YaxiAddress;

public class AddressFormatter {
    public static final int CALLE_NUMERO = 1;
    public static final int CALLE_NUMERO_COLONIA_CIUDAD2 = 2;
    public static final int DIRECCION_COMPLETA = 3;

    /**
     * Changes the passed address: the fields set to "" here stay empty afterwards; an unknown
     * format code returns null.
     */
    public static String format(YaxiAddress address, int format) {

        String result = null;

        if (address.getRoute() == null)
            address.setRoute("");

        if (address.getStreetNumber() == null)
            address.setStreetNumber("");

        if (address.getNeighborhood() == null)
            address.setNeighborhood("");

        if (address.getLocality() == null)
            address.setLocality("");

        if (address.getStreet() == null)
            address.setStreet("");

        if (address.getOriginAddress() == null)
            address.setOriginAddress("");

        switch (format) {
            case AddressFormatter.CALLE_NUMERO:
                // Keeps a trailing space, e.g. Reforma and 222 give "Reforma 222 ".
                result = String.format("%s %s ",address.getStreet(),address.getStreetNumber());
                break;
            case AddressFormatter.CALLE_NUMERO_COLONIA_CIUDAD2:
                // A non-null sub-locality gets a space in front, on top of the format's own,
                // giving "Reforma 222  Juárez" with two spaces; a null one leaves a trailing
                // space.
                result = String.format("%s %s %s",
                        address.getStreet(),
                        address.getStreetNumber(),
                        address.getSubLocality()==null
                                ? ""
                                : " "+ address.getSubLocality());
                break;
            case AddressFormatter.DIRECCION_COMPLETA:
                result = address.getOriginAddress();
                break;
        }

        return result;
    }



}
