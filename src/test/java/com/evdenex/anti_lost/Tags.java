package com.evdenex.anti_lost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.services.AntiServices;

import host.FakeTag;
import host.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** The lost alarm (content_dialog) is the latest dialog and showing. */
    public static boolean alarmShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_ignorea) != null;
    }

    /** Weakens the connected tag's signal past the alarm level; returns the lost alarm once shown. */
    public static Dialog weakSignalAlarm(FakeTag tag) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        tag.setRssi(-88);
        assertTrue("alarm shown", Host.waitFor(Tags::alarmShowing, 10));
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the host play the alarm sound FILE (files/EvdenexAlarm/FILE); returns the players the app creates. */
    public static List<ShadowMediaPlayer> players(String file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app().getFilesDir() + "/EvdenexAlarm/" + file),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The launcher list, its row tapped: the tag's screen. */
    public static MainActivity open() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        shadowOf((ListView) list.findViewById(R.id.list_devices)).performItemClick(0);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}
