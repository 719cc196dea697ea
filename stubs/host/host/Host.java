/*
 * Does the host side of Android for the tests: Bluetooth state broadcasts, the service and its
 * binder, main-looper runs paced by real time, downloads and PNG screenshots.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evdenex.anti_lost.services.AntiServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android itself does on a phone: Bluetooth on and off with its broadcasts, the
 * service created and its binder handed to bindService (Robolectric creates no service by itself),
 * the main loop run, downloads fetched, screens drawn to PNG.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Turns Bluetooth on and, as Android does, tells the app by broadcast. */
    public static void bluetoothOn() {
        // This goes straight to STATE_ON in one broadcast; Android first broadcasts
        // STATE_TURNING_ON.
        setBluetoothState(BluetoothAdapter.STATE_ON);
    }

    public static void bluetoothOff() {
        setBluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        setBluetoothState(BluetoothAdapter.STATE_OFF);
    }

    private static void setBluetoothState(int state) {
        int previous = adapter().getState();
        shadowOf(adapter()).setState(state);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /**
     * Creates AntiServices and answers every bindService to it with its binder. Storage is laid
     * out as on a phone first: the public folders (Downloads) inside external storage.
     */
    public static AntiServices startService() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Only onCreate runs, unlike Android's startService, which goes on to onStartCommand.
        // onBind is given null rather than the binding intent, and its one binder answers every
        // bindService.
        AntiServices service = Robolectric.buildService(AntiServices.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AntiServices.class), service.onBind(null));
        return service;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main loop, its clock keeping pace with the real one, until the condition holds
     * or the seconds are up; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The system download manager's part: fetches each queued download from its address into its
     * destination, marks it successful and broadcasts its completion.
     */
    public static void completeDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        int done = 0;
        for (long id = 0; done < shadow.getRequestCount(); id++) {
            if (shadow.getRequest(id) == null) continue;
            done++;
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Draws the activity's window to target/NAME and returns the file. */
    public static File draw(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
