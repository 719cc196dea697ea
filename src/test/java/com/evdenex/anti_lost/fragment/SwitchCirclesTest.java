/*
 * Checks that once a status has set the circles, each tap sends the toggled state of its switch,
 * and the anti-lost tap is also stored in the database. The tag starts with buzzer and discharge
 * on, so alarm and power begin selected.
 */
package com.evdenex.anti_lost.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchCirclesTest {

    @Test
    public void onceTheSignalSettlesTappingTheCirclesSendsTheToggledSwitches() throws Exception {
        FakeTag tag = Tags.connected();
        tag.buzzer = true;
        tag.discharge = true;
        MainActivity main = Tags.open();
        View lost = main.findViewById(R.id.circleLost);
        View power = main.findViewById(R.id.circlePow);
        tag.sendStatus();
        // Both conditions together show the status frame was applied and that taps are accepted.
        assertTrue(Host.waitFor(() -> power.isSelected() && lost.isClickable(), 15));
        DeviceDao dao = new DeviceDao(main);
        assertFalse(dao.getDevice(Tags.ADDRESS).isAllowAntiLost());

        lost.performClick();
        main.findViewById(R.id.circleAlarm).performClick();
        power.performClick();
        main.findViewById(R.id.circleLight).performClick();
        String sent = "";
        for (int[] frame : tag.switches) {
            sent += frame[0] + ":" + frame[1] + " ";
        }
        // Each pair is switch:value. Lost (2) turned on, alarm (7) turned off, power (1) turned
        // off, and light (5) turned on. The exact string also shows that no switch frame was sent
        // before the taps.
        assertEquals("2:1 7:0 1:0 5:1 ", sent);
        // The stored flag is polled because it may be written after the frame is sent.
        assertTrue(Host.waitFor(() -> dao.getDevice(Tags.ADDRESS).isAllowAntiLost(), 2));
    }
}
