/*
 * Raises the weak-signal alarm on a connected tag and waits until its one Ariel.ogg player has
 * started. A ringing phone-state broadcast must then leave that player in END. After the dialog is
 * closed, a second alarm must vibrate with the single pulse {500, 1000}.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmCallTest {

    @Test
    public void anIncomingCallSilencesTheAlarmAndANewAlarmVibratesInstead() throws Exception {
        FakeTag tag = Tags.connected();
        List<ShadowMediaPlayer> players = Tags.players("Ariel.ogg");
        Dialog alarm = Tags.weakSignalAlarm(tag);
        // Exactly one player must exist and be started, so a second player created for the same
        // alarm fails the wait.
        assertTrue(Host.waitFor(() -> players.size() == 1
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5));

        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Host.idle();
        // END is the state a released player is in, so the call must release the player, not just
        // pause it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        alarm.findViewById(R.id.dialog_close).performClick();
        Tags.weakSignalAlarm(tag);
        Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // This is one pulse, half the pattern LostAlarmSoundTest expects when the shock flag is
        // set.
        assertArrayEquals(new long[] {500, 1000}, shadowOf(vibrator).getPattern());
    }
}
