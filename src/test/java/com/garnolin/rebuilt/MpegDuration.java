/*
 * Replaces MediaMetadataRetriever under Robolectric. setDataSource only remembers the path, and
 * extractMetadata reads the whole file, skips a leading ID3v2 tag, then walks consecutive frame
 * headers and adds up each frame's play time. The walk stops at the first bytes that are not a
 * usable header, so trailing data is ignored.
 */
package com.garnolin.rebuilt;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for MediaMetadataRetriever: reads the duration of an MPEG audio layer III file
 * from its frame headers, as a device's decoder would; anything else has no duration.
 */
@Implements(MediaMetadataRetriever.class)
public class MpegDuration {
    /**
     * Bitrates in kbps indexed by the header's 4-bit field; row 0 serves version 3 frames and row
     * 1 all others.
     */
    static final int[][] BITRATES = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * Sample rates by version field and rate index; version 1 has no row and is rejected before
     * any lookup.
     */
    static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
    String path;

    @Implementation protected void setDataSource(String path) { this.path = path; }

    @Implementation protected void release() {}

    @Implementation protected String extractMetadata(int key) throws IOException {
        byte[] b = Files.readAllBytes(Paths.get(path));
        // The ID3v2 size is 28 bits made from the low 7 bits of four bytes, plus the 10-byte tag
        // header; without a tag the scan starts at 0.
        int at = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 127) << 21 | (b[7] & 127) << 14 | (b[8] & 127) << 7 | b[9] & 127) : 0;
        double seconds = 0;
        while (at + 4 <= b.length && (b[at] & 255) == 255 && (b[at + 1] & 0xE6) == 0xE2) {
            int version = (b[at + 1] >> 3) & 3, bitrate = (b[at + 2] >> 4) & 15, rate = (b[at + 2] >> 2) & 3;
            // Reserved or free-format values end the walk, so the duration covers only the frames
            // read so far.
            if (version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) break;
            int hz = RATES[version][rate], samples = version == 3 ? 1152 : 576;
            // Frame bytes are samples/8 × kbps × 1000 / hz plus the padding bit, multiplied before
            // dividing. For example, 128 kbps at 44100 Hz gives 144 × 128000 / 44100 = 417, or 418
            // when padded.
            at += samples / 8 * BITRATES[version == 3 ? 0 : 1][bitrate] * 1000 / hz + ((b[at + 2] >> 1) & 1);
            seconds += (double) samples / hz;
        }
        // Returns null for any other key or when no frame was read; otherwise the duration is in
        // rounded milliseconds.
        return key == MediaMetadataRetriever.METADATA_KEY_DURATION && seconds > 0 ? Long.toString(Math.round(seconds * 1000)) : null;
    }
}
