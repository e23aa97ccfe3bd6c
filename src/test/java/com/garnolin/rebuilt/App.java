/*
 * Starts MainActivity under Robolectric the way a launcher would, with a real RecitationService
 * instance handed to the activity's bindService. Its helpers drive the main looper, find and click
 * views by their text, register playable audio and save screenshots. launch must come first,
 * because it fills the static service that tests then control directly, and each launch replaces
 * that service.
 */
package com.garnolin.rebuilt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: launches MainActivity as the launcher does, with RecitationService bound to it. */
final class App {
    /**
     * Shared by all tests in the JVM and set anew by each launch.
     */
    static RecitationService service;

    static MainActivity launch(android.os.Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and registered for its component before the activity starts, so
        // the bindService call in onCreate connects to this same instance.
        service = Robolectric.buildService(RecitationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecitationService.class), service.onBind(null));
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        if (extras != null) start.putExtras(extras);
        // setup drives the activity through create, start and resume, and idle then delivers the
        // binding and any posted work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        idle();
        return controller.get();
    }

    static MainActivity launch() { return launch(null); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void advance(int milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

    /** Lets the service's fetch thread and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus an idle, about five seconds of sleeping in all,
        // before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The host's part: the player knows the file's length, as a device would after decoding. */
    static void playable(File file, int milliseconds) {
        // Registers a duration in milliseconds with no preparation delay, keyed by the file's
        // absolute path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
    }

    /** The first view whose text starts with the prefix, searched depth first. */
    static <T extends TextView> T find(View root, String prefix) {
        // The cast is unchecked: a caller asking for a type other than the found view's fails with
        // ClassCastException.
        if (root instanceof TextView view && view.getText().toString().startsWith(prefix)) return (T) view;
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static void click(MainActivity activity, String prefix) {
        TextView view = find(activity.getWindow().getDecorView(), prefix);
        if (view == null) throw new AssertionError("no view " + prefix);
        // idle runs whatever the click posted before the caller checks the result.
        view.performClick();
        idle();
    }

    static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window, because createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes to target/screens relative to the working directory, creating it if needed.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
