package host;

import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.ble.DeviceDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts the app. Bluetooth on, one saved tag, AntiServices bound,
 * the launcher screen opened and drawn to a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.bluetoothOn();
        new DeviceDao(Host.app()).insertDevice("My tag", "C0:FF:EE:00:00:01", 1);
        Host.startService();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Host.idle();
        System.out.println("Device list drawn to " + Host.draw(list, "start-device-list.png"));
    }
}
