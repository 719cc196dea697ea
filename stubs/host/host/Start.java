package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.services.AntiServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts the app. One saved tag in range, the update server up,
 * AntiServices bound, Bluetooth turned on, the launcher screen drawn once the tag is connected, then the tag opened and
 * its status drawn; each PNG goes under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String address = "C0:FF:EE:00:00:01";
        new DeviceDao(Host.app()).insertDevice("My tag", address, 1);
        FakeTag tag = new FakeTag(address, "My tag", 1, 0);
        tag.voltage = 512;
        tag.current = 150;
        tag.capacity = 80;
        tag.discharge = true;
        UpdateServer updates = new UpdateServer(AntiServices.getVersionName(Host.app()), new byte[0]);
        Host.startService();
        Host.bluetoothOn();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_devices);
        // Drawn while the row shows the state the service reports, before the settle countdown.
        Host.waitFor(() -> ((Device) rows.getAdapter().getItem(0)).getCountdown() == 100, 20);
        System.out.println("Device list drawn to " + Host.draw(list, "start-device-list.png"));

        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        tag.sendStatus();
        TextView voltage = main.findViewById(R.id.tx_voltage);
        Host.waitFor(() -> voltage.getText().toString().equals("5.12 V"), 5);
        System.out.println("Tag drawn to " + Host.draw(main, "start-main.png"));
        updates.close();
    }
}
