/*
 * Static null checks that throw as soon as they fail. checkNotNull throws NullPointerException,
 * checkArgument throws IllegalArgumentException, and each names the value in the message.
 */
package com.jallalin.yaxi.driver.util;

public class Preconditions {

    private Preconditions() {}

    public static void checkNotNull(Object o, String name) {
        if (o == null)
            throw new NullPointerException("Precondition: " + name + " should not be null.");
    }

    public static void checkArgument(Object arg, String name) {
        if (arg == null)
            throw new IllegalArgumentException("Precondition: " + name + " argument should not be null.");
    }

}
