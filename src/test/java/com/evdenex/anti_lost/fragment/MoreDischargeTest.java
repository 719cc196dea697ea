/*
 * Checks that both discharge-limit dialogs reject 0 and accept the edge values 1 and 255. Each row
 * holds the row to tap, the tag setting key, the text to read and the value to enter. An accepted
 * value is sent as entered and shown times ten in mA.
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
public class MoreDischargeTest {

    @Test
    public void dischargeLimitsTakeOneTo255TensOfMilliamps() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.openMore(1);
        int[][] rows = {{R.id.layout_dischargea, 0x11, R.id.tx_dischargeA, 1},
                {R.id.layout_dischargeb, 0x12, R.id.tx_dischargeB, 255}};
        for (int[] row : rows) {
            AlertDialog dialog = Tags.dialogOf(main, row[0]);
            assertEquals(main.getString(R.string.edt_discharge_error),
                    Tags.enter(dialog, R.id.layoutDischarge, "0").getError());
            assertTrue(dialog.isShowing());

            Tags.enter(dialog, R.id.layoutDischarge, String.valueOf(row[3]));
            assertFalse(dialog.isShowing());
            assertEquals(Integer.valueOf(row[3]), tag.settings.get(row[1]));
            // 1 shows as 10 mA, and 255 shows as 2550 mA.
            assertEquals(row[3] * 10 + " mA", text(main, row[2]));
        }
    }
}
