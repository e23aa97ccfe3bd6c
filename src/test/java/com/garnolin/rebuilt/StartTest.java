/*
 * Launches the main activity through App.launch and checks that loading left no error, that the
 * loaded collections have their expected sizes, that the service instance is the one held by App,
 * and that each of the five navigation items shows an icon and a label and selects its own tab
 * when clicked.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensWithDataServiceAndFiveLabelledTabs() {
        MainActivity app = App.launch();
        assertNull(app.loadError);
        assertEquals(114, app.quran.surahs.size());
        assertEquals("me", app.family.member().optString("name"));
        assertEquals(6236, app.translations.size());
        assertEquals(6236, app.urduTranslations.size());
        assertNotNull(app.urduFont);
        assertSame(App.service, app.service);
        assertEquals(5, app.nav.getChildCount());
        for (int tab = 0; tab < 5; tab++) {
            // Each item must hold the icon at child 0 and the label at child 1, and that label
            // must equal the TABS entry at the same index.
            LinearLayout item = (LinearLayout) app.nav.getChildAt(tab);
            assertEquals(NavigationIcon.class, item.getChildAt(0).getClass());
            assertEquals(MainActivity.TABS[tab], ((TextView) item.getChildAt(1)).getText().toString());
            item.performClick();
            App.idle();
            assertEquals(tab, app.tab);
        }
    }
}
