/*
 * Holds the fixed list of reciters offered for selection plus a separate Urdu narration entry, and
 * resolves the stored choice back to an entry. Each entry derives its download base, integrity
 * manifest asset and provider label from its id and folder. A folder starting with "ar." selects
 * the JSON manifest and the second provider label.
 */
package com.garnolin.rebuilt;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reciter catalogue. Each entry names its integrity manifest in the APK. */
public final class Reciters {
    public static final class Reciter {
        public final String id, name, folder, note;
        Reciter(String id, String name, String folder, String note) {
            this.id = id; this.name = name; this.folder = folder; this.note = note;
        }
        public String url() { return "https://everyayah.com/data/" + folder + "/"; }
        /** Each reciter maps to its own manifest asset. */
        public String manifestAsset() {
            // The id checks run in order. Example: "maher" with folder "ar.mahermuaiqly" gives
            // "audio/reciters/ar.mahermuaiqly.json", and "sudais" gives
            // "audio/reciters/Abdurrahmaan_As-Sudais_192kbps.md5".
            if (id.equals("urdu")) return "audio/urdu-checksums.md5";
            if (cloud()) return "audio/reciters/" + folder + ".json";
            return id.equals("alafasy") ? "audio/alafasy-checksums.md5" : "audio/reciters/" + folder + ".md5";
        }
        public boolean cloud() { return folder.startsWith("ar."); }
        public String provider() { return cloud() ? "AlQuran Cloud" : "EveryAyah"; }
        @Override public String toString() { return name; }
    }

    /**
     * The list is unmodifiable, and its first entry is the fallback default. URDU is not in it, so
     * only find(), and so selected(), returns that entry.
     */
    public static final List<Reciter> ALL = Collections.unmodifiableList(Arrays.asList(
        new Reciter("alafasy", "Mishary Rashid Alafasy", "Alafasy_128kbps", "128 kbps · Al-Fatihah included offline"),
        new Reciter("sudais", "Abdur-Rahman As-Sudais", "Abdurrahmaan_As-Sudais_192kbps", "192 kbps"),
        new Reciter("abdulbasit", "Abdul Basit Abdul Samad · Mujawwad", "Abdul_Basit_Mujawwad_128kbps", "128 kbps · Mujawwad"),
        new Reciter("maher", "Maher Al-Muaiqly", "ar.mahermuaiqly", "128 kbps · explicit ayah audio mapping"),
        new Reciter("ghamdi", "Saad Al-Ghamdi", "Ghamadi_40kbps", "40 kbps · publisher labels checksum list unverified"),
        new Reciter("shuraym", "Saud Ash-Shuraym", "ar.saoodshuraym", "64 kbps · separate recitation · explicit ayah audio mapping"),
        new Reciter("yasser", "Yasser Ad-Dussary", "Yasser_Ad-Dussary_128kbps", "128 kbps")));

    public static final Reciter URDU = new Reciter("urdu", "Urdu · Shamshad Ali Khan",
        "translations/urdu_shamshad_ali_khan_46kbps",
        "Fateh Muhammad Jalandhry translation · Urdu narration");

    /**
     * id must be non-null, because equals is called on it. An unknown id falls back to the first
     * entry.
     */
    public static Reciter find(String id) {
        if (id.equals("urdu")) return URDU;
        for (Reciter r : ALL) if (r.id.equals(id)) return r;
        return ALL.get(0);
    }

    public static Reciter selected(Context c) {
        // Reads the "reciter" setting, which RecitationService.selectReciter writes, and defaults
        // to "alafasy" when nothing is stored.
        return find(c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("reciter", "alafasy"));
    }
}
