/*
 * Clicks the alarm's tv_iknow on a connected tag. Afterwards the tag's anti-lost switch must be
 * off and the stored device must no longer allow anti-lost. The dialog must also be closed.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmIKnowTest {

    @Test
    public void iKnowTurnsTheTagsAntiLostOffAndStoresIt() throws Exception {
        FakeTag tag = Tags.connected();
        Dialog alarm = Tags.weakSignalAlarm(tag);

        alarm.findViewById(R.id.tv_iknow).performClick();

        // The last switch frame the tag received must be {id 2, state 0}; FakeTag.setSwitch maps
        // id 2 to antiLost, which the next line also checks.
        assertArrayEquals(new int[] {2, 0}, tag.switches.get(tag.switches.size() - 1));
        assertFalse(tag.antiLost);
        assertFalse(new DeviceDao(Host.app()).getDevice(Tags.ADDRESS).isAllowAntiLost());
        assertFalse(alarm.isShowing());
    }
}
