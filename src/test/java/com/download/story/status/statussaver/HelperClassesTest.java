/*
 * Robolectric tests for three small helpers: a per-context display helper cache, utilities that
 * join projection arrays and selection strings, and a compat call that sets a cursor's
 * forward-only window filling. The display test checks that instances are cached by context
 * identity, that caching does not keep a context from being collected, and that lookups see a
 * display added at runtime. The cursor test builds its probe without running any constructor.
 */
package com.download.story.status.statussaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteCursor;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import displays.DisplayHelper;
import normevan.SQLiteCursorCompat;
import weldatec.QueryUtils;

/** The first commit's helpers in displays, weldatec and normevan. */
@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    @Test
    public void displayHelperIsOnePerContextAndAsksTheDisplayManager() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DisplayHelper helper = DisplayHelper.getInstance(app);
        assertSame(helper, DisplayHelper.getInstance(app));
        // A wrapper around the same application is a different context key, so it gets its own
        // helper.
        assertNotSame(helper, DisplayHelper.getInstance(new ContextWrapper(app)));
        // Only a weak reference points at this wrapper, so nothing in the test itself keeps it
        // reachable.
        WeakReference<Context> screen = new WeakReference<>(new ContextWrapper(app));
        DisplayHelper.getInstance(screen.get());
        // System.gc is only a request, so it is repeated for up to 100 rounds of 10 ms, about one
        // second, until the wrapper is collected.
        for (int i = 0; i < 100 && screen.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull("the cache keeps no context alive", screen.get());

        // This adds a second display beside the default one, which makes the count of 2 below.
        ShadowDisplayManager.addDisplay("w200dp-h300dp");
        assertEquals(Display.DEFAULT_DISPLAY, helper.getDisplay(Display.DEFAULT_DISPLAY).getDisplayId());
        // An id that matches no display gives null rather than an exception.
        assertNull(helper.getDisplay(42));
        assertEquals(2, helper.getDisplays().length);
        // A null category applies no filter and returns the same 2 displays as getDisplays.
        assertEquals(2, helper.getDisplaysByCategory(null).length);
        // Neither display is in the presentation category, so the filter leaves none.
        assertEquals(0, helper.getDisplaysByCategory(DisplayHelper.PRESENTATION_CATEGORY).length);
    }

    @Test
    public void queryUtilsJoinsArraysAndSelections() {
        String[] extra = {"c"};
        // A null or empty first array gives back the second array itself, not a copy, which is
        // what assertSame checks.
        assertSame(extra, QueryUtils.concat(null, extra));
        assertSame(extra, QueryUtils.concat(new String[0], extra));
        assertArrayEquals(new String[]{"a", "b", "c"}, QueryUtils.concat(new String[]{"a", "b"}, extra));
        assertEquals("c=3", QueryUtils.and("", "c=3"));
        assertEquals("a=1", QueryUtils.and("a=1", null));
        // Each non-empty side is wrapped in parentheses, so the OR in the first clause cannot bind
        // across the AND.
        assertEquals("(a=1 OR b=2) AND (c=3)", QueryUtils.and("a=1 OR b=2", "c=3"));
    }

    /** Records the window mode asked of it; made without a database, as SQLite here would be native. */
    static class ProbeCursor extends SQLiteCursor {
        /**
         * Boxed so that null means the setter was never called.
         */
        Boolean forwardOnly;

        ProbeCursor() {
            // SQLiteCursor declares no no-argument constructor, so a subclass must call one, but
            // the test below never runs it.
            super(null, null, null);
        }

        @Override
        public void setFillWindowForwardOnly(boolean fillWindowForwardOnly) {
            // Records the flag without touching any cursor window.
            forwardOnly = fillWindowForwardOnly;
        }
    }

    @Test
    public void sqliteCursorCompatSetsForwardOnlyFilling() throws Exception {
        // allocateInstance skips every constructor, so the null arguments never reach
        // SQLiteCursor's constructor.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        ProbeCursor cursor = (ProbeCursor) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(ProbeCursor.class);
        SQLiteCursorCompat.setForwardOnly(cursor, true);
        assertEquals(Boolean.TRUE, cursor.forwardOnly);
        SQLiteCursorCompat.setForwardOnly(cursor, false);
        assertEquals(Boolean.FALSE, cursor.forwardOnly);
    }
}
