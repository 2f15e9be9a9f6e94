/*
 * Shows the details of one trip from the server history. The trip arrives as a Parcelable extra
 * under "tripServer", and the screen closes when it cannot be read. It fills the header zone and
 * date, the payment method, the commission and the total price. Empty values fall back to "0" or
 * the unknown text.
 */
package com.jallalin.yaxi.driver.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jallalin.yaxi.api.entities.TripHistory;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripHistoryServerDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDefaultFlags();
        setContentView(R.layout.activity_trip_server_history_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TripHistory trip;

        try{
            // With no extras bundle, getExtras returns null. The resulting exception is caught,
            // and the activity finishes before any view is filled.
            trip = getIntent().getExtras().getParcelable("tripServer");
        }catch (Exception e){
            Logger.d("Error al obtenter etxra de el viaje en history detail del server",e);
            finish();
            return;
        }

        TextView zona = (TextView) findViewById(R.id.header).findViewById(R.id.zona);
        TextView fecha = (TextView) findViewById(R.id.header).findViewById(R.id.fecha);
        TextView txtCosto = (TextView)findViewById(R.id.txtHistoryServerTotalPrice);

        // Any value other than exactly "electronic" is shown as cash.
        boolean isElectronicPayment = trip.getPaymentMethod().equals("electronic");

        TextView comissionDetail = (TextView) findViewById(R.id.txtComissionDetail);
        // A null or empty commission is shown as "0" after the label text.
        comissionDetail.setText(getString(R.string.comission)+ (TextUtils.isEmpty(trip.comission) ? "0" : trip.comission));

        ((TextView)findViewById(R.id.txtPaymentMethod)).setText(isElectronicPayment ? R.string.payment_credit_card : R.string.payment_cash);
        txtCosto.setText(getString(R.string.general_currency_symbol) + ( TextUtils.isEmpty(trip.getMeter_price()) ? "0" : trip.getMeter_price() ) );

        zona.setText(TextUtils.isEmpty(trip.getStreet()) ? getString(R.string.unknown) : trip.getStreet());

        try{
            // The pattern comes from a string resource, so each translation can choose its own
            // format. Any failure while formatting shows a placeholder instead.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            fecha.setText(sdf.format(trip.getDate()));
        }catch (Exception e){
            e.printStackTrace();
            fecha.setText("????");
        }

    }
}
