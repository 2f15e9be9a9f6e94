/*
 * A screen with one button each for location, phone-state and storage permissions that opens the
 * main driver screen once all three are held. onCreate wires each button to grantPermission with
 * that button's view id. grantPermission asks through RxPermissions and calls setupButtons after
 * each grant. setupButtons reloads the four flags from the system's real grant state, disables
 * every button whose permission is held and decides whether to leave. The callbacks' own flag
 * writes are replaced at once by that reload.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.net.SecurityUtils;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;

public class ActivityPermissions extends BaseActivity {
    /**
     * Coarse-location flag; of the two location flags, only this one gates leaving the screen.
     */
    private boolean isGrantedLocation;
    private boolean isGrantedFineLocation;
    private boolean isGrantedStorage;
    private boolean isGrantedPhone;

    private View btnLocation, btnStorage, btnPhone;
    private RxPermissions permissions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        btnLocation = findViewById(R.id.permission_location);
        btnStorage = findViewById(R.id.permission_storage);
        btnPhone = findViewById(R.id.permission_phone);

        // This runs before the listeners are attached. If every permission is already held, the
        // main screen starts and this one finishes at once.
        setupButtons();

        permissions = RxPermissions.getInstance(this);
        btnStorage.setOnClickListener(view -> grantPermission(R.id.permission_storage));
        btnLocation.setOnClickListener(view -> grantPermission(R.id.permission_location));
        btnPhone.setOnClickListener(view -> grantPermission(R.id.permission_phone));
    }

    /**
     * idPermission is one of the three button view ids. Any id other than location or phone is
     * treated as storage.
     */
    private void grantPermission(final int idPermission) {
        if (idPermission == R.id.permission_location) {
            // requestEach emits one result per permission name, so one tap runs this callback
            // twice. Denied results are ignored and leave the button enabled.
            permissions.requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ).subscribe(permission -> {
                if (permission.granted) {
                    if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
                        isGrantedFineLocation = true;
                    else if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION))
                        isGrantedLocation = true;

                    // The flag set above is overwritten here by a fresh check against the system.
                    setupButtons();
                }
            });
        } else {
            // The phone id maps to READ_PHONE_STATE; the storage id, or any other id, maps to
            // WRITE_EXTERNAL_STORAGE.
            String permission = idPermission == R.id.permission_phone
                    ? Manifest.permission.READ_PHONE_STATE
                    : Manifest.permission.WRITE_EXTERNAL_STORAGE;

            permissions.request(permission).subscribe(granted -> {
                if (granted) {
                    if (idPermission == R.id.permission_phone) {
                        isGrantedPhone = true;
                        // The UUID is generated only after the phone-state grant and only when
                        // none is stored, so an existing value is never replaced.
                        if (TextUtils.isEmpty(Yaxi.getUUID())) {
                            Yaxi.setUUID(SecurityUtils.id(getApplicationContext()));
                        }
                    } else if (idPermission == R.id.permission_storage) {
                        isGrantedStorage = true;
                    }

                    setupButtons();
                }
            });
        }
    }

    /**
     * Reads each permission from the system rather than trusting the flags, so grants given
     * outside this screen also count.
     */
    private void setupButtons() {
        isGrantedLocation = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        isGrantedFineLocation = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // The button stays enabled only while neither location permission is held. Granting fine
        // alone disables it but does not let the screen finish.
        btnLocation.setEnabled(!isGrantedFineLocation && !isGrantedLocation);

        isGrantedPhone = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED;

        btnPhone.setEnabled(!isGrantedPhone);

        isGrantedStorage = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        btnStorage.setEnabled(!isGrantedStorage);

        // Only the coarse flag counts toward leaving. finish() keeps Back from returning here, and
        // a result arriving after it (fine and coarse location come one by one) starts no second
        // main screen.
        if (isGrantedLocation && isGrantedPhone && isGrantedStorage && !isFinishing()) {
            startActivity(new Intent(getApplicationContext(), YaxiDriverMainActivity.class));
            finish();
        }
    }
}
