/*
 * Adds one Subscription to a shared CompositeSubscription on a background thread. The composite is
 * fixed at construction and is checked to be non-null there.
 */
package com.jallalin.yaxi.driver.asynctask;

import android.os.AsyncTask;

import com.jallalin.yaxi.driver.util.Preconditions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Task para agregar un subscription al compositeSubscription de la app
 */
public class AsyncTaskSubscriptionAdd extends AsyncTask<Subscription, Void, Void> {

    CompositeSubscription mCompositeSubscription;

    public AsyncTaskSubscriptionAdd(CompositeSubscription cs) {
        Preconditions.checkNotNull(cs, "CompositeSubscription is null");
        mCompositeSubscription = cs;
    }

    @Override
    protected Void doInBackground(Subscription... params) {
        // Only the first argument passed to execute is read, and a null one is skipped.
        if(params[0] != null) {
            mCompositeSubscription.add(params[0]);
        }
        return null;
    }
}
