/*
 * Keeps family members in one JSON document stored as a string in the "family" preferences,
 * rewriting the whole document on each save. The "current" index chooses the member that every
 * per-member method reads and changes: memorization lessons with spaced review, points with a
 * daily total, a capped event log, once-a-day dua flags and ayah bookmarks. Lesson objects are
 * edited in place, and earn saves the document.
 */
package com.garnolin.rebuilt;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyStore {
    private final SharedPreferences preferences;
    private JSONObject data;

    /**
     * On first use it adds a parent member "me"; stored data that is not valid JSON raises
     * IllegalStateException.
     */
    public FamilyStore(Context context) {
        preferences = context.getSharedPreferences("family", Context.MODE_PRIVATE);
        try {
            data = new JSONObject(preferences.getString("data", "{}"));
            if (!data.has("members")) {
                data.put("members", new JSONArray());
                addMember("me", true);
            }
        } catch (JSONException error) {
            throw new IllegalStateException("Family data could not be read", error);
        }
    }

    public void save() { preferences.edit().putString("data", data.toString()).apply(); }
    public JSONArray members() { return data.optJSONArray("members"); }
    /**
     * Defaults to 0, the first member, until select is called.
     */
    public int currentIndex() { return data.optInt("current", 0); }
    public JSONObject member() { return members().optJSONObject(currentIndex()); }

    /**
     * Out-of-range indices are ignored.
     */
    public void select(int index) {
        if (index < 0 || index >= members().length()) return;
        put(data, "current", index);
        save();
    }

    /**
     * Each member gets a random UUID id; the current index is left as it is.
     */
    public void addMember(String name, boolean parent) {
        var person = new JSONObject();
        put(person, "id", UUID.randomUUID().toString());
        put(person, "name", name);
        put(person, "parent", parent);
        put(person, "lessons", new JSONArray());
        put(person, "rewards", new JSONArray());
        put(person, "events", new JSONArray());
        members().put(person);
        save();
    }

    public JSONArray lessons() { return member().optJSONArray("lessons"); }
    public int points() { return member().optInt("points", 0); }

    /**
     * next - start counts the ayahs learned: start 5 and next 9 give 4.
     */
    public int memorized() {
        int total = 0;
        for (int i = 0; i < lessons().length(); i++) {
            var lesson = lessons().optJSONObject(i);
            total += Math.max(0, lesson.optInt("next") - lesson.optInt("start"));
        }
        return total;
    }

    /**
     * Ranges are inclusive, so on the same surah 1-10 and 10-15 overlap because 10 <= 10 and 15 >=
     * 1. A new lesson is due at once, with a one-day interval.
     */
    public void addLesson(int surah, int start, int end) {
        for (int i = 0; i < lessons().length(); i++) {
            var existing = lessons().optJSONObject(i);
            if (existing.optInt("s") == surah && start <= existing.optInt("end") && end >= existing.optInt("start"))
                throw new IllegalArgumentException("This range overlaps an existing lesson.");
        }
        var lesson = new JSONObject();
        put(lesson, "s", surah); put(lesson, "start", start); put(lesson, "end", end);
        put(lesson, "next", start); put(lesson, "interval", 1); put(lesson, "due", System.currentTimeMillis());
        lessons().put(lesson);
        save();
    }

    /**
     * end is inclusive: for start 1 and end 3, three calls move next to 4 and later calls do
     * nothing. Each step is due again a day later and earns 10 points.
     */
    public void learn(JSONObject lesson) {
        int next = lesson.optInt("next");
        if (next > lesson.optInt("end")) return;
        put(lesson, "next", next + 1);
        put(lesson, "due", System.currentTimeMillis() + 86_400_000L);
        earn(10, "Memorized " + lesson.optInt("s") + ":" + next);
    }

    /**
     * Success doubles the interval in days, capped at 60 (1, 2, 4 ... 32, 60); a failure resets it
     * to 1. The points are 5 or 2.
     */
    public void review(JSONObject lesson, boolean success) {
        int interval = success ? Math.min(60, Math.max(1, lesson.optInt("interval")) * 2) : 1;
        put(lesson, "interval", interval);
        put(lesson, "due", System.currentTimeMillis() + interval * 86_400_000L);
        earn(success ? 5 : 2, "Reviewed surah " + lesson.optInt("s"));
    }

    /**
     * The daily counter restarts when the stored day is not today's ISO date, and the log keeps
     * only the newest 100 entries.
     */
    public void earn(int amount, String event) {
        put(member(), "points", points() + amount);
        String today = LocalDate.now().toString();
        if (!today.equals(member().optString("day"))) { put(member(), "today", 0); put(member(), "day", today); }
        put(member(), "today", member().optInt("today") + amount);
        var events = member().optJSONArray("events");
        events.put(today + " · " + event);
        if (events.length() > 100) events.remove(0);
        save();
    }

    /**
     * Returns 0 when nothing was earned today.
     */
    public int todayPoints() {
        String today = LocalDate.now().toString();
        return today.equals(member().optString("day")) ? member().optInt("today") : 0;
    }

    /**
     * The date in the key makes each dua count once per day per id and title.
     */
    public boolean duaDone(String id, String title) {
        return member().optBoolean("dua:" + LocalDate.now() + ":" + id + ":" + title, false);
    }

    public void markDua(String id, String title) {
        if (duaDone(id, title)) return;
        put(member(), "dua:" + LocalDate.now() + ":" + id + ":" + title, true);
        earn(2, "Completed " + id + " adhkar");
    }

    public boolean bookmarked(String verseKey) { return member().optBoolean("bookmark:" + verseKey, false); }
    /**
     * Each call flips the bookmark.
     */
    public void bookmark(String verseKey) {
        put(member(), "bookmark:" + verseKey, !bookmarked(verseKey));
        save();
    }

    /**
     * Turns the checked JSONException into an unchecked IllegalArgumentException.
     */
    public static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }
}
