/*
 * Checks that the sleep and delay dialogs reject 60 with the same error text the discharge dialogs
 * use, and accept 59. An accepted value is sent to setting 0x01 or 0x13 and shown in minutes. Each
 * row holds the row to tap, its input field, the setting key and the text to read.
 */
package com.evdenex.anti_lost.fragment;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;

import host.FakeTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreSleepDelayTest {

    @Test
    public void sleepAndDelayTimesTakeZeroToFiftyNineMinutes() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.openMore(1);
        int[][] rows = {{R.id.layout_hotline, R.id.layoutTime, 0x01, R.id.tx_sleep},
                {R.id.layout_delay, R.id.layoutDelay, 0x13, R.id.tx_delay}};
        for (int[] row : rows) {
            AlertDialog dialog = Tags.dialogOf(main, row[0]);
            assertEquals(main.getString(R.string.edt_discharge_error), Tags.enter(dialog, row[1], "60").getError());
            assertTrue(dialog.isShowing());

            Tags.enter(dialog, row[1], "59");
            assertFalse(dialog.isShowing());
            assertEquals(Integer.valueOf(59), tag.settings.get(row[2]));
            // 59 is accepted and 60 rejected, so the allowed range ends at 59.
            assertEquals("59 min", text(main, row[3]));
        }
    }
}
