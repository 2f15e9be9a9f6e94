/*
 * A hidden settings screen behind a password prompt. Until a stored flag records a correct entry,
 * onCreate only shows the password dialog. A correct entry saves that flag and calls onCreate
 * again. That pass loads the preference XML into a named shared-preferences file, fills twelve
 * entries with build and device facts, and wires the server and logging entries. The server dialog
 * preselects the stored URL, and a new pick is saved and handed to the application object.
 */
package com.jallalin.yaxi.driver.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import com.jallalin.yaxi.driver.DriverApplication;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;
import com.jallalin.yaxi.driver.util.helper.ResourceHelper;
import com.jallalin.yaxi.driver.util.log.Logger;

public class ActivityPreferences extends PreferenceActivity {

    /**
     * Static helper shared by every instance. It holds the authorized flag, the logging switch and
     * the chosen server URL.
     */
    private static final PreferenceHelper mPrefHelper = PreferenceHelper.get();
    /**
     * Exactly twelve slots, filled at indexes 0 to 11 in onCreate. The delayed loop walks every
     * slot.
     */
    protected final Preference[] PREFS = new Preference[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once saved as true the flag stays set, so the prompt appears only until the first
        // correct entry.
        if (!mPrefHelper.getBoolean("hidden_pref_authorized", false)) {
            createPreferencesPasswordDialog().show();
        } else {
            // This must come before addPreferencesFromResource so the XML's entries read and write
            // this file.
            getPreferenceManager().setSharedPreferencesName("safertaxi.driver.settings");

            addPreferencesFromResource(R.xml.activity_preferences);

            PREFS[0] = findPreference("hidden_pref_server");
            // Returning false lets the default click handling go on after the dialog opens.
            PREFS[0].setOnPreferenceClickListener((Preference preference) -> {
                createChangeServerDialog().show();
                return false;
            });

            PREFS[1] = findPreference("hidden_pref_logging");
            PREFS[1].setOnPreferenceClickListener((Preference preference) -> {
                CheckBoxPreference checkBox = (CheckBoxPreference) preference;
                // isChecked already gives the new state, because a checkbox preference toggles
                // itself before its click listener runs.
                mPrefHelper.save("hidden_pref_logging", checkBox.isChecked());
                // The Logger changes at once, and the saved value keeps the setting for later.
                Logger.init(checkBox.isChecked());
                return false;
            });

            // Version
            PREFS[2] = findPreference("hidden_build_version_name");
            PREFS[2].setSummary("3.8.23");

            PREFS[3] = findPreference("hidden_build_version_code");
            PREFS[3].setSummary(String.valueOf(419));

            PREFS[4] = findPreference("hidden_build_package");
            PREFS[4].setSummary("com.safertaxi.drivers");

            PREFS[5] = findPreference("hidden_build_signature");
            PREFS[5].setSummary("Production");

            PREFS[6] = findPreference("hidden_build_date");

            PREFS[6].setSummary("2016-10-17 16:06 UTC");

            // Device
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            PREFS[7] = findPreference("hidden_device_make");
            PREFS[7].setSummary(Build.MANUFACTURER);

            PREFS[8] = findPreference("hidden_device_model");
            PREFS[8].setSummary(Build.MODEL);

            PREFS[9] = findPreference("hidden_device_resolution");
            // Height comes first, so a portrait phone shows something like 1920x1080.
            PREFS[9].setSummary(displayMetrics.heightPixels + "x" + displayMetrics.widthPixels);

            PREFS[10] = findPreference("hidden_device_density");
            // Shows densityDpi, then ResourceHelper's density label in parentheses.
            PREFS[10].setSummary(displayMetrics.densityDpi + "dpi (" + ResourceHelper.getDensityString() + ")");

            PREFS[11] = findPreference("hidden_device_android_release");
            PREFS[11].setSummary(Build.VERSION.RELEASE + " - Android API Level " + Build.VERSION.SDK_INT);

            // Enable all preferences after a short delay
            new Handler().postDelayed(() -> {
                for (Preference PREF : PREFS) {
                    PREF.setEnabled(true);
                }
            }, 1000L);
        }
    }

    private AlertDialog createChangeServerDialog() {
        // The two arrays are parallel: index i names and addresses the same server. Index 0 is the
        // only one treated as production.
        final CharSequence[] serverNameList = {"Production", "Sandbox", "Developer Sandbox"};
        final String[] serverUrlList = {"https://api-production.example/", "https://api-sandbox.example/", "https://dev-sandbox.example/"};
        DialogInterface.OnClickListener dialogListener = (DialogInterface dialog, int which) -> {
            // Picking the second name gives which = 1, which saves the second URL and passes
            // isProduction as false.
            boolean isProduction = (which == 0);
            String newUrl = serverUrlList[which];
            mPrefHelper.save("prefs_server_name", newUrl);
            DriverApplication.INSTANCE.changeServer(newUrl, isProduction);
            dialog.dismiss();
        };

        // The stored URL is matched against each entry. If nothing is stored or nothing matches,
        // toCheck stays 0 and the first server is shown checked.
        String prefUrl = mPrefHelper.getString("prefs_server_name");
        int toCheck = 0;
        for (int i = 0; i < serverUrlList.length; i++) {
            String currentUrl = serverUrlList[i];
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.equals(prefUrl)) {
                toCheck = i;
                break;
            }
        }

        // The dialog is not cancelable and has no OK button. It closes only through Cancel or a
        // pick, and a pick takes effect immediately.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.server_title)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_button_cancel, (DialogInterface dialog, int which) ->
                        dialog.dismiss())
                .setSingleChoiceItems(serverNameList, toCheck, dialogListener)
                .create();
    }

    private AlertDialog createPreferencesPasswordDialog() {
        final EditText password = new EditText(this);
        // Password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.password_title)
                .setView(password)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_button_ok, (DialogInterface dialog, int which) -> {
                    // A match saves the flag and reruns onCreate with a null bundle, which builds
                    // the full screen in this same activity. A mismatch shows a toast and closes
                    // the activity.
                    if ("PASSWORD_PLACEHOLDER".equals(password.getText().toString())) {
                        mPrefHelper.save("hidden_pref_authorized", true);
                        onCreate(null);
                    } else {
                        Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // Runs in both branches, so the dialog is dismissed even after finish.
                    dialog.dismiss();
                })
                .create();
    }
}
