/*
 * Checks the background service. The tag's alert button shows a pop-up with the matching text for
 * types 1 to 3, and for type 4 records an ignore using the tag's delay setting. Destroying the
 * service ends its scan and check threads. The last test checks the version comparison.
 */
package com.evdenex.anti_lost.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AntiServicesTest {

    private static String popupText(int id) {
        Dialog popup = ShadowDialog.getLatestDialog();
        // Returns null unless the newest dialog is showing and is the alert pop-up, marked by its
        // circleImg view, so the waits below keep polling until the right pop-up is up.
        return popup == null || !popup.isShowing() || popup.findViewById(R.id.circleImg) == null
                ? null : ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void theAlertButtonShowsItsAlertOrRecordsAnIgnoreForTheTagsDelay() throws Exception {
        FakeTag tag = Tags.connected();
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        int[] texts = {R.string.phone_calling_typea, R.string.phone_calling_typeb, R.string.phone_calling_typec};
        for (int type = 1; type <= 3; type++) {
            String text = Host.app().getString(texts[type - 1]);
            tag.pressButton(type);
            // Type n shows the nth calling text, with the tag's name as the title.
            assertTrue(Host.waitFor(() -> text.equals(popupText(R.id.title0)), 5));
            assertEquals(Tags.NAME, popupText(R.id.tv_title));
        }

        // The type-4 press reads delay setting 7, which ends up as the service's alarm interval in
        // minutes.
        tag.settings.put(0x13, 7);
        tag.pressButton(4);
        DeviceDao dao = new DeviceDao(Host.app());
        assertTrue(Host.waitFor(() -> dao.getDevice(Tags.ADDRESS).isIgnore(), 5));
        assertEquals(7, AntiServices.alarmIntervalMinutes);
    }

    /** The service's scan and connection-check threads now alive. */
    private static Set<Thread> serviceThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are found by class-name suffix, so renaming either nested thread class
            // breaks this test.
            String name = thread.getClass().getName();
            if (thread.isAlive() && (name.endsWith("$ScanThread") || name.endsWith("$DeviceCheckThread"))) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void destroyingTheServiceEndsItsScanAndCheckThreads() throws Exception {
        new DeviceDao(Host.app()).insertDevice(Tags.NAME, Tags.ADDRESS, 1);
        AntiServices service = Host.startService();
        Host.bluetoothOn();
        // Exactly two threads: one scan thread and one check thread.
        assertTrue(Host.waitFor(() -> serviceThreads().size() == 2, 5));
        // Kept so the same threads can be checked after the service is gone.
        Set<Thread> threads = serviceThreads();

        service.onDestroy();

        assertTrue(Host.waitFor(() -> threads.stream().noneMatch(Thread::isAlive), 10));
    }

    @Test
    public void aServerVersionIsNewerByMajorThenMinorThenPatch() {
        assertTrue(AntiServices.hasNewVersion("1.2.3", "2.0.0"));
        assertTrue(AntiServices.hasNewVersion("1.2.3", "1.3.0"));
        assertTrue(AntiServices.hasNewVersion("1.2.3", "1.2.4"));
        assertFalse(AntiServices.hasNewVersion("1.2.3", "1.2.3"));
        assertFalse(AntiServices.hasNewVersion("2.0.0", "1.9.9"));
        assertFalse(AntiServices.hasNewVersion("1.3.0", "1.2.9"));
        assertFalse(AntiServices.hasNewVersion("1.2.3", "1.1.9"));
    }
}
