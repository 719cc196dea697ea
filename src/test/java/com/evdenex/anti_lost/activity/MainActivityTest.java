/*
 * Drives the main screen for a saved or connected tag. One test checks that the tab buttons switch
 * the pager, and switch the title between the tag's name and the More label. The other walks the
 * ignore menu's three items, cancelling each with a second tap. It checks that the countdown
 * callback is removed after a cancel and when the activity is destroyed. The private handler and
 * refresh task are read by reflection so that pending callbacks can be checked directly.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.view.MyViewPager;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tappingTheRowOpensTheTagAndTheTabsSwitchPages() {
        // The saved name "Bag" is what the title must show on the first page.
        new DeviceDao(Host.app()).insertDevice("Bag", "C0:FF:EE:00:00:04", 1);
        Host.startService();
        Host.bluetoothOn();
        MainActivity main = Tags.open();
        TextView title = main.findViewById(R.id.tx_title);
        MyViewPager pages = main.findViewById(R.id.fragment_container);
        assertEquals("Bag", title.getText().toString());
        assertEquals(0, pages.getCurrentItem());

        main.findViewById(R.id.tab_layout_more).performClick();
        assertEquals(1, pages.getCurrentItem());
        assertEquals(main.getString(R.string.tab_more), title.getText().toString());
        main.findViewById(R.id.tab_layout_lost).performClick();
        assertEquals(0, pages.getCurrentItem());
        assertEquals("Bag", title.getText().toString());
    }

    @Test
    public void theIgnoreMenuStartsTheCountdownAndATapCancelsIt() throws Exception {
        FakeTag tag = Tags.connected();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("currentMac", Tags.ADDRESS).putExtra("currentType", 1)).setup();
        MainActivity main = screen.get();
        // These fields are looked up by name, so renaming handler or refreshTask in MainActivity
        // breaks this test.
        Handler handler = ReflectionHelpers.getField(main, "handler");
        Runnable tick = ReflectionHelpers.getField(main, "refreshTask");
        View ignore = main.findViewById(R.id.ic_ignore);
        TextView countdown = main.findViewById(R.id.tx_countdown);
        DeviceDao dao = new DeviceDao(main);
        // One second after choosing item 0, 1 or 2, the countdown reads one second under 2, 10 and
        // 30 minutes.
        String[] shown = {"01:59", "09:59", "29:59"};
        for (int item = 0; item < 3; item++) {
            ignore.performClick();
            // The ignore button opens a pop-up whose content is a list, and the latest pop-up
            // window is the one just opened.
            ListView menu = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
            shadowOf(menu).performItemClick(item);
            // Choosing an item writes the ignore flag to the database at once, before any tick.
            assertTrue(dao.getDevice(Tags.ADDRESS).isIgnore());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown[item], countdown.getText().toString());

            // A second tap while the countdown runs cancels it. The flag is cleared, and the last
            // switch frame sent to the tag is 9 with value 0.
            ignore.performClick();
            assertFalse(dao.getDevice(Tags.ADDRESS).isIgnore());
            assertArrayEquals(new int[] {9, 0}, tag.switches.get(tag.switches.size() - 1));
            // The countdown ticks once more and then stops
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(handler.hasCallbacks(tick));
        }

        // Started once more so that only destroying the screen can remove the pending tick.
        ignore.performClick();
        shadowOf((ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView()).performItemClick(0);
        assertTrue(handler.hasCallbacks(tick));
        screen.destroy();
        assertFalse(handler.hasCallbacks(tick));
    }
}
