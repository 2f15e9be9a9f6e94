/*
 * Reads the payment reference that ActivityAddBalance stored under "bank_info" and fills its bank
 * name, account number, payment id and store into the instructions string, in that order.
 */
package com.jallalin.yaxi.driver.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.jallalin.yaxi.api.entities.ModelBankInfo;
import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.util.helper.PreferenceHelper;

/**
 * Shows how to pay the saved "bank_info".
 */
public class ActivityAddBalanceInstructions extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_balance_instructions);
        ModelBankInfo bankInfo = PreferenceHelper.get().getObject("bank_info", ModelBankInfo.class);
        // With nothing stored, the text view keeps whatever text the layout gives it.
        if (bankInfo != null) {
            ((TextView) findView(R.id.balance_instructions)).setText(getString(R.string.add_balance_instructions,
                    bankInfo.bankName, bankInfo.accountNumber, bankInfo.paymentId, bankInfo.store));
        }
    }
}
