/*
 * Checks that deleting a saved tag keeps it disconnected. Bag is saved and advertising before Keys
 * is connected, so the service holds both. Deleting row 0 from the list's edit mode must drop Keys
 * from the database and disconnect it, and the test then waits to see that it is not connected
 * again.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class DeletedTagStaysAwayTest {

    @Test
    public void aDeletedTagIsNotConnectedAgain() throws Exception {
        DeviceDao dao = new DeviceDao(Host.app());
        dao.insertDevice("Bag", "C0:FF:EE:00:00:02", 1);
        FakeTag bag = new FakeTag("C0:FF:EE:00:00:02", "Bag", 1, 0);
        FakeTag keys = Tags.connected();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_devices);
        assertTrue(Host.waitFor(bag::isReady, 20)); // the check thread now waits 1.1 s before Keys

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_delete_btn).performClick();
        // After row 0 is deleted, the only row left is Bag's, so row 0 was Keys.
        assertEquals(bag.address, dao.getAllDevices().get(0).getDevAddr());
        assertFalse(keys.isConnected());

        // Polls for up to 3 and passes only if Keys never reconnects in that window.
        assertFalse(Host.waitFor(keys::isConnected, 3));
    }
}
