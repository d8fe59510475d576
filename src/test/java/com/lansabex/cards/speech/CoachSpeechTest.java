/*
 * Tests CoachSpeech under Robolectric by capturing standard output, where the UnityPlayer stub
 * prints each message, and parsing the OnSpeechEvent lines into short strings to compare. Setup
 * redirects System.out and installs an activity, one available US English local voice and
 * on-device recognition. Teardown disposes with the largest request id and idles, so no engine
 * outlives the test, then restores output. Each test idles or steps the main looper and fires the
 * engine's init, or the recognizer's results or errors, by hand through the shadows before reading
 * events. The tests pin status sequences, trimming, chunking, locale mapping, permission handling
 * and the silencing of older requests by newer ones.
 */
package com.lansabex.cards.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CoachSpeechTest {

    private static final String RECEIVER = "Coach";
    /**
     * Collects every line printed during a test; setup points System.out here with autoflush on.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Kept so teardown can restore the real output once the test ends.
     */
    private PrintStream standardOut;

    @Before
    public void attach() {
        standardOut = System.out;
        System.setOut(new PrintStream(sent, true));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    }

    @After
    public void detach() {
        // The largest id is newer than any request a test made, so, given that newer requests
        // silence older ones, this dispose is never the one silenced.
        CoachSpeech.dispose(RECEIVER, Long.MAX_VALUE);
        ShadowLooper.idleMainLooper();
        UnityPlayer.currentActivity = null;
        System.setOut(standardOut);
    }

    /** Each event that reached the receiver, as "requestId kind code-or-text". */
    private List<String> events() throws Exception {
        final List<String> events = new ArrayList<>();
        for (final String line : sent.toString().split("\n")) {
            // Lines printed by anything else are skipped.
            if (!line.startsWith(RECEIVER + " OnSpeechEvent ")) continue;
            // Skips the receiver name, a space, OnSpeechEvent (13 characters) and a space, 15
            // characters in all, leaving the JSON payload.
            final JSONObject event = new JSONObject(line.substring(RECEIVER.length() + 15));
            events.add(event.getLong("requestId") + " " + event.getString("kind") + " "
                    + event.optString("code", event.optString("text")));
        }
        return events;
    }

    private static TextToSpeech engineStarted() {
        // Idles first so the engine from the preceding speak exists, then fires its init with
        // SUCCESS, which the tests always do by hand.
        ShadowLooper.idleMainLooper();
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Idles so the recognizer from the preceding listen has been created before the shadow of
        // the latest one is returned.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static void grantMicrophone() {
        final Application application = UnityPlayer.currentActivity.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void speakSpeaksTheTextWithALocalVoice() throws Exception {
        CoachSpeech.speak(RECEIVER, 1, "  Hello there  ", "en_US");
        final TextToSpeech tts = engineStarted();
        ShadowLooper.idleMainLooper();
        // Both padded ends are trimmed before speaking.
        assertEquals(Arrays.asList("Hello there"), shadowOf(tts).getSpokenTextList());
        // Speaking appears twice in the expected list, so any change in how many speaking events
        // are sent fails this test.
        assertEquals(Arrays.asList("1 status voice_loading", "1 status speaking", "1 status speaking",
                "1 status speech_done"), events());
    }

    @Test
    public void listenSendsTheTrimmedTranscript() throws Exception {
        grantMicrophone();
        CoachSpeech.listen(RECEIVER, 1, "en");
        final Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("  turn the card  ")));
        recognizer().triggerOnResults(results);
        ShadowLooper.idleMainLooper();
        // The transcript event comes before transcript_ready, and its text is trimmed.
        assertEquals(Arrays.asList("1 status listening", "1 transcript turn the card",
                "1 status transcript_ready"), events());
    }

    @Test
    public void stopCancelsRunningSpeechAndSilencesItsRequest() throws Exception {
        CoachSpeech.speak(RECEIVER, 1, "Hello there", "en");
        final TextToSpeech tts = engineStarted();
        // One task only: speech has begun and sent speaking but not finished when stop arrives,
        // unlike the speak test, where idling lets speech_done through.
        shadowOf(Looper.getMainLooper()).runOneTask();
        CoachSpeech.stop(RECEIVER, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).isStopped());
        // Stop request 2 sends nothing itself, and request 1 gets no speech_done once stopped.
        assertEquals(Arrays.asList("1 status voice_loading", "1 status speaking"), events());
    }

    @Test
    public void disposeShutsTheEngineDownAndTheNextSpeakBuildsANewOne() throws Exception {
        CoachSpeech.speak(RECEIVER, 1, "Hello", "en");
        final TextToSpeech first = engineStarted();
        // Disposed before request 1 spoke, so request 1 shows only voice_loading.
        CoachSpeech.dispose(RECEIVER, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(first).isShutdown());
        CoachSpeech.speak(RECEIVER, 3, "Hello again", "en");
        // After dispose a new engine is built, and its init must be fired again before request 3
        // speaks.
        assertNotSame(first, engineStarted());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("1 status voice_loading", "3 status voice_loading", "3 status speaking",
                "3 status speaking", "3 status speech_done"), events());
    }

    @Test
    public void openSettingsStartsThisAppsDetailsScreen() {
        CoachSpeech.openSettings(RECEIVER, 1);
        ShadowLooper.idleMainLooper();
        final Intent started = shadowOf(UnityPlayer.currentActivity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.lansabex.aicards"), started.getData());
        // Only the NEW_TASK bit is checked, so other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void blankTextOrMissingLanguageIsNotSpoken() throws Exception {
        // Whitespace-only text ends at once with status ready and is never spoken.
        CoachSpeech.speak(RECEIVER, 1, "   ", "en");
        ShadowLooper.idleMainLooper();
        // Only US English is available in this setup, so request 2 reports voice_language_missing
        // once the engine starts, and nothing is spoken.
        CoachSpeech.speak(RECEIVER, 2, "Ciao", "it");
        final TextToSpeech tts = engineStarted();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        assertEquals(Arrays.asList("1 status ready", "2 status voice_loading", "2 status voice_language_missing"),
                events());
    }

    @Test
    public void longTextIsSpokenInChunksCutAtASpacePastHalfTheLimit() {
        final int limit = TextToSpeech.getMaxSpeechInputLength();
        final String late = "a".repeat(limit * 3 / 4);
        final String early = "b".repeat(limit / 4);
        final String rest = "c".repeat(limit);
        CoachSpeech.speak(RECEIVER, 1, late + " " + early + " " + rest, "en");
        final TextToSpeech tts = engineStarted();
        ShadowLooper.idleMainLooper();
        // For a limit of 4000, chunks hold at most 3999 characters. The first 3999 end inside the
        // b run; their last space, at 3000, is past half, so the cut drops it and gives late. The
        // next 3999 are 1000 b, a space and 2998 c; that space, at 1000, is not past half, so the
        // cut is hard, after 2998 = cut c. The 1002 c left form the last chunk.
        final int cut = limit * 3 / 4 - 2;
        assertEquals(Arrays.asList(late, early + " " + rest.substring(0, cut), rest.substring(cut)),
                shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void localesMapToTheFourSupportedLanguages() {
        grantMicrophone();
        // pt_PT maps to pt-BR by its language alone; a null locale and unsupported French both
        // fall back to it-IT.
        final String[][] cases = {{"pt_PT", "pt-BR"}, {null, "it-IT"}, {"fr", "it-IT"}};
        long request = 1;
        for (final String[] mapping : cases) {
            // A fresh request id each time; recognizer() idles first, so each checked intent comes
            // from this listen.
            CoachSpeech.listen(RECEIVER, request++, mapping[0]);
            final Intent intent = recognizer().getLastRecognizerIntent();
            assertEquals(mapping[1], intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        }
    }

    @Test
    public void listenReportsMissingPermissionAndRecognizerErrors() throws Exception {
        // Without the microphone grant, request 1 ends with mic_denied.
        CoachSpeech.listen(RECEIVER, 1, "en");
        ShadowLooper.idleMainLooper();
        grantMicrophone();
        CoachSpeech.listen(RECEIVER, 2, "en");
        final ShadowSpeechRecognizer recognizer = recognizer();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        ShadowLooper.idleMainLooper();
        // A timeout error is reported as recognition_timeout, and the recognizer is destroyed
        // after it.
        assertTrue(recognizer.isDestroyed());
        assertEquals(Arrays.asList("1 status mic_denied", "2 status listening", "2 status recognition_timeout"),
                events());
    }

    @Test
    public void aNewerRequestSilencesAnOlderOnesCallsAndCallbacks() throws Exception {
        grantMicrophone();
        CoachSpeech.speak(RECEIVER, 1, "Hello", "en");
        CoachSpeech.listen(RECEIVER, 2, "en");
        final ShadowSpeechRecognizer old = recognizer();
        CoachSpeech.speak(RECEIVER, 3, "Hello", "en");
        final TextToSpeech tts = engineStarted();
        old.triggerOnResults(new Bundle());
        CoachSpeech.stop(RECEIVER, 4);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        // Only 2's listening and 3's voice_loading arrive. Request 1 sends nothing once 2 has
        // superseded it. The old recognizer's results are dropped because 3 is newer. Stop 4
        // cancels 3 before it speaks.
        assertEquals(Arrays.asList("2 status listening", "3 status voice_loading"), events());
    }
}
