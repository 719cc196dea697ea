/*
 * Stores a tag that no FakeTag ever answers and starts the service, so nothing connects. Scanning
 * must still be running a tenth of AntiServices.sleepTimeoutMinutes in. Once the full timeout has
 * passed, scanning must have stopped and notification 2 must read the disconnect and sleeping
 * texts joined by a dash.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IdleSleepTest {

    @Test
    public void withNoTagConnectedForTheSleepTimeScanningSleeps() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        AntiServices service = Host.startService();
        Host.bluetoothOn();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String sleeping = Host.app().getString(R.string.dev_disconnect) + "-" + Host.app().getString(R.string.isSleeping);
        // Asleep means both that the scan has stopped and that notification 2's text has changed,
        // so a scan that stops for another reason does not count.
        BooleanSupplier asleep = () -> !service.scanRunning
                && sleeping.contentEquals(shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
        Duration sleepTime = Duration.ofMinutes(AntiServices.sleepTimeoutMinutes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.scanRunning);

        // With a timeout of 10 minutes this advances 1 minute 1 second. The wait below then
        // expects false: for 7 more seconds the scan must not stop.
        shadowOf(Looper.getMainLooper()).idleFor(sleepTime.dividedBy(10).plusSeconds(1));
        assertFalse(Host.waitFor(() -> !service.scanRunning, 7));

        // This adds the other nine tenths, so about 1.5 s plus the first wait's 7 s lie past the
        // full timeout when the wait starts; with 10 minutes that is 9 more minutes.
        shadowOf(Looper.getMainLooper()).idleFor(sleepTime.minus(sleepTime.dividedBy(10)));
        assertTrue(Host.waitFor(asleep, 7));
    }
}
