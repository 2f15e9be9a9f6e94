/*
 * Runs the driver's screen for a trip in progress, from heading to the pickup until arrival at the
 * destination. initializeUi loads the stored trip, driver and stage, wires the buttons and fills
 * the address, comment, passenger and fare views. configUIAccordingToTripStage then either shows
 * the controls for the current stage or hands over to the main or end-of-trip screen. The bottom
 * button advances the stage through moveTripStage and AsyncTaskChangeTripStatus, which records a
 * trip step locally, may send all steps to the server, saves the new stage and redraws the screen.
 * While the driver waits for the passenger, a no-show countdown keeps its start time in
 * preferences so that a rebuilt screen resumes it, and it ends by revealing a no-show report
 * button.
 */
package com.jallalin.yaxi.driver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Destination;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.Trip.TripStatus;
import com.jallalin.yaxi.api.entities.YaxiAddress;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.entities.YaxiMessage;
import com.jallalin.yaxi.api.entities.YaxiUser;
import com.jallalin.yaxi.api.exceptions.YaxiMessageException;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.api.YaxiLocatorBackgroundService;
import com.jallalin.yaxi.driver.api2.WrapperApi;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager.DriverStage;
import com.jallalin.yaxi.driver.customclass.TripStep;
import com.jallalin.yaxi.driver.database.TripsDataSource;
import com.jallalin.yaxi.driver.util.UtilsGeolocation;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.DeletePhoneNumber;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OnGoingTripActivity extends BaseActivity {

    /**
     * onActivityResult deletes the passenger's telephone number only for results carrying this
     * request code.
     */
    private static final int REQUEST_CODE_CALL = 2;

    /**
     * Trip shown on screen, read from YaxiTripManager in initializeUi; AsyncTaskChangeTripStatus
     * replaces it with the trip the server returns after a status update, when that result is not
     * null.
     */
    private Trip mCurrentTrip;
    private YaxiDriver mDriver;
    private WrapperApi mApi = WrapperApi.get();

    @Bind(R.id.buttons_top_route_pickup) Button mButtonTopShowRoute;
    @Bind(R.id.pickup_address) TextView mTripDataPickupAddress;
    @Bind(R.id.destination_container) View mTripDataDestinationContainer;
    @Bind(R.id.destination_container_target) View mTripDataDestinationTarget;

    @Bind(R.id.comments_container) ViewGroup mCommentsContainer;
    @Bind(R.id.comments_text) TextView mCommentsText;

    @Bind(R.id.buttons_ringbell_container) View mRingBellContainer;
    @Bind(R.id.buttons_ringbell_noshow_report) Button mRingBellNoShowReport;
    @Bind(R.id.buttons_ringbell_noshow_counter) TextView mRingBellNoShowCountdown;
    @Bind(R.id.buttons_ringbell_ring) ImageButton mRingBellButton;
    @Bind(R.id.buttons_bottom_change_state) Button mButtonBottomChangeState;
    @Bind(R.id.buttons_bottom_call_passenger) ImageButton mButtonBottomCallPassenger;

    /**
     * True when the trip has a destination; showDestinationLayout uses it to decide whether the
     * destination block and the destination route label appear.
     */
    private boolean mHasDestination;
    private boolean mDisplayTimerNoShow;
    /**
     * True only when the payment method equals "electronic"; it picks the end-of-trip button label
     * and decides whether arrival at the destination is sent to the server.
     */
    private boolean mIsElectronic;
    /**
     * The running no-show countdown, if any; setUpTimer cancels the previous one before replacing
     * it, and hideAndStopRingDoorBell and onDestroy cancel it.
     */
    private CallCountdown mTimerNoShow;
    /**
     * Non-null while a status change is in progress; ChangeTripStatus starts nothing while it is
     * set, so repeated taps on the bottom button are ignored until onPostExecute clears it.
     */
    private AsyncTaskChangeTripStatus mAsyncTaskChangeStatus;
    /**
     * In-memory copy of the driver stage, loaded in initializeUi, advanced in
     * AsyncTaskChangeTripStatus.onPreExecute and written back through YaxiTripManager in its
     * onPostExecute.
     */
    private DriverStage mDriverCurrentStage;
    /**
     * Local store of trip steps; AsyncTaskChangeTripStatus inserts one step per change and reads
     * all of them back to build the JSON sent to the server.
     */
    private TripsDataSource dataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultFlags();
        setContentView(R.layout.activity_ongoing_trip);
        // Fills the @Bind fields, which initializeUi dereferences right after, so binding has to
        // come first.
        ButterKnife.bind(this);
        Utilidades.setOngoingNotification(getApplicationContext(), false);
        initializeUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilds the screen from whatever trip and stage are stored at this moment; click
        // listeners set earlier are replaced rather than added to.
        initializeUi();
    }

    private void initializeUi() {

        mCurrentTrip = YaxiTripManager.getTrip(this);

        // No stored trip means there is no trip in progress, so control returns to the main screen
        // and this activity closes without filling any views.
        if (mCurrentTrip == null) {
            Utilidades.launchMainIntent(getApplicationContext());
            finish();
        } else {
            dataSource = new TripsDataSource(getApplicationContext());
            mDriver = new YaxiDriverCredentialsManager(getApplicationContext()).get();
            mDriverCurrentStage = YaxiTripManager.getTripStage(getApplicationContext());

            final YaxiAddress pickup = mCurrentTrip.getAddress();
            final YaxiUser user = mCurrentTrip.getUser();
            final Destination destination = mCurrentTrip.getDestination();
            mIsElectronic = mCurrentTrip.getPaymentMethod().equals("electronic");
            mHasDestination = destination != null;
            mDisplayTimerNoShow = Preferencias.getDisplayNoShowTimer(getApplicationContext());

            // Boton de ruta
            mButtonTopShowRoute.setOnClickListener(v ->
                    showNavigationDialog(v.getTag() == null, false)
            );

            // Boton de mostrar el mapa
            Button mButtonTopShowMap = findView(R.id.buttons_top_show_map);
            mButtonTopShowMap.setOnClickListener(v -> startActivity(new Intent(this, OnGoingTripActivityMap.class)));

            // Boton hubo un no-show
            mRingBellNoShowReport.setOnClickListener((View v) -> {
                // Reports a no-show through AsyncTaskReportNoShow, which on success sends the
                // driver back to the waiting stage and the main screen.
                new AsyncTaskReportNoShow().execute();
            });

            // Boton de toque de timbre
            mRingBellButton.setOnClickListener((v) -> {
                // The request runs on an io thread and its result passes through checkForError
                // before the confirmation toast on the main thread; any error that reaches the
                // subscriber is only logged, so the driver sees no failure message.
                mApi.getYaxiApi()
                    .sendRingDoorBell(Yaxi.getUUID(), mCurrentTrip.getTripId(), mDriver.getId())
                    .map(res -> checkForError(res))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((res) -> Toast.makeText(this, R.string.ring_door_bell_confirmation, Toast.LENGTH_SHORT).show(),
                            (err) -> Logger.d(err.getMessage(), err));
            });

            // Boton para mover el estado (usado para cada etapa)
            mButtonBottomChangeState.setOnClickListener((View v) -> {
                // The same button advances whichever stage is current; changeStepBasedOnStage may
                // ask for confirmation first, and moveTripStage maps the stage to the server
                // status.
                changeStepBasedOnStage();
            });

            // Boton de llamada
            mButtonBottomCallPassenger.setOnClickListener((View v) -> {
                RxPermissions.getInstance(this)
                    .request(Manifest.permission.CALL_PHONE)
                    .subscribe(granted -> {
                        // The call and the server notice happen only with CALL_PHONE granted and a
                        // non-empty passenger telephone; otherwise the tap does nothing and shows
                        // no message.
                        if (granted && user != null && !TextUtils.isEmpty(user.getTelephone())) {
                            Utilidades.callPassenger(getApplicationContext(), user.getTelephone());
                            mApi.getYaxiApi()
                                    .sendDriverCall(Yaxi.getUUID(), mCurrentTrip.getTripId())
                                    .map(res -> checkForError(res))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe((res) -> Logger.d("Success"),
                                            (err) -> Logger.d(err.getMessage(), err));
                        }
                    });
            });

            //---- Aqui comienza la inicializacion de las vistas
            mTripDataPickupAddress.setText(pickup.getRoute() + " " + pickup.getStreetNumber());
            // Tapping the destination block routes to the destination; showNavigationDialog does
            // nothing when the trip has none.
            mTripDataDestinationTarget.setOnClickListener((View v) -> {
                showNavigationDialog(false, false);
            });

            if(!TextUtils.isEmpty(mCurrentTrip.getAddress().getNeighborhood())) {
                TextView pickupNeighborhood = findView(R.id.pickup_neighborhood);
                pickupNeighborhood.setVisibility(View.VISIBLE);
                pickupNeighborhood.setText(pickup.getNeighborhood());
            }

            // An empty or null comment hides the block and clears the text, so a rebuild after
            // onNewIntent does not keep a previous trip's comment.
            String commentsText = mCurrentTrip.getComment();
            if (TextUtils.isEmpty(commentsText)) {
                mCommentsContainer.setVisibility(View.GONE);
                mCommentsText.setText("");
            } else {
                mCommentsContainer.setVisibility(View.VISIBLE);
                mCommentsText.setText(commentsText);
            }

            TextView username = findView(R.id.user_data_name);
            if (user != null) {
                // Missing name parts become empty strings, so a user with only a first name shows
                // that name followed by a space; with no user, the view keeps whatever text it
                // already had.
                String firstname = TextUtils.isEmpty(user.getName()) ? "" : user.getName();
                String lastName = TextUtils.isEmpty(user.getLastName()) ? "" : user.getLastName();
                username.setText(firstname + " " + lastName);
            }

            // The fare view is shown only for a non-empty description; any exception while
            // computing it is printed and the view keeps its layout visibility.
            try {
                String fareDesc = Utilidades.getFareBasedOnTime(mDriver.getFares(), false);
                TextView fare = findView(R.id.user_data_fare);

                if (!TextUtils.isEmpty(fareDesc)) {
                    fare.setVisibility(View.VISIBLE);
                    fare.setText(fareDesc);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mHasDestination) {
                TextView destinationAddress = findView(R.id.destination_address);
                destinationAddress.setText(destination.getFormattedAddress());

                String neighborhood = destination.getFormattedNeighborhood();
                if (!TextUtils.isEmpty(neighborhood)) {
                    TextView destinationNeighborhood = findView(R.id.destination_neighborhood);
                    destinationNeighborhood.setText(neighborhood);
                    destinationNeighborhood.setTag(true);
                }
            }

            // Runs last because, depending on the stored stage, it may finish this activity or
            // open another screen.
            configUIAccordingToTripStage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Context ctx = getApplicationContext();
        Class<?> clazz = YaxiLocatorBackgroundService.class;
        // Starts the location service only if a service with this class name is not already
        // running.
        if (!Utilidades.isMyServiceRunning(ctx, clazz.getName())) {
            startService(new Intent(ctx, clazz));
        }

        // Every resume broadcasts the traveling location interval from
        // YaxiLocatorBackgroundService under this action.
        sendBroadcast(new Intent("com.safertaxi.drivers.SET_LOCATION_TIME")
                .putExtra("time_fix", YaxiLocatorBackgroundService.GPS_SERVER_TIME_TRAVELING));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deletes the current passenger's telephone for this request code, whatever the result
        // code.
        if (requestCode == REQUEST_CODE_CALL)
            DeletePhoneNumber.delete(getApplicationContext(), mCurrentTrip.getUser().getTelephone());
    }

    @Override
    protected void onDestroy() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_container);

        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even if the activity state has
            // already been saved; any exception is only printed.
            try {
                getSupportFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Cancelling stops further ticks from writing to the countdown view once the activity is
        // gone.
        if (mTimerNoShow != null) mTimerNoShow.cancel();

        super.onDestroy();
    }

    private void configUIAccordingToTripStage() {
        // Each stage sets the labels and visibility it needs. Stages without a case here leave the
        // screen unchanged.
        switch (mDriverCurrentStage) {
            case WAITING:
            case REVIEWING_TRIP:
                Utilidades.launchMainIntent(getApplicationContext());
                finish();
                break;

            case ON_WAY_TO_PASSENGER:
                mTripDataDestinationContainer.setVisibility(View.GONE);
                mButtonBottomChangeState.setText(R.string.cab_arrived);
                mButtonBottomCallPassenger.setVisibility(View.VISIBLE);
                hideAndStopRingDoorBell();
                break;

            case WAITING_FOR_PASSENGER:
                mButtonBottomCallPassenger.setVisibility(View.VISIBLE);
                mButtonBottomChangeState.setText(R.string.start_trip);
                // The container is made visible here, but when the no-show timer preference is
                // off, hideAndStopRingDoorBell hides it again, so it stays visible only with the
                // timer on.
                mRingBellContainer.setVisibility(View.VISIBLE);

                if (mDisplayTimerNoShow) {
                    showAndStartDoorRingBell();

                } else {
                    hideAndStopRingDoorBell();
                }

                showDestinationLayout();
                break;

            case TRAVELING:
                hideAndStopRingDoorBell();
                mButtonBottomCallPassenger.setVisibility(View.GONE);
                mButtonBottomChangeState.setText(
                        mIsElectronic ? R.string.end_tip_charge_credit : R.string.end_tip_charge_cash);
                showDestinationLayout();
                break;

            case ARRIVED_AT_DESTINATION:
            case TRIP_CHARGE:
                // The arrival and charge stages are handled by EndTripActivity: the trip is saved
                // first, the intent carries CLEAR_TOP and NEW_TASK, and this activity finishes.
                Intent intent = new Intent(this, EndTripActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                YaxiTripManager.saveTrip(getApplicationContext(), mCurrentTrip);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void showDestinationLayout() {
        if (mHasDestination) {
            mTripDataDestinationContainer.setVisibility(View.VISIBLE);
            // The tag marks the route button as pointing to the destination: its click handler
            // passes getTag() == null as isOrigin, so a true tag routes to the destination and a
            // null tag routes to the pickup.
            mButtonTopShowRoute.setTag(true);
            mButtonTopShowRoute.setText(R.string.route_destination_button);

        } else {
            mTripDataDestinationContainer.setVisibility(View.GONE);
            mButtonTopShowRoute.setTag(null);
            mButtonTopShowRoute.setText(R.string.route);
        }
    }

    private void showAndStartDoorRingBell() {
        mRingBellContainer.setVisibility(View.VISIBLE);
        long noShowTimerConfig = Preferencias.getNoShowTimeInMillis(getApplicationContext());
        // A configured value of 0 or less falls back to 600000 ms, which the countdown shows as
        // 10:00.
        final long noShowTimerValue = noShowTimerConfig > 0 ? noShowTimerConfig : 600000;
        long lastKnownTickTimestamp = Preferencias.getLastTimer(getApplicationContext());

        // A stored timestamp of 0 means no countdown has started for this wait, so the current
        // time is recorded and the full duration runs.
        if (lastKnownTickTimestamp == 0) {
            Preferencias.setLastTimer(getApplicationContext(), System.currentTimeMillis());
            setUpTimer(noShowTimerValue);

        } else {
            final long elapsedTime = System.currentTimeMillis() - lastKnownTickTimestamp;
            // Example: a total of 600000 ms with a start 240000 ms ago leaves 360000 ms, so the
            // countdown resumes at 06:00; a result of 0 or less skips the timer and shows the
            // report button at once.
            final long pendingTime = noShowTimerValue - elapsedTime;

            if (pendingTime > 0) {
                setUpTimer(pendingTime);

            } else {
                setVisibleNoShowButton();
            }
        }
    }

    private void setUpTimer(final long time) {
        // Cancelling first keeps a single countdown writing to the counter view.
        if (mTimerNoShow != null) mTimerNoShow.cancel();
        mTimerNoShow = new CallCountdown(time);
        mTimerNoShow.start();
    }

    private void hideAndStopRingDoorBell() {
        if (mTimerNoShow != null) mTimerNoShow.cancel();
        mRingBellContainer.setVisibility(View.GONE);
        // Resetting the stored start to 0 makes the next waiting stage begin a fresh, full
        // countdown.
        Preferencias.setLastTimer(getApplicationContext(), 0);
    }

    /**
     * Swaps the ring button and the countdown for the no-show report button once waiting time has
     * run out.
     */
    private void setVisibleNoShowButton() {
        mRingBellNoShowReport.setVisibility(View.VISIBLE);
        mRingBellButton.setVisibility(View.GONE);
        mRingBellNoShowCountdown.setVisibility(View.GONE);
    }

    // Change the status of the trip in the app and in the remoteServer
    private void ChangeTripStatus(TripStatus status) {
        if (mAsyncTaskChangeStatus == null) {
            mAsyncTaskChangeStatus = new AsyncTaskChangeTripStatus();
            mAsyncTaskChangeStatus.execute(status);
        }
    }

    /**
     * Maps the current stage to the status sent to the server; the stage itself advances in
     * AsyncTaskChangeTripStatus.onPreExecute. For example, WAITING_FOR_PASSENGER sends VIAJANDO,
     * and the stage becomes TRAVELING.
     */
    private void moveTripStage() {
        switch (mDriverCurrentStage) {
            case ON_WAY_TO_PASSENGER:
                ChangeTripStatus(TripStatus.HA_LLEGADO_TU_TAXI);
                break;

            case WAITING_FOR_PASSENGER:
                ChangeTripStatus(TripStatus.VIAJANDO);
                break;

            case TRAVELING:
                ChangeTripStatus(TripStatus.HAZ_LLEGADO_A_TU_DESTINO);
                break;

            case ARRIVED_AT_DESTINATION:
            // These stages send no status; any stage not listed is only logged.
            case HAS_DESTINATION:
                break;

            default:
                Logger.d("Error en la máquina de estados al tratar de cambiar el"
                        + " estado en el servidor " + mDriverCurrentStage);
                break;
        }
    }

    private void changeStepBasedOnStage() {
        // With a taximeter while traveling, the driver must confirm the charge; the negative
        // button closes the dialog and leaves the stage unchanged.
        if (mDriverCurrentStage == DriverStage.TRAVELING && mCurrentTrip.getTaxiMeter()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.charge)
                    .setMessage(R.string.charge_passenger_warning_message)
                    .setPositiveButton(R.string.charge_passenger,
                            (dialog, which) -> moveTripStage())
                    .setNegativeButton(R.string.continue_trip, null)
                    .create()
                    .show();
        } else {
            moveTripStage();
        }
    }

    private void showNavigationDialog(boolean isOrigin, boolean shouldSkipStage) {
        // The pickup is always a valid target, but a destination route needs a destination on the
        // trip; otherwise nothing happens.
        if (isOrigin || mCurrentTrip.getDestination() != null) {

            double latitude = isOrigin ? mCurrentTrip.getPickupLocation().getLatitude()
                    : mCurrentTrip.getDestination().latitude;
            double longitude = isOrigin ? mCurrentTrip.getPickupLocation().getLongitude()
                    : mCurrentTrip.getDestination().longitude;

            // With Waze installed, a list lets the driver pick an app: position 0 opens Waze and
            // position 1 opens Google Maps.
            if (Utilidades.isAppInstalled(getApplicationContext(), "com.waze")) {
                final ListView lv = new ListView(this);
                final List<String> navList = Arrays.asList(getString(R.string.navigation_waze),
                        getString(R.string.navigation_google));
                final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, navList);

                lv.setAdapter(listAdapter);

                new AlertDialog.Builder(this)
                        .setSingleChoiceItems(listAdapter, 0, (dialog, position) -> {
                            // shouldSkipStage advances the stage before navigation starts; every
                            // call in this file passes false.
                            if (shouldSkipStage) moveTripStage();

                            if (position == 0) launchWazeNavigation(latitude, longitude);
                            else launchGoogleMapsNavigation(latitude, longitude);
                            dialog.dismiss();
                        })
                        .create()
                        .show();

            } else {
                try {
                    if (shouldSkipStage) moveTripStage();
                    launchGoogleMapsNavigation(latitude, longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void launchWazeNavigation(double latitude, double longitude) {
        try {
            String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } catch (Exception ex) {
            launchGoogleMapsNavigation(latitude, longitude);
        }
    }

    private void launchGoogleMapsNavigation(double latitude, double longitude) {
        try {
            // %s formats each double with its toString, so the same coordinates give
            // "google.navigation:q=-33.45,-70.66"; any exception from startActivity is caught and
            // nothing further happens.
            String url = String.format("google.navigation:q=%s,%s", latitude, longitude);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Countdown for the no-show wait, ticking once per 1000 ms.
     */
    private class CallCountdown extends CountDownTimer {

        public CallCountdown(long millisInFuture) {
            super(millisInFuture, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left as minutes and seconds; 360000 ms becomes 360 s and is
            // shown as 06:00.
            mRingBellNoShowCountdown.setText(DateUtils.formatElapsedTime(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // The report button is revealed only while the activity is not finishing.
            if (getApplicationContext() != null && !isFinishing())
                setVisibleNoShowButton();
        }
    }

    /**
     * Sends a no-show claim for the current trip and driver. A YaxiMessageException keeps its
     * server message for display, and any other failure leaves both the result and errorMessage
     * null, which leads to the connection-error toast.
     */
    class AsyncTaskReportNoShow extends AsyncTask<Void, Void, YaxiMessage> {
        YaxiMessage errorMessage;

        private AsyncTaskReportNoShow() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showDialog(OnGoingTripActivity.this);
        }

        @Override
        protected YaxiMessage doInBackground(Void... voids) {
            try {
                return Yaxi.getYaxi()
                        .setDriverClaim(mDriver.getId(), mCurrentTrip.getTripId(),
                                "No Show", "", true);

            } catch (YaxiMessageException ex) {
                errorMessage = ex.getYaxiMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(YaxiMessage result) {
            if (!OnGoingTripActivity.this.isFinishing() && OnGoingTripActivity.this.getApplicationContext() != null) {
                Dialogs.dismissLoadingDialog(OnGoingTripActivity.this);
                if (result != null) {
                    // A successful claim resets the stored countdown start, so a later waiting
                    // stage starts from the full time.
                    Preferencias.setLastTimer(getApplicationContext(), 0);
                    new AlertDialog.Builder(OnGoingTripActivity.this)
                            .setTitle(result.title)
                            .setMessage(result.message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // The dialog cannot be cancelled, so the driver has to confirm;
                                // that returns the stage to WAITING, opens the main screen and
                                // closes this one.
                                YaxiTripManager.setTripStage(getApplicationContext(), DriverStage.WAITING);
                                Utilidades.launchMainIntent(getApplicationContext());
                                finish();
                            })
                            .create()
                            .show();

                } else if (errorMessage != null) {
                    new AlertDialog.Builder(OnGoingTripActivity.this)
                            .setTitle(errorMessage.title)
                            .setMessage(errorMessage.message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Advances the stage on the main thread in onPreExecute, records and sends the change in the
     * background, then saves the stage and redraws in onPostExecute.
     */
    private class AsyncTaskChangeTripStatus extends AsyncTask<Trip.TripStatus, Void, Boolean> {
        private int state;

        @Override
        protected void onPreExecute() {
            Dialogs.showDialog(OnGoingTripActivity.this);
            // The stage advances before any background work, so doInBackground records and sends
            // the new stage's value.
            switch (mDriverCurrentStage) {
                case ON_WAY_TO_PASSENGER:
                    mDriverCurrentStage = DriverStage.WAITING_FOR_PASSENGER;
                    break;
                case WAITING_FOR_PASSENGER:
                    mDriverCurrentStage = DriverStage.TRAVELING;
                    break;
                case TRAVELING:
                    mDriverCurrentStage = DriverStage.ARRIVED_AT_DESTINATION;
                    break;
                default:
                    Logger.d("Error en la máquina de estados al hacer Update de cambiar el"
                            + " estado a " + mDriverCurrentStage);
                    break;
            }
        }

        @Override
        protected Boolean doInBackground(Trip.TripStatus... params) {
            try {
                // The step is stored locally with a UTC timestamp and the best last known
                // location; with no location, it is stored at 0.0, 0.0. A failure here is printed
                // and the server update below still runs.
                state = mDriverCurrentStage.val;
                final String timeStamp = Utilidades.getUtcTimeStamp();
                Location loc = UtilsGeolocation.getBestLastKnownLocation(getApplicationContext());
                double lat = loc == null ? 0.0d : loc.getLatitude();
                double lon = loc == null ? 0.0d : loc.getLongitude();

                dataSource.insertTripStep(new TripStep(timeStamp, lat, lon, state, mCurrentTrip.getCustomTripId()));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Arrival on a cash trip is only recorded locally, while every other change sends
                // the complete list of stored steps as JSON.
                if (!mIsElectronic && params[0] == TripStatus.HAZ_LLEGADO_A_TU_DESTINO) {
                    // Cash trips skip the server update at this step
                } else {
                    ArrayList<TripStep> trips = dataSource.getAllTrips();
                    JSONArray tripsData = Utilidades.getJsonFromTripSteps(trips);
                    Logger.d(tripsData.toString());
                    // Without a network connection, the server call is skipped but the method
                    // still returns true.
                    if (Utilidades.isNetworkAvailable(getApplicationContext())) {
                        Logger.d("Con internet, procedemos hacer cambio de status");
                        Trip trip = Yaxi.getYaxi().updateDriverStatus(mCurrentTrip, state,
                                tripsData.toString(), mDriver.getId());
                        if (trip != null) mCurrentTrip = trip;
                    }
                }
                return true;

            } catch (Exception ex){
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!OnGoingTripActivity.this.isFinishing() && OnGoingTripActivity.this.getApplicationContext() != null) {
                // The stage advanced in onPreExecute is saved and shown whatever doInBackground
                // returned; the redraw may hand over to EndTripActivity. Clearing the task field
                // then allows the next change.
                YaxiTripManager.setTripStage(OnGoingTripActivity.this, mDriverCurrentStage);
                Dialogs.dismissLoadingDialog(OnGoingTripActivity.this);
                configUIAccordingToTripStage();
                mAsyncTaskChangeStatus = null;
            }
        }
    }
}
