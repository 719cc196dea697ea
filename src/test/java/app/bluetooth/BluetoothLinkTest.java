/*
 * Drives DeviceManager against FakeTag peripherals on Robolectric's Bluetooth shadows. The first
 * test connects three tags in turn and checks that each becomes ready and answers a status query.
 * It also watches BluetoothLink's static devices list grow and shrink as links drop, including a
 * drop before service discovery. The second test switches Bluetooth on after initialize and starts
 * a scan. It checks that a found device reaches every observer even when one is added during
 * delivery, and that the scan ends after five seconds of looper time.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The link driven through DeviceManager alone, without the service. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private final DeviceManager manager = DeviceManager.getInstance();

    /** Connects the tag and returns its newest client once the connection is reported. */
    private BluetoothGatt connect(FakeTag tag) {
        // Only the address is set; the test expects connectDevice to accept that.
        ScannedDevice device = new ScannedDevice();
        device.setAddress(tag.address);
        assertTrue(manager.connectDevice(device));
        Host.idle();
        List<BluetoothGatt> gatts = shadowOf(tag.device).getBluetoothGatts();
        // A reconnect adds another client, so the newest is the last in the list.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void connectedTagsAreListedOnceAnswerAndTheirClientsCloseWhenTheyDrop() {
        shadowOf(Host.adapter()).setState(BluetoothAdapter.STATE_ON);
        manager.initialize(Host.app(), 1);
        // getStaticField returns the list object itself, so later size checks see the link's
        // current contents.
        List<ScannedDevice> listed = ReflectionHelpers.getStaticField(BluetoothLink.class, "devices");
        FakeTag[] tags = new FakeTag[3];
        for (int i = 0; i < tags.length; i++) {
            // Addresses end in 01, 02 and 03, so each tag is a distinct device.
            tags[i] = new FakeTag("C0:FF:EE:00:00:0" + (i + 1), "Tag " + i, 1, i);
            connect(tags[i]);
            // Advancing the main looper 200 ms runs main-thread work posted with a delay during
            // connection before readiness is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(tags[i].isReady());
            assertTrue(manager.queryOutputStatus());
        }
        assertEquals(3, listed.size());
        // Dropping a ready tag must remove exactly its entry.
        tags[2].dropLink();
        assertEquals(2, listed.size());

        // Dropped again before its services are discovered.
        tags[2].restoreLink();
        // The client is kept so the test can check that this early drop closed it.
        BluetoothGatt early = connect(tags[2]);
        tags[2].dropLink();
        assertTrue(shadowOf(early).isClosed());
    }

    private static DeviceCallback onFound(Consumer<ScannedDevice> action) {
        return new DeviceCallback() {
            public void onPowerStateChanged(PowerState state) { }
            public void onDeviceConnected(ScannedDevice device) { }
            public void onDeviceDisconnected(ScannedDevice device) { }
            public void onDeviceUpdated(ScannedDevice device) { }
            public void onValueChanged(String address, int rssi) { }
            public void onDeviceFound(ScannedDevice device) { action.accept(device); }
            public void onActionEvent(int type, ScannedDevice device) { }
        };
    }

    @Test
    public void aScanStartedOnceBluetoothIsOnTellsEveryObserverAndStopsAfterFiveSeconds() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(Host.adapter());
        // Starting with Bluetooth off makes initialize run while the adapter is off; the scan only
        // starts after the state is switched on.
        adapter.setState(BluetoothAdapter.STATE_OFF);
        manager.initialize(Host.app(), 1);
        adapter.setState(BluetoothAdapter.STATE_ON);
        Semaphore inFirst = new Semaphore(0);
        Semaphore added = new Semaphore(0);
        BlockingQueue<ScannedDevice> second = new LinkedBlockingQueue<>();
        // The first observer holds delivery inside onDeviceFound until the test has added another
        // observer, so the observer list changes while being walked.
        manager.addObserver(onFound(device -> {
            inFirst.release();
            added.acquireUninterruptibly();
        }));
        manager.addObserver(onFound(second::add));
        assertTrue(manager.startScan());
        // A non-empty list shows the scan registered a callback with the adapter.
        assertFalse(adapter.getLeScanCallbacks().isEmpty());

        new FakeTag("C0:FF:EE:00:00:09", "Bag", 1, 9).advertise(-60);
        // Another screen adds its observer while the find is handed out.
        assertTrue(inFirst.tryAcquire(2, TimeUnit.SECONDS));
        // Adding here, while the first observer is still blocked, must not stop the device from
        // reaching the second observer.
        manager.addObserver(onFound(device -> { }));
        added.release();
        // The waits are bounded at two seconds, so a stalled delivery fails instead of hanging.
        ScannedDevice found = second.poll(2, TimeUnit.SECONDS);
        assertTrue(found != null && found.getAddress().equals("C0:FF:EE:00:00:09"));

        // Five seconds of main-looper time lets the scheduled stop run; an empty callback list
        // means scanning ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
