/*
 * Checks that the low-power warning dialog appears once when a discharging tag's capacity drops,
 * is not shown again while the capacity stays low, and can appear again only after the capacity
 * has risen. Each frame sets the fake tag's capacity and charging flag, sends a status, waits for
 * the battery text and then compares the running warning count.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryDialogTest {

    /**
     * Counts every dialog shown so far in the test whose title is the low-power text, so the count
     * only grows; dialogs with no alert title are skipped.
     */
    private static long warnings(MainActivity main) {
        String low = main.getString(R.string.dialog_power_low);
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.alertTitle))
                .filter(title -> title != null && low.equals(title.getText().toString())).count();
    }

    @Test
    public void lowBatteryWarnsOnceUntilTheCapacityRecovers() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.open();
        TextView battery = main.findViewById(R.id.tx_battery);
        // capacity, charging, warnings shown so far
        int[][] frames = {{10, 1, 0}, {20, 0, 1}, {15, 0, 1}, {60, 0, 1}, {19, 0, 2}};
        for (int[] frame : frames) {
            tag.capacity = frame[0];
            tag.charging = frame[1] == 1;
            tag.sendStatus();
            // Waiting for the battery text first makes sure this frame was handled before any
            // warning is counted.
            assertTrue(Host.waitFor(() -> battery.getText().toString().equals(frame[0] + " %"), 5));
            // The result is ignored; the wait only gives a dialog time to show, and the exact
            // check below also fails on an extra warning.
            Host.waitFor(() -> warnings(main) == frame[2], 1);
            assertEquals(frame[2], warnings(main));
        }
    }
}
