/*
 * Checks that a saved tag still connects when Bluetooth is already on before the service starts,
 * so the service cannot wait for a turn-on broadcast. Tests such as MainActivityTest start the
 * service first and then turn Bluetooth on.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertTrue;

import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAlreadyOnTest {

    @Test
    public void aSavedTagConnectsWhenBluetoothIsOnBeforeTheServiceStarts() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        FakeTag tag = new FakeTag(Tags.ADDRESS, Tags.NAME, 1, 0);
        Host.bluetoothOn();
        Host.startService();
        Robolectric.buildActivity(DeviceListActivity.class).setup();

        // The long limit covers the service's scan and connect before the fake tag reports ready.
        assertTrue(Host.waitFor(tag::isReady, 20));
    }
}
