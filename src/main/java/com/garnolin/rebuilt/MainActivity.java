/*
 * Builds the whole interface in code: a gold heading, a body frame and a bottom bar of five tab
 * buttons, with each screen method calling screen or frame to wipe the body and redraw the bar
 * before adding its own views. The Quran text, the English and Urdu translations and the font are
 * loaded once in onCreate, and if any of them fails, every tab reached through show displays only
 * the load error. Playback goes through a bound RecitationService. Buttons wrap their actions in
 * control, which does nothing until the binding arrives, and the service's listener calls
 * playerChanged to refresh whichever player or reader views are on screen. Member progress,
 * lessons, bookmarks and adhkar completion are read from and written to FamilyStore, while reading
 * position and translation choice live in the "settings" preferences.
 */
package com.garnolin.rebuilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Opens the app: five tabs built in code over the shared repositories and the recitation service. */
public final class MainActivity extends Activity {
    /**
     * ARGB ints with full alpha, passed straight to setTextColor and setBackgroundColor by every
     * screen.
     */
    static final int BACKGROUND = 0xFF0E1512, TEXT = 0xFFE0E7DF, SECONDARY = 0xFFB8C4BB, GOLD = 0xFFC9A54A,
            GREEN = 0xFF92D5B0;
    /**
     * Index order matters: show maps 0 to Today, 1 to Quran, 2 to Hifz, 3 to Duas and any other
     * index to Family, and NavigationIcon receives the same index.
     */
    static final String[] TABS = {"Today", "Quran", "Hifz", "Duas", "Family"};
    /** Morning and evening adhkar as surah, first ayah, last ayah. */
    static final int[][] MORNING = {{2, 255, 255}, {112, 1, 4}, {113, 1, 5}, {114, 1, 6}};
    /**
     * duas walks each row inclusively, so {2, 285, 286} renders ayahs 285 and 286 of surah 2.
     */
    static final int[][] EVENING = {{2, 285, 286}, {112, 1, 4}, {113, 1, 5}, {114, 1, 6}};

    SharedPreferences prefs;
    QuranRepository quran;
    FamilyStore family;
    /**
     * Both maps are filled once in onCreate by readTranslation, keyed by the asset's surah and
     * ayah fields joined with a colon.
     */
    final Map<String, String> translations = new HashMap<>();
    final Map<String, String> urduTranslations = new HashMap<>();
    Typeface quranFont, urduFont;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use either
     * checks it or goes through control.
     */
    RecitationService service;
    /**
     * The reader on screen, or null once frame clears it; pageRow and playerChanged use it to tell
     * whether the Quran reader is showing.
     */
    ContinuousReader readerScroll;
    int readerSurah = 1;
    TextView heading, readerSubtitle;
    /**
     * Message of the exception that stopped asset loading, printed by show in place of any tab.
     */
    String loadError;
    VoiceTasbih tasbih;
    FrameLayout body;
    LinearLayout nav;
    /**
     * Index of the tab drawn as selected; the player and reciter screens reuse it, so the bar
     * keeps pointing at the tab they were opened from.
     */
    int tab;
    /**
     * pageLabel receives both the reader's page number and pageRow's error text; playerInfo also
     * serves as the sign that the player screen is up.
     */
    TextView pageLabel, playerInfo, playerState;
    Button playButton, repeatButton, retryButton;
    SeekBar seekBar;

    /**
     * Held in a field so onDestroy removes the same instance that onServiceConnected added.
     */
    final RecitationService.Listener listener = this::playerChanged;
    final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to the local binder class means the service must run in this process.
            service = ((RecitationService.LocalBinder) binder).service();
            service.addListener(listener);
        }

        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        family = new FamilyStore(this);
        tasbih = new VoiceTasbih(this);
        // Any failure here, from a missing asset or the font, leaves quran null, so show prints
        // loadError instead of a screen; the translation maps may be left partly filled.
        try {
            quran = new QuranRepository(this);
            readTranslation("quran/translation-en.txt", translations);
            readTranslation("quran/translation-ur.txt", urduTranslations);
            quranFont = Typeface.createFromAsset(getAssets(), "fonts/PDMS-Saleem-Quran.ttf");
            // Urdu text is drawn with the same typeface as the Arabic.
            urduFont = quranFont;
        } catch (Exception e) {
            quran = null;
            loadError = e.getMessage();
        }
        LinearLayout root = column();
        root.setBackgroundColor(BACKGROUND);
        root.setFitsSystemWindows(true);
        heading = text("", 22, GOLD);
        heading.setPadding(dp(16), dp(12), dp(16), dp(4));
        root.addView(heading);
        body = new FrameLayout(this);
        // Full width, height 0 with weight 1, so the body takes all the height left between the
        // heading and the nav bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = row();
        root.addView(nav);
        setContentView(root);
        // Binding is asynchronous: the first screen is drawn before service is set, so any button
        // tapped that early does nothing.
        bindService(new Intent(this, RecitationService.class), connection, BIND_AUTO_CREATE);
        show(0);
        // Runs after show(0), so a launch carrying openPlayer lands on the player, drawn over the
        // Today tab.
        openPlayer(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return this intent instead of the one the activity was
        // launched with.
        setIntent(intent);
        openPlayer(intent);
    }

    void openPlayer(Intent intent) {
        if (intent != null && intent.getBooleanExtra("openPlayer", false)) showPlayer();
    }

    @Override protected void onStop() {
        // Voice counting stops whenever the activity leaves the screen, not only when a screen
        // change calls frame.
        tasbih.stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // The listener goes first so the service stops calling playerChanged on a destroyed
        // activity; unbinding then releases the BIND_AUTO_CREATE binding.
        if (service != null) service.removeListener(listener);
        unbindService(connection);
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Only request code 91 is handled, starting voice counting when the first permission was
        // granted; the notification request made with code 92 gets no follow-up here.
        if (requestCode != 91) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) tasbih.start();
        else if (tasbih.status != null) tasbih.status.setText("Microphone permission was denied. Use Manual counting.");
    }

    void readTranslation(String asset, Map<String, String> into) throws Exception {
        for (String line : new String(QuranRepository.read(this, asset), StandardCharsets.UTF_8).split("\n")) {
            // The limit of 3 keeps any '|' inside the translation text. Lines with fewer than
            // three fields, such as a blank last line, are skipped, and a repeated surah and ayah
            // overwrites the earlier entry; "2|255|text" becomes key "2:255" with value "text".
            String[] p = line.split("\\|", 3);
            if (p.length == 3) into.put(p[0] + ":" + p[1], p[2]);
        }
    }

    // Views

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.0, dp(16) is 32 pixels.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(CharSequence value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    TextView label(LinearLayout parent, String value, int sizeSp, int color) {
        TextView view = text(value, sizeSp, color);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** A row that shares its width among the buttons. */
    LinearLayout buttons(View... views) {
        LinearLayout layout = row();
        // Width 0 with weight 1 for each view, so three views get a third of the row each; height
        // wraps content.
        for (View view : views) layout.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
        return layout;
    }

    EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextColor(TEXT);
        field.setHintTextColor(SECONDARY);
        // Numeric keyboard by default; familyTab switches its name field back to text.
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        return field;
    }

    void applyQuranFont(TextView view) { view.setTypeface(quranFont); }

    /** The ayah's text followed by its number in Arabic-Indic digits between ornate parentheses. */
    CharSequence numberedAyah(int surah, int ayah) {
        StringBuilder number = new StringBuilder();
        // Each ASCII digit is shifted to U+0660 plus its value, so ayah 12 becomes U+0661 U+0662.
        for (char digit : Integer.toString(ayah).toCharArray()) number.append((char) ('\u0660' + digit - '0'));
        // Needs quran loaded, which holds because callers are only reached after show has checked
        // it.
        return quran.text(surah, ayah) + " \uFD3F" + number + "\uFD3E";
    }

    /** Runs the action on the service once it is bound. */
    Runnable control(Consumer<RecitationService> action) {
        // The service is read when the action runs, not when the Runnable is built, so buttons
        // made before binding start working once it completes; until then a tap is dropped.
        return () -> { if (service != null) action.accept(service); };
    }

    // Screens

    /** Clears the body for a screen of the given tab; leaving stops voice counting and the reader. */
    void frame(int index, String title) {
        // Clearing these fields tells pageRow and playerChanged that the old reader and player
        // views are gone, so those methods stop writing to them.
        tasbih.stop();
        readerScroll = null;
        readerSubtitle = null;
        playerInfo = null;
        tab = index;
        heading.setText(title);
        body.removeAllViews();
        nav.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            // target is a per-iteration copy because the click lambda cannot capture the changing
            // loop variable i.
            int color = i == tab ? GREEN : SECONDARY, target = i;
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(6), 0, dp(6));
            // A 26 by 26 dp icon above the label, given the tab index and either the selected or
            // the plain colour.
            item.addView(new NavigationIcon(this, i, color), new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView name = text(TABS[i], 12, color);
            name.setGravity(Gravity.CENTER);
            item.addView(name);
            item.setContentDescription(TABS[i]);
            item.setOnClickListener(v -> show(target));
            // Weight 1 for each of the five items, so the bar splits evenly.
            nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    /**
     * Wraps the body in a ScrollView holding one padded column, which the caller fills.
     */
    LinearLayout screen(int index, String title) {
        frame(index, title);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = column();
        page.setPadding(dp(16), dp(8), dp(16), dp(16));
        scroll.addView(page);
        body.addView(scroll);
        return page;
    }

    void show(int index) {
        if (quran == null) {
            label(screen(index, TABS[index]), "The Quran data could not be opened: " + loadError, 16, GOLD);
            return;
        }
        if (index == 0) today();
        else if (index == 1) {
            // Reopens the saved reading position if prefs hold one, otherwise the surah list.
            if (prefs.contains("lastSurah")) openReader(prefs.getInt("lastSurah", 1), prefs.getInt("lastAyah", 1));
            else surahList();
        } else if (index == 2) hifz();
        else if (index == 3) duas("Morning");
        else familyTab();
    }

    void today() {
        LinearLayout page = screen(0, "Today");
        label(page, "Assalamu alaikum, " + family.member().optString("name"), 20, TEXT);
        label(page, "Today's points: " + family.todayPoints(), 18, GREEN);
        label(page, "Total points: " + family.points(), 16, TEXT);
        label(page, "Ayahs memorised: " + family.memorized(), 16, TEXT);
        int due = 0;
        for (int i = 0; i < family.lessons().length(); i++) {
            JSONObject lesson = family.lessons().optJSONObject(i);
            // Counts lessons not yet finished (next still within end) whose due time has passed; a
            // lesson with end 5 and next 6 is complete and never counted.
            if (lesson.optInt("next") <= lesson.optInt("end") && lesson.optLong("due") <= System.currentTimeMillis()) due++;
        }
        label(page, "Lessons due for review: " + due, 16, TEXT);
        // Falls back to 1:1 when no position is saved; the lambda below captures these values as
        // they are now.
        int surah = prefs.getInt("lastSurah", 1), ayah = prefs.getInt("lastAyah", 1);
        page.addView(button("Continue reading " + quran.surah(surah).name + " " + surah + ":" + ayah, () -> openReader(surah, ayah)));
        page.addView(button("Recitation player", this::showPlayer));
        Switch reminders = new Switch(this);
        reminders.setText("Daily reminder near 08:00");
        reminders.setTextColor(TEXT);
        reminders.setChecked(prefs.getBoolean("reminders", false));
        reminders.setOnCheckedChangeListener((view, on) -> {
            prefs.edit().putBoolean("reminders", on).apply();
            // Scheduling follows the switch at once. On API 33 and above, turning it on also asks
            // for notification permission, whose result onRequestPermissionsResult skips.
            ReminderReceiver.schedule(this, on);
            if (on && Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 92);
        });
        page.addView(reminders);
    }

    void surahList() {
        LinearLayout page = screen(1, "Quran");
        // Kept in pageLabel so that a bad page number typed into pageRow is reported on this
        // screen.
        pageLabel = label(page, "Mushaf pages 1 to 604", 14, SECONDARY);
        page.addView(pageRow());
        for (QuranRepository.Surah surah : quran.surahs) {
            TextView item = text(surah + "\n" + surah.count + " ayahs · " + surah.place + " · page " + surah.page, 17, TEXT);
            item.setPadding(0, dp(10), 0, dp(10));
            // Every surah opens at its first ayah.
            item.setOnClickListener(v -> openReader(surah.id, 1));
            page.addView(item);
        }
    }

    LinearLayout pageRow() {
        EditText number = field("Page");
        return buttons(number, button("Go to page", () -> {
            String value = number.getText().toString().trim();
            // At most nine digits keeps parseInt inside int range, since 999,999,999 is below
            // 2,147,483,647. Empty, signed or longer input skips the lookup and is reported as no
            // page, as is any number firstOnPage returns null for.
            int[] first = value.matches("[0-9]{1,9}") ? quran.firstOnPage(Integer.parseInt(value)) : null;
            // With a reader already open it scrolls in place; from the surah list it builds a new
            // reader.
            if (first == null) pageLabel.setText("No page " + value + " in this mushaf: pages are 1 to 604.");
            else if (readerScroll == null) openReader(first[0], first[1]);
            else readerScroll.goTo(first[0], first[1], false);
        }));
    }

    void openReader(int surah, int ayah) {
        // Uses frame rather than screen: the reader does its own scrolling and takes the body's
        // remaining height by weight.
        frame(1, quran.surah(surah).name);
        LinearLayout box = column();
        readerSubtitle = text(surah + ":" + ayah, 14, SECONDARY);
        readerSubtitle.setPadding(dp(8), 0, 0, 0);
        boolean on = prefs.getBoolean("translation", false);
        boolean urdu = prefs.getString("translationLanguage", "en").equals("ur");
        // The button label names the current state; tapping it moves on to the next state through
        // nextTranslation.
        String translation = !on ? "Translation: off" : urdu ? "Translation: Urdu" : "Translation: English";
        box.addView(buttons(readerSubtitle, button("Surahs", this::surahList), button(translation, this::nextTranslation),
                button("Player", this::showPlayer)));
        pageLabel = text("Page " + quran.page(surah, ayah), 14, SECONDARY);
        pageLabel.setPadding(dp(8), 0, 0, 0);
        box.addView(buttons(pageLabel, pageRow()));
        ContinuousReader reader = new ContinuousReader(this, surah);
        readerScroll = reader;
        // Records the surah this reader was opened on.
        readerSurah = surah;
        // Posted, so that the reader has settled on the ayah in view first.
        reader.setOnScrollChangeListener((v, x, y, oldX, oldY) -> v.post(() ->
                pageLabel.setText("Page " + quran.page(reader.visibleSurah, reader.visibleAyah))));
        box.addView(reader, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(box);
        // Positioned only after the reader is attached to body.
        reader.goTo(surah, ayah, false);
        // If recitation is already playing, its ayah is marked at once rather than at the next
        // playerChanged.
        if (service != null && service.state == RecitationService.State.PLAYING) reader.highlight(service.surah, service.ayah, false);
    }

    /** Off, then English, then Urdu; the reader is drawn again at the ayah in view. */
    void nextTranslation() {
        boolean on = prefs.getBoolean("translation", false);
        boolean urdu = prefs.getString("translationLanguage", "en").equals("ur");
        // Traced: off becomes English (on, "en"), English becomes Urdu (on, "ur"), and Urdu
        // becomes off with the language reset to "en".
        prefs.edit().putBoolean("translation", !on || !urdu).putString("translationLanguage", on && !urdu ? "ur" : "en").apply();
        // Rebuilds the reader at readerScroll's visible ayah; readerScroll is set here because the
        // button exists only on the reader screen.
        openReader(readerScroll.visibleSurah, readerScroll.visibleAyah);
    }

    void ayahMenu(int surah, int ayah) {
        String key = QuranRepository.key(surah, ayah);
        new AlertDialog.Builder(this)
                .setTitle(quran.surah(surah).name + " " + key + " · page " + quran.page(surah, ayah))
                .setItems(new String[]{"Play from here", family.bookmarked(key) ? "Remove bookmark" : "Bookmark"}, (dialog, which) -> {
                    // Plays only while the service is bound; otherwise the choice is dropped.
                    if (which == 0) control(s -> s.play(surah, ayah)).run();
                    else {
                        // The menu label comes from bookmarked, and bookmark is called under
                        // either label.
                        family.bookmark(key);
                        ContinuousReader.Verse verse = readerScroll == null ? null : readerScroll.verses.get(key);
                        // Redraws just that verse's view so the new bookmark state shows without
                        // rebuilding the reader; verse is null when no reader is open or the ayah
                        // is not among its verses.
                        if (verse != null) verse.view.invalidate();
                    }
                }).show();
    }

    void showPlayer() {
        // Drawn under the current tab, so the bar keeps the tab it was opened from selected.
        LinearLayout page = screen(tab, "Recitation player");
        playerInfo = label(page, "", 20, TEXT);
        playerState = label(page, "", 15, SECONDARY);
        seekBar = new SeekBar(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {}
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            // Seeks once, when the finger lifts; progress changes during the drag are ignored.
            @Override public void onStopTrackingTouch(SeekBar bar) { control(s -> s.seek(bar.getProgress())).run(); }
        });
        page.addView(seekBar);
        playButton = button("Play", control(RecitationService::toggle));
        page.addView(buttons(button("Previous", control(RecitationService::previous)), playButton,
                button("Next", control(RecitationService::next))));
        // Repeat is flipped directly on the service field, and playerChanged is then called to
        // refresh the label.
        repeatButton = button("Repeat", control(s -> { s.repeat = !s.repeat; playerChanged(); }));
        page.addView(buttons(repeatButton, button("1x", control(s -> s.setPlaybackSpeed(1f))),
                button("1.5x", control(s -> s.setPlaybackSpeed(1.5f))), button("2x", control(s -> s.setPlaybackSpeed(2f)))));
        retryButton = button("Retry", control(RecitationService::resume));
        page.addView(buttons(button("Stop", control(RecitationService::stopPlayback)), retryButton));
        page.addView(button("Reciters", this::showReciters));
        // Fills the new views straight away instead of waiting for the service's next call.
        playerChanged();
    }

    /** Called by the service on every change and every 250 ms while it plays. */
    void playerChanged() {
        // Nothing to show before binding.
        if (service == null) return;
        // Non-null only while the player screen is up, because frame clears it on every screen
        // change.
        if (playerInfo != null) {
            playerInfo.setText((quran == null ? "Quran" : quran.surah(service.surah).name) + " " + service.surah + ":" + service.ayah
                    + (service.playingBismillah ? " · Bismillah" : ""));
            playerState.setText(service.reciter.name + " · " + service.state.name().toLowerCase(Locale.US) + " · "
                    + service.playbackSpeed + "x" + (service.error.isEmpty() ? "" : "\n" + service.error));
            playButton.setText(service.intendsPlayback() ? "Pause" : "Play");
            repeatButton.setText(service.repeat ? "Repeat: on" : "Repeat: off");
            seekBar.setMax(service.duration());
            // A pressed seek bar keeps the user's drag instead of snapping back to the playback
            // position.
            if (!seekBar.isPressed()) seekBar.setProgress(service.position());
            retryButton.setVisibility(service.state == RecitationService.State.ERROR ? View.VISIBLE : View.GONE);
        }
        // Highlighting happens on any screen that holds a reader, separately from the player
        // views.
        if (readerScroll != null && service.state == RecitationService.State.PLAYING)
            readerScroll.highlight(service.surah, service.ayah, true);
    }

    void showReciters() {
        LinearLayout page = screen(tab, "Reciters");
        // Without a bound service, the stored choice from Reciters.selected is shown.
        Reciters.Reciter chosen = service != null ? service.reciter : Reciters.selected(this);
        String storage;
        try {
            // Bytes divided by 1,048,576 with one decimal, so 5,242,880 bytes shows "5.0 MB"; a
            // RuntimeException's message takes the figure's place.
            storage = String.format(Locale.US, "%.1f MB", new AudioRepository(this, quran, chosen).bytes() / 1048576.0);
        } catch (RuntimeException e) { storage = e.getMessage(); }
        label(page, "Storage used by " + chosen.name + ": " + storage, 15, SECONDARY);
        // The list is a copy, so appending URDU leaves Reciters.ALL unchanged and puts it last.
        List<Reciters.Reciter> all = new ArrayList<>(Reciters.ALL);
        all.add(Reciters.URDU);
        for (Reciters.Reciter reciter : all) {
            // Selection goes through the service and the screen is rebuilt to move the check mark;
            // while the service is unbound, the tap only redraws.
            page.addView(button((reciter.id.equals(chosen.id) ? "✓ " : "") + reciter.name + "\n" + reciter.note + " · " + reciter.provider(),
                    () -> { control(s -> s.selectReciter(reciter)).run(); showReciters(); }));
        }
        page.addView(button("Back to player", this::showPlayer));
    }

    void hifz() {
        LinearLayout page = screen(2, "Hifz");
        label(page, family.member().optString("name") + " · " + family.memorized() + " ayahs memorised", 18, GREEN);
        EditText surah = field("Surah"), first = field("First ayah"), last = field("Last ayah");
        page.addView(buttons(surah, first, last));
        TextView message = label(page, "", 14, GOLD);
        page.addView(button("Add lesson", () -> {
            String s = surah.getText().toString().trim(), a = first.getText().toString().trim(), b = last.getText().toString().trim();
            // All three fields are required before anything is parsed.
            if (s.isEmpty() || a.isEmpty() || b.isEmpty()) { message.setText("Enter the surah, first ayah and last ayah."); return; }
            try {
                // Integer.parseInt's NumberFormatException is an IllegalArgumentException, so an
                // overflowing number lands in the same catch as addLesson's own rejections, with
                // its message shown under the fields.
                family.addLesson(Integer.parseInt(s), Integer.parseInt(a), Integer.parseInt(b));
                // Redraws so that the new lesson appears in the list.
                hifz();
            } catch (IllegalArgumentException e) { message.setText(e.getMessage()); }
        }));
        JSONArray lessons = family.lessons();
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            int s = lesson.optInt("s"), start = lesson.optInt("start"), end = lesson.optInt("end"), next = lesson.optInt("next");
            long due = lesson.optLong("due");
            // A lesson whose next has passed end is complete; a due time still ahead is shown as a
            // date in the device's time zone.
            label(page, s + ":" + start + "-" + end + (next > end ? " · complete" : " · next ayah " + next) + " · "
                    + (due <= System.currentTimeMillis() ? "due now" : "due " + Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()).toLocalDate()), 16, TEXT);
            // Each action changes the lesson and then redraws the whole screen so counts and due
            // dates refresh. Listen clamps with Math.min, so a complete lesson with end 5 and next
            // 6 plays ayah 5.
            page.addView(buttons(button("Learn", () -> { family.learn(lesson); hifz(); }),
                    button("Listen", control(r -> r.play(s, Math.min(next, end))))));
            page.addView(buttons(button("Review: good", () -> { family.review(lesson, true); hifz(); }),
                    button("Review: again", () -> { family.review(lesson, false); hifz(); })));
        }
        page.addView(button("Recitation practice", () -> startActivity(new Intent(this, RecordActivity.class))));
    }

    void duas(String section) {
        LinearLayout page = screen(3, "Duas");
        page.addView(buttons(button("Morning", () -> duas("Morning")), button("Evening", () -> duas("Evening")),
                button("Tasbih", () -> duas("Tasbih"))));
        if (section.equals("Tasbih")) {
            // The Tasbih section draws only VoiceTasbih's views under the section buttons, with no
            // adhkar and no Done button.
            tasbih.render(page);
            return;
        }
        label(page, section + " adhkar", 22, TEXT);
        for (int[] passage : section.equals("Morning") ? MORNING : EVENING) {
            for (int ayah = passage[1]; ayah <= passage[2]; ayah++) {
                TextView arabic = label(page, numberedAyah(passage[0], ayah).toString(), 24, TEXT);
                applyQuranFont(arabic);
                arabic.setGravity(Gravity.RIGHT);
                arabic.setTextDirection(View.TEXT_DIRECTION_RTL);
                // The English translation appears under each ayah, prefixed with its surah and
                // ayah.
                label(page, passage[0] + ":" + ayah + "  " + translations.get(QuranRepository.key(passage[0], ayah)), 14, SECONDARY);
            }
        }
        // id is the lower-cased section, "morning" or "evening", and is stored together with the
        // title when the dua is marked.
        String id = section.toLowerCase(Locale.ROOT), title = section + " adhkar";
        boolean done = family.duaDone(id, title);
        Button mark = button(done ? "Done today ✓" : "Done", () -> { family.markDua(id, title); duas(section); });
        // Disabled while duaDone reports the section done; marking it redraws the section so the
        // label changes.
        mark.setEnabled(!done);
        page.addView(mark);
    }

    void familyTab() {
        LinearLayout page = screen(4, "Family");
        JSONArray members = family.members();
        // An ISO yyyy-MM-dd string in the device's zone, compared with each member's stored day.
        String today = LocalDate.now().toString();
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            int index = i;
            // Today's count is shown only when the member's day is today; a count saved on an
            // earlier day shows as 0.
            page.addView(button((i == family.currentIndex() ? "✓ " : "") + member.optString("name")
                    + (member.optBoolean("parent") ? " · parent" : "") + " · " + member.optInt("points") + " points · "
                    + (today.equals(member.optString("day")) ? member.optInt("today") : 0) + " today",
                    () -> { family.select(index); familyTab(); }));
        }
        label(page, "Add a member", 18, TEXT);
        EditText name = field("Name");
        // Overrides field's numeric input type so that letters can be typed.
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        CheckBox parent = new CheckBox(this);
        parent.setText("Parent");
        parent.setTextColor(TEXT);
        page.addView(buttons(name, parent));
        TextView message = label(page, "", 14, GOLD);
        page.addView(button("Add member", () -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { message.setText("Enter a name."); return; }
            // Redraws so that the new member appears in the list.
            family.addMember(value, parent.isChecked());
            familyTab();
        }));
        label(page, "Recent events · " + family.member().optString("name"), 18, TEXT);
        JSONArray events = family.member().optJSONArray("events");
        // Newest first, at most ten: with 25 events i runs from 24 down to 15, and with none the
        // loop never runs.
        for (int i = events.length() - 1; i >= Math.max(0, events.length() - 10); i--) label(page, events.optString(i), 14, SECONDARY);
    }
}
