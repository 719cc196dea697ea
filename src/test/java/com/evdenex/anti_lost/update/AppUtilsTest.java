/*
 * Feeds AppUtils.getTimeAgo times a set span before Robolectric's current time and checks the text
 * it gives at each unit's boundary.
 */
package com.evdenex.anti_lost.update;

import static org.junit.Assert.assertEquals;

import com.evdenex.anti_lost.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static void assertAgo(String expected, Duration ago) {
        // The clock does not move during the call, so the span seen is exactly ago.
        assertEquals(expected, AppUtils.getTimeAgo(ShadowSystem.currentTimeMillis() - ago.toMillis(), Host.app()));
    }

    private static String text(long count, int unit) {
        // The count and the unit string are joined with no space, so the unit string must hold any
        // separator.
        return count + Host.app().getString(unit);
    }

    @Test
    public void timeAgoIsToldInMinutesHoursDaysWeeksAndMonths() {
        // Anything under a minute gives the now text.
        assertAgo(Host.app().getString(R.string.str_time_now), Duration.ofSeconds(59));
        assertAgo(text(1, R.string.str_time_min_ago), Duration.ofMinutes(1));
        // 59 min 59 s still gives 59 minutes: counts round down, not to the nearest unit.
        assertAgo(text(59, R.string.str_time_mins_ago), Duration.ofMinutes(59).plusSeconds(59));
        assertAgo(text(1, R.string.str_time_hour_ago), Duration.ofHours(1));
        // The hour string is used for both 1 and 23; only minutes have a separate plural.
        assertAgo(text(23, R.string.str_time_hour_ago), Duration.ofDays(1).minusMinutes(1));
        assertAgo(text(1, R.string.str_time_day_ago), Duration.ofDays(1));
        assertAgo(text(6, R.string.str_time_day_ago), Duration.ofDays(7).minusMinutes(1));
        assertAgo(text(1, R.string.str_time_week_ago), Duration.ofDays(7));
        // 30 days minus a minute is 4.28 weeks, which gives 4.
        assertAgo(text(4, R.string.str_time_week_ago), Duration.ofDays(30).minusMinutes(1));
        assertAgo(text(1, R.string.str_time_month_ago), Duration.ofDays(30));
        // 360 days minus a minute is 11.99 months of 30 days, which gives 11.
        assertAgo(text(11, R.string.str_time_month_ago), Duration.ofDays(360).minusMinutes(1));
    }
}
