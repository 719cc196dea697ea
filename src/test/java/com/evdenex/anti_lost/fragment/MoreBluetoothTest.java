/*
 * Checks two More-page toggles. The bound toggle sends switch 8 with value 1. Close-Bluetooth is
 * saved to preferences, so that once the tag's link drops and the service's sleep timeout passes,
 * the adapter is turned off.
 */
package com.evdenex.anti_lost.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.services.AntiServices;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreBluetoothTest {

    @Test
    public void boundSendsSwitch8AndCloseBluetoothTurnsTheAdapterOffWhenTheServiceSleeps() throws Exception {
        FakeTag tag = Tags.connected();
        tag.settings.put(0x01, 1);
        // A static field, so the service in this process uses this one-minute timeout; the 61 s
        // idle below is that minute plus one second.
        AntiServices.sleepTimeoutMinutes = 1;
        MainActivity main = Tags.openMore(1);

        main.findViewById(R.id.mTogBtn_bound).performClick();
        assertTrue(tag.switches.stream().anyMatch(s -> s[0] == 8 && s[1] == 1));

        main.findViewById(R.id.mTogBtn_close).performClick();
        assertTrue(main.getSharedPreferences("evdenex_antilost", Context.MODE_PRIVATE).getBoolean("closeBluetooth", false));

        long since = AntiServices.lastDisconnectTime;
        tag.dropLink();
        // Waiting for the disconnect time to change shows the service saw the drop before the
        // clock is moved on.
        assertTrue(Host.waitFor(() -> AntiServices.lastDisconnectTime != since, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Host.waitFor(() -> !Host.adapter().isEnabled(), 10));
    }
}
