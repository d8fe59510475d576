/*
 * Runs the plug-in end to end under Robolectric as a demo that prints results and asserts nothing.
 * It sets up an activity and the in-memory keystore provider, then fakes the device: voices, the
 * microphone grant and an on-device recognizer. It then calls CoachSpeech with request ids 1 to 6
 * (speak, listen, speak then stop, openSettings, dispose), and CommerceTokenStore with save, load,
 * clear and load. After each CoachSpeech call the main looper is idled or stepped before the
 * engine or recognizer that call made is driven by hand. Events for Unity reach standard output
 * through the UnityPlayer stub, mixed in with the lines printed here.
 */
package com.lansabex.cards;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.lansabex.cards.commerce.CommerceTokenStore;
import com.lansabex.cards.speech.CoachSpeech;
import com.unity3d.player.UnityPlayer;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: plays Unity's part, and the device's where a device acts, and prints what comes back.
 * Run it with `mvn -q test -Dtest=UnityHostExample`; -Dexample.text, -Dexample.locale,
 * -Dexample.phrase, -Dexample.scope and -Dexample.token give other inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Game object name given to every CoachSpeech call; events come back printed under this name.
     */
    private static final String RECEIVER = "CoachReceiver";

    @Test
    public void run() {
        // Each input is read from the system property of the same name; the second argument is
        // used when that property is unset.
        final String text = System.getProperty("example.text", "Pick a card and say its name.");
        final String locale = System.getProperty("example.locale", "en_US");
        final String phrase = System.getProperty("example.phrase", "the queen of hearts");
        final String scope = System.getProperty("example.scope", "store");
        final String token = System.getProperty("example.token", "session-0001");

        // The host: Unity's activity, and the Keystore provider that a device installs itself.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both CoachSpeech and CommerceTokenStore reach Android through this static field, and the
        // store tests show save failing without it, so it is set before any call.
        UnityPlayer.currentActivity = activity;
        // Added before any CommerceTokenStore call, as the store tests also do in their setup.
        Security.addProvider(new AndroidKeyStoreStandIn());

        // The device: speech data and a local voice for each language the plug-in asks for, the
        // microphone granted, and an on-device recognizer.
        for (final String tag : new String[] {"en-US", "pt-BR", "es-ES", "it-IT"}) {
            // forLanguageTag reads "pt-BR" as language pt, country BR; the four tags are the
            // targets the locale test expects CoachSpeech to map to.
            final Locale language = Locale.forLanguageTag(tag);
            ShadowTextToSpeech.addLanguageAvailability(language);
            // The false argument is requiresNetworkConnection, so each voice counts as a local
            // one.
            ShadowTextToSpeech.addVoice(new Voice(tag + "-local", language, Voice.QUALITY_HIGH,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);

        CoachSpeech.speak(RECEIVER, 1, text, locale);
        ShadowLooper.idleMainLooper();
        // The engine's init callback is fired by hand with SUCCESS; the speak test only sees the
        // text spoken and speech_done after this, and the next idle delivers them.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();

        CoachSpeech.listen(RECEIVER, 2, locale);
        ShadowLooper.idleMainLooper();
        final Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Collections.singletonList(phrase)));
        // Hands the recognizer a single result, the phrase; the listen test shows this becomes a
        // trimmed transcript event followed by transcript_ready.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ShadowLooper.idleMainLooper();

        // Stop while the engine is still speaking: only the start of request 3 is heard of.
        CoachSpeech.speak(RECEIVER, 3, text, locale);
        // Runs a single queued task instead of idling, so request 3 has started on the engine
        // already built for request 1 but has not finished when stop arrives.
        shadowOf(Looper.getMainLooper()).runOneTask();
        CoachSpeech.stop(RECEIVER, 4);
        ShadowLooper.idleMainLooper();

        CoachSpeech.openSettings(RECEIVER, 5);
        ShadowLooper.idleMainLooper();
        // Gives null if openSettings started nothing, and the print below would then throw.
        final Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The flags are printed in hex; the settings test requires the FLAG_ACTIVITY_NEW_TASK bit
        // among them.
        System.out.println("started " + started.getAction() + " " + started.getData()
                + " flags 0x" + Integer.toHexString(started.getFlags()));

        // Shuts the engine down; the dispose test shows that a later speak would have to build and
        // init a new one.
        CoachSpeech.dispose(RECEIVER, 6);
        ShadowLooper.idleMainLooper();

        // Per the store tests, with the default inputs these four lines print true, session-0001,
        // true and then null.
        System.out.println("save(" + scope + ") -> " + CommerceTokenStore.save(scope, token));
        System.out.println("load(" + scope + ") -> " + CommerceTokenStore.load(scope));
        System.out.println("clear(" + scope + ") -> " + CommerceTokenStore.clear(scope));
        System.out.println("load(" + scope + ") -> " + CommerceTokenStore.load(scope));
    }
}
