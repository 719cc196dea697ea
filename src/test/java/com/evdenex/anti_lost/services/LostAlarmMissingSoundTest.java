/*
 * Makes loading the alarm sound throw an IOException, records each player created and any uncaught
 * exception on any thread, then raises the weak-signal alarm. The player must end up released and
 * nothing may crash. The alarm dialog must stay up.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LostAlarmMissingSoundTest {

    @Test
    public void aMissingAlarmSoundLeavesTheAlarmUpAndReleasesThePlayer() throws Exception {
        FakeTag tag = Tags.connected();
        // The exception is tied to this exact path, so any other path the player is given loads
        // normally.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app().getFilesDir() + "/EvdenexAlarm/Ariel.ogg"),
                new IOException("no such file"));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // As a real player does, one used in a state it is not in throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception thrown on a worker thread would otherwise go unseen by the test; here it is
        // kept and checked below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));

        Tags.weakSignalAlarm(tag);

        // The first player must reach END, meaning it was released after the failed load and not
        // left idle or in error.
        assertTrue(Host.waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.END, 5));
        assertNull(crash.get());
        assertTrue(Tags.alarmShowing());
    }
}
