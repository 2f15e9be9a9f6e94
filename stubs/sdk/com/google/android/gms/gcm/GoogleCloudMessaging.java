// Stand-in for Google Play services GCM: GoogleCloudMessaging, handing back an id derived from sender, app and device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Computes a name-based UUID locally here; the real call contacts Google's servers and blocks.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = Arrays.toString(senderIds) + "|" + mContext.getPackageName() + "|" + device;
        return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
    }
}
