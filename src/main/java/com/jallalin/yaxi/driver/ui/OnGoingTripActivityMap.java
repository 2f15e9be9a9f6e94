/*
 * Shows the current trip's pickup point on a map together with the driver's last known position.
 * onCreate reads the trip from YaxiTripManager, builds a map fragment whose starting camera is the
 * pickup point at zoom 15, and asks for the map asynchronously. onMapReady then reads that camera
 * target back as the pickup point, marks it with the passenger's name and, once the map has
 * loaded, animates the camera to fit both points. The back button only finishes the activity.
 */
package com.jallalin.yaxi.driver.ui;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.util.UtilsGeolocation;

public class OnGoingTripActivityMap extends BaseActivity implements OnMapReadyCallback {

    private SupportMapFragment mFragmentMap;
    private Trip mCurrentTrip;
    private Button mMapGoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_trip_map);

        mMapGoBack = findView(R.id.map_go_back);
        mMapGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // The trip must carry a pickup location here and a user later in getMarker, since both are
        // dereferenced with no null check.
        mCurrentTrip = YaxiTripManager.getTrip(this);
        CameraPosition camera = CameraPosition.fromLatLngZoom(
                new LatLng(mCurrentTrip.getPickupLocation().getLatitude(), mCurrentTrip.getPickupLocation().getLongitude()), 15);
        GoogleMapOptions options = new GoogleMapOptions().camera(camera).compassEnabled(true);
        mFragmentMap = SupportMapFragment.newInstance(options);
        // The map arrives later in onMapReady, and the options' starting camera is what gives that
        // callback its pickup coordinate.
        mFragmentMap.getMapAsync(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.map_layout, mFragmentMap).commit();

    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Read before any camera move, so this is still the pickup point set in onCreate.
        final LatLng target = googleMap.getCameraPosition().target;
        // Removes any earlier markers, so only the pickup marker added below is shown.
        googleMap.clear();
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);
        // Bottom padding equal to the back button's height keeps the map's controls and the fitted
        // bounds clear of that strip.
        googleMap.setPadding(0, 0, 0, mMapGoBack.getHeight());
        googleMap.addMarker(getMarker(target));
        // When no last location is known, no animation is scheduled and the map stays on the
        // pickup point at zoom 15.
        Location location = UtilsGeolocation.getBestLastKnownLocation(getApplicationContext());

        if (location != null) {
            final LatLng current = new LatLng(location.getLatitude(), location.getLongitude());

            // Waits for the load callback because newLatLngBounds with padding needs the map's
            // size, which is only known after layout.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate update = getCameraUpdate(current, target);
                    googleMap.animateCamera(update);
                }
            });
        }
    }

    private MarkerOptions getMarker(LatLng target) {
        // TextUtils.isEmpty covers both null and "", so either falls back to the passenger label.
        String name = (TextUtils.isEmpty(mCurrentTrip.getUser().getName())) ? getString(R.string.passenger) : mCurrentTrip.getUser().getName();
        return new MarkerOptions()
                .position(target).title(name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_location));
    }
    private CameraUpdate getCameraUpdate(LatLng current, LatLng target){
        // The smallest box holding both points, e.g. pickup (19.40, -99.15) and driver (19.43,
        // -99.12) give southwest (19.40, -99.15) and northeast (19.43, -99.12).
        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(target).include(current).build();
        // The padding is a pixel size from a dimension resource, so the points stay off the map
        // edges.
        return CameraUpdateFactory.newLatLngBounds(latLngBounds, getResources().getDimensionPixelSize(R.dimen.google_maps_padding));
    }


}
