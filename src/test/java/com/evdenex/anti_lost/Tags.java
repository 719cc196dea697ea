package com.evdenex.anti_lost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.services.AntiServices;

import host.FakeTag;
import host.Host;

import org.robolectric.Robolectric;

/** Test setup: one saved tag with anti-lost allowed, the service running, the tag connected. */
public final class Tags {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "Keys";

    private Tags() {
    }

    public static FakeTag connected() throws InterruptedException {
        DeviceDao dao = new DeviceDao(Host.app());
        dao.insertDevice(NAME, ADDRESS, 1);
        dao.updateAntiLost(1, ADDRESS);
        FakeTag tag = new FakeTag(ADDRESS, NAME, 1, 0);
        AntiServices service = Host.startService();
        Host.bluetoothOn();
        assertTrue("tag connected", Host.waitFor(tag::isReady, 20));
        return tag;
    }

    /** The launcher list, its row tapped: the tag's screen. */
    public static MainActivity open() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        shadowOf((ListView) list.findViewById(R.id.list_devices)).performItemClick(0);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}
