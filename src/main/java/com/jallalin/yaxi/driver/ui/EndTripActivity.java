/*
 * Runs the end-of-trip screen, where the driver collects the fare. onCreate reads the stored trip
 * and driver, and the trip's flags choose between a taximeter panel and a manual-amount panel. If
 * the taximeter price is still zero, mRunnableGetPrice and AsyncTaskGetTaximeterPrice poll the
 * server until it returns a trip that carries the price. Finishing goes through validatePrice,
 * then the confirmation dialog in showDialog where it applies, then AsyncTasksEndTrip, which sends
 * the price and the recorded trip steps (jsonData). On success, successTrip clears the stored
 * steps, sets the stage to passenger rating and updates the history price, and showRateActivity
 * opens the rating screen and closes this one.
 */
package com.jallalin.yaxi.driver.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.net.NetClient;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.Flavour;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.api.YaxiLocatorBackgroundService;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.database.TripsDataSource;
import com.jallalin.yaxi.driver.utils.DeletePhoneNumber;
import com.jallalin.yaxi.driver.utils.Utilidades;

import org.json.JSONException;

public class EndTripActivity extends BaseActivity {

    private View mManualContainer;
    private View mManualContainerEpayment;
    private EditText mManualAmount;
    private TextView mManualPaymentType;
    private Button mManualFinish;

    private View mMeterContainer;
    private TextView mMeterPaymentDescription;
    private TextView mMeterFareSuggestion;
    private View mMeterContainerLoading;
    private View mMeterContainerFare;
    private TextView mMeterFareEstimation;
    private Button mMeterFareDispute;
    private Button mMeterFinish;

    /**
     * Trip steps from the local database as a JSON string, built once in onCreate. It stays empty
     * if building fails and is sent with both the price poll and the end-trip request.
     */
    private String jsonData = "";
    /**
     * Non-null while an end-trip request is running. finishTripManual checks it, and
     * AsyncTasksEndTrip.onPostExecute sets it back to null.
     */
    private AsyncTasksEndTrip mEndTripTask;
    /**
     * Copied from the trip in onCreate. mFlagIsElectronic is true only when the payment method is
     * exactly "electronic".
     */
    private boolean mFlagIsElectronic, mFlagShowSuggestion;
    private boolean mFlagIsTaxiMeter;
    private boolean mFlagIsManualPrice;
    private boolean mFlagIsFixedPrice;
    private Trip mCurrentTrip;
    private YaxiDriver mDriver;
    /**
     * Created on the main thread, so mRunnableGetPrice and its delayed retries run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set in onDestroy so that a poll finishing later does not schedule another retry.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_trip);
        setDefaultFlags();
        // The stored stage is set to charging before anything else, so the stage on record matches
        // this screen.
        YaxiTripManager.setTripStage(this, YaxiTripManager.DriverStage.TRIP_CHARGE);
        YaxiDriverCredentialsManager mManager = new YaxiDriverCredentialsManager(getApplicationContext());
        mDriver = mManager.get();
        mCurrentTrip = YaxiTripManager.getTrip(this);
        // A null payment method would throw here, because equals is called on it.
        mFlagIsElectronic = mCurrentTrip.getPaymentMethod().equals("electronic");
        mFlagShowSuggestion = mCurrentTrip.getShowSuggestion();
        mFlagIsTaxiMeter = mCurrentTrip.getTaxiMeter();
        mFlagIsManualPrice = mCurrentTrip.getAskForPrice();
        mFlagIsFixedPrice = mCurrentTrip.hasDriverFixedPrice();

        //Manual containers
        mManualContainer = findView(R.id.end_manual_container);
        mManualContainerEpayment = findView(R.id.end_manual_container_epayment);
        mManualAmount = findView(R.id.end_manual_amount);
        mManualPaymentType = findView(R.id.end_manual_payment_type);
        mManualFinish = findView(R.id.end_manual_button_finish);

        //Meter containers
        mMeterContainer = findView(R.id.end_meter_container);
        mMeterPaymentDescription = findView(R.id.end_meter_payment_description);
        mMeterFareSuggestion = findView(R.id.end_meter_fare_suggestion);
        mMeterContainerLoading = findView(R.id.end_meter_container_loading);
        mMeterContainerFare = findView(R.id.end_meter_container_fare);
        mMeterFareEstimation = findView(R.id.end_meter_fare_estimation);
        mMeterFareDispute = findView(R.id.end_meter_fare_dispute);
        mMeterFinish = findView(R.id.end_meter_button_finish);

        //Listeners
        mManualFinish.setOnClickListener(v -> {
            finishTripManual();
        });
        mMeterFinish.setOnClickListener(v -> {
            finishTripMeter();
        });
        mMeterFareDispute.setOnClickListener(v -> {
            disputeFareEstimation();
        });

        // The dispute button follows the suggestion flag. The same rule is applied again once a
        // polled price arrives.
        mMeterFareDispute.setVisibility(mFlagShowSuggestion ? View.VISIBLE : View.GONE);

        try {
            jsonData = Utilidades.getJsonFromTripSteps(new TripsDataSource(getApplicationContext()).getAllTrips())
                    .toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        //Extrae la tarifa actual
        String fareName = null;
        // Any failure while reading the current fare leaves fareName null, and the label is then
        // hidden.
        try {
            fareName = Utilidades.getFareBasedOnTime(mDriver.getFares(), false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (TextUtils.isEmpty(fareName)) {
            mMeterFareSuggestion.setVisibility(View.GONE);
        } else {
            mMeterFareSuggestion.setVisibility(View.VISIBLE);
            mMeterFareSuggestion.setText(fareName);
        }

        //Muestra la ventana de text box o el taximetro
        if (mFlagIsTaxiMeter && !mFlagIsManualPrice) {
            int payment = mFlagIsElectronic ? R.string.charge_electronic : R.string.charge_cash;
            mMeterPaymentDescription.setText(payment);
            mMeterContainer.setVisibility(View.VISIBLE);
            mMeterFinish.setText(R.string.charge);

            // A zero price means the server has not yet supplied the taximeter fare. Polling
            // starts, the loading view shows, and the charge button stays disabled until the poll
            // succeeds.
            if (mCurrentTrip.getTaximeterPrice() == 0) {
                mHandler.post(mRunnableGetPrice);
                showLoading(true);
                mMeterFinish.setEnabled(false);
            } else {
                setTaximeterPrice();
            }
        } else {
            mManualContainer.setVisibility(View.VISIBLE);
            // The electronic amount box appears only for electronic trips without a fixed price.
            // The payment-type label appears in every other case, so exactly one of the two is
            // visible.
            mManualContainerEpayment.setVisibility(!mFlagIsFixedPrice && mFlagIsElectronic ? View.VISIBLE : View.GONE);
            mManualPaymentType.setVisibility(!mFlagIsElectronic || mFlagIsFixedPrice ? View.VISIBLE : View.GONE);
            mManualPaymentType.setText(getPaymentType());
            mManualFinish.setText(!mFlagIsElectronic ? R.string.send : R.string.charge_electronic);
        }

        // Removes the passenger's phone number. Any exception, including one from a missing user,
        // is ignored so the screen still opens.
        try {
            DeletePhoneNumber.delete(getApplicationContext(), mCurrentTrip.getUser().getTelephone());
        } catch (Exception e) {
        }
    }

    private void setTaximeterPrice() {
        // With SHOW_CURRENCY, 12.5 becomes "R$ 12.50", with the decimal separator taken from the
        // default locale. Without it, the value shows as "12.5".
        mMeterFareEstimation.setText(Flavour.SHOW_CURRENCY
                ? String.format("R$ %.2f", mCurrentTrip.getTaximeterPrice())
                : String.valueOf(mCurrentTrip.getTaximeterPrice()));
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Restarts the locator service if it stopped, then broadcasts the traveling interval for
        // location updates.
        if (!Utilidades.isMyServiceRunning(getApplicationContext(), YaxiLocatorBackgroundService.class.getName())) {
            final Intent locatorService = new Intent(EndTripActivity.this, YaxiLocatorBackgroundService.class);
            startService(locatorService);
        }
        final Intent new_frecuency = new Intent("com.safertaxi.drivers.SET_LOCATION_TIME");
        new_frecuency.putExtra("time_fix", YaxiLocatorBackgroundService.GPS_SERVER_TIME_TRAVELING);
        sendBroadcast(new_frecuency);
        hideKeyboard(mManualAmount);
    }

    /**
     * Left empty so that Back does nothing, and the driver cannot leave this screen without
     * charging.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed before mDestroyed is set. A poll already running is then
        // stopped by the flag in its onPostExecute.
        if (mHandler != null) mHandler.removeCallbacks(mRunnableGetPrice);
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * Obtiene el texto indicador del metodo y tipo de pago
     */
    private String getPaymentType() {
        // For a fixed price, the label is the electronic or cash charge text with the destination
        // price on a second line. Otherwise it is the plain cash text, which is the only case
        // where this label is visible without a fixed price.
        return mFlagIsFixedPrice
                ? getString((mFlagIsElectronic) ? R.string.charge_electronic : R.string.end_tip_charge_cash) + "\n" + mCurrentTrip.getDestination().getPrice()
                : getString(R.string.payment_cash);
    }

    private boolean isNetworkAvailable() {
        // Shows a toast when offline and returns false, so callers can stop before any request.
        if (!NetClient.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, R.string.internet_conection_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The loading view and the fare view are exclusive: exactly one of them is visible.
     */
    private void showLoading(boolean flag) {
        mMeterContainerLoading.setVisibility(flag ? View.VISIBLE : View.GONE);
        mMeterContainerFare.setVisibility(!flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Amounts of 1000 or more are rejected with the max-amount toast. Text that does not parse,
     * such as "", gets the price-error toast. "999.99" passes, and so do negative numbers.
     */
    private boolean validatePrice(String price) {
        try {
            if (Float.valueOf(price) >= 1000f) {
                Toast.makeText(this, R.string.electronic_payment_max_amount, Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.charge_price_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Finaliza el viaje con la tarifa del taximetro
     */
    private void finishTripMeter() {
        if (validatePrice("" + mCurrentTrip.getTaximeterPrice())) {
            // Without a suggestion, this path accepts the fare with no server request. With a
            // suggestion, it needs the network and goes through the confirmation dialog, whose OK
            // starts AsyncTasksEndTrip.
            if (!mCurrentTrip.getShowSuggestion()) {
                showSuccessTransaction(getChargeAmount());
            } else if (isNetworkAvailable()) {
                showDialog("" + mCurrentTrip.getTaximeterPrice());
            }
        }
    }

    /**
     * Finaliza el viaje con monto manual y precio fijo
     */
    private void finishTripManual() {
        // The 1000 limit is checked only for electronic trips without a destination. Cash amounts
        // are not validated here.
        if (mFlagIsElectronic && mCurrentTrip.getDestination() == null) {
            if (!validatePrice(mManualAmount.getText().toString())) return;
        }
        // A tap while mEndTripTask is still set does nothing, so the trip is ended once.
        if (mEndTripTask == null && isNetworkAvailable()) {
            // Cash and fixed-price trips are ended straight away. An electronic trip with a free
            // amount first goes through the confirmation dialog.
            if (!mFlagIsElectronic || mFlagIsFixedPrice) {
                mEndTripTask = new AsyncTasksEndTrip();
                mEndTripTask.execute();
            } else if (mFlagIsElectronic) {
                // A free electronic amount is confirmed in the dialog, and its OK button starts
                // the end-trip task.
                showDialog(mManualAmount.getText().toString());
            }
        }
    }

    /**
     * Muestra el dialogo de confirmacion para cambiar la tarifa proyectada por el taximetro
     */
    private void disputeFareEstimation() {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.change_price_warning_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // The price editor opens only after the driver accepts the warning.
                    showPriceFixed();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Muestra una ventana para cambiar la tarifa de forma manual, esta nueva tarifa sera el ultimo
     * valor que tendra el viaje
     */
    private void showPriceFixed() {
        //Crea el edittext
        final EditText txtPriceFixed = new EditText(this);
        txtPriceFixed.setTextColor(getResources().getColor(android.R.color.black));
        txtPriceFixed.setMaxLines(1);
        txtPriceFixed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txtPriceFixed.setTextSize(30);
        // The six-character limit caps the typed fare, for example "999.99".
        txtPriceFixed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        hideKeyboard(txtPriceFixed);

        // Muestra el dialogo para cambiar el precio
        new AlertDialog.Builder(EndTripActivity.this)
                .setTitle("Corregir a:")
                .setView(txtPriceFixed)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Empty input becomes 0. Input that does not parse shows the toast and
                        // leaves the price unchanged. The new price is set only on mCurrentTrip,
                        // and nothing here saves it through YaxiTripManager.
                        final Double newPrice = TextUtils.isEmpty(txtPriceFixed.getText().toString())
                                ? 0
                                : Double.valueOf(txtPriceFixed.getText().toString());
                        mCurrentTrip.setTaximeterPrice(newPrice);
                        mMeterFareEstimation.setTextColor(getResources().getColor(R.color.holo_orange_light));
                        // Shows the raw typed text, not the setTaximeterPrice format. The orange
                        // color marks the fare as corrected.
                        mMeterFareEstimation.setText(txtPriceFixed.getText().toString());

                    } catch (Exception e) {
                        Toast.makeText(EndTripActivity.this, R.string.incorrect_number, Toast.LENGTH_SHORT).show();
                    }
                }).create().show();
    }

    private void showDialog(String monto) {
        int message = mFlagIsElectronic ? R.string.card_payment_legend : R.string.cash_payment_legend;
        // Only electronic payments append the amount and currency, so a cash message is the legend
        // alone.
        String textMonto = mFlagIsElectronic ? monto + getString(R.string.currency) : "";
        String textMensaje = getString(message) + textMonto;
        Spannable spannable = new SpannableString(textMensaje);
        // The span runs from the first general currency symbol to the first trimmed currency text,
        // which enlarges the amount and colors it blue. Only end is checked before the spans are
        // set.
        int init = textMensaje.indexOf(getString(R.string.general_currency_symbol));
        int end = textMensaje.indexOf(getString(R.string.currency).trim());
        if (end != -1) {
            TextAppearanceSpan apariencia = new TextAppearanceSpan(this, android.R.style.TextAppearance_Large);
            ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.ics_blue));
            spannable.setSpan(apariencia, init, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(color, init, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //Muestra un dialogo
        new AlertDialog.Builder(EndTripActivity.this)
                .setTitle(R.string.confirm_charge)
                .setMessage(spannable)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The OK button starts the end-trip request, and its onPostExecute decides
                    // which screen comes next.
                    mEndTripTask = new AsyncTasksEndTrip();
                    mEndTripTask.execute();
                }).create().show();

    }

    private void showSuccessTransaction(String fare) {
        // successTrip runs before the isFinishing check, so local cleanup happens even when no
        // dialog can be shown.
        successTrip(fare);
        if (!isFinishing()) {
            String fareTxt = fare + " " + getString(R.string.currency);
            String message = getString(R.string.successfull_electronic_charge) + fareTxt;
            new AlertDialog.Builder(EndTripActivity.this)
                    .setTitle(R.string.successfull_charge)
                    .setCancelable(false)
                    .setMessage(!mFlagIsElectronic ? getString(R.string.thanks) : message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        showRateActivity();
                    }).create().show();
        }
    }

    private void showRateActivity() {
        final Intent intent = new Intent(this, ActivityRatePassenger.class);
        intent.putExtra("trip", mCurrentTrip);
        startActivity(intent);
        // Closing this screen means Back on the rating screen does not return to charging.
        finish();
    }

    private void successTrip(String fare) {
        //Elimina el viaje de la base de datos
        new TripsDataSource(getApplicationContext()).deleteAllTrips();
        YaxiTripManager.setTripStage(EndTripActivity.this, YaxiTripManager.DriverStage.TRIP_RATE_PASSENGER);
        //Actualiza la tarifa en el historial
        final TripHistoryManager th = new TripHistoryManager(EndTripActivity.this);
        try {
            // A fare that does not parse is logged, and the history price is left as it was.
            th.updateTripPrice(mCurrentTrip.getCustomTripId(), Float.valueOf(fare));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getChargeAmount() {
        // The manual panel case (no taximeter, or ask for price) uses the typed amount, or "0"
        // when it is empty. Otherwise the taximeter price is used, for example 23.0 gives "23.0".
        return (!mCurrentTrip.getTaxiMeter() || mCurrentTrip.getAskForPrice())
                ? TextUtils.isEmpty(mManualAmount.getText()) ? "0" : mManualAmount.getText().toString()
                : String.valueOf(mCurrentTrip.getTaximeterPrice());
    }

/// *******************************   Asynctasks  ********************************///

    private class AsyncTasksEndTrip extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set in doInBackground and reused in onPostExecute for the success dialog and the history
         * update.
         */
        private String chargeAmount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is dismissed at the start of onPostExecute, whatever the result.
            Dialogs.showDialog(EndTripActivity.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fixed price uses the destination price string. Otherwise getChargeAmount reads the
            // EditText from this worker thread. An empty custom trip id returns false, which shows
            // the connection-error toast.
            chargeAmount = mFlagIsFixedPrice ? mCurrentTrip.getDestination().getPrice() : getChargeAmount();
            if (TextUtils.isEmpty(mCurrentTrip.getCustomTripId())) return false;
            try {
                // A rating of 2 and an empty comment go with the request. The driver rates the
                // passenger on the next screen.
                final int rating = 2;
                final String comment = "";
                // A non-numeric amount makes Float.valueOf throw. The exception is caught and the
                // task returns false.
                mCurrentTrip.setTripPrice(Float.valueOf(chargeAmount));
                return Yaxi.getYaxi().endDriverTrip(mDriver, mCurrentTrip, rating, comment, jsonData);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Dialogs.dismissLoadingDialog(EndTripActivity.this);
            // If the activity is finishing, the result is dropped without clearing mEndTripTask.
            if (EndTripActivity.this.isFinishing() || EndTripActivity.this.getApplicationContext() == null)
                return;
            // On failure, mEndTripTask is cleared below so the driver can try again. Electronic
            // trips show the success dialog, and cash trips go straight to rating.
            if (!success) {
                Toast.makeText(EndTripActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            } else {
                if (mFlagIsElectronic) {
                    showSuccessTransaction(chargeAmount);
                } else {
                    successTrip(chargeAmount);
                    showRateActivity();
                }
            }
            mEndTripTask = null;
        }
    }

    private class AsyncTaskGetTaximeterPrice extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Being offline counts as a failed poll, so onPostExecute schedules a retry.
                if (!NetClient.isNetworkAvailable(getApplicationContext())) return false;
                // Reports arrival at the destination along with the trip steps. The returned trip
                // replaces mCurrentTrip and carries the taximeter price.
                final Trip trip = Yaxi.getYaxi().updateDriverStatus(mCurrentTrip, YaxiTripManager.DriverStage.ARRIVED_AT_DESTINATION.val, jsonData, mDriver.getId());
                if (trip != null) {
                    mCurrentTrip = trip;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // The price poll retries every 4000 ms until the server returns a trip. onDestroy
                // removes any pending retry, and a poll ending after it posts none.
                if (!mDestroyed) mHandler.postDelayed(mRunnableGetPrice, 4000);
            } else {
                // Removes any queued retry, saves the updated trip so the stored copy has the
                // price, then shows it and enables charging.
                mHandler.removeCallbacks(mRunnableGetPrice);
                showLoading(false);
                YaxiTripManager.saveTrip(getApplicationContext(), mCurrentTrip);
                setTaximeterPrice();
                mMeterFinish.setEnabled(true);
                mMeterFareDispute.setVisibility(mFlagShowSuggestion ? View.VISIBLE : View.GONE);
                mMeterFareDispute.setEnabled(true);
            }
        }
    }

    /**
     * Each run creates a new task, because an AsyncTask instance can be executed only once.
     */
    private final Runnable mRunnableGetPrice = () -> new AsyncTaskGetTaximeterPrice().execute();
}
