/*
 * Tests memorisation lessons: adding ayah ranges through the form, learning ayah by ayah for 10
 * points each, and spaced review whose interval doubles up to 60 days and drops to 1 on failure.
 * It also checks that overlapping ranges are refused and that RecordActivity records a take, saves
 * it and plays it back. The lesson form is found through the "Add lesson" button's parent: child 1
 * holds the three number fields and child 2 the message line.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HifzTest {
    MainActivity app = App.launch();

    LinearLayout page() { return (LinearLayout) App.find(app.getWindow().getDecorView(), "Add lesson").getParent(); }

    /**
     * Values go in as surah, first ayah and last ayah, and at least three must be given.
     */
    void add(String... values) {
        for (int i = 0; i < 3; i++) ((EditText) ((LinearLayout) page().getChildAt(1)).getChildAt(i)).setText(values[i]);
        App.click(app, "Add lesson");
    }

    String message() { return ((TextView) page().getChildAt(2)).getText().toString(); }

    /**
     * An incomplete range is refused. Two Learn clicks on 1:1-7 move next to 3 and give 20 points.
     * 1:5-9 overlaps 1:1-7 and is refused, leaving one lesson. A good review sets the interval to
     * 2, and Listen starts the service at the next ayah, 3.
     */
    @Test public void lessonsAreAddedLearnedReviewedAndListenedTo() {
        app.show(2);
        add("1", "1", "");
        assertEquals("Enter the surah, first ayah and last ayah.", message());
        add("1", "1", "7");
        App.click(app, "Learn");
        App.click(app, "Learn");
        assertEquals(3, app.family.lessons().optJSONObject(0).optInt("next"));
        assertEquals(20, app.family.points());
        assertTrue(App.find(app.getWindow().getDecorView(), "1:1-7 · next ayah 3") != null);
        assertTrue(App.find(app.getWindow().getDecorView(), "me · 2 ayahs memorised") != null);
        add("1", "5", "9");
        assertEquals("This range overlaps an existing lesson.", message());
        assertEquals(1, app.family.lessons().length());
        App.click(app, "Review: good");
        assertEquals(2, app.family.lessons().optJSONObject(0).optInt("interval"));
        App.click(app, "Listen");
        assertEquals(3, App.service.ayah);
    }

    @Test public void reviewDoublesUpToSixtyDaysAndResetsOnFailureAndLearningStopsAfterTheEnd() {
        app.family.addLesson(112, 1, 2);
        JSONObject lesson = app.family.lessons().optJSONObject(0);
        // A good review doubles the interval: 2, 4, 8, 16 and 32, then 64 is capped at 60 and
        // stays there.
        int[] intervals = {2, 4, 8, 16, 32, 60, 60};
        for (int interval : intervals) {
            app.family.review(lesson, true);
            assertEquals(interval, lesson.optInt("interval"));
        }
        app.family.review(lesson, false);
        assertEquals(1, lesson.optInt("interval"));
        int points = app.family.points();
        // Lesson 112:1-2 has only two ayahs, so three Learn calls stop next at 3, one past the
        // end, and credit 20 points rather than 30.
        for (int i = 0; i < 3; i++) app.family.learn(lesson);
        assertEquals(3, lesson.optInt("next"));
        assertEquals(points + 20, app.family.points());
        assertEquals(2, app.family.memorized());
    }

    @Test public void practiceRecordsSavesAndPlaysBackTheLastTake() throws Exception {
        app.show(2);
        App.click(app, "Recitation practice");
        assertEquals(RecordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordActivity practice = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertFalse(practice.listen.isEnabled());
        // The first click starts recording into practice.temp, and the button becomes the
        // stop-and-save action.
        practice.record.performClick();
        assertEquals("Stop and save", practice.record.getText().toString());
        // A packaged MP3 is written over the temp file while recording, so saving has playable
        // audio to keep.
        Files.write(practice.temp.toPath(), Files.readAllBytes(new File("src/main/assets/audio/001001.mp3").toPath()));
        practice.record.performClick();
        assertEquals("Saved on this device. Listen and assess your recitation.", practice.status.getText().toString());
        assertTrue(practice.listen.isEnabled());
        App.playable(practice.file, 2000);
        // Listen is enabled only once a take has been saved, and while playing it becomes the stop
        // action.
        practice.listen.performClick();
        assertEquals("Stop listening", practice.listen.getText().toString());
    }
}
