/*
 * Shows the driver's trips in two lists: trips stored on the device, in reverse of their stored
 * order, and trips from the service. The service list is first filled from a cached copy and then
 * replaced by a fresh download. onCreate fills both lists and starts HistoryTask. The menu item
 * starts another download only when historyTask is null, which is the case again once a finished
 * task delivers its result. A non-empty download becomes the server list, the data behind its
 * clicks and the new cache. Each click opens a detail screen chosen by the list that was tapped,
 * passing the trip at that position.
 */
package com.jallalin.yaxi.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallalin.yaxi.api.Yaxi;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.TripHistory;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.exceptions.YaxiServiceException;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverHistoryManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TripHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Non-null while a download is pending; stops the menu item from starting a second task.
     */
    private HistoryTask historyTask;
    private YaxiDriver yaxiDriver;
    /**
     * Kept in displayed order, so positions from onItemClick map to the same trips.
     */
    private List<Trip> localTrips;
    /**
     * Backs the server list and its clicks; replaced together with the adapter after each
     * successful download.
     */
    private List<TripHistory> tripList;
    private ListView lvLocalHistory;
    private ListView lvlServerHistory;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.MnuShowHistory: {
                if (historyTask == null) {
                    historyTask = new HistoryTask();
                    historyTask.execute();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultFlags();
        setContentView(R.layout.activity_trip_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        yaxiDriver = new YaxiDriverCredentialsManager(getApplicationContext()).get();

        TripHistoryManager tripHistoryManager = new TripHistoryManager(this);
        localTrips = tripHistoryManager.getTrips();
        // Reverses the stored order in place, e.g. stored trips [A, B, C] are listed as C, B, A.
        Collections.reverse(localTrips);

        lvLocalHistory = (ListView) findViewById(R.id.lvLocalHistory);
        lvlServerHistory = (ListView) findViewById(R.id.lvServerHistory);

        lvLocalHistory.setAdapter(new TripHistoryAdapter(this, localTrips));
        lvLocalHistory.setOnItemClickListener(this);
        lvlServerHistory.setOnItemClickListener(this);
        lvlServerHistory.setFastScrollEnabled(true);

        // A failure reading the cache leaves tripList null, so the server list stays empty until a
        // download succeeds.
        try {
            tripList = new YaxiDriverHistoryManager(getApplicationContext()).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An empty cache sets no adapter, leaving the list blank until HistoryTask returns trips.
        if (tripList != null && tripList.size() > 0) {
            lvlServerHistory.setAdapter(new TripHistoryServerAdapter(this, tripList));
        }

        historyTask = new HistoryTask();
        historyTask.execute();
    }

    private class TripHistoryAdapter extends ArrayAdapter<Trip> {
        public TripHistoryAdapter(Context context, List<Trip> objects) {
            super(context, R.layout.list_element_trip_history, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Trip t = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_element_trip_history, parent, false);

            TextView zona = (TextView) v.findViewById(R.id.zona);
            TextView fecha = (TextView) v.findViewById(R.id.fecha);

            // Falls back to the route when the address has no street value.
            zona.setText(t.getAddress().getStreet() == null ? t.getAddress().getRoute() : t.getAddress().getStreet());

            // Any formatting failure, such as a null timestamp, shows the unknown text.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
                fecha.setText(sdf.format(t.getTimeStamp().getTime()));
            } catch (Exception ex) {
                ex.printStackTrace();
                fecha.setText(getString(R.string.unknown));
            }

            return v;
        }
    }

    private class TripHistoryServerAdapter extends ArrayAdapter<TripHistory> {

        public TripHistoryServerAdapter(Context context, List<TripHistory> objects) {
            super(context, R.layout.list_element_trip_history, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TripHistory t = getItem(position);
            View v = LayoutInflater.from(TripHistoryActivity.this).inflate(R.layout.list_element_trip_history, parent, false);

            TextView zona = (TextView) v.findViewById(R.id.zona);
            TextView fecha = (TextView) v.findViewById(R.id.fecha);
            // AssertString replaces a null street with the unknown text.
            zona.setText(AssertString(t.getStreet()));

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
                fecha.setText(sdf.format(t.getDate()));
            } catch (Exception ex) {
                ex.printStackTrace();
                fecha.setText(getString(R.string.unknown));
            }

            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener, so the parent decides which data list and detail screen
        // apply.
        if (parent == lvLocalHistory) {
            startActivity(new Intent(this, TripHistoryDetailActivity.class).putExtra("trip", localTrips.get(position)));
        } else {
            startActivity(new Intent(this, TripHistoryServerDetailActivity.class).putExtra("tripServer", tripList.get(position)));
        }
    }

    private class HistoryTask extends AsyncTask<Void, Void, List<TripHistory>> {

        @Override
        protected List<TripHistory> doInBackground(Void... params) {
            try {
                return Yaxi.getYaxi().getDriverHistory(yaxiDriver);
            } catch (YaxiServiceException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progressHistory).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<TripHistory> result) {
            super.onPostExecute(result);
            if (isFinishing() || getApplicationContext() == null) {
                return;
            }
            // Cleared before the result check, so a failed or empty download still lets the menu
            // start a new one.
            historyTask = null;
            findViewById(R.id.progressHistory).setVisibility(View.GONE);
            // A null or empty result keeps the list and cache that were already shown.
            if (result != null && result.size() > 0) {
                lvlServerHistory.setAdapter(new TripHistoryServerAdapter(TripHistoryActivity.this, result));
                tripList = result;
                // Saves the download so the next onCreate can show it before the network answers.
                new YaxiDriverHistoryManager(getApplicationContext()).create(result);
            }
        }
    }

    private String AssertString(String detail) {
        return detail == null ? getString(R.string.unknown) : detail;
    }
}
