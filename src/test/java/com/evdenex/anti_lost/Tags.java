/*
 * Shared setup steps for the activity tests, each driving the app through Host, DeviceDao and
 * Robolectric shadows the way a user would and returning what the next step needs. connected()
 * saves a tag, starts the service and Bluetooth, and blocks until the FakeTag reports ready.
 * open() or openMore() then build MainActivity for that tag, dialogOf and enter drive a settings
 * dialog, and started and deliver carry a start-for-result round trip. All helpers share the
 * saved-device database and the main looper, so a test must save and connect first and open
 * screens after.
 */
package com.evdenex.anti_lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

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
    /**
     * The one-tag helpers save these values, and tests read them back from DeviceDao rows, intents
     * and lists to find that same tag.
     */
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "Keys";

    private Tags() {
    }

    /**
     * Saves the row, sets its anti-lost flag, then starts the service and Bluetooth. It fails the
     * calling test with "tag connected" if the FakeTag is not ready within Host.waitFor's limit of
     * 20.
     */
    public static FakeTag connected() throws InterruptedException {
        DeviceDao dao = new DeviceDao(Host.app());
        dao.insertDevice(NAME, ADDRESS, 1);
        // Only this overload calls updateAntiLost; the three-argument version saves its tag
        // without touching the flag.
        dao.updateAntiLost(1, ADDRESS);
        // Built with the same address, name and type as the saved row; the last argument is 0 in
        // every helper here.
        FakeTag tag = new FakeTag(ADDRESS, NAME, 1, 0);
        Host.startService();
        Host.bluetoothOn();
        assertTrue("tag connected", Host.waitFor(tag::isReady, 20));
        return tag;
    }

    /** A tag of its own saved, the service running, the tag connected. */
    public static FakeTag connected(String address, String name, int type) throws InterruptedException {
        // Saves only the caller's row, with no updateAntiLost call, so the flag stays as
        // insertDevice left it.
        new DeviceDao(Host.app()).insertDevice(name, address, type);
        FakeTag tag = new FakeTag(address, name, type, 0);
        Host.startService();
        Host.bluetoothOn();
        assertTrue("tag connected", Host.waitFor(tag::isReady, 20));
        return tag;
    }

    /** The lost alarm (content_dialog) is the latest dialog and showing. */
    public static boolean alarmShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks out the alarm by a view only it carries, R.id.tv_ignorea, so any other latest
        // dialog gives false. It also gives false before any dialog has been shown, when
        // getLatestDialog is null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_ignorea) != null;
    }

    /** Weakens the connected tag's signal past the alarm level; returns the lost alarm once shown. */
    public static Dialog weakSignalAlarm(FakeTag tag) throws InterruptedException {
        // Advances the main looper's clock by 11 s first, so delayed work posted since connecting
        // runs before the signal drops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // -88 is the RSSI the test uses as weaker than the alarm level; alarmShowing is then
        // polled up to a limit of 10.
        tag.setRssi(-88);
        assertTrue("alarm shown", Host.waitFor(Tags::alarmShowing, 10));
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the host play the alarm sound FILE (files/EvdenexAlarm/FILE); returns the players the app creates. */
    public static List<ShadowMediaPlayer> players(String file) {
        // Robolectric's MediaPlayer shadow only prepares data sources it has media info for. This
        // registers the file under the app's files dir with a 60000 ms duration and no preparation
        // delay, so the app's player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app().getFilesDir() + "/EvdenexAlarm/" + file),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players may be created off the test thread while the test reads the list, so a
        // copy-on-write list avoids concurrent-modification errors.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The create listener is static on ShadowMediaPlayer, so a later call to players()
        // replaces this one and earlier lists stop growing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The launcher list, its row tapped: the tag's screen. */
    public static MainActivity open() {
        // Idling after setup lets the list load its saved rows. Only row 0 is tapped, so this
        // opens the first saved tag.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        shadowOf((ListView) list.findViewById(R.id.list_devices)).performItemClick(0);
        // MainActivity is built from the intent the list itself started, so it gets exactly the
        // extras the app put in.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Opens MainActivity for the tag as the list does, taps its More tab and lets the tab fill in. */
    public static MainActivity openMore(int type) {
        // Builds the intent by hand with the extras the list sends. The caller passes the type it
        // saved, 1 for connected().
        Intent open = new Intent(Host.app(), MainActivity.class)
                .putExtra("currentMac", ADDRESS).putExtra("currentType", type);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        main.findViewById(R.id.tab_layout_more).performClick();
        // A plain idle only runs tasks already due; idleFor moves the clock 1 s ahead, so work the
        // tab posts with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Throws a ClassCastException if the view with that id is not a TextView.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the dialog it opens. */
    public static AlertDialog dialogOf(Activity activity, int row) {
        activity.findViewById(row).performClick();
        // This is whatever dialog was shown last. If the tap opens none, an earlier dialog or null
        // comes back, and a non-AlertDialog fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog's field and confirms; returns the field. */
    public static TextInputLayout enter(AlertDialog dialog, int field, String text) {
        TextInputLayout layout = dialog.findViewById(field);
        // setText skips key events, so only text watchers and the positive button's handler see
        // the input. The idle afterwards lets work posted by the handler finish before the caller
        // checks.
        layout.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return layout;
    }

    /** Builds the screen the More tab started for a result. */
    public static <T extends Activity> T started(MainActivity main, Class<T> type) {
        // Each call consumes one queued start-for-result, so several rows tapped in a row must be
        // read back in the same order.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity, as Android does. */
    public static void deliver(MainActivity main, Activity finished) {
        // The screen must already have called finish. Passing the intent it was built from matches
        // the request MainActivity made, and receiveResult routes the code and data to its
        // onActivityResult.
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.idle();
    }
}
