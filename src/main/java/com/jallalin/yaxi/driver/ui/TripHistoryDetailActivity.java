/*
 * Displays one locally stored trip, received as the "trip" parcelable extra: address,
 * neighborhood, passenger, price and formatted date. The call button and the callUser view are
 * shown only when the payment method is not "electronic". The button carries the passenger's
 * telephone number in its tag, and onClick passes that number to the call helper.
 */
package com.jallalin.yaxi.driver.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.utils.Utilidades;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripHistoryDetailActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultFlags();
		setContentView(R.layout.activity_trip_history_detail);

		// Requires the caller to supply the trip extra, as TripHistoryActivity does for clicks on
		// the local list.
		Trip trip = getIntent().getExtras().getParcelable("trip");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView zona = (TextView) findViewById(R.id.header).findViewById(R.id.zona);
		TextView fecha = (TextView) findViewById(R.id.header).findViewById(R.id.fecha);

		zona.setText(trip.getAddress().getStreet());
		((TextView)findViewById(R.id.calle_numero)).setText(String.format("%s %s", trip.getAddress().getRoute(), trip.getAddress().getStreetNumber()));

		((TextView)findViewById(R.id.colonia)).setText(trip.getAddress().getNeighborhood());
		((TextView)findViewById(R.id.pasajero)).setText(String.format("%s", trip.getUser().getName()));
		((TextView)findViewById(R.id.costo)).setText(String.format(getString(R.string.trip_cost) + ": " + getString(R.string.general_currency_symbol) + "%s", trip.getTripPrice()));

		// A missing timestamp or a formatting error shows the unknown text instead of a date.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
			fecha.setText(sdf.format(trip.getTimeStamp().getTime()));
		}
		catch (Exception e){
			e.printStackTrace();
			fecha.setText(getString(R.string.unknown));
		}

		ImageButton callPass = (ImageButton) findViewById(R.id.btnCallPassenger);
		// The two visibility calls mirror each other: an "electronic" trip hides both views, and
		// any other method shows both.
		callPass.setVisibility(trip.getPaymentMethod().equals("electronic") ? View.GONE : View.VISIBLE);
		findViewById(R.id.callUser).setVisibility(!trip.getPaymentMethod().equals("electronic") ? View.VISIBLE : View.GONE);

		// The number is stored on the view, so onClick can read it without keeping the trip in a
		// field.
		callPass.setTag(trip.getUser().getTelephone());
		callPass.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		callPass.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCallPassenger:
				Utilidades.callPassenger(getApplicationContext(), (String) v.getTag());
				break;
		}
	}
}
