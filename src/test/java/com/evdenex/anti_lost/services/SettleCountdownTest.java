/*
 * Stores a tag and keeps it out of range while the service starts, the device list opens and its
 * first row opens MainActivity. It then brings the tag back in range. Right after connecting, the
 * list row's time text must read the initialization text plus a count, and the signal label must
 * read that text alone. The signal bar must stand at 100 minus 3.33 per count. Within nine seconds
 * of the connection the row's time must be hidden and the label must read the signal text.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettleCountdownTest {

    private static TextView rowTime(ListView rows) {
        // The row view is built anew from the adapter on each call, so it shows the adapter's
        // current data, not a stale view.
        return rows.getAdapter().getView(0, null, rows).findViewById(R.id.tx_time);
    }

    @Test
    public void afterAConnectTheRowAndTheSignalBarCountDownUntilTheSignalIsStable() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        FakeTag tag = new FakeTag(Tags.ADDRESS, Tags.NAME, 1, 0);
        // Dropping the link first means the connection is only made once both screens are open and
        // watching.
        tag.dropLink();
        Host.startService();
        Host.bluetoothOn();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        ListView rows = list.findViewById(R.id.list_devices);
        shadowOf(rows).performItemClick(0);
        // MainActivity is built from the intent the row click started, so it gets whatever extras
        // the list put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView signal = main.findViewById(R.id.tx_rssi);
        String initializing = main.getString(R.string.initialization);

        tag.restoreLink();
        assertTrue(Host.waitFor(tag::isReady, 20));
        // Uptime is Robolectric's clock, which waitFor advances 20 ms per step, so the nine-second
        // limit below is measured in main-looper time.
        long connected = SystemClock.uptimeMillis();
        assertTrue(Host.waitFor(() -> rowTime(rows).getText().toString().startsWith(initializing), 5));
        // One millisecond of idling lets work posted for now run before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        int count = Integer.parseInt(rowTime(rows).getText().toString().substring(initializing.length()).trim());
        assertEquals(initializing, signal.getText().toString());
        float bar = ReflectionHelpers.getField(main.findViewById(R.id.rssi_progress), "currentCount");
        // For example, a count of 9 puts the bar at 100 − 29.97 = 70.03, within 0.01 of the value
        // read from currentCount.
        assertEquals(100 - 3.33f * count, bar, 0.01f);

        String ready = main.getString(R.string.rssi_signal);
        assertTrue(Host.waitFor(() -> rowTime(rows).getVisibility() == View.INVISIBLE && signal.getText().toString().equals(ready), 15));
        assertTrue(SystemClock.uptimeMillis() - connected < 9000);
    }
}
