/*
 * Tests the duas and tasbih screens on a launched MainActivity under Robolectric. It covers adhkar
 * points, the manual counter and phrase picker, voice counting fed by a fake recognizer, and the
 * normalising, repetition and error-recovery rules of VoiceTasbih. The voice test replaces the
 * tasbih's factory before opening the Tasbih page, and the listeners that factory's inputs receive
 * are the way results are delivered back.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DuasTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly launched activity.
     */
    MainActivity app = App.launch();
    /**
     * Holds each listener the fake Input is started with, in order, so the voice test can push
     * recognition results into the first session by hand.
     */
    final List<RecognitionListener> sessions = new ArrayList<>();

    /**
     * The counter is compared as text, so the assertions expect strings such as "2".
     */
    String tally() { return app.tasbih.tally.getText().toString(); }

    /**
     * Both the phrase picker and the custom-phrase editor are reached through the most recent
     * dialog.
     */
    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Morning adhkar give 2 points once. A second attempt the same day, through the button or a
     * direct markDua call, leaves the total at 2. Evening adhkar are a separate entry and bring
     * the total to 4.
     */
    @Test public void morningAdhkarGiveTwoPointsOnceADay() {
        app.show(3);
        assertTrue(App.find(app.getWindow().getDecorView(), "2:255  Allah - there is no deity except Him") != null);
        App.click(app, "Done");
        assertEquals(2, app.family.points());
        assertTrue(app.family.duaDone("morning", "Morning adhkar"));
        App.click(app, "Done today");
        // Calling the model directly checks that the once-a-day rule lives in the family data, not
        // only in the button's state.
        app.family.markDua("morning", "Morning adhkar");
        assertEquals(2, app.family.points());
        App.click(app, "Evening");
        App.click(app, "Done");
        assertEquals(4, app.family.points());
    }

    /**
     * Three counts minus one undo leave 2. Picking list item 1 saves that phrase under
     * tasbihPhrase and resets the tally to 0. Item 4 opens a text editor: "123 !" is not saved and
     * the old phrase stays, while Arabic text is saved exactly as typed.
     */
    @Test public void tasbihCountsUndoesAndChoosesPhrases() {
        app.duas("Tasbih");
        for (int i = 0; i < 3; i++) App.click(app, "+ Count");
        App.click(app, "Undo one");
        assertEquals("2", tally());
        // The phrase button shows the current phrase, so its label is the text clicked to open the
        // picker.
        App.click(app, VoiceTasbih.PHRASES[0]);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(VoiceTasbih.PHRASES[1], app.prefs.getString("tasbihPhrase", ""));
        assertEquals("0", tally());
        App.click(app, VoiceTasbih.PHRASES[1]);
        shadowOf(dialog()).clickOnItem(4);
        ((EditText) shadowOf(dialog()).getView()).setText("123 !");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(VoiceTasbih.PHRASES[1], app.prefs.getString("tasbihPhrase", ""));
        App.click(app, VoiceTasbih.PHRASES[1]);
        shadowOf(dialog()).clickOnItem(4);
        ((EditText) shadowOf(dialog()).getView()).setText("لا إله إلا الله");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("لا إله إلا الله", app.prefs.getString("tasbihPhrase", ""));
    }

    @Test public void voiceModeAsksForTheMicrophoneThenCountsTheRecognisedPhrase() {
        // The fake factory always reports recognition as available and records each listener
        // instead of listening, so no real recognizer is used.
        app.tasbih.factory = new VoiceTasbih.Factory() {
            @Override public boolean available() { return true; }
            @Override public VoiceTasbih.Input create() {
                return new VoiceTasbih.Input() {
                    @Override public void start(Intent request, RecognitionListener listener) { sessions.add(listener); }
                    @Override public void close() {}
                };
            }
        };
        app.duas("Tasbih");
        App.<RadioButton>find(app.getWindow().getDecorView(), "Voice").performClick();
        App.click(app, "Start listening");
        // The first start asks for the microphone with request code 91, and both results below are
        // delivered with that same code.
        assertEquals(91, shadowOf(app).getLastRequestedPermission().requestCode);
        app.onRequestPermissionsResult(91, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone permission was denied. Use Manual counting.", app.tasbih.status.getText().toString());
        // The permission is granted in the shadow application before the granted callback, so a
        // fresh permission check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(91, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(app.tasbih.active);
        Bundle heard = new Bundle();
        // A single result that contains the phrase twice must count as 2, not 1.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("استغفر الله استغفر الله")));
        sessions.get(0).onResults(heard);
        assertEquals("2", tally());
        // Moving to another tab must end an active listening session.
        app.show(0);
        assertFalse(app.tasbih.active);
    }

    /**
     * normalize lowercases the text and drops spaces, digits and punctuation, and PHRASES[0]
     * normalises to the same key as the plain spelling. The second half drives recover directly
     * and checks the delay chosen for each error code.
     */
    @Test public void normalizeRepetitionsAndRecoveryRules() {
        assertEquals("abc", VoiceTasbih.normalize("Ab c1!"));
        assertEquals(VoiceTasbih.normalize("استغفر الله"), VoiceTasbih.normalize(VoiceTasbih.PHRASES[0]));
        assertEquals(2, VoiceTasbih.repetitions("abab", "ab"));
        // "aaa" holds "aa" only once, so matches are counted without overlap.
        assertEquals(1, VoiceTasbih.repetitions("aaa", "aa"));
        assertEquals(0, VoiceTasbih.repetitions("abc", "!"));
        app.duas("Tasbih");
        VoiceTasbih tasbih = app.tasbih;
        // The flags are set by hand so recover behaves as if listening were running, without any
        // recognizer.
        tasbih.voiceMode = true;
        tasbih.active = true;
        // Each network error doubles the delay from 1500 ms, and it stays capped at 24000 after
        // the fifth error.
        long[] backOff = {1500, 3000, 6000, 12000, 24000, 24000};
        for (long delay : backOff) {
            tasbih.recover(SpeechRecognizer.ERROR_NETWORK, tasbih.session);
            assertEquals(delay, tasbih.retryDelay);
        }
        // A no-match error uses a fixed 800 ms instead of continuing the doubling.
        tasbih.recover(SpeechRecognizer.ERROR_NO_MATCH, tasbih.session);
        assertEquals(800, tasbih.retryDelay);
        tasbih.recover(SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, tasbih.session);
        assertEquals(30000, tasbih.retryDelay);
        // An unsupported language is final: listening stops and the status explains why.
        tasbih.recover(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, tasbih.session);
        assertFalse(tasbih.active);
        assertTrue(tasbih.status.getText().toString().startsWith("Arabic recognition is unavailable."));
    }
}
