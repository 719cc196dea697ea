package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void launcherListsTheSavedTagAndTheServicePostsItsStatus() {
        Host.bluetoothOn();
        new DeviceDao(Host.app()).insertDevice("Keys", "C0:FF:EE:00:00:01", 1);
        Host.startService();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
        Host.idle();

        ListView rows = list.findViewById(R.id.list_devices);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Keys", ((TextView) row.findViewById(R.id.tx_devName)).getText().toString());
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(list.getString(R.string.dev_disconnect),
                shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
    }

    @Test
    public void withBluetoothOffTheListAsksAndTurnOnEnablesTheAdapter() {
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Host.adapter().isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        assertTrue(Host.adapter().isEnabled());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withBluetoothOffTheScanScreenAsksInsteadOfSearching() {
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.findViewById(R.id.devlist_new).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(DeviceScanActivity.class, open).setup();
        Host.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.blue_justmessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        assertTrue(Host.adapter().isEnabled());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLongPressOffersDeleteWhichRemovesAndDisconnectsTheTag() throws Exception {
        FakeTag tag = Tags.connected();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        ListView rows = list.findViewById(R.id.list_devices);
        View add = list.findViewById(R.id.devlist_new);
        View accept = list.findViewById(R.id.devlist_accept);

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
        accept.performClick();
        assertEquals(View.GONE, accept.getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_delete_btn).getVisibility());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        View delete = rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(new DeviceDao(list).getAllDevices().isEmpty());
        assertFalse(tag.isConnected());
        assertTrue(Host.waitFor(() -> !DeviceListActivity.deviceManager.isDeviceConnected(Tags.ADDRESS), 2));
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
