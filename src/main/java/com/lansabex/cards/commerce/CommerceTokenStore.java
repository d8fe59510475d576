/*
 * Encrypts a session string per scope with a single Android Keystore AES key and keeps it in
 * app-private SharedPreferences under a name derived from the scope. save creates the key on first
 * use, lets the keystore pick a fresh IV, and stores the record as "1:base64(iv):base64(ciphertext
 * and tag)". load parses that record, checks its shape and decrypts it with the same associated
 * data. The three public methods are synchronized on the class and reach the application context
 * through the Unity player's current activity, so they fail while no activity exists.
 */
package com.lansabex.cards.commerce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Application-private Android Keystore storage for commerce sessions.
 *
 * A single AES-GCM key wraps every scoped token.  The key is non-exportable,
 * and every authentication tag binds package name, scope, and
 * storage-format version into authenticated associated data.
 */
public final class CommerceTokenStore {

    /**
     * load never creates a key, so a different alias leaves every existing record undecryptable.
     */
    private static final String ALIAS = "hybrid.cards.commerce.session.v1";
    private static final String PREFS = "commerce-session-encrypted-v1";

    private CommerceTokenStore() {
    }

    /**
     * Throwing here lets each public method's catch block turn a missing activity into its usual
     * failure result.
     */
    private static Context context() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Secure session unavailable");
        }
        return activity.getApplicationContext();
    }

    /**
     * The preference name is the SHA-256 of the scope's UTF-8 bytes as 64 lowercase hex
     * characters, so any scope gives a fixed-length name. A null or empty scope throws, which
     * makes every public method fail for it.
     */
    private static String scopeKey(final String scope) throws Exception {
        if (scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Session scope required");
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] bytes = digest.digest(scope.getBytes(StandardCharsets.UTF_8));
        final StringBuilder out = new StringBuilder();
        for (final byte value : bytes) {
            // The mask turns the signed byte into 0 to 255, so byte -1 prints as "ff" rather than
            // as a negative number.
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * With create false a missing key is an error, so load cannot generate a new key that could
     * never open the records already stored.
     */
    private static SecretKey key(final boolean create) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) {
            throw new IllegalStateException("Secure session key unavailable");
        }

        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Binds "package\nscope\nv1", using the raw scope rather than its hash, so a record moved
     * under another scope's preference name fails the tag check.
     */
    private static byte[] associatedData(final Context context, final String scope) {
        return (context.getPackageName()
                + "\n"
                + scope
                + "\nv1").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null only when the scope has no record. Any parse, key or tag failure, and a null or
     * empty scope, becomes an IllegalStateException with a generic message.
     */
    public static synchronized String load(final String scope) {
        try {
            final Context context = context();
            final SharedPreferences preferences = context.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
            );
            final String stored = preferences.getString(scopeKey(scope), null);
            if (stored == null) {
                return null;
            }

            // A limit of -1 keeps trailing empty fields, so "1:abc:" yields three parts and is
            // then rejected by the length check instead of being miscounted.
            final String[] parts = stored.split(":", -1);
            if (parts.length != 3 || !"1".equals(parts[0])) {
                throw new IllegalStateException();
            }
            final byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            final byte[] encrypted = Base64.decode(parts[2], Base64.NO_WRAP);
            // A valid record has a 12-byte IV, and its ciphertext is at least the 16-byte tag that
            // the 128-bit tag length below implies.
            if (iv.length != 12 || encrypted.length < 16) {
                throw new IllegalStateException();
            }

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(false),
                    new GCMParameterSpec(128, iv)
            );
            cipher.updateAAD(associatedData(context, scope));
            // doFinal checks the tag before returning plaintext; on a mismatch it throws, and that
            // is reported as the generic failure.
            final byte[] plaintext = cipher.doFinal(encrypted);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (final Exception error) {
            throw new IllegalStateException("Secure session unavailable");
        }
    }

    /**
     * Returns false for a null or empty session or scope, a missing activity, or any crypto error.
     * Otherwise it returns the result of commit, which writes synchronously.
     */
    public static synchronized boolean save(final String scope, final String session) {
        try {
            if (session == null || session.isEmpty()) {
                throw new IllegalArgumentException();
            }
            final Context context = context();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(associatedData(context, scope));
            final byte[] encrypted = cipher.doFinal(session.getBytes(StandardCharsets.UTF_8));
            // The leading "1" is the format version that load requires.
            final String stored = "1:"
                    + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            final SharedPreferences preferences = context.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
            );
            return preferences.edit().putString(scopeKey(scope), stored).commit();
        } catch (final Exception error) {
            return false;
        }
    }

    /**
     * Removing a name that is absent still commits, so this returns true for a scope never saved.
     * The keystore key is left in place.
     */
    public static synchronized boolean clear(final String scope) {
        try {
            return context()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(scopeKey(scope))
                    .commit();
        } catch (final Exception error) {
            return false;
        }
    }
}
