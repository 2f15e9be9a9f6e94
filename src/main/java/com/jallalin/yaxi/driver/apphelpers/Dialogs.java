/*
 * Keeps at most one loading dialog per activity in a static map keyed by the activity. A show
 * always dismisses that activity's previous dialog before recording the new one, and a dismiss
 * takes the entry out of the map.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.app.Activity;
import android.app.ProgressDialog;

import com.jallalin.yaxi.driver.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One loading dialog per activity.
 */
public class Dialogs {

    private static final Map<Activity, ProgressDialog> DIALOGS = new WeakHashMap<>();

    public static void showDialog(Activity activity) {
        showDialog(activity, null, activity.getString(R.string.loading));
    }

    public static void showDialog(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Runs before put replaces the entry, so an older dialog is never left showing with no
        // entry to reach it through.
        dismissLoadingDialog(activity);
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Back cannot close it, so only dismissLoadingDialog does.
        dialog.setCancelable(false);
        dialog.show();
        DIALOGS.put(activity, dialog);
    }

    public static void dismissLoadingDialog(Activity activity) {
        // The entry is removed even when the dialog is no longer showing, so a stale dialog isn't
        // dismissed later.
        ProgressDialog dialog = DIALOGS.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
