/*
 * Stores one tag, starts the service with Bluetooth on and waits until the fake tag is connected
 * with its services discovered. It then turns Bluetooth off and checks that scanning stops and
 * that a link dropped and restored is not rebuilt. Last, it turns Bluetooth on and checks that
 * scanning resumes and the tag comes back.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOnOffTest {

    @Test
    public void bluetoothOffStopsScanningAndReconnectingAndOnStartsThemAgain() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        FakeTag tag = new FakeTag(Tags.ADDRESS, Tags.NAME, 1, 0);
        AntiServices service = Host.startService();
        Host.bluetoothOn();
        assertTrue(Host.waitFor(tag::isReady, 20));

        Host.bluetoothOff();
        Host.idle();
        assertFalse(service.scanRunning);
        Thread.sleep(1200); // the check thread ends the pass under way
        tag.dropLink();
        tag.restoreLink();
        // Three seconds with the tag back in range and still no connection show that nothing
        // reconnects while Bluetooth is off.
        assertFalse(Host.waitFor(tag::isConnected, 3));

        Host.bluetoothOn();
        Host.idle();
        assertFalse(service.scanRunning);
        // Scanning is not running right after the on broadcast is handled but is running 500 ms of
        // main-looper time later, so the restart waits no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.scanRunning);
        assertTrue(Host.waitFor(tag::isReady, 5));
    }
}
