/*
 * Tests the launcher list, DeviceListActivity. It shows saved tags and the service's status
 * notification, asks to turn Bluetooth on both here and on the scan screen, and enters an edit
 * mode on long press where a delete button removes and disconnects a tag. It also checks that a
 * row tap still opens MainActivity after the service connection is lost, and draws the round tag
 * icon into a bitmap to read its pixels.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.view.AroundCircleView;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void launcherListsTheSavedTagAndTheServicePostsItsStatus() {
        Host.bluetoothOn();
        new DeviceDao(Host.app()).insertDevice("Keys", "C0:FF:EE:00:00:01", 1);
        Host.startService();
        // The test builds the list from the package manager's launch intent, so it also proves
        // DeviceListActivity is the launcher entry.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
        Host.idle();

        ListView rows = list.findViewById(R.id.list_devices);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Keys", ((TextView) row.findViewById(R.id.tx_devName)).getText().toString());
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 carries the tag's status. The tag is saved but no FakeTag answers, so it
        // reads dev_disconnect.
        assertEquals(list.getString(R.string.dev_disconnect),
                shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
    }

    @Test
    public void withBluetoothOffTheListAsksAndTurnOnEnablesTheAdapter() {
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();

        // Bluetooth was never turned on, so the latest dialog is the list's request to enable it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Host.adapter().isEnabled());
        // Here the negative button is the one that enables the adapter.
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
        // No LE scan callback is registered, so the screen did not start searching while Bluetooth
        // was off.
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

        // A long press turns on edit mode: accept shows and add hides. Accept ends it and hides
        // the delete button again.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
        accept.performClick();
        assertEquals(View.GONE, accept.getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());
        // getView is called again each time so that it reflects the adapter's current mode.
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_delete_btn).getVisibility());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        View delete = rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(new DeviceDao(list).getAllDevices().isEmpty());
        assertFalse(tag.isConnected());
        // deviceManager is static and updates after the delete, so the test polls for up to 2
        // instead of asserting at once.
        assertTrue(Host.waitFor(() -> !DeviceListActivity.deviceManager.isDeviceConnected(Tags.ADDRESS), 2));
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void aTapAfterTheServiceDisconnectedStillOpensTheTag() {
        Host.bluetoothOn();
        new DeviceDao(Host.app()).insertDevice("Keys", Tags.ADDRESS, 1);
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        // Every bound connection is told the service went away, so the tap below runs with no
        // service bound.
        for (ServiceConnection connection : shadowOf(Host.app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }

        shadowOf((ListView) list.findViewById(R.id.list_devices)).performItemClick(0);

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap still starts MainActivity with the tag's address in the "currentMac" extra.
        assertEquals(Tags.ADDRESS, open.getStringExtra("currentMac"));
    }

    /**
     * Reading pixels needs real drawing, which only the native graphics mode gives.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTagIconDrawsAShapeOrACodeBuiltImageAsACircle() {
        Host.startService();
        new DeviceDao(Host.app()).insertDevice("Keys", Tags.ADDRESS, 1);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_devices);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.RED);

        AroundCircleView icon = rows.getAdapter().getView(0, null, rows).findViewById(R.id.acv_icon);
        icon.setImageDrawable(shape);
        assertEquals(Color.RED, drawn(icon).getPixel(32, 32));

        // Built in code with no layout attributes, unlike the icon inflated in the list row.
        AroundCircleView coded = new AroundCircleView(list);
        coded.setImageDrawable(shape);
        Bitmap picture = drawn(coded);
        assertEquals(Color.RED, picture.getPixel(32, 32));
        // The corner (2, 2) lies about 42 px from the centre (32, 32), outside the 32 px radius,
        // so the circular clip leaves it transparent.
        assertEquals(Color.TRANSPARENT, picture.getPixel(2, 2));
    }

    /**
     * Measures and lays the view out at exactly 64 × 64, so it has a size, then draws it into an
     * ARGB_8888 bitmap. Its alpha channel keeps clipped areas transparent.
     */
    private static Bitmap drawn(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 64, 64);
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }
}
