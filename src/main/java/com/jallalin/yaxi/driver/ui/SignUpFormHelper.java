/*
 * Sign-up form helpers: one static YaxiDriver instance shared through the class, and a check that
 * finds the first empty EditText.
 */
package com.jallalin.yaxi.driver.ui;

import android.widget.EditText;

import com.jallalin.yaxi.api.entities.YaxiDriver;

class SignUpFormHelper {

    public static final YaxiDriver driver = new YaxiDriver();

    /**
     * Returns the first empty field in argument order, or null when all are filled or none are
     * passed; whitespace counts as filled.
     */
    public static EditText checkFields(EditText... campos){
        for(EditText campo: campos){
            if(isEmpty(campo)){
                return campo;
            }
        }
        return null;
    }

    private static boolean isEmpty(EditText etText) {
        return etText.getText().toString().length() == 0;
    }

}
