/*
 * Stores a single BlockUser as JSON in a private preferences file; create overwrites the previous
 * entry and get reads it back.
 */
package com.jallalin.yaxi.driver.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.utils.JsonSerializer;

public class BlockUserManager {

    private final SharedPreferences sp;


    public BlockUserManager(Context context) {
        sp = context.getSharedPreferences("block_user", Context.MODE_PRIVATE);
    }

    public void create(BlockUser block) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("block", JsonSerializer.serialize(block));
        editor.apply();

    }

    public BlockUser get() {
        try {
            // Any exception from deserializing is printed and turned into a null result.
            return JsonSerializer.deserialize(sp.getString("block", null), BlockUser.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
