/*
 * Checks the byte frames DeviceManager writes to and reads from a connected FakeTag. The first
 * test sends one sleep command 256 times and compares each written frame byte for byte, following
 * the sequence byte through its wrap. It then sends output limits and reads back what the tag
 * stored. The second test feeds status frames straight into onDataReceived and expects a
 * PowerState only for a complete frame with a correct sum.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.evdenex.anti_lost.Tags;

import host.FakeTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final DeviceManager manager = DeviceManager.getInstance();

    @Test
    public void commandsGoOutAsFramesWithSequenceTimestampAndSum() throws Exception {
        FakeTag tag = Tags.connected();
        List<BluetoothGatt> gatts = shadowOf(tag.device).getBluetoothGatts();
        // Written bytes are read from the newest client, the one the connection uses.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        // With the timestamp fixed, its four bytes appear low byte first in every frame: 0x78,
        // 0x56, 0x34, 0x12.
        manager.setTimestamp(0x12345678L);
        int previous = -1;
        boolean wrapped = false;
        for (int n = 0; n < 256; n++) {
            assertTrue(manager.setSleepMinutes(9));
            byte[] frame = gatt.getLatestWrittenBytes();
            byte sequence = frame[2];
            // The sum is the byte-wrapped total of everything between the leading byte and the sum
            // itself, sequence included.
            byte sum = (byte) (0x37 + sequence + 0x78 + 0x56 + 0x34 + 0x12 + 0x01 + 9);
            assertArrayEquals(new byte[] {(byte) 0xFE, 0x37, sequence, 0x78, 0x56, 0x34, 0x12, 0x01, 9, sum}, frame);
            // Sequence numbers rise by one and go from 255 to 1, skipping 0, e.g. 254, 255, 1, 2.
            if (previous >= 0) assertEquals(previous == 255 ? 1 : previous + 1, sequence & 0xFF);
            wrapped |= previous == 255;
            previous = sequence & 0xFF;
        }
        // 256 frames are enough for the sequence to pass 255 once from any start in 1..255.
        assertTrue(wrapped);

        // Pairs of value sent and value the tag stores: the test expects 0 kept, 3 and -2 raised
        // to 5, 256 capped at 255, 7.9 truncated to 7 and 200 unchanged.
        double[][] limits = {{0, 0}, {3, 5}, {-2, 5}, {256, 255}, {7.9, 7}, {200, 200}};
        for (double[] limit : limits) {
            assertTrue(manager.setOutputLimit(limit[0]));
            assertEquals((int) limit[1], (int) tag.settings.get(0));
        }
    }

    /**
     * Builds an incoming frame: leading byte 0xFC, the control byte, the body, then a sum of
     * control and body bytes.
     */
    private static byte[] frame(int control, int... body) {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xFC;
        frame[1] = (byte) control;
        for (int i = 0; i < body.length; i++) frame[i + 2] = (byte) body[i];
        // The last slot starts at 0 and accumulates in a byte, so the total wraps at 256 like the
        // sum the receiver checks.
        for (int i = 1; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        return frame;
    }

    @Test
    public void statusFramesAreCheckedAndReadLittleEndian() throws Exception {
        BlockingQueue<PowerState> states = new LinkedBlockingQueue<>();
        manager.addObserver(new DeviceCallback() {
            public void onPowerStateChanged(PowerState state) { states.add(state); }
            public void onDeviceConnected(ScannedDevice device) { }
            public void onDeviceDisconnected(ScannedDevice device) { }
            public void onDeviceUpdated(ScannedDevice device) { }
            public void onValueChanged(String address, int rssi) { }
            public void onDeviceFound(ScannedDevice device) { }
            public void onActionEvent(int type, ScannedDevice device) { }
        });
        // Read back below as: voltage from 0x34 0x12, current from 0x02 0x01, capacity 80 and
        // energy from the last four body bytes, all low byte first (0x01020304).
        byte[] status = frame(11, 1, 0x2A, 0x15, 0x34, 0x12, 0x02, 0x01, 80, 0x04, 0x03, 0x02, 0x01);
        byte[] badSum = status.clone();
        // Only the sum differs, so ignoring this frame shows the sum is checked.
        badSum[badSum.length - 1]++;

        manager.onDataReceived(null, badSum);
        // A frame cut to four body bytes must produce no PowerState either.
        manager.onDataReceived(null, frame(3, 1, 0x2A, 0x15, 0x34));
        // Waiting 300 ms with no state shows neither frame was reported.
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));

        manager.onDataReceived(null, status);
        PowerState expected = new PowerState();
        expected.setDischarging(true);
        expected.setBuzzer(true);
        expected.setDelay(true);
        expected.setDischarge(true);
        expected.setBeep(true);
        expected.setBound(true);
        expected.setVoltage(0x1234);
        expected.setCurrent(0x0102);
        expected.setCapacity(80);
        expected.setEnergy(0x01020304);
        assertEquals(expected, states.poll(2, TimeUnit.SECONDS));
    }
}
