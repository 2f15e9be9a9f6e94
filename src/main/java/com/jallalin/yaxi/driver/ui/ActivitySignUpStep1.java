/*
 * Runs the first step of driver sign-up, collecting first name, last names, phone and an invite
 * plate. Fields are pre-filled from a saved driver, or the phone from the device's line number.
 * onCreate records STEP1 as the current registration step. The next button asks for
 * READ_PHONE_STATE; once granted, it sets a device UUID if none exists and validates the three
 * required fields. It then copies the form into the driver, saves it through the credentials
 * manager and opens step 2.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.net.SecurityUtils;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.utils.Preferencias;

public class ActivitySignUpStep1 extends BaseActivity {
    private EditText nombre;
    private EditText apellidos;
    private EditText ePlacaInvitado;
    private EditText telefono;
    private YaxiDriver driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDefaultFlags();

        setContentView(R.layout.activity_sign_up_step_1);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.register_account));

        String mPhoneNumber = "";

        TelephonyManager tMgr = (TelephonyManager)getSystemService((Context.TELEPHONY_SERVICE));

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Read only when the permission is already granted. A null number becomes "" and every
            // "+52" occurrence is removed.
            mPhoneNumber = tMgr.getLine1Number() == null ? "" : tMgr.getLine1Number().replace("+52", "");
        }

        // Strip a leading country code ("52" or "521") from the device number
        if ((mPhoneNumber != null && mPhoneNumber.startsWith("521")) || (mPhoneNumber.startsWith("52") && mPhoneNumber.length() > 8)) {
            // For example, "5215512345678" starts with "521" and loses 3 digits to give
            // "5512345678". "525512345678" (length 12) loses 2 digits, while an 8-character
            // "52123456" is kept whole.
            int positionToCut = mPhoneNumber.startsWith("521") ? 3 : 2;
            mPhoneNumber = mPhoneNumber.substring(positionToCut);
        }

        nombre = findView(R.id.nombre);
        apellidos = findView(R.id.apellidos);
        telefono = findView(R.id.telefono);
        ePlacaInvitado = findView(R.id.ePlacaInvitado);
        Button siguiente = findView(R.id.siguiente);

        // Written on every creation of this screen.
        Preferencias.setRegisterStep(getApplicationContext(), Preferencias.RegisterProcess.STEP1);

        siguiente.setOnClickListener(v -> validatePermissions());

        YaxiDriverCredentialsManager manager = new YaxiDriverCredentialsManager(this);
        driver = manager.get();
        // A fresh driver gets only the phone prefill and no name or plate.
        if (driver == null) {
            driver = new YaxiDriver();
            telefono.setText(mPhoneNumber);
        } else {
            if (driver.getName() != null) nombre.setText(driver.getName());
            if (driver.getLastName() != null) apellidos.setText(driver.getLastName());
            if (driver.getPhoneNumber() != null) {
                telefono.setText(driver.getPhoneNumber());
            } else {
                telefono.setText(mPhoneNumber);
            }
            // The plate field is filled only when the saved value is non-empty.
            if (driver.getRecommended_by().length() != 0) ePlacaInvitado.setText(driver.getRecommended_by());
        }
    }

    private void validatePermissions() {
        // If permission is denied, nothing happens: no message and no validation.
        RxPermissions.getInstance(this)
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe(granted -> {
                    if (granted) {
                        // The UUID is assigned only when empty, so an existing one is kept.
                        if (TextUtils.isEmpty(Yaxi.getUUID())) {
                            Yaxi.setUUID(SecurityUtils.id(this));
                        }
                        nextForm();
                    }
                });
    }

    private void sucessNextForm() {
        driver.setName(nombre.getText().toString().trim());
        driver.setLastName(apellidos.getText().toString().trim());
        driver.setPhoneNumber(telefono.getText().toString().trim());
        // The CLABE is reset to empty on every pass through this step.
        driver.setClabe("");
        driver.setRecommended_by(ePlacaInvitado.getText().toString().trim());
        // The driver is persisted before step 2 opens, so later steps can read it back.
        new YaxiDriverCredentialsManager(getApplicationContext()).create(driver);
        startActivity(new Intent(this, ActivitySignUpStep2.class));
    }

    private void nextForm() {
        EditText valid = SignUpFormHelper.checkFields(
                nombre,
                apellidos,
                telefono
        );
        // A null result means no field was flagged.
        if (valid == null) {
            sucessNextForm();
        } else {
            // Only the returned field gets the error and focus.
            valid.setError(getString(R.string.mandatory_data));
            valid.requestFocus();
        }
    }


}
