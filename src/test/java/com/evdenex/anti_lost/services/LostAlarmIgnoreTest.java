/*
 * Raises the weak-signal alarm three times on a connected tag, clicking a different ignore button
 * each time. Each click must store the ignore flag with the current time, set
 * AntiServices.alarmIntervalMinutes to that button's minutes and close the dialog.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmIgnoreTest {

    @Test
    public void eachIgnoreButtonStoresItsIgnoreAndClosesTheAlarm() throws Exception {
        FakeTag tag = Tags.connected();
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceDao dao = new DeviceDao(Host.app());
        // Each pair is a button id and the interval it must set: 2, 10 or 30 minutes.
        int[][] buttons = {{R.id.tv_ignorea, 2}, {R.id.tv_ignoreb, 10}, {R.id.tv_ignorec, 30}};
        for (int[] button : buttons) {
            // Clearing the stored ignore state first makes each round's isIgnore and time come
            // from that round's click alone.
            dao.updateIgnoreState(0, 0, Tags.ADDRESS);
            Dialog alarm = Tags.weakSignalAlarm(tag);
            // Robolectric's clock moves only when the looper is idled for time, so the time stored
            // by the click must equal this value exactly.
            long now = ShadowSystem.currentTimeMillis();

            alarm.findViewById(button[0]).performClick();

            Device stored = dao.getDevice(Tags.ADDRESS);
            assertTrue(stored.isIgnore());
            assertEquals(now, stored.getIgnoreTime());
            assertEquals(button[1], AntiServices.alarmIntervalMinutes);
            assertFalse(alarm.isShowing());
        }
    }
}
