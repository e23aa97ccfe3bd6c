/*
 * Checks QuranRepository against the packaged assets: surah and ayah counts, names, page lookups
 * both ways, and an audio hash that matches AudioRepository's data. It also rebuilds the packaged
 * resources with one changed bit in the Quran text and expects the constructor to refuse them with
 * an IOException and a fixed message.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuranDataTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void repositoryLoadsTheWholePackagedQuran() throws Exception {
        QuranRepository quran = new QuranRepository(context);
        assertEquals(114, quran.surahs.size());
        int ayahs = 0;
        for (QuranRepository.Surah surah : quran.surahs) ayahs += surah.count;
        assertEquals(6236, ayahs);
        assertEquals("Al-Baqarah", quran.surah(2).name);
        // 1:7 is on page 1, 3:1 on page 50 and 114:6 on page 604; firstOnPage reverses this and
        // gives null past the last page.
        assertEquals(1, quran.page(1, 7));
        assertEquals(50, quran.page(3, 1));
        assertEquals(604, quran.page(114, 6));
        assertArrayEquals(new int[]{2, 6}, quran.firstOnPage(3));
        assertEquals(null, quran.firstOnPage(605));
        // The stored hash for 1:1 must equal the hash of the audio AudioRepository returns for it.
        assertEquals(AudioRepository.hash(new AudioRepository(context, quran).get(1, 1)), quran.audioHash(1, 1));
    }

    @Test public void aChangedAssetIsRefused() throws Exception {
        File apk = File.createTempFile("tampered", ".apk");
        try (ZipFile original = new ZipFile("target/resources.ap_"); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Enumeration<? extends ZipEntry> entries = original.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                byte[] data = original.getInputStream(entry).readAllBytes();
                // Flipping the lowest bit of the second-to-last byte keeps the file length the
                // same, so only a content check can notice the change.
                if (entry.getName().equals("assets/quran/quran-uthmani.txt")) data[data.length - 2] ^= 1;
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        // The tampered package is served through a ContextWrapper, so the repository reads the
        // changed text while every other context call reaches the application.
        AssetManager tampered = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context wrapped = new ContextWrapper(context) {
            @Override public AssetManager getAssets() { return tampered; }
        };
        IOException refused = assertThrows(IOException.class, () -> new QuranRepository(wrapped));
        assertEquals("Quran integrity check failed", refused.getMessage());
        // assertTrue also confirms the temporary package still existed when it was deleted.
        assertTrue(Files.deleteIfExists(apk.toPath()));
    }
}
