/*
 * Displays the driver's name, fare, a badge and a fixed version label. newInstance puts the name
 * and a Fares object into the arguments; onCreateView binds the views, fills them from those
 * arguments and starts the badge at low priority with no warning. setupBadge and setupFare are
 * public, so a holder can change the badge or fare later, but only once the view exists, since
 * both use the bound views. Tapping the badge shows its stored warning text in an alert when there
 * is any.
 */
package com.jallalin.yaxi.driver.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jallalin.yaxi.api.entities.Fares;
import com.jallalin.yaxi.api.entities.LaunchingInfoDriver;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.utils.Utilidades;

public class FragmentDriverInfo extends Fragment {

    @Bind(R.id.driver_info_name)
    TextView mName;

    @Bind(R.id.driver_info_badge)
    ImageView mBadge;

    @Bind(R.id.driver_info_fare)
    TextView mFare;

    @Bind(R.id.driver_info_version)
    TextView mVersion;

    public static FragmentDriverInfo newInstance(Fares fares, String driverName){
        FragmentDriverInfo fragment = new FragmentDriverInfo();
        Bundle bundle = new Bundle();
        bundle.putString("name", driverName);
        bundle.putParcelable("fare", fares);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_driver_info, container, false);
        ButterKnife.bind(this, root);
        String name = getArguments().getString("name");
        Fares fare = getArguments().getParcelable("fare");
        mName.setText(name);
        mVersion.setText("v3.8.23");

        // setupBadge keeps the warning as the view's tag; a null or empty tag makes the tap do
        // nothing.
        mBadge.setOnClickListener(v -> {
            String badgeTag = (String) v.getTag();
            if (!TextUtils.isEmpty(badgeTag)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(badgeTag)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
        setupFare(fare);
        setupBadge(LaunchingInfoDriver.priorityStatus.LOW_PRIORITY, null);
        return root;
    }

    /**
     * LOW_PRIORITY and any other unlisted status leave whatever image the badge already has, from
     * the layout or an earlier call, while the warning tag is still replaced.
     */
    public void setupBadge(LaunchingInfoDriver.priorityStatus priorityStatus, String warning){
        mBadge.setTag(warning);
        switch (priorityStatus) {
            case NORMAL_PRIORITY:
                mBadge.setImageResource(R.drawable.trophy_plate);
                break;
            case HIGH_PRIORITY:
                mBadge.setImageResource(R.drawable.trophy);
                break;
            case LOW_PRIORITY:
            default:
                break;
        }
    }

    /**
     * A null fare, or any exception while formatting it, hides the fare view instead of showing
     * text.
     */
    public void setupFare(Fares fares){
        try {
            if (fares == null) {
                mFare.setVisibility(View.GONE);
            } else {
                String formattedFare = Utilidades.getFareBasedOnTime(fares, true);
                mFare.setText(formattedFare);
            }
        }catch (Exception ex){
            mFare.setVisibility(View.GONE);
        }
    }
}
