/*
 * Checks how the status frames a tag sends fill the main page: the readings, the battery icon and
 * the four switch circles. It also checks an energy counter kept in shared preferences, which a
 * reset button clears. Every frame goes out through send, which waits for the voltage text to
 * change before any other field is read.
 */
package com.evdenex.anti_lost.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiLostFragmentTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * One character per circle, in the order lost, alarm, power, light; 1 means selected.
     */
    private static String selected(MainActivity main) {
        String states = "";
        for (int id : new int[] {R.id.circleLost, R.id.circleAlarm, R.id.circlePow, R.id.circleLight}) {
            states += main.findViewById(id).isSelected() ? "1" : "0";
        }
        return states;
    }

    private static void send(FakeTag tag, MainActivity main, int voltage) throws InterruptedException {
        tag.voltage = voltage;
        tag.sendStatus();
        // For 512 this waits for "5.12 V". Each frame gets a different voltage, so the wait sees
        // the new frame and not an older one.
        assertTrue(Host.waitFor(() -> text(main, R.id.tx_voltage).equals(String.format("%1.2f V", voltage / 100.0)), 5));
    }

    @Test
    public void statusFramesFillTheReadingsTheBatteryIconAndTheSwitchCircles() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.open();
        ImageView battery = main.findViewById(R.id.im_battery);
        tag.current = 150;
        tag.capacity = 80;
        tag.buzzer = true;
        tag.discharge = true;
        send(tag, main, 512);
        assertEquals("80 %", text(main, R.id.tx_battery));
        assertEquals("1.50 A", text(main, R.id.tx_electricity));
        // Power is voltage times current: 5.12 V × 1.50 A = 7.68 W.
        assertEquals("7.68 W", text(main, R.id.tx_power));
        // The tag is not charging, so the plain icon for 80 is used; the charging frame below
        // picks c55.
        assertEquals(R.drawable.d80, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // The buzzer shows on the alarm circle, and discharge on the power circle.
        assertEquals("0110", selected(main));

        tag.capacity = 55;
        tag.charging = true;
        tag.buzzer = false;
        tag.discharge = false;
        tag.antiLost = true;
        tag.flashlight = true;
        send(tag, main, 498);
        assertEquals("55 %", text(main, R.id.tx_battery));
        assertEquals(R.drawable.c55, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Anti-lost and flashlight select the lost and light circles.
        assertEquals("1001", selected(main));
    }

    @Test
    public void risingEnergyAddsToTheCounterWhichItsResetClears() throws Exception {
        String address = "C0:FF:EE:00:00:64";
        FakeTag tag = Tags.connected(address, "Power", 100);
        MainActivity main = Tags.open();

        // Only rises count. The first frame sets the base, and 50000 to 87000 and 10000 to 47000
        // each add 37000, while the drop to 10000 adds nothing. The total is 74000, shown as 740
        // mWh, and 740 / 3.7 gives the 200 mAh.
        long[] energy = {50000, 87000, 10000, 47000};
        for (int i = 0; i < energy.length; i++) {
            tag.energy = energy[i];
            send(tag, main, 501 + i);
        }
        assertEquals("740 mWh", text(main, R.id.tx_mwh));
        assertEquals("200 mAh", text(main, R.id.tx_mAh));
        // The stored total equals the shown mWh value.
        assertEquals(740, main.getSharedPreferences("MAH", Context.MODE_PRIVATE).getLong("oldaH", -1));

        // The reset zeroes the stored total at once, while the texts are polled because they
        // change later.
        main.findViewById(R.id.anti_lost_restatic).performClick();
        assertEquals(0, main.getSharedPreferences("MAH", Context.MODE_PRIVATE).getLong("oldaH", -1));
        assertTrue(Host.waitFor(() -> text(main, R.id.tx_mwh).equals("0 mWh") && text(main, R.id.tx_mAh).equals("0 mAh"), 5));
    }
}
