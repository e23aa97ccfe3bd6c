/*
 * Runs AudioRepository and RecitationService against a local HTTPS AudioServer on port 443 that
 * serves two bundled MP3s under the reciter's remote path. Files there are named by ayah number
 * counted through the whole Quran, so 1.mp3 is 1:1, played as the bismillah, and 8.mp3 is 2:1,
 * after al-Fatiha's seven ayahs. 9.mp3 (2:2) exists only in the oversize test, and 2:3 and 2:4
 * have no file. The tests check request counts, the SHA-256 sidecar, cache reuse and the refusal
 * of oversized or short downloads.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.AudioServer;

/** Downloads through the stand-in audio server (stubs/), which the test JVM reaches by name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MpegDuration.class)
public class DownloadTest {
    /**
     * Server path for the reciter's files; the names under it are global ayah numbers.
     */
    static final String CLOUD = "quran/audio/128/ar.mahermuaiqly/";
    Path root;
    AudioServer server;
    /**
     * Field initialisers run for each test instance, so each test launches its own activity and
     * service.
     */
    MainActivity app = App.launch();
    final Reciters.Reciter maher = Reciters.find("maher");

    void serve(String path, Path from) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.copy(from, file);
    }

    @Before public void start() throws Exception {
        root = Files.createTempDirectory("audio");
        // The bundled assets 001001 and 001002 are served as global ayahs 1 and 8.
        serve(CLOUD + "1.mp3", Paths.get("src/main/assets/audio/001001.mp3"));
        serve(CLOUD + "8.mp3", Paths.get("src/main/assets/audio/001002.mp3"));
        server = new AudioServer(root, 443);
    }

    @After public void stop() throws IOException {
        server.close();
        // Only 9.mp3, which the oversize test creates, is removed; the temp directory stays.
        Files.deleteIfExists(root.resolve(CLOUD + "9.mp3"));
    }

    @Test public void cloudAyahDownloadsIsCheckedRecordedPlayedAndThenServedFromTheCache() throws Exception {
        File directory = new File(app.getFilesDir(), "recitations/maher-cloud");
        // Durations let the shadow player prepare the cached bismillah and ayah files.
        App.playable(new File(directory, "001001.mp3"), 3000);
        App.playable(new File(directory, "002001.mp3"), 3000);
        RecitationService service = App.service;
        service.repeat = true;
        service.selectReciter(maher);
        service.play(2, 1);
        App.waitFor(() -> service.state == RecitationService.State.PLAYING && service.playingBismillah);
        // Advancing by 3000 ms, the bismillah's registered length, lets the service move on to 2:1
        // by itself.
        App.advance(3000);
        App.waitFor(() -> service.state == RecitationService.State.PLAYING && !service.playingBismillah);
        // One request for the bismillah and one for 2:1.
        assertEquals(2, server.requests.get());
        File ayah = new File(directory, "002001.mp3");
        // The sidecar holds the same hash string that AudioRepository.hash computes for the cached
        // file.
        assertEquals(AudioRepository.hash(ayah, "SHA-256"), new String(Files.readAllBytes(new File(directory, "002001.mp3.sha256").toPath())));
        service.play(2, 1);
        App.waitFor(() -> service.state == RecitationService.State.PLAYING);
        // Still two: the replay comes from the cache with no new request.
        assertEquals(2, server.requests.get());
        service.play(2, 3);
        // 2:3 maps to 10.mp3, which the server lacks, so the 404 puts the service into ERROR.
        App.waitFor(() -> service.state == RecitationService.State.ERROR);
        assertTrue(service.error.startsWith("Audio unavailable. Check your connection or storage, then Retry. Audio server returned 404"));
        app.showPlayer();
        // The player shows Retry only in the ERROR state.
        assertEquals(View.VISIBLE, app.retryButton.getVisibility());
    }

    @Test public void aCachedFileIsReusedOnlyWhileItsHashMatches() throws Exception {
        AudioRepository audio = new AudioRepository(app, app.quran, maher);
        File file = audio.get(2, 1);
        assertEquals(file, audio.get(2, 1));
        assertEquals(1, server.requests.get());
        // Overwrites one byte at offset 100 so the stored hash no longer matches.
        try (RandomAccessFile changed = new RandomAccessFile(file, "rw")) { changed.seek(100); changed.write(0); }
        audio.get(2, 1);
        assertEquals(2, server.requests.get());
        // The downloaded file is the server's copy again, at its full length.
        assertEquals(Files.size(root.resolve(CLOUD + "8.mp3")), file.length());
    }

    @Test public void oversizedDownloadsAndWrongLengthsAreRefused() throws Exception {
        // One byte past 32 MiB, which the repository is expected to refuse for 2:2.
        try (RandomAccessFile large = new RandomAccessFile(root.resolve(CLOUD + "9.mp3").toFile(), "rw")) { large.setLength(32 * 1024 * 1024 + 1); }
        AudioRepository audio = new AudioRepository(app, app.quran, maher);
        assertEquals("Audio file exceeds size limit", assertThrows(IOException.class, () -> audio.get(2, 2)).getMessage());
        // Port 443 is freed so a second server can claim it.
        server.close();
        HttpsServer lying = AudioServer.create(443);
        lying.createContext("/", exchange -> {
            // The header promises 5000 bytes, but only 100 are written.
            exchange.getResponseHeaders().set("Content-Length", "5000");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) { out.write(new byte[100]); }
        });
        lying.start();
        try {
            assertEquals("Incomplete audio download", assertThrows(IOException.class, () -> audio.get(2, 4)).getMessage());
        } finally { lying.stop(0); }
        // Neither failed download leaves a file starting with 002 in the cache directory.
        assertEquals(0, new File(app.getFilesDir(), "recitations/maher-cloud").list((dir, name) -> name.startsWith("002")).length);
    }
}
