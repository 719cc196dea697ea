/*
 * Tests the lost-alarm settings screen opened from the More tab. The test taps the Beep, Bell and
 * Shock rows and leaves through the on-screen back button. It then checks the last two switch
 * writes the FakeTag received, the flags stored for the tag, and the summary text the More tab
 * shows once Tags.deliver has returned the result.
 */
package com.evdenex.anti_lost.activity;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;

import host.FakeTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LostSetActivityTest {

    @Test
    public void toggledAlarmModesAreSentStoredAndSummedUpOnTheMoreTab() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.openMore(1);
        main.findViewById(R.id.layout_alarm).performClick();
        LostSetActivity lostSet = Tags.started(main, LostSetActivity.class);

        // Each tap toggles one mode. Only the stored state after all three is checked, not each
        // tap.
        lostSet.findViewById(R.id.layout_Beep).performClick();
        lostSet.findViewById(R.id.layout_Bell).performClick();
        lostSet.findViewById(R.id.layout_Shock).performClick();
        lostSet.findViewById(R.id.lost_back).performClick();
        Tags.deliver(main, lostSet);

        // tag.switches records every pair the app wrote, in order; only the last two are checked.
        assertArrayEquals(new int[] {3, 1}, tag.switches.get(tag.switches.size() - 2));
        assertArrayEquals(new int[] {4, 0}, tag.switches.get(tag.switches.size() - 1));
        Device stored = new DeviceDao(main).getDevice(Tags.ADDRESS);
        assertTrue(stored.isAllowBeepAlarm());
        assertFalse(stored.isAllowFlashAlarm());
        assertFalse(stored.isAllowBeel());
        assertTrue(stored.isAllowShock());
        // The summary names only the modes left on, Beep and Vibrate, with Shock shown as
        // "Vibrate".
        assertEquals("Beep Vibrate", text(main, R.id.tx_alarm));
    }
}
