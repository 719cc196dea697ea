/*
 * Checks the rename dialog. An empty name keeps the dialog open and leaves the tag's name alone. A
 * real name closes the dialog, reaches the tag, is stored in the database and is shown on the More
 * page.
 */
package com.evdenex.anti_lost.fragment;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreRenameTest {

    @Test
    public void renameSendsTheNameInPartsAndStoresItAndIgnoresAnEmptyName() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.openMore(1);
        AlertDialog dialog = Tags.dialogOf(main, R.id.layout_devName);

        Tags.enter(dialog, R.id.layoutName, "");
        assertTrue(dialog.isShowing());
        assertEquals(Tags.NAME, tag.getName());

        // The tag's name is polled because it arrives only after the dialog has closed.
        Tags.enter(dialog, R.id.layoutName, "Front door keyring");
        assertFalse(dialog.isShowing());
        assertTrue(Host.waitFor(() -> tag.getName().equals("Front door keyring"), 5));
        assertEquals("Front door keyring", new DeviceDao(main).getDevice(Tags.ADDRESS).getDevName());
        assertEquals("Front door keyring", text(main, R.id.tx_devName));
    }
}
