/*
 * Unsubscribes only when the subscription is non-null and still active, so callers can pass a
 * field that was never set.
 */
package com.jallalin.yaxi.driver.utils;

import rx.Subscription;

public class UtilRx {

    public static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
