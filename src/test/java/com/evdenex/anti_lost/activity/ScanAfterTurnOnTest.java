/*
 * Checks that the scan screen starts a scan once Bluetooth comes on, and lists a tag found by that
 * scan. It goes from the device list, whose first dialog is accepted, through the add button to
 * the scan screen. The scan screen is built from the exact intent the list started for a result.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanAfterTurnOnTest {

    @Test
    public void afterTurnOnOnTheScanScreenAFoundTagIsListed() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Lets the list screen show its start dialog, which must be closed before the add button
        // is tapped.
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.findViewById(R.id.devlist_new).performClick();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.bluetoothOn(); // the system's broadcast after "Turn on"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Bluetooth was off until the broadcast above, so a registered LE scan callback shows the
        // scan began after it.
        assertTrue(Host.waitFor(() -> !shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty(), 10));

        // The found tag advertises with an empty name at -50, and must still produce one row.
        new FakeTag(DeviceScanActivityTest.ADDRESS, "", 7, 0).advertise(-50);
        ListView found = scan.findViewById(R.id.list_device);
        assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 1, 5));
    }
}
