package com.jallalin.yaxi.driver.util.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jallalin.yaxi.driver.util.Preconditions;

/**
 * Manage shared preferences.
 * <p/>
 * This class helps you manages your preferences by wrapping some tasks like value encryption.
 * String values are encrypted with the {@link EncryptionHelper}.
 * <p/>
 * It was design to contains minimal required methods for a generic usual preference usage.
 *
 */
@SuppressWarnings("ALL")
public class PreferenceHelper {

    /**
     * The unique instance
     */
    private static PreferenceHelper INSTANCE;
    /**
     * Static and shared by every instance; init with a helper does not replace it, so that helper
     * uses the Gson from the last context init.
     */
    private static Gson mGson;
    private SharedPreferences mSharedPreferences;

    /**
     * Initiate the unique preference helper instance
     *
     * @param context The application/activity context
     * @param gson    The gson instance used for objects
     * @return The unique instance.
     */
    public static PreferenceHelper init(Context context, Gson gson) {

        // Each call replaces the singleton; references obtained from an earlier get keep pointing
        // at the previous instance.
        INSTANCE = new PreferenceHelper();
        // The file name is fixed; changing it leaves all previously stored values unreadable
        // through this helper.
        INSTANCE.mSharedPreferences = context.getSharedPreferences("safertaxi.driver.settings",
                Context.MODE_APPEND);

        mGson = gson;

        return INSTANCE;
    }

    /**
     * Initiate the unique preference helper instance with a given helper instance.
     *
     * @param helper The unique instance.
     * @return The unique instance.
     */
    public static PreferenceHelper init(PreferenceHelper helper) {
        // Only the singleton is swapped; mGson keeps whatever the last context init set, and stays
        // null if that never ran.
        INSTANCE = helper;
        return INSTANCE;
    }

    /**
     * Private constructor to prevent instantiation
     */
    private PreferenceHelper() {
    }

    /**
     * @return The {@link PreferenceHelper} unique instance
     */
    public static PreferenceHelper get() {
        // Fails through Preconditions until one of the init methods has run.
        Preconditions.checkNotNull(INSTANCE, "PreferenceHelper");

        return INSTANCE;
    }

    /* ------------------------------- SAVE ---------------------------------- */

    /**
     * Save a string value in encrypted form in the shared preference
     *
     * @param key   The preference key
     * @param value The string to save
     */
    public void save(String key, String value) {
        // Encrypted String value
        String encryptedValue = EncryptionHelper.get().encrypt(value);

        // Save the encrypted value
        mSharedPreferences.edit().putString(key, encryptedValue).apply();
    }

    /**
     * Save an int value in the shared preference
     *
     * @param key   The preference key
     * @param value The int to save
     */
    public void save(String key, int value) {
        // Non-string values are stored unencrypted; apply writes asynchronously and reports no
        // failure.
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Save a long value in the shared preference
     *
     * @param key   The preference key
     * @param value The long to save
     */
    public void save(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * Save a boolean value in the shared preference
     *
     * @param key   The preference key
     * @param value The boolean to save
     */
    public void save(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Save a float value in the shared preference
     *
     * @param key   The preference key
     * @param value The float to save
     */
    public void save(String key, float value) {
        mSharedPreferences.edit().putFloat(key, value).apply();
    }

    /* ---------------------------- GET ---------------------------------- */

    /**
     * Get a <b>STRING</b> in your shared preference by specifying a key
     *
     * @param key The preference key
     * @return The <code>String</code> value associate to the key or <code>null</code>.
     */
    public String getString(String key) {
        // Values stored by save(String, String) are ciphertext, so read them only through this
        // method, never through the raw preferences.
        String encryptedValue = mSharedPreferences.getString(key, null);

        // A missing key or an empty stored value returns null without calling decrypt.
        if (!TextUtils.isEmpty(encryptedValue)) {
            // Decrypt the value and return it
            return EncryptionHelper.get().decrypt(encryptedValue);
        } else {
            return null;
        }
    }

    /**
     * Get a <b>BOOLEAN</b> in your shared preference by specifying a key and a default value
     *
     * @param key          The preference key
     * @param defaultValue The default value to return
     * @return The <code>boolean</code> value associate to the key or <code>defaultValue</code>.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Get an <b>INT</b> in your shared preference by specifying a key
     *
     * @param key The preference key
     * @return The <code>int</code> value associate to the key or the <code>0</code> value.
     */
    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0; use hasPreference to tell them apart.
        return mSharedPreferences.getInt(key, 0);
    }

    /**
     * Get an <b>INT</b> in your shared preference by specifying a key and a default value to return
     *
     * @param key          The preference key
     * @param defaultValue The default value to return
     * @return The <code>int</code> value associate to the key or the <code>defaultValue</code> value.
     */
    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Get a <b>LONG</b> in your shared preference by specifying a key
     *
     * @param key The preference key
     * @return The <code>long</code> value associate to the key or the <code>0</code> value.
     */
    public long getLong(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    /**
     * Get a <b>FLOAT</b> in your shared preference by specifying a key
     *
     * @param key The preference key
     * @return The <code>float</code> value associate to the key or the <code>0</code> value.
     */
    public float getFloat(String key) {
        return mSharedPreferences.getFloat(key, 0);
    }

    /* ----------------------- Special methods ---------------------------------- */

    /**
     * Check if a key has a preference in the shared preference instance.
     *
     * @param key The preference key
     * @return <code>true</code> if your shared preference has a preference value associate to the given key
     */
    public boolean hasPreference(String key) {
        return mSharedPreferences.contains(key);
    }

    /**
     * Delete preferences from the shared preference.
     *
     * @param key The keys of the preferences that you want to delete
     * @return <code>true</code> if the changes were successfully written.
     */
    public boolean remove(String... key) {

        // Remove several keys
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String attribute : key) {
            editor.remove(attribute);
        }
        // Unlike save, commit writes synchronously and returns the result; with no keys it commits
        // an empty edit.
        return editor.commit();
    }

    /**
     * Save a custom object in the shared preference. Stores a gson object as string.
     *
     * @param objectName       The name for the object
     * @param object           The object to save
     */
    public void saveObject(String objectName, Object object) {
        // The object is serialized to JSON and goes through save(String, String), so it is stored
        // encrypted like any string.
        this.save(objectName, mGson.toJson(object));
    }

    /**
     * Get a custom object in the shared preference. Retrieves an object from the preference.
     *
     * @param objectName The name for the object
     * @param clazz      The class for de serialization
     */
    public <T> T getObject(String objectName, Class<T> clazz) {
        final String objectString = this.getString(objectName);

        // A missing or empty entry returns null; malformed JSON makes Gson throw instead.
        if (!TextUtils.isEmpty(objectString)) {

            // Only fields Gson can map onto clazz are restored.
            return mGson.fromJson(objectString, clazz);
        }

        return null;
    }
}
