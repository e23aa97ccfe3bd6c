/*
 * Tests the reader view kept in MainActivity.readerScroll, which holds a window of surahs keyed in
 * surahTitles. It checks opening from the surah list, following the current ayah, restoring the
 * last position across tabs and from home, going to a page, the window's bounds and growth, pinch
 * text size, cycling translations, and the ayah menu. Native graphics give real layout heights for
 * scrolling and touch.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    MainActivity app = App.launch();

    /**
     * Converts sp to pixels with the activity's display metrics, the unit getTextSize reports.
     */
    float sp(float size) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics()); }

    /**
     * Surah numbers currently loaded, in the order surahTitles keeps them.
     */
    List<Integer> surahs() { return new ArrayList<>(app.readerScroll.surahTitles.keySet()); }

    @Test public void surahListOpensTheReaderWhichResumesWhereItWasLeft() {
        app.show(1);
        App.click(app, "2. Al-Baqarah");
        // Opening surah 2 also loads its neighbours 1 and 3.
        assertEquals(List.of(1, 2, 3), surahs());
        assertEquals("Al-Baqarah", app.heading.getText().toString());
        assertEquals("2:1 · 286 ayahs", app.readerSubtitle.getText().toString());
        app.readerScroll.goTo(2, 255, false);
        App.idle();
        assertEquals("2:255 · 286 ayahs", app.readerSubtitle.getText().toString());
        app.show(0);
        app.show(1);
        App.idle();
        assertEquals(2, app.readerScroll.visibleSurah);
        assertEquals(255, app.readerScroll.visibleAyah);
        // Returning to the tab restores 2:255, which lies on page 42.
        assertEquals("Page 42", app.pageLabel.getText().toString());
        app.show(0);
        App.click(app, "Continue reading Al-Baqarah 2:255");
        App.idle();
        assertEquals("2:255 · 286 ayahs", app.readerSubtitle.getText().toString());
    }

    /**
     * Page 50 opens at 3:1 and saves it as the last position. Page 605 is outside the layout, and
     * the message names the range 1 to 604.
     */
    @Test public void goToPageOpensItsFirstAyahAndRefusesAPageOutsideTheLayout() {
        app.openReader(1, 1);
        EditText page = (EditText) ((LinearLayout) App.find(app.getWindow().getDecorView(), "Go to page").getParent()).getChildAt(0);
        page.setText("50");
        App.click(app, "Go to page");
        assertEquals(3, app.prefs.getInt("lastSurah", 0));
        assertEquals(1, app.prefs.getInt("lastAyah", 0));
        page.setText("605");
        App.click(app, "Go to page");
        assertEquals("No page 605 in this mushaf: pages are 1 to 604.", app.pageLabel.getText().toString());
    }

    /**
     * Opening surah 5 loads 4 to 6, while surah 1 and surah 114 each have only one neighbour, so
     * the window holds two. Scrolling to the bottom of 112's window appends 114.
     */
    @Test public void windowHoldsThreeSurahsAndGrowsAtTheEnd() {
        app.openReader(5, 1);
        App.idle();
        assertEquals(List.of(4, 5, 6), surahs());
        app.readerScroll.reset(1);
        assertEquals(List.of(1, 2), surahs());
        app.readerScroll.reset(114);
        assertEquals(List.of(113, 114), surahs());
        app.readerScroll.reset(112);
        App.idle();
        app.readerScroll.scrollTo(0, app.readerScroll.content.getHeight());
        App.idle();
        assertEquals(List.of(111, 112, 113, 114), surahs());
    }

    @Test public void arabicStartsAtThePinchSizeAndAPinchIsKept() {
        app.openReader(1, 1);
        App.idle();
        for (TextView arabic : app.readerScroll.arabicViews) assertEquals(sp(48), arabic.getTextSize(), .01f);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        app.readerScroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The second pointer starts 200 px right of the first and spreads to 300 px, a 1.5 times
        // spread that takes 48 sp to 72 sp. Its index 1 is packed into the action above bit 8.
        for (float[] step : new float[][]{{MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 200}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 100; at[0].y = 300; at[1].x = 100 + step[1]; at[1].y = 300;
            app.readerScroll.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The stored size (45) and the displayed size (72 sp) use different scales; the test
        // checks that 45 is saved and that the reopened reader takes it as textSize.
        assertEquals(45, app.prefs.getInt("textSize", 0));
        for (TextView arabic : app.readerScroll.arabicViews) assertEquals(sp(72), arabic.getTextSize(), .01f);
        app.openReader(1, 1);
        assertEquals(45f, app.readerScroll.textSize, 0f);
    }

    /**
     * The first tap turns on English, the second switches to Urdu with the Urdu font and
     * urduTranslations text, and the third turns translation off and removes the views. Rows
     * placing translation beside Arabic are marked by a TRUE tag on their parent.
     */
    @Test public void translationCyclesOffEnglishUrduWithSideBySideRows() {
        app.openReader(112, 1);
        App.click(app, "Translation: off");
        assertTrue(app.prefs.getBoolean("translation", false));
        TextView english = app.readerScroll.translationViews.get(0);
        // The window around 112 starts at 111, so the first translation view belongs to 111:1.
        assertTrue(english.getText().toString().startsWith("111:1  "));
        assertSame(Boolean.TRUE, ((LinearLayout) english.getParent()).getTag());
        App.click(app, "Translation: English");
        assertEquals("ur", app.prefs.getString("translationLanguage", ""));
        TextView urdu = app.readerScroll.translationViews.get(0);
        assertSame(app.urduFont, urdu.getTypeface());
        assertTrue(urdu.getText().toString().endsWith(app.urduTranslations.get("111:1")));
        App.click(app, "Translation: Urdu");
        assertFalse(app.prefs.getBoolean("translation", true));
        assertTrue(app.readerScroll.translationViews.isEmpty());
    }

    /**
     * Menu item 1 reads "Bookmark" or "Remove bookmark" by state and toggles it; item 0 starts the
     * service at that ayah.
     */
    @Test public void ayahMenuTogglesTheBookmarkAndPlaysFromThere() {
        app.openReader(1, 1);
        app.ayahMenu(1, 3);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bookmark", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        assertTrue(app.family.bookmarked("1:3"));
        app.ayahMenu(1, 3);
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove bookmark", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        assertFalse(app.family.bookmarked("1:3"));
        app.ayahMenu(1, 3);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(3, App.service.ayah);
        assertNotNull(App.service.state);
    }
}
