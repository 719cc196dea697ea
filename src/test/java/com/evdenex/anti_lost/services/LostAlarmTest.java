/*
 * Checks two ways the lost alarm is raised. In one, a tag that has been connected over 30 seconds
 * drops its link; the alarm must show with the tag's name as its title. In the other, a weak
 * signal raises the alarm and turns the screen lock off, and a strong signal closes the alarm and
 * turns the lock back on.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmTest {

    private static boolean alarmShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the lost-alarm dialog has tv_ignorea, so another dialog being the latest does not
        // count as the alarm.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_ignorea) != null;
    }

    @Test
    public void aTagDroppingItsLinkAfterHalfAMinuteRaisesTheLostAlarm() throws Exception {
        FakeTag tag = Tags.connected();
        // 31 seconds of main-looper time pass before the drop, one second past the half minute the
        // case is about.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        tag.dropLink();

        assertTrue(Host.waitFor(LostAlarmTest::alarmShowing, 5));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
        assertEquals(Tags.NAME, title.getText().toString());
    }

    @Test
    public void aWeakSignalRaisesTheAlarmAndComingBackCancelsIt() throws Exception {
        FakeTag tag = Tags.connected();
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(((KeyguardManager)
                Host.app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
        // The signal stays at -50 for 11 seconds of main-looper time before it is weakened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // At -88 the alarm must show within 10 seconds; -50, the FakeTag default, must then close
        // it within another 10.
        tag.setRssi(-88);
        assertTrue(Host.waitFor(LostAlarmTest::alarmShowing, 10));
        assertFalse("screen lock off while the alarm shows", keyguard.isEnabled());

        tag.setRssi(-50);
        // The check runs on the latest dialog, so a new dialog raised in the meantime would be the
        // one watched.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10));
        assertTrue("screen lock back on", keyguard.isEnabled());
    }
}
