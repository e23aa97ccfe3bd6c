/*
 * Shows surahs as one continuous scrolling page, keeping only a window of them rendered and adding
 * the next or previous surah as the reader nears either end. Every rendered ayah is recorded as a
 * Verse (its TextView plus character range), kept in a map sorted by surah and ayah number. That
 * map drives position lookup, the heading and saved reading position, scrolling to an ayah, and
 * the recitation highlight. The repositioning, appending and pinching flags keep scroll
 * corrections, lazy loading, recitation follow and pinch-zoom from running over each other. Any
 * user scroll briefly pauses the automatic follow.
 */
package com.garnolin.rebuilt;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ContinuousReader extends ScrollView {
    /**
     * Several ayahs can share one TextView when they are grouped, so start and end are the ayah's
     * offsets within that view's text, end exclusive.
     */
    static final class Verse {
        final int surah;
        final int ayah;
        final TextView view;
        final int start;
        final int end;

        Verse(int surah, int ayah, TextView view, int start, int end) {
            this.surah = surah;
            this.ayah = ayah;
            this.view = view;
            this.start = start;
            this.end = end;
        }

        /**
         * The y inside content of the line where the ayah starts; before the view has a layout it
         * falls back to the top of the view plus its padding.
         */
        int top() {
            var layout = view.getLayout();
            return blockTop(view) + view.getTotalPaddingTop() + (layout == null ? 0 : layout.getLineTop(layout.getLineForOffset(start)));
        }

        /**
         * Uses the line holding the last character (end - 1, never before start); without a layout
         * it takes the whole view height instead.
         */
        int bottom() {
            var layout = view.getLayout();
            return blockTop(view) + view.getTotalPaddingTop() + (layout == null
                    ? view.getHeight() : layout.getLineBottom(layout.getLineForOffset(Math.max(start, end - 1))));
        }
    }

    final MainActivity owner;
    /**
     * Insertion order is render order, not page order, because prepended surahs are added after
     * ones already shown.
     */
    final LinkedHashMap<Integer, TextView> surahTitles = new LinkedHashMap<>();
    /**
     * Compares keys as numbers so "2:10" follows "2:9"; verseAt relies on this order matching page
     * order, and keys must have the form "number:number" or parsing throws.
     */
    final Map<String, Verse> verses = new TreeMap<>((left, right) -> {
        String[] a = left.split(":");
        String[] b = right.split(":");
        int surah = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
        return surah != 0 ? surah : Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
    });
    /**
     * Kept so resize can rescale every Arabic and translation view in one pass.
     */
    final List<TextView> arabicViews = new ArrayList<>();
    final List<TextView> translationViews = new ArrayList<>();
    final LinearLayout content;
    /**
     * The one span currently attached to the highlighted ayah; it is removed from the old text
     * before a new one is created.
     */
    BackgroundColorSpan highlight;
    float textSize;
    int firstSurah;
    int lastSurah;
    int visibleSurah;
    int visibleAyah = 1;
    /**
     * True while a posted scroll correction is pending; it blocks visible-ayah updates, loading
     * and recitation follow.
     */
    boolean repositioning;
    boolean appending;
    boolean pinching;
    float pinchSpan;
    float downY;
    /**
     * Uptime in milliseconds before which recitation follow does not scroll.
     */
    long followAfter;
    String highlighted = "";
    /**
     * Key of an ayah taller than the screen that the user scrolled by hand; it is cleared once the
     * highlight moves to another key.
     */
    String manualLongAyah = "";

    ContinuousReader(MainActivity owner, int initialSurah) {
        super(owner);
        this.owner = owner;
        setFillViewport(true);
        setClipToPadding(false);
        textSize = owner.prefs.getInt("textSize", 30);
        content = owner.column();
        content.setPadding(owner.dp(18), owner.dp(8), owner.dp(18), owner.dp(24));
        addView(content);
        reset(initialSurah);
    }

    /**
     * Views inside a translation row report getTop relative to that row, so the row's own top is
     * added to get a y inside content; rows are marked by the Boolean.TRUE tag.
     */
    static int blockTop(TextView view) {
        return view.getTop() + (view.getParent() instanceof LinearLayout parent
                && parent.getTag() == Boolean.TRUE ? parent.getTop() : 0);
    }

    /**
     * Rebuilds a window of the previous, requested and next surah. lastSurah starts at firstSurah
     * - 1 so the first appendSurah renders firstSurah. For surah 1: firstSurah 1, renders 1 and 2;
     * for 114: firstSurah 113, renders 113 and 114, and the third append is skipped.
     */
    void reset(int surah) {
        content.removeAllViews();
        verses.clear();
        arabicViews.clear();
        translationViews.clear();
        surahTitles.clear();
        highlighted = "";
        highlight = null;
        firstSurah = Math.max(1, surah - 1);
        visibleSurah = surah;
        visibleAyah = 1;
        lastSurah = firstSurah - 1;
        if (firstSurah < surah) appendSurah();
        appendSurah();
        if (lastSurah < 114) appendSurah();
    }

    /**
     * Appends the new view to the end of content and to arabicViews; the font is 1.6 times
     * textSize, so 30 gives 48.
     */
    TextView arabic(CharSequence text) {
        var view = owner.text("", Math.round(textSize * 1.6f), MainActivity.TEXT);
        view.setText(text, TextView.BufferType.SPANNABLE);
        owner.applyQuranFont(view);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        view.setPadding(0, owner.dp(12), 0, owner.dp(12));
        view.setLineSpacing(owner.dp(6), .8f);
        arabicViews.add(view);
        content.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * The appending flag also blocks this while a prepend is waiting for its layout pass.
     */
    void appendSurah() {
        if (lastSurah >= 114 || appending) return;
        appending = true;
        renderSurah(++lastSurah);
        appending = false;
    }

    /**
     * Always appends to the end of content; prependSurah moves the new children to the front
     * afterwards. Ayahs are grouped eight to a view, or one per view when translations are shown,
     * so each ayah can sit beside its translation. With 20 ayahs and no translation the groups are
     * 1-8, 9-16 and 17-20.
     */
    void renderSurah(int surahNumber) {
        View separator = new View(owner);
        separator.setBackgroundColor(0xFF434D46);
        var rule = new LinearLayout.LayoutParams(-1, owner.dp(1));
        rule.topMargin = owner.dp(16);
        rule.bottomMargin = owner.dp(8);
        content.addView(separator, rule);
        TextView title = owner.text(owner.quran.surah(surahNumber).arabic, 24, MainActivity.GOLD);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);
        title.setPadding(0, owner.dp(8), 0, owner.dp(4));
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        surahTitles.put(surahNumber, title);
        var subtitle = owner.text(owner.quran.surah(surahNumber).name + " · " + owner.quran.surah(surahNumber).count + " ayahs", 13, MainActivity.SECONDARY);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle);
        // The opening line is added through arabic() and so resizes with the rest, but it has no
        // Verse entry.
        if (surahNumber != 1 && surahNumber != 9) arabic(owner.quran.text(1, 1)).setGravity(Gravity.CENTER);
        boolean showTranslation = owner.prefs.getBoolean("translation", false);
        boolean urduTranslation = owner.prefs.getString("translationLanguage", "en").equals("ur");
        int groupSize = showTranslation ? 1 : 8;
        for (int first = 1; first <= owner.quran.surah(surahNumber).count; first += groupSize) {
            int last = Math.min(first + groupSize - 1, owner.quran.surah(surahNumber).count);
            var link = new SpannableStringBuilder();
            // The view is created and added before its text exists so each Verse can point to it;
            // the text is set once the loop ends.
            TextView arabicView = arabic("");
            for (int ayah = first; ayah <= last; ayah++) {
                // start and end are taken after the two-space gap, so the gap belongs to no ayah.
                if (link.length() > 0) link.append("  ");
                int start = link.length();
                link.append(owner.numberedAyah(surahNumber, ayah));
                int end = link.length();
                int capturedAyah = ayah;
                // Tapping opens the ayah menu unless a pinch is under way. The colour is chosen at
                // draw time, so a bookmark change shows on the next redraw.
                link.setSpan(new ClickableSpan() {
                    @Override public void onClick(View view) {
                        if (!pinching) owner.ayahMenu(surahNumber, capturedAyah);
                    }

                    @Override public void updateDrawState(TextPaint paint) {
                        paint.setColor(owner.family.bookmarked(surahNumber + ":" + capturedAyah) ? MainActivity.GOLD : MainActivity.TEXT);
                        paint.setUnderlineText(false);
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                verses.put(surahNumber + ":" + ayah, new Verse(surahNumber, ayah, arabicView, start, end));
            }
            arabicView.setText(link, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod routes taps to the ClickableSpan; a highlight colour of 0 hides
            // the pressed-link highlight.
            arabicView.setMovementMethod(LinkMovementMethod.getInstance());
            arabicView.setHighlightColor(0);
            if (showTranslation) {
                var translation = new StringBuilder();
                for (int ayah = first; ayah <= last; ayah++) {
                    if (translation.length() > 0) translation.append("\n\n");
                    translation.append(surahNumber).append(':').append(ayah).append("  ")
                            .append((urduTranslation ? owner.urduTranslations : owner.translations)
                                    .get(surahNumber + ":" + ayah));
                }
                TextView translationView = owner.text(translation.toString(), 16, MainActivity.SECONDARY);
                // resize rescales translations with these same 0.8 and 0.65 ratios.
                translationView.setTextSize(textSize * (urduTranslation ? .8f : .65f));
                if (urduTranslation) {
                    translationView.setTypeface(owner.urduFont);
                    translationView.setTextDirection(View.TEXT_DIRECTION_RTL);
                    translationView.setGravity(Gravity.RIGHT);
                    translationView.setLineSpacing(owner.dp(8), 1.15f);
                }
                translationView.setPadding(owner.dp(6), owner.dp(12), owner.dp(10), owner.dp(20));
                translationViews.add(translationView);
                // arabic() already put this view in content, and a view can have only one parent,
                // so it must be removed before it goes into the row.
                content.removeView(arabicView);
                LinearLayout pair = owner.row();
                pair.setGravity(Gravity.TOP);
                // This tag is what blockTop and highlight test to recognise a translation row.
                pair.setTag(Boolean.TRUE);
                // Fixed left-to-right order: translation on the left, Arabic on the right.
                pair.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                pair.addView(translationView, new LinearLayout.LayoutParams(0, -2, 1));
                View divider = new View(owner);
                divider.setBackgroundColor(0xFF434D46);
                pair.addView(divider, new LinearLayout.LayoutParams(owner.dp(1), -1));
                arabicView.setPadding(owner.dp(10), owner.dp(12), owner.dp(6), owner.dp(12));
                pair.addView(arabicView, new LinearLayout.LayoutParams(0, -2, 1));
                content.addView(pair, new LinearLayout.LayoutParams(-1, -2));
                View rowSeparator = new View(owner);
                rowSeparator.setBackgroundColor(0xFF434D46);
                content.addView(rowSeparator, new LinearLayout.LayoutParams(-1, owner.dp(1)));
            }
        }
        if (surahNumber == 114) {
            var end = owner.text("End of the Quran", 15, MainActivity.SECONDARY);
            end.setGravity(Gravity.CENTER);
            end.setPadding(0, owner.dp(24), 0, owner.dp(24));
            content.addView(end);
        }
    }

    /**
     * Renders the previous surah at the end of content, moves its new views to the front in order,
     * then after the next layout scrolls by however far the old first child moved, so the visible
     * text stays put. If the old first child moved from 0 to 3000 while scrolled to 500, the new
     * scroll is 3500.
     */
    void prependSurah() {
        if (firstSurah <= 1 || appending || repositioning || pinching)
            return;
        appending = true;
        repositioning = true;
        View anchor = content.getChildAt(0);
        int oldTop = anchor.getTop();
        int oldScroll = getScrollY();
        int oldCount = content.getChildCount();
        renderSurah(--firstSurah);
        int added = content.getChildCount() - oldCount;
        // Each removal leaves the next new child at oldCount + i, so the loop keeps the new views
        // in their rendered order.
        for (int i = 0; i < added; i++) {
            View child = content.getChildAt(oldCount + i);
            content.removeViewAt(oldCount + i);
            content.addView(child, i);
        }
        // One-shot listener: positions are only correct after layout, and both flags stay set
        // until then so no other load starts.
        content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int l, int t, int r, int b,
                                                  int ol, int ot, int or, int ob) {
                content.removeOnLayoutChangeListener(this);
                scrollTo(0, oldScroll + anchor.getTop() - oldTop);
                repositioning = false;
                appending = false;
                updateVisible();
            }
        });
    }

    /**
     * Scans in key order and returns the last laid-out verse whose top is at or above y, or the
     * first laid-out verse if y lies above them all; it returns null when nothing is laid out.
     */
    Verse verseAt(int viewportY) {
        Verse previous = null;
        for (Verse verse : verses.values()) {
            if (verse.view.getLayout() == null) continue;
            if (verse.top() > viewportY) return previous == null ? verse : previous;
            previous = verse;
        }
        return previous;
    }

    /**
     * Probes 16dp below the top of the viewport. If a later surah's title has already scrolled
     * past that point while the probe still finds an earlier ayah, it switches to that surah's
     * ayah 1. Each call saves the position to preferences.
     */
    void updateVisible() {
        if (repositioning) return;
        Verse v = verseAt(getScrollY() + owner.dp(16));
        if (v == null) return;
        for (var e : surahTitles.entrySet()) {
            if (e.getValue().getTop() <= getScrollY() + owner.dp(16) && e.getKey() > v.surah)
                v = verses.get(e.getKey() + ":1");
        }
        visibleSurah = v.surah;
        visibleAyah = v.ayah;
        owner.readerSurah = v.surah;
        owner.heading.setText(owner.quran.surah(v.surah).name);
        if (owner.readerSubtitle != null)
            owner.readerSubtitle.setText(v.surah + ":" + v.ayah + " · "
                    + owner.quran.surah(v.surah).count + " ayahs");
        owner.prefs.edit().putInt("lastSurah", v.surah).putInt("lastAyah", v.ayah).apply();
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        updateVisible();
        // Only scrolling upward within two screen heights of the top loads the previous surah.
        if (top < oldTop && top < getHeight() * 2) prependSurah();
        maybeLoadNext();
    }

    /**
     * Appends once less than two screen heights remain below the viewport: with content 10000,
     * scroll 7000 and height 1000, 2000 remain and nothing is added.
     */
    void maybeLoadNext() {
        if (repositioning || pinching || content.getHeight() <= 0) return;
        int remaining = content.getHeight() - (getScrollY() + getHeight());
        if (remaining < getHeight() * 2) appendSurah();
    }

    /**
     * An unrendered next surah is appended; anything else rebuilds the window around the target.
     * The scroll is posted so new views are laid out first, and it is dropped if the activity has
     * moved to another reader.
     */
    void goTo(int surah, int ayah, boolean smooth) {
        if (!verses.containsKey(surah + ":" + ayah)) {
            if (surah == lastSurah + 1) appendSurah();
            else reset(surah);
        }
        Verse target = verses.get(surah + ":" + ayah);
        if (target == null) return;
        repositioning = true;
        post(() -> {
            if (owner.readerScroll != this) return;
            // For ayah 1 it scrolls to 12dp above the surah title so the heading shows.
            int top = ayah == 1 ? Math.max(0, surahTitles.get(surah).getTop() - owner.dp(12))
                    : target.top();
            if (smooth) smoothScrollTo(0, top); else scrollTo(0, top);
            repositioning = false;
            updateVisible();
            maybeLoadNext();
        });
    }

    /**
     * Progress is position over duration from the recitation service, and 0 when there is no
     * service, the bismillah is playing or the duration is not known.
     */
    void highlight(int surah, int ayah, boolean follow) {
        RecitationService service = owner.service;
        highlight(surah, ayah, follow,
                service != null && !service.playingBismillah && service.duration() > 0
                        ? (float) service.position() / service.duration() : 0);
    }

    /**
     * Follow only runs outside pinch and repositioning and after followAfter. An ayah shorter than
     * the screen is scrolled to when it is missing, above the viewport or starts below 65% of its
     * height; the follow then pauses 650ms so the smooth scroll can finish.
     */
    void highlight(int surah, int ayah, boolean follow, float progress) {
        String key = surah + ":" + ayah;
        if (!key.equals(highlighted)) manualLongAyah = "";
        if (follow && !pinching && !repositioning && SystemClock.uptimeMillis() >= followAfter) {
            Verse target = verses.get(key);
            if (target != null && target.bottom() - target.top() > getHeight()) {
                // An ayah taller than the screen is scrolled through in step with the recitation
                // progress, unless the user has moved it by hand.
                if (!key.equals(manualLongAyah)) {
                    // With the ayah 3000px tall, the screen 1000px and 24dp = 72px, end is 2072,
                    // and progress 0.5 adds 1036 to the ayah top less 12dp.
                    int end = target.bottom() - target.top() - getHeight() + owner.dp(24);
                    int scroll = Math.max(0, target.top() - owner.dp(12)
                            + Math.round(end * Math.max(0f, Math.min(1f, progress))));
                    // Moves of 8dp or less are skipped to avoid constant small scrolls.
                    if (Math.abs(scroll - getScrollY()) > owner.dp(8)) smoothScrollTo(0, scroll);
                }
            } else if (target == null || target.top() < getScrollY()
                    || target.top() > getScrollY() + getHeight() * .65f) {
                goTo(surah, ayah, true);
                followAfter = SystemClock.uptimeMillis() + 650;
            }
        }
        // The highlight is redrawn only when the key changes; in translation rows the whole row is
        // tinted as well as the ayah's text.
        if (key.equals(highlighted)) return;
        Verse old = highlighted.isEmpty() ? null : verses.get(highlighted);
        if (old != null && old.view.getParent() instanceof View row && row.getTag() == Boolean.TRUE)
            row.setBackgroundColor(Color.TRANSPARENT);
        if (old != null && highlight != null) ((Spannable) old.view.getText()).removeSpan(highlight);
        highlighted = key;
        Verse current = verses.get(key);
        if (current != null) {
            if (current.view.getParent() instanceof View row && row.getTag() == Boolean.TRUE)
                row.setBackgroundColor(0xFF00583D);
            highlight = new BackgroundColorSpan(0xFF00583D);
            ((Spannable) current.view.getText()).setSpan(highlight, current.start, current.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Clamps the size to 18..60 and ignores changes under 0.05. It records the character offset of
     * the line under the anchor y (the pinch midpoint in the viewport), rescales every view, then
     * after relayout scrolls so that line is back under the anchor.
     */
    void resize(float next, float anchor) {
        next = Math.max(18, Math.min(60, next));
        if (Math.abs(next - textSize) < .05f) return;
        Verse reference = verseAt(getScrollY() + (int) anchor);
        int offset = 0;
        if (reference != null && reference.view.getLayout() != null) {
            Layout layout = reference.view.getLayout();
            int y = Math.max(0, getScrollY() + (int) anchor - blockTop(reference.view)
                    - reference.view.getTotalPaddingTop());
            offset = layout.getLineStart(layout.getLineForVertical(y));
        }
        final int referenceOffset = offset;
        textSize = next;
        for (TextView arabic : arabicViews) arabic.setTextSize(next * 1.6f);
        boolean urdu = owner.prefs.getString("translationLanguage", "en").equals("ur");
        for (TextView translation : translationViews) translation.setTextSize(next * (urdu ? .8f : .65f));
        repositioning = true;
        post(() -> {
            if (owner.readerScroll != this) return;
            if (reference != null && reference.view.getLayout() != null) {
                Layout layout = reference.view.getLayout();
                int line = layout.getLineForOffset(referenceOffset);
                int y = blockTop(reference.view) + reference.view.getTotalPaddingTop()
                        + layout.getLineTop(line);
                scrollTo(0, Math.max(0, y - (int) anchor));
            }
            repositioning = false;
        });
    }

    /**
     * Stored rounded to a whole number, so a size of 33.4 is read back as 33.
     */
    void saveSize() {
        owner.prefs.edit().putInt("textSize", Math.round(textSize)).apply();
    }

    /**
     * Pauses recitation follow for 1.8 seconds, and stops proportional scrolling of a highlighted
     * ayah taller than the screen until the highlight moves on.
     */
    void manual() {
        followAfter = SystemClock.uptimeMillis() + 1800;
        Verse current = highlighted.isEmpty() ? null : verses.get(highlighted);
        if (current != null && current.bottom() - current.top() > getHeight())
            manualLongAyah = highlighted;
    }

    /**
     * When a second finger lands it switches to pinch mode and sends a CANCEL down so the scroll
     * drag and any pending span tap are dropped; from then on it consumes every event until UP or
     * CANCEL.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            pinching = false;
            pinchSpan = 0;
        }
        if (e.getPointerCount() > 1 && !pinching) {
            pinching = true;
            manual();
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (pinching) {
            if (e.getPointerCount() >= 2) {
                // The ratio of the new to the previous finger distance scales the size: 30 with a
                // span growing from 200 to 220 becomes 33. Both spans must exceed 4dp.
                float span = (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE && pinchSpan > owner.dp(4) && span > owner.dp(4))
                    resize(textSize * span / pinchSpan, (e.getY(0) + e.getY(1)) / 2);
                // Resetting to 0 when a finger lifts makes the next move set a new baseline
                // instead of jumping.
                pinchSpan = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : span;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                saveSize();
                pinching = false;
                updateVisible();
            }
            return true;
        }
        // A vertical drag of more than 6dp counts as manual scrolling.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - downY) > owner.dp(6)) manual();
        return super.dispatchTouchEvent(e);
    }

    /**
     * Mouse wheel and other pointer scrolls also count as manual scrolling.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) manual();
        return super.onGenericMotionEvent(e);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) manual();
        return super.performAccessibilityAction(action, args);
    }
}
