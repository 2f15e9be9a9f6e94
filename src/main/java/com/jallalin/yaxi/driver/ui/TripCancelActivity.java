/*
 * Shows a cancelled-trip notice with a looping alert sound and keeps the driver on it until they
 * acknowledge it. onCreate records the TRIP_CANCELED stage and starts the sound. The button stops
 * the sound, sets the stage back to WAITING and relaunches the main screen. onPause only stops the
 * sound, and onDestroy releases the player.
 */
package com.jallalin.yaxi.driver.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Utilidades;

public class TripCancelActivity extends BaseActivity {

	private MediaPlayer mediaPlayer;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopAlert();
	}

	private void stopAlert() {
		if (mediaPlayer != null) {
			// Only a playing player is stopped; it stays allocated so onDestroy can release it.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}
	}
	
	// Back navigation is disabled while the cancel alert is shown
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("cancelando viaje Acrtivity");
		// The cancelled stage is stored as soon as the screen is created, before the driver does
		// anything.
		YaxiTripManager.setTripStage(this, YaxiTripManager.DriverStage.TRIP_CANCELED);
		setDefaultFlags();
		setContentView(R.layout.activity_cancel_trip);

		Button btnCancel = (Button) findViewById(R.id.btnCancelAccepted);
			
		// The alert loops until stopAlert runs, either from the button or from onPause.
		mediaPlayer = MediaPlayer.create(this, R.raw.yaxi);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlert();
				YaxiTripManager.setTripStage(TripCancelActivity.this, YaxiTripManager.DriverStage.WAITING);
				Utilidades.launchMainIntent(getApplicationContext());
				finish();
			}
		});
	}

}
