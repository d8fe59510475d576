/*
 * Connects Unity calls to Android text-to-speech and speech recognition and reports progress as
 * JSON strings sent to a Unity object's OnSpeechEvent method. Each public call records its request
 * number in LATEST and posts work to the main thread; a posted task runs only if no later call has
 * arrived, so rapid calls collapse to the newest one. A single instance holds the engines and
 * per-request state. begin cancels earlier work, and callbacks check current() so that events from
 * a superseded request or a disposed instance are dropped. Text is split into chunks spoken one by
 * one under unique utterance ids.
 */
package com.lansabex.cards.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoachSpeech {
    /**
     * All state is touched only inside tasks posted to this handler, so the fields need no locks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * This is written on the calling thread before posting, so stale queued tasks and callbacks
     * can tell they were superseded.
     */
    private static final AtomicLong LATEST = new AtomicLong();
    private static CoachSpeech instance;
    /**
     * Holds the pieces of the current text still to be spoken; speakNext takes them in order.
     */
    private final ArrayDeque<String> chunks = new ArrayDeque<>();
    private TextToSpeech tts;
    private SpeechRecognizer recognizer;
    private String receiver;
    private long request;
    private boolean disposed;
    private boolean ttsReady;
    /**
     * Incremented on engine creation and on release, so an init callback carrying an older number
     * is ignored.
     */
    private int engineVersion;
    /**
     * Keeps utterance ids unique even within one request.
     */
    private int utteranceSequence;
    /**
     * Only progress callbacks whose id equals this value are acted on.
     */
    private String utterance;
    /**
     * Holds text that waits here until the engine finishes initialising.
     */
    private String pendingText;
    private String pendingLocale;
    /**
     * Chooses between "speaking_network" and "speaking" statuses.
     */
    private boolean voiceNetwork;

    private CoachSpeech() {}

    private static void enqueue(
            final String receiver,
            final long request,
            final String action,
            final String text,
            final String locale
    ) {
        // Only equality is checked, so any later call supersedes this one even if it carries a
        // smaller number.
        LATEST.set(request);
        MAIN.post(() -> {
            if (request != LATEST.get()) return;
            // A disposed or absent instance is replaced, so a call after dispose starts from a
            // fresh state.
            if (instance == null || instance.disposed) instance = new CoachSpeech();
            final CoachSpeech current = instance;
            // Every action runs begin first. "stop" has no branch of its own: its whole effect is
            // begin's cancellation of current work.
            current.begin(receiver, request);
            if ("speak".equals(action)) {
                current.speakInternal(text, locale);
            } else if ("listen".equals(action)) {
                current.listenInternal(locale);
            } else if ("settings".equals(action)) {
                // The settings action sends no status, and does nothing if no activity exists.
                final Context context = context();
                if (context != null) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName())
                    );
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if ("dispose".equals(action)) {
                // Clearing the instance makes the next call build a new one; release has already
                // nulled the receiver, so no event follows.
                current.release();
                instance = null;
            }
        });
    }

    public static void speak(
            final String receiver,
            final long request,
            final String text,
            final String locale
    ) {
        enqueue(receiver, request, "speak", text, locale);
    }

    public static void listen(
            final String receiver,
            final long request,
            final String locale
    ) {
        enqueue(receiver, request, "listen", null, locale);
    }

    public static void stop(final String receiver, final long request) {
        enqueue(receiver, request, "stop", null, null);
    }

    public static void dispose(final String receiver, final long request) {
        enqueue(receiver, request, "dispose", null, null);
    }

    public static void openSettings(final String receiver, final long request) {
        enqueue(receiver, request, "settings", null, null);
    }

    /**
     * Stopping the engine may trigger onStop, but cancelWork clears utterance first, so that
     * callback fails validUtterance and sends nothing.
     */
    private void begin(final String receiver, final long request) {
        this.receiver = receiver;
        this.request = request;
        cancelWork();
    }

    /**
     * A request counts only if the instance is live, the request matches this instance's own, and
     * it is still the newest enqueued.
     */
    private boolean current(final long request) {
        return !disposed && request == this.request && request == LATEST.get();
    }

    /**
     * Matching ignores case and accepts underscores: "EN_gb" becomes "en-gb" and selects en-US.
     * Null, empty or any other language, such as "fr", falls back to it-IT.
     */
    private static Locale locale(final String tag) {
        final String value = tag == null ? "" : tag.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (value.equals("en") || value.startsWith("en-")) return Locale.forLanguageTag("en-US");
        if (value.equals("pt") || value.startsWith("pt-")) return Locale.forLanguageTag("pt-BR");
        if (value.equals("es") || value.startsWith("es-")) return Locale.forLanguageTag("es-ES");
        return Locale.forLanguageTag("it-IT");
    }

    private static Context context() {
        final Activity activity = UnityPlayer.currentActivity;
        return activity == null ? null : activity.getApplicationContext();
    }

    /**
     * Example message: {"requestId":7,"kind":"status","code":"speaking"}. It is dropped when the
     * request is superseded or the receiver has been cleared.
     */
    private void send(final String kind, final String code, final String text) {
        if (!current(request) || receiver == null) return;
        try {
            final JSONObject object = new JSONObject();
            object.put("requestId", request);
            object.put("kind", kind);
            if (code != null) object.put("code", code);
            if (text != null) object.put("text", text);
            UnityPlayer.UnitySendMessage(receiver, "OnSpeechEvent", object.toString());
        } catch (final JSONException ignored) {}
    }

    private void status(final String code) {
        send("status", code, null);
    }

    /**
     * The field is cleared before cancelling, so a late callback from the old recognizer fails the
     * listener's recognizer == active check.
     */
    private void cancelRecognition() {
        final SpeechRecognizer old = recognizer;
        recognizer = null;
        if (old != null) {
            try { old.cancel(); } catch (final RuntimeException ignored) {}
            try { old.destroy(); } catch (final RuntimeException ignored) {}
        }
    }

    /**
     * Resets per-request work but keeps the TTS engine alive so a later speak can reuse it.
     */
    private void cancelWork() {
        utterance = null;
        pendingText = null;
        pendingLocale = null;
        chunks.clear();
        cancelRecognition();
        if (tts != null) try { tts.stop(); } catch (final RuntimeException ignored) {}
    }

    /**
     * Incrementing engineVersion turns any still-pending init callback into a no-op.
     */
    private void release() {
        disposed = true;
        engineVersion++;
        cancelWork();
        if (tts != null) try { tts.shutdown(); } catch (final RuntimeException ignored) {}
        tts = null;
        ttsReady = false;
        receiver = null;
    }

    private void listenInternal(final String locale) {
        final Context context = context();
        if (context == null) { status("recognition_unavailable"); return; }
        // Missing microphone permission is only reported as mic_denied; no permission request is
        // made here.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            status("mic_denied");
            return;
        }
        try {
            // On-device recognition needs API 31 or later. Otherwise the platform recognizer is
            // used, and its statuses carry the _network suffix.
            final boolean local = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
            if (!local && !SpeechRecognizer.isRecognitionAvailable(context)) {
                status("recognition_unavailable");
                return;
            }
            // The captured request keeps the listener tied to the call that started it.
            final long token = request;
            final String listening = local ? "listening" : "listening_network";
            final String processing = local ? "processing" : "processing_network";
            final SpeechRecognizer active = local
                    ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                    : SpeechRecognizer.createSpeechRecognizer(context);
            recognizer = active;
            active.setRecognitionListener(new RecognitionListener() {
                private boolean valid() { return current(token) && recognizer == active; }
                @Override public void onReadyForSpeech(final Bundle params) {
                    if (valid()) status(listening);
                }
                @Override public void onBeginningOfSpeech() { if (valid()) status(listening); }
                @Override public void onRmsChanged(final float rmsdB) {}
                @Override public void onBufferReceived(final byte[] buffer) {}
                @Override public void onEndOfSpeech() { if (valid()) status(processing); }
                @Override public void onError(final int error) {
                    if (!valid()) return;
                    cancelRecognition();
                    status(recognitionError(error));
                }
                @Override public void onResults(final Bundle bundle) {
                    if (!valid()) return;
                    // Only the first result counts. A null bundle, a missing or empty list, or
                    // blank text ends as recognition_no_match.
                    final ArrayList<String> values = bundle == null ? null
                            : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    final String text = values == null || values.isEmpty() || values.get(0) == null
                            ? "" : values.get(0).trim();
                    // Each recognizer is destroyed after one outcome, so every listen call creates
                    // a new one.
                    cancelRecognition();
                    if (text.isEmpty()) status("recognition_no_match");
                    else { send("transcript", null, text); status("transcript_ready"); }
                }
                @Override public void onPartialResults(final Bundle bundle) {}
                @Override public void onEvent(final int eventType, final Bundle params) {}
            });
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale(locale).toLanguageTag());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            // Sent before startListening so Unity sees the state at once; onReadyForSpeech repeats
            // it.
            status(listening);
            active.startListening(intent);
        } catch (final SecurityException missingPermission) {
            cancelRecognition();
            status("mic_denied");
        } catch (final RuntimeException failed) {
            cancelRecognition();
            status("recognition_unavailable");
        }
    }

    /**
     * Busy, server, client and any unlisted error code all map to recognition_error.
     */
    private static String recognitionError(final int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "recognition_network";
            case SpeechRecognizer.ERROR_NO_MATCH: return "recognition_no_match";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "recognition_timeout";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "mic_denied";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "recognition_language_missing";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_CLIENT:
            default: return "recognition_error";
        }
    }

    private void speakInternal(final String text, final String locale) {
        // Blank text reports "ready" without touching the engine.
        if (text == null || text.trim().isEmpty()) { status("ready"); return; }
        pendingText = text.trim();
        pendingLocale = locale;
        if (ttsReady) { startPendingSpeech(); return; }
        status("voice_loading");
        // A non-null engine that is not yet ready is still initialising. The newest text replaces
        // the older pending text and is spoken once init completes.
        if (tts != null) return;
        final Context context = context();
        if (context == null) { pendingText = null; status("voice_unavailable"); return; }
        final int version = ++engineVersion;
        try {
            // The init result is reposted so that all state is changed on the main thread.
            tts = new TextToSpeech(context, result -> MAIN.post(() -> {
                if (disposed || version != engineVersion) return;
                if (result != TextToSpeech.SUCCESS) {
                    if (tts != null) try { tts.shutdown(); } catch (final RuntimeException ignored) {}
                    tts = null;
                    // voice_unavailable is reported only if text was waiting; the next speak
                    // builds a fresh engine.
                    if (pendingText != null) { pendingText = null; status("voice_unavailable"); }
                    return;
                }
                try {
                    ttsReady = true;
                    tts.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    // Engine callbacks arrive on another thread, so each one reposts and checks
                    // the utterance id before acting.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(final String id) {
                            MAIN.post(() -> {
                                if (validUtterance(id)) status(voiceNetwork
                                        ? "speaking_network" : "speaking");
                            });
                        }
                        @Override public void onDone(final String id) {
                            MAIN.post(() -> {
                                if (!validUtterance(id)) return;
                                utterance = null;
                                // Finishing a chunk starts the next one; only the last chunk
                                // produces speech_done.
                                if (chunks.isEmpty()) status("speech_done"); else speakNext();
                            });
                        }
                        @Override public void onError(final String id) {
                            failed(id, TextToSpeech.ERROR);
                        }
                        @Override public void onError(final String id, final int error) {
                            failed(id, error);
                        }
                        @Override public void onStop(final String id, final boolean interrupted) {
                            MAIN.post(() -> {
                                if (!validUtterance(id)) return;
                                utterance = null;
                                chunks.clear();
                                status("stopped");
                            });
                        }
                    });
                    // Text queued by a request that is no longer current was already cleared by
                    // begin, so nothing is spoken for it.
                    if (current(request) && pendingText != null) startPendingSpeech();
                } catch (final RuntimeException failed) {
                    ttsReady = false;
                    utterance = null;
                    pendingText = null;
                    pendingLocale = null;
                    chunks.clear();
                    try { tts.shutdown(); } catch (final RuntimeException ignored) {}
                    tts = null;
                    status("voice_unavailable");
                }
            }));
        } catch (final RuntimeException failed) {
            pendingText = null;
            tts = null;
            status("voice_unavailable");
        }
    }

    private boolean validUtterance(final String id) {
        return current(request) && id != null && id.equals(utterance);
    }

    /**
     * ERROR_NOT_INSTALLED_YET maps to voice_language_missing; every other code maps to
     * voice_unavailable.
     */
    private void failed(final String id, final int error) {
        MAIN.post(() -> {
            if (!validUtterance(id)) return;
            utterance = null;
            chunks.clear();
            status(error == TextToSpeech.ERROR_NOT_INSTALLED_YET
                    ? "voice_language_missing" : "voice_unavailable");
        });
    }

    private void startPendingSpeech() {
        if (!current(request) || pendingText == null || !ttsReady) return;
        final String text = pendingText;
        final Locale requested = locale(pendingLocale);
        // Pending text is cleared before any work, so a failure below does not cause a retry.
        pendingText = null;
        pendingLocale = null;
        try {
            int language = tts.setLanguage(requested);
            if (language == TextToSpeech.LANG_MISSING_DATA
                    || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                status("voice_language_missing");
                return;
            }
            // Picks an installed offline voice in the requested language, preferring the requested
            // country. For pt-BR, the first pt voice is taken and then replaced once by a pt-BR
            // voice; after that, no other voice replaces it.
            Voice best = null;
            final Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (final Voice voice : voices) {
                    if (voice.isNetworkConnectionRequired()
                            || !voice.getLocale().getLanguage().equals(requested.getLanguage())
                            || (voice.getFeatures() != null
                            && voice.getFeatures().contains("notInstalled"))) continue;
                    if (best == null || (!best.getLocale().getCountry().equals(requested.getCountry())
                            && voice.getLocale().getCountry().equals(requested.getCountry()))) {
                        best = voice;
                    }
                }
            }
            if (best != null) tts.setVoice(best);
            final Voice selected = tts.getVoice();
            // When no voice can be read back, the speech is treated as network voice.
            voiceNetwork = selected == null || selected.isNetworkConnectionRequired();
            final int limit = TextToSpeech.getMaxSpeechInputLength();
            // Each chunk is at most limit characters. It breaks at the last space only if that
            // space lies past the window's midpoint, and it steps back one character so a
            // surrogate pair is not split. With limit 4000 and a space at 3990, the first chunk is
            // 0 to 3990 and the next starts there. Pieces are trimmed, and empty ones are dropped.
            for (int start = 0; start < text.length();) {
                int end = Math.min(text.length(), start + limit);
                if (end < text.length()) {
                    final int space = text.lastIndexOf(' ', end - 1);
                    if (space > limit / 2 + start) end = space;
                    if (Character.isHighSurrogate(text.charAt(end - 1))) end--;
                }
                final String piece = text.substring(start, end).trim();
                if (!piece.isEmpty()) chunks.add(piece);
                start = end;
            }
            status(voiceNetwork ? "speaking_network" : "speaking");
            speakNext();
        } catch (final RuntimeException failed) {
            chunks.clear();
            utterance = null;
            status("voice_unavailable");
        }
    }

    private void speakNext() {
        if (!current(request) || chunks.isEmpty()) return;
        // Ids look like "7:3", request 7's third utterance overall, so a stale id never matches.
        utterance = request + ":" + (++utteranceSequence);
        try {
            // QUEUE_FLUSH is used because the next chunk is sent only after onDone. A non-success
            // return or an exception clears the rest and reports voice_unavailable.
            if (tts.speak(chunks.removeFirst(), TextToSpeech.QUEUE_FLUSH, null, utterance)
                    == TextToSpeech.SUCCESS) return;
        } catch (final RuntimeException ignored) {}
        utterance = null;
        chunks.clear();
        status("voice_unavailable");
    }
}
