/*
 * Lazily creates one helper whose AES key comes from a SHA-256 digest of a fixed string, so the
 * key is the same on every run. encrypt uses CBC with PKCS5 padding and a fresh random 16-byte IV,
 * and returns the Base64 of the IV followed by the cipher text. decrypt splits that layout again
 * and turns any failure into null.
 */
package com.jallalin.yaxi.driver.util.helper;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the string values that PreferenceHelper stores (AES, a random IV before the cipher text).
 */
public class EncryptionHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created on the first call to get; the synchronized get keeps two threads from building two
     * instances.
     */
    private static EncryptionHelper INSTANCE;
    private final SecretKeySpec mKey;

    private EncryptionHelper() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest("com.jallalin.yaxi.driver".getBytes(UTF8));
            // Only the first 16 of the digest's 32 bytes are kept, so the key is AES-128.
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized EncryptionHelper get() {
        if (INSTANCE == null) {
            INSTANCE = new EncryptionHelper();
        }
        return INSTANCE;
    }

    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A new IV per call makes the same value encrypt differently each time, so stored
            // values can't be compared by their cipher text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // Example: a 5-byte value pads to one 16-byte block, so out holds 16 IV bytes plus 16
            // cipher bytes, 32 in all, which NO_WRAP Base64 turns into 44 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Unlike decrypt, which returns null, failures here are thrown as unchecked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the value is not one that encrypt made.
     */
    public String decrypt(String value) {
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read from bytes 0 to 15 and the cipher text from byte 16 on; input shorter
            // than 16 bytes throws here and comes back as null.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
