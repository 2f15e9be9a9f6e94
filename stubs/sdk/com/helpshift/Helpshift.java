// Stand-in for the Helpshift help-desk SDK: FAQs and conversations shown as a plain dialog.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Helpshift {
    private static final String TAG = "Helpshift";
    private static MetadataCallable sMetadataCallback;

    private Helpshift() {
    }

    public interface MetadataCallable {
        Map<String, String> call();
    }

    public static void registerDeviceToken(Context context, String deviceToken) {
        // Only logged here; the real SDK registers the token for push notifications.
        Log.d(TAG, "registerDeviceToken " + deviceToken);
    }

    public static void setMetadataCallback(MetadataCallable callback) {
        sMetadataCallback = callback;
    }

    public static void showFAQs(Activity activity, Map<String, String> config) {
        show(activity, "FAQs", config);
    }

    public static void showConversation(Activity activity, Map<String, String> config) {
        show(activity, "Conversation", config);
    }

    private static void show(Activity activity, String title, Map<String, String> config) {
        if (sMetadataCallback != null) {
            Log.d(TAG, title + " metadata " + sMetadataCallback.call());
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        // A plain dialog listing the config entries stands in for the real help-desk screens.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
