/*
 * Second sign-up screen, where the driver enters the car and, for some builds, a national id
 * number and whether they own the car. onCreate loads the driver saved by the credentials manager
 * and fills the form from it. The finish button asks for fine location, then validateData checks
 * the fields, writes them into the driver, saves it, and starts AsyncTaskRegisterDriver with the
 * last known location. On success the task stores the returned fares and ids and opens step 3. The
 * shared mDriver is read and changed both on the UI thread and in doInBackground.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiCar;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.api.net.SecurityUtils;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.Flavour;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.model.PreRegistration;
import com.jallalin.yaxi.driver.util.UtilsGeolocation;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.util.Calendar;

import org.json.JSONObject;

public class ActivitySignUpStep2 extends BaseActivity {

    /**
     * Number of entries in the year spinner, counting down from next year.
     */
    private static final int YEARS_BACK = 11;

    private YaxiDriver mDriver;

    private EditText mModelo;
    private EditText mPlate;
    private Spinner mYear;
    private Spinner mColor;

    private Spinner mOwner;
    private EditText mRut;
    private EditText mRutVerif;

    private String[] mCarColors;
    private String[] mCarYears;

    /**
     * Non-null only while a registration request is running; validateData uses it to ignore
     * repeated taps.
     */
    private AsyncTaskRegisterDriver mAsyncTaskRegisterDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved driver there is nothing to continue, so the user is sent back to step 1
        // and the return keeps the rest of setup from running.
        mDriver = new YaxiDriverCredentialsManager(getApplicationContext()).get();
        if (mDriver == null) {
            Intent intent = new Intent(this, ActivitySignUpStep1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Ensures a car object exists so populateFields and validateData can call getCar() without
        // null checks.
        if (mDriver.getCar() == null) {
            mDriver.setCar(new YaxiCar());
        }

        Preferencias.setRegisterStep(getApplicationContext(), Preferencias.RegisterProcess.STEP2);

        setDefaultFlags();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.auto);
        setContentView(R.layout.activity_sign_up_step_2);

        mModelo = findView(R.id.modelo);
        mPlate = findView(R.id.placas);
        mYear = findView(R.id.ano);
        mColor = findView(R.id.color);
        Button finish = findView(R.id.finalizar);
        finish.setOnClickListener(v -> {
            reviewPermissions();
        });

        mCarColors = getResources().getStringArray(R.array.drivers_car_color);
        mCarYears = new String[YEARS_BACK];

        Calendar calendar = Calendar.getInstance();
        // Starts one year ahead: if the current year is Y, the entries are Y+1, Y, Y-1 … Y-9,
        // eleven in all, newest first.
        for (int i = 0; i < YEARS_BACK; i ++) {
            mCarYears[i] = String.valueOf(calendar.get(Calendar.YEAR) + 1);
            calendar.add(Calendar.YEAR, - 1);
        }

        mYear.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mCarYears));
        mColor.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mCarColors));

        /* Owner */
        mOwner = (Spinner) findViewById(R.id.mOwnerOptions);
        mRut = (EditText) findViewById(R.id.mRutNumber);
        mRutVerif = (EditText) findViewById(R.id.mRutNumberVericator);
        mOwner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                new String[] {getString(R.string.hs__mark_yes), getString(R.string.hs__mark_no)}));
        // The owner and id views are hidden when the flavour flag is off; validateData and
        // populateFields check the same flag.
        findViewById(R.id.mRutHolder).setVisibility(Flavour.SHOW_DRIVER_RUT_FIELD ? View.VISIBLE : View.GONE);

        // Must run after both spinner adapters are set, since it looks up positions in mCarYears
        // and mCarColors.
        populateFields(mDriver);
    }

    /**
     * Validation runs only when the permission is granted; on denial the tap does nothing.
     */
    private void reviewPermissions() {
        RxPermissions.getInstance(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(granted -> {
                    if (granted) {
                        validateData();
                    }
                });
    }

    private void populateFields(YaxiDriver driver) {
        YaxiCar car = driver.getCar();
        if (car.getModel() != null) {
            mModelo.setText(car.getModel());
        }
        if (car.getPlates() != null) {
            mPlate.setText(car.getPlates());
        }
        if (car.getYear() != null) {
            // Matching ignores case; a stored year or color missing from the arrays leaves the
            // spinner at its default first item.
            int pos = getItemPosition(mCarYears, car.getYear());
            if (pos != -1) {
                mYear.setSelection(pos);
            }
        }
        if (car.getColor() != null) {
            int pos = getItemPosition(mCarColors, car.getColor());
            if (pos != -1) {
                mColor.setSelection(pos);
            }
        }
        // The stored id keeps its check character last; for a 9-character value such as
        // "123456785" the number field gets "12345678" and the check field gets "5".
        if (Flavour.SHOW_DRIVER_RUT_FIELD && !TextUtils.isEmpty(driver.mRut) && driver.mRut.length() > 8) {
            mRut.setText(driver.mRut.substring(0, driver.mRut.length() - 1));
            mRutVerif.setText(driver.mRut.charAt(driver.mRut.length() - 1) + "");
        }
    }

    private int getItemPosition(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * checkFields returns the first required field that fails, or null when model and plate are
     * both acceptable.
     */
    private void validateData() {
        EditText valid = SignUpFormHelper.checkFields(mModelo,
                mPlate);
        if (valid == null) {
            if (mAsyncTaskRegisterDriver == null) {
                if (Flavour.SHOW_DRIVER_RUT_FIELD) {
                    String rut = mRut.getText().toString().trim();
                    String rutVerif = mRutVerif.getText().toString().trim();

                    // Both id fields are checked non-empty before validateRut, which parses the
                    // number field and reads the first character of the check field.
                    if (TextUtils.isEmpty(rutVerif)) {
                        mRutVerif.setError(getString(R.string.mandatory_data));
                        mRutVerif.requestFocus();
                        return;
                    }

                    if (TextUtils.isEmpty(rut)) {
                        mRut.setError(getString(R.string.mandatory_data));
                        mRut.requestFocus();
                        return;
                    }

                    //VALIDATE RUT
                    if (!validateRut()) {
                        Toast.makeText(getApplicationContext(), R.string.error_rut, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The id is stored as number plus check character, the form populateFields
                    // splits again.
                    mDriver.mRut = rut + rutVerif;
                    // Ownership is true only when the spinner shows the "yes" string.
                    mDriver.getCar().isCarOwner = mOwner.getSelectedItem().equals(getString(R.string.hs__mark_yes));
                }
                mDriver.getCar().setColor((String) mColor.getSelectedItem());
                mDriver.getCar().setModel(mModelo.getText().toString().trim());
                mDriver.getCar().setPlates(mPlate.getText().toString().trim());
                // Vehicle number and company are always sent as empty strings from this screen.
                mDriver.getCar().setVehicle_number("");
                mDriver.getCar().setYear(String.valueOf(mYear.getSelectedItem()));
                mDriver.setCompany("");

                // The driver is saved before the location check, so entered data survives even
                // when registration cannot start.
                new YaxiDriverCredentialsManager(this).create(mDriver);

                Location location = UtilsGeolocation.getBestLastKnownLocation(getApplicationContext());
                // Without any known location no request is sent and the user only sees a message,
                // so doInBackground's "0" fallback is not reached from here.
                if (location != null) {
                    mAsyncTaskRegisterDriver = new AsyncTaskRegisterDriver();
                    mAsyncTaskRegisterDriver.execute(location);

                } else {
                    Toast.makeText(this, R.string.error_no_location, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            valid.setError(getString(R.string.mandatory_data));
            valid.requestFocus();
        }
    }

    /**
     * Mod-11 check over the digits from the rightmost one, using repeating weights 9,8,7,6,5,4 and
     * a sum that starts at 1. A final s of 1..10 maps to chars '0'..'9' (s+47), and s of 0 maps to
     * 'K' (75) or 'k'.
     */
    public boolean validateRut(){
        // Worked example: number 12, check '4'. Digit 2 with weight 9 gives s=(1+18)%11=8; digit 1
        // with weight 8 gives s=(8+8)%11=5; 5+47 is 52, which is '4', so it passes.
        int m = 0, s = 1;
        int rut = Integer.valueOf(mRut.getText().toString());
        char dv = mRutVerif.getText().charAt(0);
        for(;rut!=0;rut/=10) {
            s=(s+rut%10*(9-m++%6))%11;
        }
        // The check character is upper-cased, so 'k' and 'K' both match the 75 case.
        return (Character.toUpperCase(dv)== (char)(s!=0?s+47:75))?true:false;
    }

    private class AsyncTaskRegisterDriver extends AsyncTask<Location, Void, JSONObject> {

        private YaxiMessage messageException = null;
        private String rut;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showDialog(ActivitySignUpStep2.this);
        }

        /**
         * Runs off the UI thread; fills in the IMEI and sends the driver with a device id and the
         * coordinates as strings.
         */
        @Override
        protected JSONObject doInBackground(Location... params) {
            JSONObject jsonObject = null;
            try {
                // Obtenemos el IMEI
                mDriver.setIMEI(Utilidades.getImeiNumber(getApplicationContext()));
                String id = SecurityUtils.id(ActivitySignUpStep2.this);

                Location location = params[0];

                String latitude = (location == null) ? "0" : String.valueOf(location.getLatitude());
                String longitude = (location == null) ? "0" : String.valueOf(location.getLongitude());

                jsonObject = Yaxi.getYaxi().registerDriverFromPhone(mDriver, id, latitude, longitude);

            } catch (YaxiMessageException e) {
                // A server message is kept for onPostExecute to show in a dialog; any other
                // failure leaves the result null, which onPostExecute reports as a connection
                // error.
                messageException = e.getYaxiMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared first so the user can submit again, even when the activity is finishing and
            // the rest is skipped.
            mAsyncTaskRegisterDriver = null;
            if (isFinishing() || getApplicationContext() == null) {
                return;
            }

            Dialogs.dismissLoadingDialog(ActivitySignUpStep2.this);

            if (messageException != null) {
                new AlertDialog.Builder(ActivitySignUpStep2.this)
                        .setTitle(messageException.title)
                        .setMessage(messageException.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else if (jsonObject != null) {

                Gson gson = new Gson();
                PreRegistration preRegistration = gson.fromJson(jsonObject.toString(), PreRegistration.class);

                // Saved under "registration_fares", the key step 3 reads to build its fare list.
                Preferencias.putString(ActivitySignUpStep2.this, "registration_fares", gson.toJson(preRegistration.fares));

                YaxiMessage message = new YaxiMessage(preRegistration.message.title, preRegistration.message.body);

                mDriver.setRegistrationMessage(message);
                mDriver.setId(preRegistration.driverId);
                mDriver.setIdEnc(preRegistration.driverIdEncoded);
                Preferencias.setUpdateDriverUUID(getApplicationContext());
                Preferencias.setUploadPhotos(getApplicationContext(), true);
                // Saves the driver again, now with the server-assigned ids and registration
                // message.
                new YaxiDriverCredentialsManager(getApplicationContext()).create(mDriver);

                // Clearing the task makes step 3 the only screen left, so back does not return to
                // this form.
                startActivity(new Intent(ActivitySignUpStep2.this, ActivitySignUpStep3.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
                finish();
            } else {
                Toast.makeText(ActivitySignUpStep2.this, R.string.internet_conection_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
