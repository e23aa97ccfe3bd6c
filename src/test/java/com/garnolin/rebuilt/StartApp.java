/*
 * Copies surah 1's seven packaged MP3s into a tree served by AudioServer on port 443, launches the
 * app, then captures each tab, the reader with each translation setting, the tasbih page and the
 * player. Config fixes a 411 by 891 dp xxhdpi screen and installs MpegDuration so audio files
 * report a duration.
 */
package com.garnolin.rebuilt;

import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.AudioServer;

/**
 * The start command (README): opens the app under Robolectric with the stand-in audio server and
 * writes a PNG of each tab and of the player under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = MpegDuration.class)
public class StartApp {
    @Test public void start() throws Exception {
        Path root = Paths.get("target/stub-audio");
        for (int ayah = 1; ayah <= 7; ayah++) {
            // Files are renamed to plain ayah numbers under the path the server exposes.
            Path file = root.resolve(String.format("quran/audio/128/ar.mahermuaiqly/%d.mp3", ayah));
            Files.createDirectories(file.getParent());
            // REPLACE_EXISTING lets the command run again over files left by an earlier run.
            Files.copy(Paths.get(String.format("src/main/assets/audio/00100%d.mp3", ayah)), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // try-with-resources closes the server after the screenshots, even when one fails.
        try (AudioServer server = new AudioServer(root, 443)) {
            MainActivity app = App.launch();
            for (int tab = 0; tab < MainActivity.TABS.length; tab++) {
                app.show(tab);
                // Idling before each capture lets the page's pending layout and loading finish.
                App.idle();
                App.screenshot(app, tab + "-" + MainActivity.TABS[tab]);
            }
            app.openReader(2, 1);
            App.idle();
            App.screenshot(app, "1-Reader");
            // Each call moves one step, from off to English to Urdu, matching the reader's cycle.
            app.nextTranslation();
            App.idle();
            App.screenshot(app, "1-Reader-English");
            app.nextTranslation();
            App.idle();
            App.screenshot(app, "1-Reader-Urdu");
            app.duas("Tasbih");
            App.idle();
            App.screenshot(app, "3-Tasbih");
            Bundle open = new Bundle();
            open.putBoolean("openPlayer", true);
            // A second launch with openPlayer=true opens straight on the player for the last
            // screenshot.
            app = App.launch(open);
            App.screenshot(app, "5-Player");
        }
    }
}
