package com.jallalin.yaxi.driver.asynctask;

import android.os.AsyncTask;

import rx.subscriptions.CompositeSubscription;

/**
 * Task para cancelar los subscriptions de la app
 * Acepta el composite de todos
 */
public class AsyncTaskSubscriptionCancel extends AsyncTask<CompositeSubscription, Void, Void> {

    @Override
    protected Void doInBackground(CompositeSubscription... params) {
        // Only the first composite is cancelled. Subscriptions added to it afterwards are
        // unsubscribed at once.
        CompositeSubscription subscriptions = params[0];
        if(subscriptions != null) {
            subscriptions.unsubscribe();
        }
        return null;
    }
}
