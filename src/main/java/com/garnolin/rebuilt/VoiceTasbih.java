/*
 * Counts how many times a chosen phrase is said, keyed by phrase and day in the owner's family
 * member record, from either button taps or speech recognition. render() builds and wires the
 * views. Voice mode runs start(), which chains recognition sessions through nextSession(); each
 * session ends in onResults or onError, and then recover() or scheduleRestart() posts the next one
 * on the main handler. A session number invalidates stale callbacks, and stop() advances it,
 * clears pending restarts and closes the recognizer input. Recognized text and the phrase both
 * pass through normalize() and are counted by repetitions().
 */
package com.garnolin.rebuilt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;

/** Counts spoken Arabic dhikr with the phone's speech recognizer, with a manual fallback. */
final class VoiceTasbih {
    /**
     * A narrow seam over the recognizer, so the session logic only starts and closes an input;
     * factory supplies one, and another factory can be assigned to the field.
     */
    interface Input {
        void start(Intent request, RecognitionListener listener);
        void close();
    }

    interface Factory {
        boolean available();
        Input create();
    }

    /**
     * Index-aligned with the first four entries of the chooser dialog in render(); the first entry
     * is the default phrase.
     */
    static final String[] PHRASES = {
            "\u0623\u064e\u0633\u0652\u062a\u064e\u063a\u0652\u0641\u0650\u0631\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u064e",
            "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
            "\u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650",
            "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f"
    };

    final MainActivity owner;
    final Handler handler = new Handler(Looper.getMainLooper());
    Factory factory;
    SpeechRecognizer recognizer;
    Input input;
    String phrase;
    TextView tally;
    TextView status;
    Button listen;
    boolean voiceMode;
    /**
     * active is true between start() and stop(). session is advanced by each nextSession, restart
     * and stop, and every callback compares its own token against it. accepted marks that the
     * current session has already handled a result or an error.
     */
    boolean active;
    boolean accepted;
    int session;
    /**
     * errors counts consecutive non-quiet failures for backoff and resets in start() and on any
     * result; retryDelay keeps the last delay chosen.
     */
    int errors;
    long retryDelay;

    VoiceTasbih(MainActivity owner) {
        this.owner = owner;
        factory = new Factory() {
            @Override public boolean available() {
                return SpeechRecognizer.isRecognitionAvailable(owner);
            }

            @Override public Input create() {
                // Stored in recognizer and also captured in speech, so close() can clear the field
                // and still destroy this instance.
                recognizer = SpeechRecognizer.createSpeechRecognizer(owner);
                final SpeechRecognizer speech = recognizer;
                return new Input() {
                    @Override public void start(Intent request, RecognitionListener listener) {
                        speech.setRecognitionListener(listener);
                        speech.startListening(request);
                    }

                    // Cancel then destroy releases the service; a later nextSession gets a fresh
                    // one through create().
                    @Override public void close() {
                        speech.cancel();
                        speech.destroy();
                        recognizer = null;
                    }
                };
            }
        };
    }

    /**
     * Includes today's date, so counts restart each day, and the normalized phrase, so phrases
     * that normalize alike share one count.
     */
    String key() {
        return "tasbih:" + LocalDate.now() + ":" + normalize(phrase);
    }

    int count() { return owner.family.member().optInt(key()); }

    /**
     * Clamps at zero, so Undo at 0 stays at 0 and Reset's add(-count()) lands exactly on 0; it
     * saves before reading the value back for the label.
     */
    void add(int amount) {
        FamilyStore.put(owner.family.member(), key(), Math.max(0, count() + amount));
        owner.family.save();
        tally.setText(Integer.toString(count()));
    }

    void render(LinearLayout root) {
        // phrase is read from prefs here, so a choice saved by select() takes effect the next time
        // render() runs.
        phrase = owner.prefs.getString("tasbihPhrase", PHRASES[0]);

        owner.label(root, "Tasbih counter", 22, MainActivity.TEXT);
        root.addView(owner.button(phrase, () -> new AlertDialog.Builder(owner)
                .setTitle("Choose dhikr")
                .setItems(new String[]{"Astaghfirullah", "Subhan Allah", "Alhamdulillah",
                        "Allahu Akbar", "Custom Arabic phrase"}, (dialog, which) -> {
                    // Any running session is stopped before the phrase changes.
                    stop();
                    if (which < 4) select(PHRASES[which]);
                    else {
                        EditText field = new EditText(owner);
                        field.setHint("Arabic phrase to recognize");
                        new AlertDialog.Builder(owner).setTitle("Custom dhikr").setView(field)
                                .setPositiveButton("Save", (d, b) -> {
                                    String fresh = field.getText().toString().trim();
                                    // Input that normalizes to nothing could never match, because
                                    // repetitions returns 0 for it, so it is not saved.
                                    if (!normalize(fresh).isEmpty()) select(fresh);
                                }).setNegativeButton("Cancel", null).show();
                    }
                }).show()));

        tally = owner.label(root, Integer.toString(count()), 64, MainActivity.GREEN);
        tally.setGravity(Gravity.CENTER);

        RadioGroup modes = new RadioGroup(owner);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton manual = new RadioButton(owner);
        RadioButton voice = new RadioButton(owner);
        manual.setText("Manual");
        voice.setText("Voice");
        manual.setId(View.generateViewId());
        voice.setId(View.generateViewId());
        modes.addView(manual);
        modes.addView(voice);
        manual.setChecked(true);
        root.addView(modes);

        root.addView(owner.button("+ Count", () -> add(1)));
        status = owner.label(root, "Manual mode · tap to count", 15, MainActivity.SECONDARY);
        listen = owner.button("Start listening", this::toggle);
        root.addView(listen);
        listen.setVisibility(View.GONE);

        owner.label(root, "Voice uses your phone's Arabic speech service, which may send audio online. Counts update after a short pause. Check the heard text; you can correct missed counts manually. This app does not save audio.", 13, MainActivity.SECONDARY);

        // Switching modes always stops listening; only voice mode shows the listen button.
        modes.setOnCheckedChangeListener((group, id) -> {
            stop();
            voiceMode = id == voice.getId();
            listen.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
            status.setText(voiceMode ? "Ready · say the selected Arabic phrase clearly" : "Manual mode · tap to count");
        });

        root.addView(owner.button("Undo one", () -> add(-1)));
        // Reset stops listening first, so a late result cannot add to the count after it reaches
        // zero.
        root.addView(owner.button("Reset this phrase", () -> new AlertDialog.Builder(owner)
                .setTitle("Reset today's count for this phrase?")
                .setPositiveButton("Reset", (d, b) -> { stop(); add(-count()); })
                .setNegativeButton("Cancel", null).show()));
    }

    void select(String value) {
        owner.prefs.edit().putString("tasbihPhrase", value).apply();
        owner.duas("Tasbih");
    }

    /**
     * Without the microphone permission it only requests it under code 91 and does not start in
     * this call.
     */
    void toggle() {
        if (active) stop();
        else if (owner.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            owner.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 91);
        } else start();
    }

    void start() {
        if (!voiceMode) return;
        if (!factory.available()) {
            status.setText("Speech recognition unavailable. Enable an Arabic speech service on this phone or use Manual.");
            return;
        }
        // Pauses the owner's service when it reports intended playback, before the microphone
        // opens.
        if (owner.service != null && owner.service.intendsPlayback()) owner.service.pause();
        active = true;
        errors = 0;
        listen.setText("Stop listening");
        listen.setKeepScreenOn(true);
        nextSession();
    }

    void nextSession() {
        if (!active) return;
        // Each session gets its own token: valid() ignores callbacks from an older session or
        // after stop(), and accepted lets only the first of onResults or onError act.
        final int token = ++session;
        accepted = false;
        RecognitionListener listener = new RecognitionListener() {
            boolean valid() { return active && session == token; }
            @Override public void onReadyForSpeech(Bundle params) {
                if (valid()) status.setText("Listening… say " + phrase);
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {
                if (valid()) status.setText("Recognizing…");
            }
            @Override public void onEvent(int eventType, Bundle params) {}
            @Override public void onPartialResults(Bundle params) {
                if (!valid()) return;
                ArrayList<String> values = params.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values != null && !values.isEmpty()) status.setText("Hearing: " + values.get(0));
            }
            @Override public void onResults(Bundle results) {
                if (!valid() || accepted) return;
                accepted = true;
                errors = 0;
                ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String best = values == null || values.isEmpty() ? "" : values.get(0);
                // Every repetition in one utterance counts, and zero matches still goes through
                // add(0); heard text that normalizes to the phrase twice adds 2.
                int amount = repetitions(best, phrase);
                add(amount);
                status.setText("Heard: " + best + " · +" + amount);
                // Restarts after 650 ms and reuses the same input, since nothing failed.
                scheduleRestart(token, 650, false);
            }
            @Override public void onError(int error) {
                if (!valid() || accepted) return;
                accepted = true;
                recover(error, token);
            }
        };
        Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        request.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Saudi Arabic and a single best result; partial results only update the Hearing
        // status text.
        request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-SA");
        request.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        request.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            if (input == null) input = factory.create();
            input.start(request, listener);
        } catch (SecurityException denied) {
            stop();
            status.setText("Microphone access is unavailable. Allow microphone permission in Android settings.");
        } catch (RuntimeException busy) {
            // Any other start failure, such as a busy recognizer, is treated as a server
            // disconnect, so recover() reconnects with backoff.
            accepted = true;
            recover(SpeechRecognizer.ERROR_SERVER_DISCONNECTED, token);
        }
    }

    /**
     * Errors outside this set end listening in recover().
     */
    static boolean retryable(int error) {
        return error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                || error == SpeechRecognizer.ERROR_SERVER
                || error == SpeechRecognizer.ERROR_NETWORK
                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                || error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS;
    }

    void recover(int error, int token) {
        if (!active || session != token) return;
        if (!retryable(error)) {
            stop();
            status.setText(error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    ? "Arabic recognition is unavailable. Enable/download Arabic in your phone's speech settings, then retry."
                    : "Microphone or speech settings need attention (" + error + "). Check permissions and restart listening.");
            return;
        }
        // Quiet outcomes (timeout, no match) retry after 800 ms without counting as failures or
        // reopening the input. Other errors raise errors and back off at 1.5 s, then 3, 6 and 12
        // s, then 24 s from the fifth failure on, because the shift is capped at 4.
        // Too-many-requests always waits 30 s.
        boolean quiet = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_NO_MATCH;
        if (!quiet) errors++;
        long delay = quiet ? 800
                : error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ? 30_000
                : Math.min(30_000, 1_500L << Math.min(errors - 1, 4));
        retryDelay = delay;
        status.setText(quiet ? "No phrase recognized · listening again…"
                : "Speech connection interrupted · reconnecting in " + delay / 1000.0
                + "s. Count saved. Wait for Listening before continuing.");
        // Non-quiet errors reconnect, closing the input so the next session builds a new one.
        scheduleRestart(token, delay, !quiet);
    }

    void scheduleRestart(final int token, long delay, final boolean reconnect) {
        handler.postDelayed(() -> {
            if (!active || session != token) return;
            // Invalidates the replaced session's token before the new session takes its own.
            session++;
            if (reconnect) closeInput();
            nextSession();
        }, delay);
    }

    void closeInput() {
        if (input != null) {
            Input old = input;
            // The field is cleared before close(), so a close that throws still leaves no stale
            // input; its exceptions are ignored.
            input = null;
            try { old.close(); } catch (RuntimeException ignored) {}
        }
    }

    void stop() {
        active = false;
        session++;
        // Drops pending restarts; together with the session bump, any late callbacks or posts do
        // nothing.
        handler.removeCallbacksAndMessages(null);
        closeInput();
        // stop() can run before render() has built these views, so each one is null-checked.
        if (listen != null) listen.setText("Start listening");
        if (listen != null) listen.setKeepScreenOn(false);
        if (status != null) status.setText("Listening stopped");
    }

    /**
     * Lowercases with the root locale, strips characters in the listed ranges, folds several code
     * points into one, then removes every non-letter, so spaces and punctuation do not affect
     * matching.
     */
    static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\u0610-\\u061a\\u064b-\\u065f\\u0670\\u06d6-\\u06ed\u0640]", "")
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0671', '\u0627')
                .replace('\u06a9', '\u0643').replace('\u06cc', '\u064a')
                .replaceAll("[^\\p{L}]", "");
    }

    static int repetitions(String heard, String phrase) {
        String spoken = normalize(heard);
        String needle = normalize(phrase);
        // With an empty needle, indexOf would match at the same index forever because at += 0, so
        // it returns 0 instead.
        if (needle.isEmpty()) return 0;
        int count = 0;
        // Counts non-overlapping matches because at jumps past each hit: needle aa counts 2 in
        // aaaa and 1 in aaa.
        for (int at = 0; (at = spoken.indexOf(needle, at)) >= 0; at += needle.length()) count++;
        return count;
    }
}
