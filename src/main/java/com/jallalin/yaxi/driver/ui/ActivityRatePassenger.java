/*
 * Shows the screen where the driver rates the passenger after a trip and can open a help
 * conversation about it. The trip comes from the launching intent's "trip" extra, or otherwise
 * from the stored trip, and the driver comes from stored credentials. The rating bar listener
 * keeps the latest value in a field. The send button checks that value and runs a background task
 * that clears the driver's trip queue and posts the rating. On success it sets the driver stage to
 * WAITING, launches the main screen and finishes. Back presses are ignored.
 */
package com.jallalin.yaxi.driver.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.helpshift.Helpshift;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.TripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityRatePassenger extends BaseActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    private YaxiDriver yaxiDriver;
    private Trip currentTrip;
    /**
     * Stays -1 until the bar reports a change, so pressing send before rating fails the check in
     * sendRating and only shows the prompt toast.
     */
    private float rating = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultFlags();
        setContentView(R.layout.activity_rate_passenger);
        yaxiDriver = new YaxiDriverCredentialsManager(getApplicationContext()).get();
        if (getIntent() != null && getIntent().hasExtra("trip")) {
            // The extra takes precedence over the stored trip.
            currentTrip = getIntent().getExtras().getParcelable("trip");
        } else {
            currentTrip = YaxiTripManager.getTrip(getApplicationContext());
        }
        ((RatingBar) findViewById(R.id.ratingPassenger)).setOnRatingBarChangeListener(this);
        findViewById(R.id.btnSendPassengerRating).setOnClickListener(this);
        findViewById(R.id.btnTripHelp).setOnClickListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Stored whatever fromUser says.
        this.rating = rating;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTripHelp:
                showHelpShift();
                break;
            case R.id.btnSendPassengerRating:
                sendRating();
                break;
        }
    }

    private void showHelpShift() {
        // Returns early when the activity is going away, so Helpshift is never shown on a
        // finishing screen.
        if (getApplicationContext() == null || isFinishing()) return;
        try {
            // Breadcrumb so a crash report shows the failure happened while gathering metadata.
            Crashlytics.setString("last_helpshift_action", "getMetadata");
            HashMap<String, String> hsMetadata = Utilidades.getHelpShiftTripMetaData(getApplicationContext(), yaxiDriver, currentTrip);
            Iterator<Map.Entry<String, String>> it = hsMetadata.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                // Copies every metadata pair into crash-report keys as well.
                Crashlytics.setString(pair.getKey(), pair.getValue());
            }
            // The callback hands back the same map that is passed to the conversation.
            Helpshift.setMetadataCallback(() -> hsMetadata);
            Helpshift.showConversation(ActivityRatePassenger.this, hsMetadata);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            Logger.d("Helpshif exception");
        }
    }

    private void sendRating() {
        // Values below 1 are rejected, so 0 stars or 0.5 show the prompt while 1.0 proceeds.
        if (rating < 1) {
            Toast.makeText(getApplicationContext(), R.string.rate_passenger_dialog, Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTaskSendRating().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed with no action.
        return;
    }

    private class AsyncTaskSendRating extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is dismissed in onPostExecute.
            showLoadingDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            try {
                TripManager tripManager = new TripManager(yaxiDriver.getId());
                // The queue is cleared before the rating call, so it is cleared even if that call
                // then fails.
                tripManager.clearQueue();
                // The rating is sent as text, for example 4.0f becomes "4.0".
                result = Yaxi.getYaxi().ratePassenger(currentTrip.getTripId(), yaxiDriver.getId(), String.valueOf(rating));
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, such as a null driver or trip, becomes false, which shows the
                // communication error and keeps the screen open for another try.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            super.onPostExecute(results);
            // Skips all UI work if the activity is finishing.
            if (getApplicationContext() == null || isFinishing()) return;
            dismissLoadingDialog();
            Toast.makeText(
                    getApplicationContext(),
                    results ? R.string.thanks_feedback : R.string.communication_error,
                    Toast.LENGTH_SHORT).show();
            // Stage change, navigation and finish happen only after a true result.
            if (results) {
                YaxiTripManager.setTripStage(getApplicationContext(), YaxiTripManager.DriverStage.WAITING);
                Utilidades.launchMainIntent(getApplicationContext());
                finish();
            }
        }
    }

}
