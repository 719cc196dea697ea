/*
 * Tests adding a tag by scanning. addByScan opens the scan screen from the list, has the FakeTag
 * advertise, and checks the listed name, address and signal icon. It then picks the row and hands
 * the result back to the list. The test runs it twice, checking that the first pick saves the tag
 * with its type and the second only shows the already-added toast.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    /**
     * AddedTagConnectsTest also uses this address, through addByScan.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:07";

    /**
     * The caller must have a DeviceListActivity already built and idle, and the service running
     * with Bluetooth on. Its result is handed back with receiveResult, so the list reacts as it
     * would to a real return.
     */
    static void addByScan(DeviceListActivity list, FakeTag tag) throws InterruptedException {
        list.findViewById(R.id.devlist_new).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(DeviceScanActivity.class.getName(), open.getComponent().getClassName());
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, open).setup().get();
        ListView found = scan.findViewById(R.id.list_device);
        tag.advertise(-50);
        // Scan results arrive off the main thread, so the test polls until exactly one row is
        // listed.
        assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 1, 5));

        View row = found.getAdapter().getView(0, null, found);
        // The tag advertises an empty name, and the row shows dev_name_1 in its place.
        assertEquals(list.getString(R.string.dev_name_1), ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) row.findViewById(R.id.device_address)).getText().toString());
        ImageView signal = row.findViewById(R.id.device_rssi);
        // An advertised RSSI of -50 shows the img_signal_3 icon.
        assertEquals(R.drawable.img_signal_3, shadowOf(signal.getBackground()).getCreatedFromResId());

        shadowOf(found).performItemClick(0);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
    }

    @Test
    public void theScanListsTheAdvertisingTagAndPickingItSavesItOnce() throws Exception {
        Host.startService();
        Host.bluetoothOn();
        FakeTag tag = new FakeTag(ADDRESS, "", 7, 0);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();

        addByScan(list, tag);
        ListView rows = list.findViewById(R.id.list_devices);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.dev_name_1), ((TextView) row.findViewById(R.id.tx_devName)).getText().toString());
        DeviceDao dao = new DeviceDao(list);
        assertEquals(ADDRESS, dao.getDevice(ADDRESS).getDevAddr());
        assertEquals(7, dao.getDevice(ADDRESS).getMode());

        addByScan(list, tag);
        // The same address picked again gives toast_dev_alread, and the saved count stays at 1.
        assertEquals(list.getString(R.string.toast_dev_alread), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao.getAllDevices().size());
    }
}
