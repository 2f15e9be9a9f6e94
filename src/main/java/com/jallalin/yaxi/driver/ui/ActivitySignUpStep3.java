/*
 * Third sign-up screen, letting the driver pick a fare from the list step 2 stored as JSON under
 * "registration_fares". When the list is missing or empty the spinner is hidden and a text view
 * shown instead. On next, a chosen fare is written as JSON under "registration_fares_selection",
 * and step 4 opens whether or not a fare was chosen.
 */
package com.jallalin.yaxi.driver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.model.Fare;
import com.jallalin.yaxi.driver.utils.Preferencias;

import java.util.List;

public class ActivitySignUpStep3 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_step_3);
        setDefaultFlags();
        getSupportActionBar().setTitle(R.string.activity_signup_3_title);

        Spinner faresSpinner = findView(R.id.signup_3_fares);
        TextView zeroText = findView(R.id.signup_3_text);
        Button nextButton = findView(R.id.signup_3_next);

        Gson gson = new Gson();
        List<Fare> fares = gson.fromJson(Preferencias.getString(this, "registration_fares"), new TypeToken<List<Fare>>(){}.getType());

        if (fares == null || fares.isEmpty()) {
            faresSpinner.setVisibility(View.GONE);
            zeroText.setVisibility(View.VISIBLE);

        } else {

            // The spinner shows only descriptions, so the selection is mapped back to a Fare by
            // description in getFareByTitle.
            String[] faresTitle = new String[fares.size()];
            for (int i = 0 ; i < fares.size(); i++) {
                faresTitle[i] = fares.get(i).description;
            }

            faresSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, faresTitle));
        }

        nextButton.setOnClickListener(v -> {

            // With no fares nothing is stored and the user still moves on.
            if (fares != null && !fares.isEmpty()) {
                final String selectedFareTitle = (String) faresSpinner.getSelectedItem();
                Fare selectedFare = getFareByTitle(fares, selectedFareTitle);
                Preferencias.putString(this, "registration_fares_selection", gson.toJson(selectedFare));
            }

            Intent intent = new Intent(this, ActivitySignUpStep4.class);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Matches descriptions ignoring case and returns the first match, so among duplicate
     * descriptions the earliest fare wins; null when none matches.
     */
    private Fare getFareByTitle(List<Fare> fares, String fareTitle) {
        for (Fare fare : fares) {
            if (fare.description.equalsIgnoreCase(fareTitle)) {
                return fare;
            }
        }
        return null;
    }

}
