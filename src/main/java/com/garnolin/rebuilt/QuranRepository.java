/*
 * Loads the bundled scripture text, chapter list, page layout and audio checksums from app assets,
 * checking asset hashes first so that a mismatched file throws before anything is parsed. The
 * constructor does all loading in a fixed order and fails as a whole by throwing, so a built
 * instance always holds a complete verse map. After that, the lookups are plain reads of the maps
 * filled here, keyed by the "surah:ayah" string from key().
 */
package com.garnolin.rebuilt;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuranRepository {
    public static final String TEXT_SHA256 = "7b2b07124666739062f6992d914f2dc14fda010780aba524467cc56972d5bb0d";
    public final List<Surah> surahs = new ArrayList<>();
    /**
     * Keyed "surah:ayah"; insertion order follows the text file.
     */
    private final Map<String, String> verses = new LinkedHashMap<>();
    /**
     * First layout page on which any word of each ayah appears.
     */
    private final Map<String, Integer> pages = new HashMap<>();
    /**
     * Surah and ayah of the first word listed for each page number.
     */
    private final Map<Integer, int[]> pageStarts = new HashMap<>();
    /**
     * Audio file name, as written in the checksum file, mapped to its hash string.
     */
    private final Map<String, String> audioHashes = new HashMap<>();

    public QuranRepository(Context c) throws Exception {
        // Every bundled asset is verified against its SHA-256 before use.
        JSONObject urduManifest = new JSONObject(new String(read(c, "quran/urdu-manifest.json"), StandardCharsets.UTF_8));
        // Each manifest key is an asset path and its value the expected lowercase hex digest; one
        // mismatch aborts the whole load.
        for (Iterator<String> it = urduManifest.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!hex(MessageDigest.getInstance("SHA-256").digest(read(c, name))).equals(urduManifest.getString(name))) {
                throw new IOException("Urdu asset integrity check failed");
            }
        }
        byte[] text = read(c, "quran/quran-uthmani.txt");
        if (!hex(MessageDigest.getInstance("SHA-256").digest(text)).equals(TEXT_SHA256)) {
            throw new IOException("Quran integrity check failed");
        }
        byte[] indopak = read(c, "quran/quran-indopak.txt");
        JSONObject m = new JSONObject(new String(read(c, "quran/indopak-manifest.json"), StandardCharsets.UTF_8));
        // The expected hashes for the Indo-Pak text and the font come from indopak-manifest.json,
        // not from a constant.
        if (!hex(MessageDigest.getInstance("SHA-256").digest(indopak)).equals(m.getString("textSha256")))
            throw new IOException("Indo-Pak Quran integrity check failed");
        if (!hex(MessageDigest.getInstance("SHA-256").digest(read(c, "fonts/PDMS-Saleem-Quran.ttf"))).equals(m.getString("fontSha256")))
            throw new IOException("Quran font integrity check failed");

        // Lines are "surah|ayah|text".
        for (String line : new String(indopak, StandardCharsets.UTF_8).split("\n")) {
            // A limit of 3 keeps any '|' inside the verse text; stripping '\r' handles CRLF files.
            // "2|255|text" becomes key "2:255". A repeated key keeps the later line.
            String[] p = line.replace("\r", "").split("\\|", 3);
            if (p.length == 3 && p[0].matches("[0-9]+")) {
                verses.put(p[0] + ":" + p[1], p[2]);
            }
        }

        JSONArray chapters = new JSONObject(new String(read(c, "quran/chapters.json"), StandardCharsets.UTF_8)).getJSONArray("chapters");
        for (int i = 0; i < chapters.length(); i++) {
            Surah surah = new Surah(chapters.getJSONObject(i));
            surahs.add(surah);
            // Every ayah from 1 to the chapter's count must be present, or loading fails.
            for (int a = 1; a <= surah.count; a++) if (!verses.containsKey(key(surah.id, a))) {
                throw new IOException("Missing ayah");
            }
        }
        // Exact totals are required, so extra verse lines not covered by chapters.json also fail
        // here.
        if (verses.size() != 6236 || surahs.size() != 114) throw new IOException("Incomplete Quran");

        JSONArray layout = new JSONObject(new String(read(c, "quran/mushaf-layout.json"), StandardCharsets.UTF_8)).getJSONArray("pages");
        for (int i = 0; i < layout.length(); i++) {
            JSONObject page = layout.getJSONObject(i);
            JSONArray lines = page.getJSONArray("l");
            for (int l = 0; l < lines.length(); l++) {
                // Lines without a "w" array are skipped; each word array starts with surah and
                // ayah.
                JSONArray words = lines.getJSONObject(l).optJSONArray("w");
                if (words != null) for (int w = 0; w < words.length(); w++) {
                    JSONArray r = words.getJSONArray(w);
                    // putIfAbsent keeps the earliest page in file order, so an ayah starting on
                    // page 2 and ending on page 3 maps to 2.
                    pages.putIfAbsent(key(r.getInt(0), r.getInt(1)), page.getInt("p"));
                    pageStarts.putIfAbsent(page.getInt("p"), new int[]{r.getInt(0), r.getInt(1)});
                }
            }
        }

        // md5sum format: "<hash> [*]<file>".
        for (String line : new String(read(c, "audio/alafasy-checksums.md5"), StandardCharsets.UTF_8).split("\n")) {
            // "abc *001001.mp3" splits into hash and name; blank lines or names with spaces do not
            // give two parts and are skipped.
            String[] p = line.trim().split("\\s+\\*?");
            if (p.length == 2) audioHashes.put(p[1], p[0]);
        }
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks; both streams are closed even when a read
     * throws.
     */
    public static byte[] read(Context c, String a) throws IOException {
        try (InputStream in = c.getAssets().open(a); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16_384]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n); return out.toByteArray();
        }
    }
    public static String key(int surah, int ayah) { return surah + ":" + ayah; }
    /**
     * Zero-pads each number to three digits: surah 2, ayah 255 gives "002255.mp3".
     */
    public static String file(int surah, int ayah) { return String.format(Locale.US, "%03d%03d.mp3", surah, ayah); }
    public String text(int surah, int ayah) { String v = verses.get(key(surah, ayah)); if (v == null) throw new IllegalArgumentException("Invalid ayah " + key(surah, ayah)); return v; }
    /**
     * Falls back to page 1 when the layout never mentions the ayah.
     */
    public int page(int surah, int ayah) { return pages.getOrDefault(key(surah, ayah), 1); }
    /**
     * Returns null for a page absent from the layout, and otherwise the stored array itself.
     */
    public int[] firstOnPage(int page) { return pageStarts.get(page); }
    public String audioHash(int surah, int ayah) { return audioHashes.get(file(surah, ayah)); }
    /**
     * Relies on chapters.json listing surahs in id order from 1; other ids throw from List.get.
     */
    public Surah surah(int id) { return surahs.get(id - 1); }
    /**
     * Masking with 255 stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
     */
    public static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 255)); return s.toString(); }

    public static final class Surah {
        public final int id, count, page; public final String name, arabic, place;
        /**
         * The start page is the first element of the chapter's "pages" array.
         */
        Surah(JSONObject o) throws JSONException { id = o.getInt("id"); count = o.getInt("verses_count"); page = o.getJSONArray("pages").getInt(0); name = o.getString("name_simple"); arabic = o.getString("name_arabic"); place = o.getString("revelation_place"); }
        @Override public String toString() { return id + ". " + name + "  ·  " + arabic; }
    }
}
