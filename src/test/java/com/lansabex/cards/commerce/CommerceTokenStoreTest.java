package com.lansabex.cards.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Map;

import keystore.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommerceTokenStoreTest {

    @Before
    public void attachActivity() {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so calling it before every test adds it only once.
        Security.addProvider(new AndroidKeyStoreStandIn());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void detachActivity() {
        UnityPlayer.currentActivity = null;
    }

    private static SharedPreferences preferences() {
        // Must name the same file CommerceTokenStore writes; otherwise getAll is empty, so the
        // format and copy tests fail while the refusal test still passes.
        return UnityPlayer.currentActivity.getApplicationContext()
                .getSharedPreferences("commerce-session-encrypted-v1", Context.MODE_PRIVATE);
    }

    private static String sha256(final String scope) throws Exception {
        final StringBuilder out = new StringBuilder();
        // The mask turns each signed byte into 0 to 255, so a byte of -1 prints as ff; the result
        // is 64 lower-case hex characters, the key the store is expected to use.
        for (final byte value : MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }

    @Test
    public void saveThenLoadGivesEachScopeItsOwnToken() {
        assertTrue(CommerceTokenStore.save("shop", "token-one"));
        assertTrue(CommerceTokenStore.save("wallet", "token-two"));
        assertEquals("token-one", CommerceTokenStore.load("shop"));
        assertEquals("token-two", CommerceTokenStore.load("wallet"));
    }

    @Test
    public void clearThenLoadGivesNull() {
        assertTrue(CommerceTokenStore.save("shop", "token-one"));
        assertTrue(CommerceTokenStore.clear("shop"));
        assertNull(CommerceTokenStore.load("shop"));
    }

    @Test
    public void nullOrEmptyScopeOrSessionIsRefused() {
        assertFalse(CommerceTokenStore.save(null, "token"));
        assertFalse(CommerceTokenStore.save("", "token"));
        assertFalse(CommerceTokenStore.save("shop", null));
        assertFalse(CommerceTokenStore.save("shop", ""));
        // A refused save must leave no entry at all, not even an empty one.
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void storedValueIsSealedUnderTheScopeDigest() throws Exception {
        assertTrue(CommerceTokenStore.save("shop", "token-one"));
        final Map<String, ?> all = preferences().getAll();
        assertEquals(1, all.size());
        final String stored = (String) all.get(sha256("shop"));
        // Expects version 1, then a 16-character field with no '=' (exactly 12 bytes under padded
        // Base64), then padded Base64; the stored value itself is the failure message.
        assertTrue(stored, stored.matches("1:[A-Za-z0-9+/]{16}:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains("token-one"));
        // Neither the digest key nor the sealed value may show the scope or token in plain text.
        assertFalse(all.keySet().iterator().next().contains("shop"));
    }

    @Test
    public void copiedOrMalformedValueFailsLoad() throws Exception {
        assertTrue(CommerceTokenStore.save("shop", "token-one"));
        final String stored = preferences().getString(sha256("shop"), null);
        // Moves shop's sealed value under wallet's key; load must see that it was sealed for
        // another scope and throw rather than return token-one.
        preferences().edit().putString(sha256("wallet"), stored).commit();
        assertThrows(IllegalStateException.class, () -> CommerceTokenStore.load("wallet"));
        // A short middle field and an empty last field must also throw rather than give null.
        preferences().edit().putString(sha256("wallet"), "1:abc:").commit();
        assertThrows(IllegalStateException.class, () -> CommerceTokenStore.load("wallet"));
    }

    @Test
    public void withoutActivitySaveAndLoadFail() {
        // Overrides the activity from setup; save reports the failure as false while load throws,
        // so callers must handle both.
        UnityPlayer.currentActivity = null;
        assertFalse(CommerceTokenStore.save("shop", "token-one"));
        assertThrows(IllegalStateException.class, () -> CommerceTokenStore.load("shop"));
    }
}
