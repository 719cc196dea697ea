/*
 * Checks that the already-running service connects a tag added from the scan screen, without a
 * restart. The service and Bluetooth start first, and the looper runs 500 ms so its start-up check
 * finishes while nothing is saved. Only then is the tag added through
 * DeviceScanActivityTest.addByScan, and the test waits for the FakeTag to report ready.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddedTagConnectsTest {

    @Test
    public void aTagAddedFromTheScanConnects() throws Exception {
        Host.startService();
        Host.bluetoothOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the check ends: no tag is saved
        // An empty name and type 7 are what addByScan expects to see listed and saved for ADDRESS.
        FakeTag tag = new FakeTag(DeviceScanActivityTest.ADDRESS, "", 7, 0);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();

        DeviceScanActivityTest.addByScan(list, tag);
        assertTrue(Host.waitFor(tag::isReady, 20));
    }
}
