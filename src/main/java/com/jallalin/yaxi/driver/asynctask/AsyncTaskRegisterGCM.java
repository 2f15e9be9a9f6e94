/*
 * Gets a GCM registration token off the main thread, reusing the one Utilidades has stored and
 * asking GoogleCloudMessaging only when that is empty. Back on the UI thread, a non-empty token is
 * given to Helpshift and then stored through Utilidades. A failure in either step is printed and
 * swallowed.
 */
package com.jallalin.yaxi.driver.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.Helpshift;
import com.jallalin.yaxi.driver.utils.Utilidades;

/**
 * Task para crear el token del GCM
 */
public class AsyncTaskRegisterGCM extends AsyncTask<Void, Void, String> {

    private Context mContext;

    public AsyncTaskRegisterGCM(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
        String registrationId;
        try {
            registrationId = Utilidades.getRegistrationId(mContext);
            if(TextUtils.isEmpty(registrationId)) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                registrationId = gcm.register("YOUR_GCM_SENDER_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null result makes onPostExecute skip all work, because TextUtils.isEmpty treats
            // null as empty.
            registrationId = null;
        }
        return registrationId;
    }

    @Override
    protected void onPostExecute(String registrationId) {
        super.onPostExecute(registrationId);
        if(!TextUtils.isEmpty(registrationId)) {
            try {
                Helpshift.registerDeviceToken(mContext, registrationId);
                Utilidades.storeRegistrationId(mContext, registrationId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
