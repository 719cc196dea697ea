/*
 * Checks that opening the More tab reads the tag's settings into its rows. It also checks that a
 * tag holding zero in them still lets the page go on to write setting 0. Keys map to rows: 0x01 is
 * sleep, 0x13 is delay, 0x10 is charge, and 0x11 and 0x12 are the two discharge limits.
 */
package com.evdenex.anti_lost.fragment;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    @Test
    public void openingTheMoreTabReadsTheTagsSettingsAndShowsThem() throws Exception {
        FakeTag tag = Tags.connected();
        tag.settings.put(0x01, 5);
        tag.settings.put(0x13, 3);
        tag.settings.put(0x10, 100);
        tag.settings.put(0x11, 20);
        tag.settings.put(0x12, 30);
        tag.setName("Car keys");

        MainActivity main = Tags.openMore(1);

        assertEquals("5 mins", text(main, R.id.tx_sleep));
        assertEquals("3 mins", text(main, R.id.tx_delay));
        // Current settings are in tens of milliamps: 100 shows as 1000 mA, and 20 and 30 show as
        // 200 and 300 mA.
        assertEquals("1000 mA", text(main, R.id.tx_charge));
        assertEquals("200 mA", text(main, R.id.tx_dischargeA));
        assertEquals("300 mA", text(main, R.id.tx_dischargeB));
        assertEquals("Car keys", text(main, R.id.tx_devName));
    }

    @Test
    public void settingsTheTagHoldsAtZeroStillLetPollingResume() throws Exception {
        // A tag of its own: the first case's address stays known as connected
        String address = "C0:FF:EE:00:00:02";
        FakeTag tag = Tags.connected(address, "Bag", 1);
        // Built by hand rather than through Tags.open, so the screen uses this tag's address.
        Intent open = new Intent(Host.app(), MainActivity.class)
                .putExtra("currentMac", address).putExtra("currentType", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        main.findViewById(R.id.tab_layout_more).performClick();
        // Lets queued work finish, so the tab's reads and the write that follows have all run
        // before the check.
        Host.idle();

        // Key 0 holding 10 shows the page got past reading the zero settings.
        assertEquals(Integer.valueOf(10), tag.settings.get(0));
    }
}
