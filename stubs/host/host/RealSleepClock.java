package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting, not app code: Robolectric's clock turns SystemClock.sleep into an instant jump of
 * its fake clock, so the app's scan and check threads would spin. Here they sleep for real and
 * leave the fake clock to the test.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            // Robolectric's version advances fake time instead; here uptimeMillis stays put while
            // the thread blocks.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Resetter
    public static void reset() {
        ShadowPausedSystemClock.reset();
    }
}
