/*
 * Decides on launch where the driver belongs (registration, permissions, an ongoing trip or the
 * slide screen) and finishes itself when it sends the driver elsewhere. Otherwise it shows the
 * status and driver-info fragments, starts the background services and fetches the launching info
 * on a background thread. That info stores settings, applies the block, updates the priority badge
 * and may resume a trip the server already holds. Block changes also arrive by broadcast while the
 * screen is resumed, and bus events open the venue dialog or fetch the launching info again.
 */
package com.jallalin.yaxi.driver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.entities.LaunchingInfoDriver;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.net.SecurityUtils;
import com.jallalin.yaxi.driver.api.PubnubService;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.BlockUserManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager.DriverStage;
import com.jallalin.yaxi.driver.asynctask.AsyncTaskRegisterGCM;
import com.jallalin.yaxi.driver.broadcast.BroadcastReceiverNotification;
import com.jallalin.yaxi.driver.bus.logic.BusLogic;
import com.jallalin.yaxi.driver.bus.logic.event.EventGeofence;
import com.jallalin.yaxi.driver.bus.logic.event.EventTakeTrip;
import com.jallalin.yaxi.driver.fragments.FragmentDebtBlock;
import com.jallalin.yaxi.driver.fragments.FragmentDialogVenueTrip;
import com.jallalin.yaxi.driver.fragments.FragmentDriverInfo;
import com.jallalin.yaxi.driver.fragments.FragmentFareBlock;
import com.jallalin.yaxi.driver.fragments.FragmentStandardBlock;
import com.jallalin.yaxi.driver.ui.ActivityPermissions;
import com.jallalin.yaxi.driver.ui.AppStatusFragment;
import com.jallalin.yaxi.driver.ui.DriverProfileActivity;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivity;
import com.jallalin.yaxi.driver.ui.SeleccionRegistroActivity;
import com.jallalin.yaxi.driver.ui.SlideActivity;
import com.jallalin.yaxi.driver.ui.TripHistoryActivity;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.UtilRx;
import com.jallalin.yaxi.driver.utils.Utilidades;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The launcher: routes to the screen the driver's state calls for, else shows the main screen.
 */
public class YaxiDriverMainActivity extends BaseActivity {

    /**
     * Action of the block broadcast, received only between onResume and onPause while the main
     * screen is shown.
     */
    private static final String BLOCK_USER = "com.safertaxi.drivers.BLOCK_USER";

    private YaxiDriver mDriver;
    /**
     * Stays null when onCreate sent the driver elsewhere; onResume and onPause use that to decide
     * whether the receiver is registered.
     */
    private FragmentDriverInfo mDriverInfo;
    /**
     * Holds the bus subscriptions so onDestroy can release them together.
     */
    private final CompositeSubscription mSubscription = new CompositeSubscription();
    /**
     * Kept on its own so that a new installed-apps upload can cancel the previous one.
     */
    private Subscription mSubscriptionApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDriver = new YaxiDriverCredentialsManager(this).get();
        // The checks run in order and each redirect returns at once, so a later check runs only
        // after the earlier ones passed.
        if (mDriver == null || !mDriver.isVerified()) {
            startNext(SeleccionRegistroActivity.class);
            return;
        }
        // Since && binds tighter than ||, this reads (no coarse and no fine location) or no phone
        // state or no storage: either location permission is enough, the other two are both
        // required.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || !hasPermission(Manifest.permission.READ_PHONE_STATE)
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startNext(ActivityPermissions.class);
            return;
        }
        // uuid has to be set before any Yaxi call, including the launching info request below.
        if (TextUtils.isEmpty(Yaxi.getUUID())) {
            Yaxi.setUUID(SecurityUtils.id(this));
        }
        // Any active trip stage passes the launch intent straight to BroadcastReceiverNotification
        // and closes this screen; every other stage falls through.
        switch (YaxiTripManager.getTripStage(this)) {
            case REVIEWING_TRIP:
            case ON_WAY_TO_PASSENGER:
            case WAITING_FOR_PASSENGER:
            case TRAVELING:
            case ARRIVED_AT_DESTINATION:
            case TRIP_CHARGE:
                new BroadcastReceiverNotification().onReceive(this, getIntent());
                finish();
                return;
        }
        // The testService extra clears the finished-register flag and stays on this screen;
        // without it, a finished registration sends the driver to SlideActivity.
        if (getIntent().getBooleanExtra("testService", false)) {
            Preferencias.setFinishedRegister(this, false);
        } else if (Preferencias.getFinishedRegister(this)) {
            startNext(SlideActivity.class);
            return;
        }

        setContentView(R.layout.activity_main);
        // Fragments are added only on a fresh start; after recreation the manager has already
        // restored them, so the existing driver-info fragment is looked up instead of adding a
        // second one.
        if (savedInstanceState == null) {
            mDriverInfo = FragmentDriverInfo.newInstance(mDriver.getFares(), mDriver.getName());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_status, new AppStatusFragment())
                    .add(R.id.main_driver_info, mDriverInfo)
                    .commit();
        } else {
            mDriverInfo = (FragmentDriverInfo) getSupportFragmentManager().findFragmentById(R.id.main_driver_info);
        }

        startService(new Intent(this, PubnubService.class));
        new AsyncTaskRegisterGCM(this).execute();
        Utilidades.setupMixPanel(this, mDriver, "3.8.23");

        mSubscription.add(BusLogic.get().observable(EventGeofence.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Only entering a venue fence opens the dialog; exits are ignored, and so are
                    // events that arrive while the activity is finishing.
                    if (event.isEventEnter && !isFinishing()) {
                        FragmentDialogVenueTrip.newInstance(event.venueId)
                                .show(getSupportFragmentManager(), "venue_trip");
                    }
                }));
        // The venue trip is already the driver's on the server; the launching info brings it.
        mSubscription.add(BusLogic.get().observable(EventTakeTrip.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> new LaunchingInfoTask().execute()));

        // First fetch; its result is applied in onPostExecute on the main thread.
        new LaunchingInfoTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDriverInfo != null) {
            registerReceiver(mBlockReceiver, new IntentFilter(BLOCK_USER));
            // The stored block is shown at once, so a blocked driver sees it before the launching
            // info returns.
            showBlock(new BlockUserManager(this).get());
        }
    }

    @Override
    protected void onPause() {
        if (mDriverInfo != null) {
            // Same condition as in onResume, so the receiver is only unregistered when it was
            // registered.
            unregisterReceiver(mBlockReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops bus events and any pending upload once the activity is gone.
        mSubscription.unsubscribe();
        UtilRx.unsubscribe(mSubscriptionApps);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_history:
                startActivity(new Intent(this, TripHistoryActivity.class));
                return true;
            case R.id.menu_profile:
                startActivity(new Intent(this, DriverProfileActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finishing keeps this routing screen out of the back stack.
     */
    private void startNext(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }

    private final BroadcastReceiver mBlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "data" extra holds the BlockUser parcel; a missing extra gives null, which
            // removes any block on screen.
            showBlock((BlockUser) intent.getParcelableExtra("data"));
        }
    };

    /**
     * Shows the fragment the block's type calls for, or removes the one shown when the driver is
     * no longer blocked.
     */
    private void showBlock(BlockUser block) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_block);
        Fragment fragment = null;
        // Only a blocked user gets a fragment; a null or unblocked one leaves fragment null, so
        // the block shown is removed.
        if (block != null && block.isBlocked()) {
            switch (block.getBlockType()) {
                case DEBT_BLOCK:
                    fragment = FragmentDebtBlock.newInstance(block);
                    break;
                case FARE_BLOCK:
                    // A fare block with an accept or reject URL gets the standard fragment with
                    // the flag true; one with neither only shows its title.
                    fragment = block.getAcceptButtonUrl() != null || block.getRejectButtonUrl() != null
                            ? FragmentStandardBlock.newInstance(block, mDriver, true)
                            : FragmentFareBlock.newInstance(block.getBlockTitle());
                    break;
                default:
                    fragment = FragmentStandardBlock.newInstance(block, mDriver, false);
                    break;
            }
        }
        if (fragment != null) {
            // commitAllowingStateLoss lets the change go through even after the state was saved,
            // as can happen when a broadcast or fetch result arrives late.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_block, fragment).commitAllowingStateLoss();
        } else if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }

    private void applyLaunchingInfo(LaunchingInfoDriver info) {
        Preferencias.setDisplayNoShowTimer(this, info.getDisplayNoShowTimer());
        Preferencias.setNoShowTimeInMillis(this, info.getNoShowTimer());
        Preferencias.setHasVenueQR(this, info.isVenueQR());
        if (info.bankInfo != null) {
            PreferenceHelper.get().saveObject("bank_info", info.bankInfo);
        }
        // A missing block is stored as an explicit unblocked BlockUser, replacing any earlier
        // block, so onResume stops showing it.
        BlockUser block = info.getBlockUser() == null ? new BlockUser(false) : info.getBlockUser();
        new BlockUserManager(this).create(block);
        showBlock(block);
        // The badge is only set once the fragment has a view; otherwise this fetch does not update
        // it.
        if (mDriverInfo != null && mDriverInfo.getView() != null) {
            mDriverInfo.setupBadge(info.getPriority(), info.getPriorityMessage());
        }
        if (info.isSendPhoneList()) {
            // Cancels an upload still running before starting a new one.
            UtilRx.unsubscribe(mSubscriptionApps);
            mSubscriptionApps = WrapperApi.get().getYaxiApi()
                    .sendInstalledApps(mDriver.getId(), Utilidades.getInstalledApps(this))
                    .subscribeOn(Schedulers.io())
                    .subscribe(response -> { }, Throwable::printStackTrace);
        }
        // A server trip is adopted only while the local stage is WAITING, so a trip already under
        // way locally is not overwritten; the trip and its stage are saved before
        // OnGoingTripActivity is started.
        if (info.getCurrentTrip() != null && YaxiTripManager.getTripStage(this) == DriverStage.WAITING) {
            YaxiTripManager.saveTrip(this, info.getCurrentTrip());
            YaxiTripManager.setTripStage(this, DriverStage.ON_WAY_TO_PASSENGER);
            startNext(OnGoingTripActivity.class);
        }
    }

    /**
     * Runs the Yaxi call off the main thread; any failure (network, refusal or parse) becomes null
     * and is skipped, leaving the stored state as it was.
     */
    private class LaunchingInfoTask extends AsyncTask<Void, Void, LaunchingInfoDriver> {

        @Override
        protected LaunchingInfoDriver doInBackground(Void... params) {
            try {
                return Yaxi.getYaxi().launchingInfoDriver(mDriver);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LaunchingInfoDriver info) {
            // isFinishing stops the result from being applied to a screen that has already closed
            // or sent the driver elsewhere.
            if (info != null && !isFinishing()) {
                applyLaunchingInfo(info);
            }
        }
    }
}
