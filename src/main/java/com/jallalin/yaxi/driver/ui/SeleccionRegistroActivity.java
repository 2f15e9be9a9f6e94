/*
 * Entry screen where a driver chooses between signing in as an existing driver and starting or
 * resuming registration. On creation it may also continue on its own in one of two ways. If a
 * migration email and id are both stored, LaunchingInfoAsyncTask migrates the driver. Otherwise,
 * if saved credentials exist, GetRgistrationStatus logs in and checks verification. Both tasks
 * read the yaxiDriver field that onCreate sets, and on success both go through
 * displayMainActivity, which replaces this screen with the main activity on a cleared task.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.LaunchingInfoDriver;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.net.SecurityUtils;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.utils.Preferencias;

import rx.functions.Action1;

public class SeleccionRegistroActivity extends BaseActivity {

    /**
     * Built from the migration id or loaded from stored credentials in onCreate; when it stays
     * null, no background task starts.
     */
    private YaxiDriver yaxiDriver;
    /**
     * Tap counter for the hidden preferences view, reset after opening the screen and in onPause.
     */
    private int mLogoPresses;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultFlags();
        setContentView(R.layout.activity_seleccion_registro);
        TextView v = (TextView) findViewById(R.id.version_number);
        v.setText("V 3.8.23");

        findViewById(R.id.piloto_registrado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On denial nothing happens; on approval a UUID is created only when none is
                // stored, so an existing one is kept before sign-up opens.
                RxPermissions.getInstance(SeleccionRegistroActivity.this).request(Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean allow) {
                                if (allow) {
                                    if (TextUtils.isEmpty(Yaxi.getUUID()))
                                        Yaxi.setUUID(SecurityUtils.id(SeleccionRegistroActivity.this));
                                    startActivity(new Intent(SeleccionRegistroActivity.this, SimpleSignUpActivity.class));
                                }
                            }
                        });
            }
        });
        findViewById(R.id.nuevo_piloto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });

        // Repeated taps open the hidden preferences screen
        findViewById(R.id.hidden_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter climbs from 0 to 10 over ten taps, and the eleventh tap resets it
                // and opens the preferences.
                if (mLogoPresses < 10) {
                    mLogoPresses++;
                } else {
                    mLogoPresses = 0;
                    startActivity(new Intent(SeleccionRegistroActivity.this, ActivityPreferences.class));
                }

            }
        });

        final String email = Preferencias.getMigrationEmail(getApplicationContext());
        final String id = Preferencias.getMigrationId(getApplicationContext());
        // Both values must be non-empty to take the migration path; otherwise the stored
        // credentials are tried.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(id)) {

            yaxiDriver = new YaxiDriver();
            yaxiDriver.saferId = id;
            yaxiDriver.isMigratedDriver = true;
            new LaunchingInfoAsyncTask().execute();

        } else {
            YaxiDriverCredentialsManager manager = new YaxiDriverCredentialsManager(getApplicationContext());
            yaxiDriver = manager.get();
            if (yaxiDriver != null) {
                new GetRgistrationStatus().execute(yaxiDriver);
            }
        }

    }

    @Override
    protected void onPause() {
        // Resetting here means a partial tap sequence does not carry over after leaving the
        // screen.
        mLogoPresses = 0;
        super.onPause();
    }

    public void handleClick() {
        // STEP1 and STEP2 both resume at the first sign-up screen; FINISH only shows a dialog, and
        // any other value does nothing.
        switch (Preferencias.getRegisterStep(getApplicationContext())) {
            case STEP1:
            case STEP2:
                startActivity(new Intent(SeleccionRegistroActivity.this, ActivitySignUpStep1.class));
                break;
            case STEP3:
                startActivity(new Intent(SeleccionRegistroActivity.this, ActivitySignUpStep3.class));
                break;
            case FINISH:
                showAlredyRegisterDriver();
                break;
        }
    }




    private void showAlredyRegisterDriver() {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.registration_completed)
                    .setMessage(R.string.activate_yaxi_)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
    }



    private void displayMainActivity() {
        Intent intent = new Intent(getApplicationContext(), YaxiDriverMainActivity.class);
        // NEW_TASK with CLEAR_TOP, plus CLEAR_TASK where supported, leaves the main activity as
        // the task root, so back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }




    class GetRgistrationStatus extends AsyncTask<YaxiDriver, Void, YaxiDriver> {

        @Override
        protected YaxiDriver doInBackground(final YaxiDriver... params) {
            // Any exception is printed and turned into null, which onPostExecute treats as no
            // result.
            YaxiDriver result = null;
            try {
                result = Yaxi.getYaxi().loginDriver(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final YaxiDriver success) {
            // A finishing activity, a null result or an unverified driver all leave the screen
            // unchanged, with no message.
            if (!isFinishing() &&
                    (getApplicationContext() != null) &&
                    (success != null)) {
                if (success.isVerified()) {
                    // Stores the driver returned by the server as the credentials and marks
                    // registration finished before the dialog opens.
                    new YaxiDriverCredentialsManager(getApplicationContext()).create(success);
                    Preferencias.setFinishedRegister(getApplicationContext(), true);
                    Preferencias.setUpdateDriverUUID(getApplicationContext());

                    new AlertDialog.Builder(SeleccionRegistroActivity.this)
                            .setMessage(R.string.successfull_login_register)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    displayMainActivity();
                                }
                            }).create().show();
                }
            }
        }
    }

    private class LaunchingInfoAsyncTask extends AsyncTask<Void, Void, LaunchingInfoDriver> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until onPostExecute, which dismisses it only while the
            // activity is not finishing.
            Dialogs.showDialog(SeleccionRegistroActivity.this, getString(R.string.migration_title), getString(R.string.migration_message));
        }

        @Override
        protected LaunchingInfoDriver doInBackground(Void... params) {
            LaunchingInfoDriver result = null;
            try {
                result = Yaxi.getYaxi().launchingInfoDriver(yaxiDriver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final LaunchingInfoDriver launchingInfoDriver) {
            super.onPostExecute(launchingInfoDriver);
            if (getApplicationContext() != null && !isFinishing()){
                Dialogs.dismissLoadingDialog(SeleccionRegistroActivity.this);

                if (launchingInfoDriver != null) {
                    // Success is judged by the id on the shared yaxiDriver, not by the returned
                    // info; the saferId is then cleared, the driver is marked verified, and it is
                    // saved as credentials.
                    if (!TextUtils.isEmpty(yaxiDriver.getId())) {
                        yaxiDriver.saferId = null;
                        yaxiDriver.isMigratedDriver = true;
                        yaxiDriver.setVerified(true);
                        Preferencias.setUpdateDriverUUID(getApplicationContext());
                        new YaxiDriverCredentialsManager(getApplicationContext()).create(yaxiDriver);
                        displayMainActivity();
                    } else {
                        // A non-null result with an empty id gives the migration error, while a
                        // null result gives the connection error below.
                        Toast.makeText(getApplicationContext(), R.string.migration_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }





}
