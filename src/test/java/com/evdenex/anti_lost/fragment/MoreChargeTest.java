/*
 * Checks the charge-current dialog. A current option writes the tag's charge setting in tens of
 * milliamps and shows it in mA, while the fifth option opens the charge-time dialog. choose picks
 * a list row by position, confirms it and lets queued work run.
 */
package com.evdenex.anti_lost.fragment;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreChargeTest {

    private static void choose(MainActivity main, int option) {
        AlertDialog dialog = Tags.dialogOf(main, R.id.layout_charge);
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void aCurrentOptionSendsTensOfMilliampsAndTheTimeOptionOpensTheChargeTimeDialog() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.openMore(2);

        choose(main, 0);
        // Option 0 sends 50, shown as 50 × 10 = 500 mA.
        assertEquals(Integer.valueOf(50), tag.settings.get(0x10));
        assertEquals("500 mA", text(main, R.id.tx_charge));

        choose(main, 4);
        // The newest dialog must hold the time view setview.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.setview));
    }
}
