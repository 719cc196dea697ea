/*
 * Checks that tapping the anti-lost circle sends the toggled switch to the tag and writes the same
 * value to the database, without relying on the tag's status reply. The test waits until a status
 * makes the circle clickable, then detaches the main screen from DeviceManager before tapping
 * twice.
 */
package com.evdenex.anti_lost.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.bluetooth.DeviceManager;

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
public class AntiLostCircleStoresSentTest {

    @Test
    public void tappingTheAntiLostCircleStoresTheValueItSent() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.open();
        View lost = main.findViewById(R.id.circleLost);
        tag.sendStatus();
        // Taps are made only once a status frame has made the circle clickable.
        assertTrue(Host.waitFor(() -> lost.isClickable(), 15));
        // Only the tap writes the flag: the reply's status no longer reaches the screen.
        DeviceManager.getInstance().removeObserver(main);
        DeviceDao dao = new DeviceDao(main);

        lost.performClick();
        // The first tap turns the flag on in both the tag and the database, and the second turns
        // it off.
        assertTrue(tag.antiLost);
        assertTrue(dao.getDevice(Tags.ADDRESS).isAllowAntiLost());
        lost.performClick();
        assertFalse(tag.antiLost);
        assertFalse(dao.getDevice(Tags.ADDRESS).isAllowAntiLost());
    }
}
