/*
 * Tests the ring-tone picker reached from MainActivity's More tab. The first test lists the copied
 * tones, previews one through the screen's SoundPool, and carries the choice back with
 * Tags.started and Tags.deliver, then reads both the stored alarm path and the More tab label. The
 * second builds AlarmListActivity directly to check that leaving without a tap, by either back
 * route, cancels and leaves the stored tone alone.
 */
package com.evdenex.anti_lost.activity;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.widget.ListView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

    @Test
    public void theCopiedTonesAreListedATapPreviewsOneAndBackStoresIt() throws Exception {
        Tags.connected();
        MainActivity main = Tags.openMore(1);
        main.findViewById(R.id.layout_ring).performClick();
        AlarmListActivity alarms = Tags.started(main, AlarmListActivity.class);

        ListView rows = alarms.findViewById(R.id.alarm_list);
        HashSet<Object> listed = new HashSet<>();
        // Compared as a set because the test does not rely on the order the files are listed in.
        for (int i = 0; i < rows.getCount(); i++) listed.add(rows.getItemAtPosition(i));
        assertEquals(new HashSet<>(Arrays.asList("Ariel.ogg", "Dione.ogg")), listed);

        // Dione's position is found at run time for the same reason: it is row 0 or row 1.
        int dione = rows.getItemAtPosition(0).equals("Dione.ogg") ? 0 : 1;
        String path = alarms.getFilesDir() + "/EvdenexAlarm/Dione.ogg";
        // soundPool is a private field, so it is read by reflection to reach its shadow and check
        // which path was played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(alarms, "soundPool"));
        // The tones load on a thread of their own; a tap plays once they are in.
        assertTrue(Host.waitFor(() -> rows.performItemClick(null, dione, 0) && sounds.wasPathPlayed(path), 5));

        alarms.findViewById(R.id.alarm_back).performClick();
        Tags.deliver(main, alarms);
        // The row stores only the file name. The More tab shows it without the ".ogg" extension.
        assertEquals("Dione.ogg", new DeviceDao(main).getDevice(Tags.ADDRESS).getAlarmPath());
        assertEquals("Dione", text(main, R.id.tx_ring));
    }

    @Test
    public void withNoTonesBackAndTheBackButtonCloseWithNoChoice() {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        // The screen is built here without MainActivity, so the static currentMac it reads is set
        // by hand first.
        MainActivity.currentMac = Tags.ADDRESS;
        AlarmListActivity alarms = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        alarms.findViewById(R.id.alarm_back).performClick();
        assertTrue(alarms.isFinishing());

        alarms = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // A fresh instance checks the system back path on its own, separately from the on-screen
        // back button above.
        alarms.onBackPressed();
        assertTrue(alarms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alarms).getResultCode());
        // "Ariel.ogg" is what the row holds with no choice made, and the cancelled screen leaves
        // it unchanged.
        assertEquals("Ariel.ogg", new DeviceDao(alarms).getDevice(Tags.ADDRESS).getAlarmPath());
    }
}
