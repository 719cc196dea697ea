/*
 * Runs the weak-signal alarm once for each bell and shock setting except both off. A new started
 * player must appear exactly when bell is set, and the vibrator must run exactly when shock is
 * set. With shock, the pattern must be {500, 1000, 500, 1000}.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmSoundTest {

    @Test
    public void theAlarmRingsAndVibratesAsTheBellAndShockFlagsSay() throws Exception {
        FakeTag tag = Tags.connected();
        DeviceDao dao = new DeviceDao(Host.app());
        List<ShadowMediaPlayer> players = Tags.players("Ariel.ogg");
        ShadowVibrator vibrator = shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE));
        boolean[][] bellShock = {{true, true}, {true, false}, {false, true}};
        for (boolean[] flags : bellShock) {
            boolean bell = flags[0];
            boolean shock = flags[1];
            // updateBeelShock stores the two flags as 1 or 0 for this address before the alarm
            // reads them.
            dao.updateBeelShock(bell ? 1 : 0, shock ? 1 : 0, Tags.ADDRESS);
            // Players only accumulate, so the player of this round, if any, is the one at index
            // before.
            int before = players.size();

            Dialog alarm = Tags.weakSignalAlarm(tag);

            // Without bell, only one second is waited and the result must be false: no new player
            // started in that time.
            assertEquals(bell, Host.waitFor(() -> players.size() > before
                    && players.get(before).getState() == ShadowMediaPlayer.State.STARTED, bell ? 5 : 1));
            // Round two expects no vibration right after round one vibrated, so closing the old
            // dialog or raising the new alarm must stop the vibrator.
            assertEquals(shock, vibrator.isVibrating());
            if (shock) assertArrayEquals(new long[] {500, 1000, 500, 1000}, vibrator.getPattern());
            // Closing each dialog before the next round means every round raises a fresh alarm.
            alarm.findViewById(R.id.dialog_close).performClick();
        }
    }
}
