/*
 * Shows a countdown dialog for a venue while looping a sound, and takes the venue trip
 * automatically unless the driver accepts or rejects first. onCreate reads the venue id and
 * prepares the looping player; onViewCreated starts the sound and the once-a-second runnable.
 * Accepting, by the button or when the count runs out, cancels pending ticks and runs TakeTripQr,
 * which stops the sound, asks getVenueTripId for a trip id from the best last known location and,
 * on success, posts EventTakeTrip on the bus. Rejecting only tags an analytics event and
 * dismisses; onDestroy stops and releases the player.
 */
package com.jallalin.yaxi.driver.fragments;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.Dialogs;
import com.jallalin.yaxi.driver.bus.logic.BusLogic;
import com.jallalin.yaxi.driver.bus.logic.event.EventTakeTrip;
import com.jallalin.yaxi.driver.util.UtilsGeolocation;

/**
 * Clase que se muestra tras la salida al cerco de venue para aceptar automaticamente el viaje.
 */
public class FragmentDialogVenueTrip extends DialogFragment {


    private Handler handler = new Handler();
    /**
     * Seconds left; each tick shows it and then decrements it, so the display reads 10 down to 1
     * and the trip is taken on the eleventh tick, when it has reached 0, about ten seconds after
     * the view appears.
     */
    private int counter = 10;
    private TextView mCounter;
    private String currentVenueId;
    private MediaPlayer mediaPlayer;


    public static FragmentDialogVenueTrip newInstance(String currentVenueId) {
        Bundle args = new Bundle();
        FragmentDialogVenueTrip fragment = new FragmentDialogVenueTrip();
        args.putString("currentVenueId", currentVenueId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentVenueId = getArguments().getString("currentVenueId");
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.yaxi);

        // The dialog is made non-cancelable only when the sound loaded; if MediaPlayer.create
        // returns null, back or an outside touch can still close it and nothing plays.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            setCancelable(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens later when the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_venue, container, false);
        view.findViewById(R.id.btnAcceptTip).setOnClickListener(v -> takeTrip());
        view.findViewById(R.id.btnCancelTrip).setOnClickListener(v -> cancelTrip());
        TextView dialogTitle = (TextView) view.findViewById(R.id.txtVenueDialogTitle);
        // The title string is a format pattern with one slot, filled with the venue name resource.
        dialogTitle.setText(String.format(getString(R.string.venue_leaving_geofence), getString(R.string.venue_name)));
        mCounter = (TextView) view.findViewById(R.id.txtVenueCounter);
        return view;
    }

    private void cancelTrip() {
        Localytics.tagEvent("venueRejected");
        dismiss();
    }

    private void takeTrip(){
        // Removes every pending tick, including those the runnable posted just before calling
        // here, so the countdown stops and takeTrip is not triggered again while the request runs.
        handler.removeCallbacks(runnable);
        new TakeTripQr().execute();
    }


    private class TakeTripQr extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            stopSound();
            // The loading dialog opens on the main thread before the request starts and is
            // dismissed in onPostExecute.
            Dialogs.showDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the call throws, which onPostExecute treats as failure.
            String tripId = null;
            try {
                tripId = Yaxi.getYaxi().getVenueTripId(UtilsGeolocation.getBestLastKnownLocation(getActivity()), currentVenueId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tripId;
        }

        @Override
        protected void onPostExecute(String tripId){
            super.onPostExecute(tripId);

            // The request can outlast the activity; in that case nothing is shown or dismissed.
            if (getActivity() == null
                    || getActivity().isFinishing()){
                return;
            }

            Dialogs.dismissLoadingDialog(getActivity());
            // A trip id is handed to bus subscribers as an EventTakeTrip with false as its second
            // argument; without one the driver sees a generic error toast. Either way the dialog
            // closes.
            if(tripId != null){
                dismiss();
                BusLogic.get().post(new EventTakeTrip(tripId, false));
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }
    }


    /**
     * isPlaying and stop throw IllegalStateException when the player is in an invalid state;
     * catching it here keeps that from aborting onPreExecute or onDestroy.
     */
    private void stopSound() {
        try{
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first tick runs as soon as the handler gets to it, so the counter shows 10 right
        // after the view is created.
        handler.post(runnable);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each tick re-posts itself one second ahead before doing its work, which keeps the chain
     * going until takeTrip or onDestroy removes it.
     */
    private Runnable runnable = new Runnable() {


        @Override
        public void run() {
            handler.postDelayed(runnable, 1000);
            if (counter <= 0) {
                handler.postDelayed(runnable, 1000);
                Localytics.tagEvent("venueAcceptedAuto");
                takeTrip();
            } else {
                // From 5 down the number turns red.
                if (counter <= 5) {
                    mCounter.setTextColor(getResources().getColor(R.color.holo_red_light));
                }
                mCounter.setText(String.valueOf(counter));
            }
            --counter;

        }
    };

    @Override
    public void onDestroy() {
        // Stops and releases the sound and cancels pending ticks so that none writes to mCounter
        // after destruction.
        stopSound();
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
        // Removing the ticks after super.onDestroy still stops them, because the handler only runs
        // them later on its looper.
        handler.removeCallbacks(runnable);

    }


}
