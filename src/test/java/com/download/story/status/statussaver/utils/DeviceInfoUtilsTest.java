/*
 * Tests DeviceInfoUtils.checkRateDialog, which counts views and sets the static
 * shouldShowRateDialog flag. With total_count 3, the first three calls leave it unset and the
 * fourth sets it and stores rate_count 4. With no total_count stored, one call with now_count 4
 * and later_count 8 sets it, while now_count 5 or later_count 9 keeps it off. reset() clears the
 * static count and flag, because they persist between calls and tests.
 */
package com.download.story.status.statussaver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When enough views set the rate prompt's flag. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        DeviceInfoUtils.rateCount = 0;
        DeviceInfoUtils.shouldShowRateDialog = false;
    }

    /** Calls checkRateDialog once with the given stored counts and says whether the flag got set. */
    private boolean prompts(int now, int later) {
        // Clears only the static state; the stored counts from earlier prompts() calls stay and
        // are overwritten by the two writes below.
        reset();
        DeviceInfoUtils.setStatusPref(context, "now_count", now);
        DeviceInfoUtils.setStatusPref(context, "later_count", later);
        DeviceInfoUtils.checkRateDialog(context);
        return DeviceInfoUtils.shouldShowRateDialog;
    }

    @Test
    public void flagSetOnceViewsPassTheTotal() {
        DeviceInfoUtils.setStatusPref(context, "total_count", 3);
        // Views 1 to 3 do not pass the total of 3; the fourth call does, and rate_count is then 4.
        for (int view = 1; view <= 3; view++) {
            DeviceInfoUtils.checkRateDialog(context);
            assertFalse("view " + view, DeviceInfoUtils.shouldShowRateDialog);
        }
        DeviceInfoUtils.checkRateDialog(context);
        assertTrue(DeviceInfoUtils.shouldShowRateDialog);
        assertEquals(4, DeviceInfoUtils.getStatusPref(context, "rate_count"));
    }

    @Test
    public void ratedOrPostponedOftenEnoughStopsIt() {
        assertTrue(prompts(4, 8));
        assertFalse(prompts(5, 0));
        assertFalse(prompts(0, 9));
    }
}
