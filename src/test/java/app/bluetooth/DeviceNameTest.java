/*
 * Checks that DeviceManager reads a connected tag's name and writes new names to it, with names up
 * to 24 characters.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameTest {

    @Test
    public void namesGoToAndComeFromTheTagInChunks() throws Exception {
        FakeTag tag = Tags.connected();
        DeviceManager manager = DeviceManager.getInstance();
        tag.setName("Red suitcase in the car");
        // This first call starts the read; the result appears later in the static deviceName,
        // hence the bounded wait.
        manager.getDeviceName();
        assertTrue(Host.waitFor(() -> "Red suitcase in the car".equals(DeviceManager.deviceName), 3));
        tag.setName("Bag");
        // The second time, the new name is expected straight from the call.
        assertEquals("Bag", manager.getDeviceName());

        // The names include a comma, a plus sign and digits; the longest has 24 characters.
        for (String name : new String[] {"Keys, Wallet and Bag", "Keys+Wallet 1234", "Blue suitcase in the car"}) {
            assertTrue(manager.setDeviceName(name));
            assertTrue(name, Host.waitFor(() -> name.equals(tag.getName()), 3));
        }
    }
}
