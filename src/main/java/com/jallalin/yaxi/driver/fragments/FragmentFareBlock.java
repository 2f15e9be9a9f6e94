/*
 * Shows a block screen with a caller-supplied title and a balance button, which opens one of two
 * balance screens depending on whether bank info is stored in preferences. The title travels
 * through the fragment arguments, so the fragment must be created with newInstance before
 * onCreateView can read it.
 */
package com.jallalin.yaxi.driver.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallalin.yaxi.api.entities.ModelBankInfo;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.ui.ActivityAddBalance;
import com.jallalin.yaxi.driver.ui.ActivityAddBalanceInstructions;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;

public class FragmentFareBlock extends Fragment implements View.OnClickListener {
    private String blockTitle;

    /**
     * Stores the title under the "title" key; onCreateView reads back the same key, so the two
     * must stay in sync.
     */
    public static FragmentFareBlock newInstance(String blockTitle) {
        FragmentFareBlock fragment = new FragmentFareBlock();
        Bundle bundle = new Bundle();
        bundle.putString("title", blockTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fare_block, container, false);
        view.findViewById(R.id.btnFareBlockBalance).setOnClickListener(this);
        TextView txtFareBlockTitle = (TextView) view.findViewById(R.id.txtFareBlockTitle);
        txtFareBlockTitle.setText(getArguments().getString("title"));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFareBlockBalance:
                showBalanceActivity();
                break;
        }
    }

    /**
     * With no "bank_info" object saved, the driver is sent to ActivityAddBalance; once one is
     * stored, ActivityAddBalanceInstructions opens instead.
     */
    private void showBalanceActivity() {
        ModelBankInfo bankInfo = PreferenceHelper.get().getObject("bank_info", ModelBankInfo.class);
        Intent intent = new Intent(getActivity(), bankInfo == null ? ActivityAddBalance.class : ActivityAddBalanceInstructions.class);
        startActivity(intent);
    }
}
