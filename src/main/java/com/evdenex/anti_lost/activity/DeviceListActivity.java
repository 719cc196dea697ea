/*
 * Shows the saved anti-loss devices and keeps their rows in step with Bluetooth events and the
 * background service. onCreate registers the activity as a DeviceManager observer, starts and
 * binds AntiServices, registers the count receiver, builds the adapter and loads the devices from
 * DeviceDao. onDestroy undoes the observer, the receiver and the binding. Connect, value and
 * disconnect callbacks reach the adapter through DeviceMessageHandler, which runs on the main
 * thread. Much of the state is static, so other screens can call loadDevices, syncDevices,
 * updateDevice and showNormalMode, but only after onCreate has filled those fields.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceCallback;
import app.bluetooth.DeviceManager;
import app.bluetooth.PowerState;
import app.bluetooth.ScannedDevice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.adapter.DeviceListAdapter;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.update.UpdateDownloader;

import java.util.List;
import java.util.zip.CRC32;

public class DeviceListActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener
{
    /**
     * Null until the bind started in onCreate connects, and again after a disconnect. Its users
     * check it first.
     */
    public static AntiServices service;
    /**
     * Assigned only when null, so later instances of the screen reuse the same manager.
     */
    public static DeviceManager deviceManager;

    private View statusBar;
    private ListView listView;
    private ImageView addImage;
    private CountReceiver receiver;
    /**
     * Refilled from the database by loadDevices and syncDevices; addDevice only checks whether it
     * is empty.
     */
    private static List<Device> devices;

    /**
     * The last address reported by onValueChanged or onDeviceDisconnected; onResume resets that
     * device's countdown.
     */
    private String currentAddress;
    private DeviceMessageHandler handler = new DeviceMessageHandler();
    private static DeviceListAdapter deviceAdapter;
    private static DeviceDao database;


    private static ImageView newButton;
    private static ImageView acceptButton;
    /**
     * False while the delete mode from showEditMode is active. Both item listeners ignore taps
     * until showNormalMode or onResume sets it back to true.
     */
    private static boolean itemsEnabled = true;

    private static RelativeLayout noConnectLayout;
    private static SharedPreferences preferences;

    /**
     * Set in onCreate from a fresh CRC32 that has been given no input, then passed to
     * DeviceManager.setTimestamp.
     */
    public static long crc = 0;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            AntiServices.LocalBinder localBinder = (AntiServices.LocalBinder) binder;
            DeviceListActivity.service = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            DeviceListActivity.service = null;
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
        {
            // A tap opens MainActivity with the device's address and mode, but only when the
            // Bluetooth link is ready. Before that, scanning is started if the service is bound
            // and not already scanning; otherwise the Bluetooth dialog appears.
            if (DeviceListActivity.itemsEnabled)
            {
                Device device = deviceAdapter.getDevice(position);
                if (deviceManager.isLinkReady())
                {
                    if (service != null && !service.scanRunning)
                        service.startScan();

                    Intent intent = new Intent();
                    intent.putExtra("currentMac", device.getDevAddr());
                    intent.putExtra("currentType", device.getMode());
                    intent.setClass(DeviceListActivity.this, MainActivity.class);
                    DeviceListActivity.this.startActivity(intent);
                }
                else
                {
                    showBluetoothDialog();
                }
            }
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id)
        {
            if (DeviceListActivity.itemsEnabled)
                showEditMode();
            // Returns true even in delete mode, which consumes the press so it never also fires a
            // normal click.
            return true;
        }
    };

    private void addDevice(Device device)
    {
        // The row goes into the adapter only, not into devices. That list still reflects the last
        // load, so the isEmpty check below sees the state before this device was added.
        deviceAdapter.addDevice(device);
        if (service != null)
        {
            // With nothing loaded, scanning simply starts; otherwise it is stopped and started
            // again. The device check is restarted in both cases, and all of this happens only
            // while the service is bound.
            if (devices.isEmpty())
            {
                service.startScan();
            }
            else
            {
                service.stopScan();
                service.startScan();
            }
            service.stopDeviceCheck();
            service.startDeviceCheck();
        }

        deviceAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void showUpdateDialog(String versionNumber)
    {
        // Only a server version that hasNewVersion reports as newer opens the dialog; otherwise a
        // toast says the app is current.
        boolean newer = AntiServices.hasNewVersion(AntiServices.getVersionName(this), versionNumber);
        if (newer)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_software_haveNewVer) + "(" + versionNumber + ")");
            builder.setMessage(R.string.str_down_newVersion);
            builder.setPositiveButton(R.string.str_download, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    UpdateDownloader downloader = new UpdateDownloader(DeviceListActivity.this);
                    downloader.startDownload();
                }
            });
            builder.setNegativeButton(R.string.str_later_update, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else
            Toast.makeText(this, getString(R.string.str_equalssoftware), Toast.LENGTH_SHORT).show();
    }

    /**
     * A static entry point for other classes. It forwards the values to the adapter's
     * updateConnection, redraws the rows and refreshes the empty view, so deviceAdapter must
     * already exist.
     */
    public static void updateDevice(String address, long timestamp, boolean isGood)
    {
        deviceAdapter.updateConnection(address, timestamp, isGood);
        deviceAdapter.notifyDataSetChanged();
        DeviceListActivity.updateEmptyView();
    }

    /**将信号强度限制在-90dBm到-40dBm之间，并换算成0到1之间的比例*/
    private float rssiToProgress(int rssi)
    {
        if (rssi > -40)
            rssi = -40;
        if (rssi < -90)
            rssi = -90;

        // Example: -65 dBm gives 25 / 50 = 0.5. -30 is first clamped to -40 and gives 1.0, and
        // -100 is clamped to -90 and gives 0.
        float result = (rssi + 90.0f);
        return result / 50;
    }

    public static void loadDevices()
    {
        // On a reload the old list and the adapter rows are cleared first, so the rows are not
        // doubled. On the first call devices is still null, and only the load runs.
        if (devices != null)
        {
            devices.clear();
            deviceAdapter.clear();
        }

        // Needs database, which onCreate sets before its first call.
        devices = database.getAllDevices();
        for (Device device : devices)
            deviceAdapter.addDevice(device);

        deviceAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Reloads only the list, not the adapter rows. Scanning and the device check are restarted
     * only if at least one device remains, and only while service is bound.
     */
    public static void syncDevices()
    {
        if (devices != null)
            devices.clear();

        devices = database.getAllDevices();
        if (DeviceListActivity.service != null)
        {
            DeviceListActivity.service.stopScan();
            DeviceListActivity.service.stopDeviceCheck();
            if (!devices.isEmpty())
            {
                DeviceListActivity.service.startScan();
                DeviceListActivity.service.startDeviceCheck();
            }
        }

        deviceAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Leaves delete mode: items respond to taps again, and the new button replaces the accept
     * button.
     */
    public static void showNormalMode()
    {
        itemsEnabled = true;
        deviceAdapter.setDeleteMode(false);
        deviceAdapter.notifyDataSetChanged();

        acceptButton.setVisibility(View.GONE);
        newButton.setVisibility(View.VISIBLE);

        deviceAdapter.notifyDataSetChanged();
    }

    private void checkDailyUpdate()
    {
        if (preferences != null)
        {
            // A missing key reads as 0, which no day of the month equals, so the first run always
            // checks.
            int latestDate = preferences.getInt("LastUpdatedate", 0);
            // 获取当前的时间，并获取当前时间属于一个月中的哪一天
            Time time = new Time();
            time.setToNow();
            // Only the day of the month is compared. For example, stored 5 and a date that is the
            // 5th of a later month means no check; stored 5 and today the 6th means a check.
            int nowDate = time.monthDay;
            // 如果记录的最新检查日期不是当前的日期，则进行一次检查升级
            if (latestDate != nowDate)
            {
                // 更新日期
                SharedPreferences.Editor editor = preferences.edit();
                // The day is saved before the fetch runs, so a failed fetch is not retried until
                // the day number changes.
                editor.putInt("LastUpdatedate", nowDate);
                editor.apply();

                // 线程升级检查
                checkUpdateAsync();
            }
        }
    }

    private void checkUpdateAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs off the main thread. A null result or a version that is not newer ends
                // silently; only a newer one is passed to the UI thread for the dialog.
                final String latestVersion = AntiServices.getServerVersion();
                if (latestVersion != null)
                {
                    String currentVersion = AntiServices.getVersionName(DeviceListActivity.this);
                    if (AntiServices.hasNewVersion(currentVersion, latestVersion))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showUpdateDialog(latestVersion);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPowerStateChanged(PowerState newState)
    {
    }

    @Override
    public void onDeviceFound(ScannedDevice device)
    {
    }

    @Override
    public void onDeviceConnected(final ScannedDevice device)
    {
        // Posted through handler so that the adapter is changed on the main thread; the connected
        // device's countdown is reset to 100 and the names are refreshed.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                deviceAdapter.setCountdown(device.getAddress(), 100);
                deviceAdapter.updateNames();
            }
        }, 1);
    }

    @Override
    public void onValueChanged(String address, int value)
    {
        // The address travels with message 1; the field keeps the latest one for onResume.
        currentAddress = address;
        handler.obtainMessage(1, address).sendToTarget();
    }

    @Override
    public void onDeviceUpdated(ScannedDevice device)
    {
    }

    @Override
    public void onDeviceDisconnected(ScannedDevice device)
    {
        currentAddress = device.getAddress();
        // Message 2 makes the handler clear this device's signal value and, while a scan is
        // running, reset its countdown.
        handler.obtainMessage(2, device.getAddress()).sendToTarget();
    }

    @Override
    public void onActionEvent(int type, ScannedDevice device)
    {
    }

    private void openScanner()
    {
        Intent intent = new Intent();
        intent.setClass(DeviceListActivity.this, DeviceScanActivity.class);
        // Request code 1 is the only one that onActivityResult handles.
        DeviceListActivity.this.startActivityForResult(intent, 1);
    }

    private void applyStatusBarColor()
    {
        if (statusBar == null)
        {
            int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBar = getWindow().findViewById(statusBarId);
        }
        if (statusBar != null)
        {
            statusBar.setBackgroundResource(R.drawable.bar_back);
        }
    }

    private static void updateEmptyView()
    {
        if (noConnectLayout != null && deviceAdapter != null)
        {
            // The empty view shows only while the adapter has no rows. The null checks allow calls
            // before onCreate has set these fields.
            int visibility = deviceAdapter.getCount() == 0 ? View.VISIBLE : View.GONE;
            noConnectLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    // These are the extras from the scan screen's result; a missing type comes
                    // back as -1.
                    String address = data.getStringExtra(DeviceScanActivity.EXTRA_DEVICE_ADDRESS);
                    int type = data.getIntExtra(DeviceScanActivity.EXTRA_DEVICE_TYPE, -1);
                    String name = data.getStringExtra(DeviceScanActivity.EXTRA_DEVICE_NAME);
                    Device device = new Device();
                    device.setDevAddr(address);
                    device.setDevName(name);
                    device.setMode(type);
                    // A known address is not inserted again, and a toast is shown instead.
                    // addDevice still runs in both cases.
                    boolean exists = database.isDeviceExists(address);
                    if (exists)
                        Toast.makeText(this, DeviceListActivity.this.getString(R.string.toast_dev_alread), Toast.LENGTH_SHORT).show();
                    else
                        database.insertDevice(name, address, type);

                    addDevice(device);
                }
                break;
        }
    }

    private void showBluetoothDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bluetooth_close).setMessage(R.string.blue_message);
        builder.setCancelable(false);
        // This null listener is replaced after show(), once getButton can return the button, by
        // one that only closes the dialog.
        builder.setPositiveButton(R.string.str_iknow, null);
        builder.setNegativeButton(R.string.str_openBlue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deviceManager.enableAdapter();
                // Re-initialises DeviceManager with the same arguments as onCreate after turning
                // the adapter on.
                deviceManager.initialize(DeviceListActivity.this, 1);
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is called only after show(), because the dialog's buttons exist only after it
        // has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    private void registerCountReceiver()
    {
        receiver = new CountReceiver();
        IntentFilter filter = new IntentFilter();
        // Must match the action that CountReceiver checks; the receiver is unregistered in
        // onDestroy.
        filter.addAction("com.evdenex.anti_lost.ACTION_COUNT");
        registerReceiver(receiver, filter);
    }

    /**
     * Enters delete mode: clicks and long presses on items are ignored until showNormalMode runs,
     * and the accept button replaces the new button.
     */
    private void showEditMode()
    {
        itemsEnabled = false;
        deviceAdapter.setDeleteMode(true);
        deviceAdapter.notifyDataSetChanged();

        newButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.VISIBLE);

        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.devlist_new:
                openScanner();
                break;

            case R.id.device_addimg:
                startActivity(new Intent(DeviceListActivity.this, DeviceScanActivity.class));
                break;

            case R.id.devlist_accept:
                showNormalMode();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        applyStatusBarColor();

        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                applyStatusBarColor();
            }
        });

        if (deviceManager == null)
            deviceManager = DeviceManager.getInstance();
        deviceManager.addObserver(this);
        deviceManager.initialize(this, 1);

        // 获取偏好设置
        preferences = this.getSharedPreferences("anti_lost", MODE_PRIVATE);

        crc = (new CRC32()).getValue();
        deviceManager.setTimestamp(DeviceListActivity.crc);

        registerCountReceiver();
        // Started before binding, so the service keeps running after unbindService.
        startService(new Intent(this, AntiServices.class));
        bindService(new Intent(this, AntiServices.class), this.serviceConnection, Context.BIND_AUTO_CREATE);

        // database and deviceAdapter are static and are replaced on each onCreate; loadDevices
        // below needs both.
        database = new DeviceDao(this);
        deviceAdapter = new DeviceListAdapter(this);

        // Assigned before loadDevices, so updateEmptyView can already show or hide the empty view
        // on the first load.
        noConnectLayout = this.findViewById(R.id.device_no_connect);

        addImage = this.findViewById(R.id.device_addimg);

        listView = this.findViewById(R.id.list_devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        newButton = this.findViewById(R.id.devlist_new);
        newButton.setOnClickListener(this);
        acceptButton = this.findViewById(R.id.devlist_accept);
        acceptButton.setOnClickListener(this);
        // The add image opens the scanner for a result, just as the new button does.
        addImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openScanner();
            }
        });

        loadDevices();
        checkDailyUpdate();
    }

    @Override
    protected void onDestroy()
    {
        // The service started in onCreate is only unbound here, not stopped.
        deviceManager.removeObserver(this);
        unregisterReceiver(receiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-enables item taps and reloads the rows from the database each time the screen comes
        // back.
        itemsEnabled = true;
        loadDevices();

        // 显示启用蓝牙界面
        if (!deviceManager.isLinkReady())
            showBluetoothDialog();

        // Only while the service is bound: scanning restarts if it is idle, and the last reported
        // device's countdown goes back to 100.
        if (service != null)
        {
            if (!service.scanRunning)
                service.startScan();

            deviceAdapter.setCountdown(currentAddress, 100);
            deviceAdapter.updateNames();
        }
    }

    private class CountReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action)
            {
                case "com.evdenex.anti_lost.ACTION_COUNT":
                    String address = intent.getStringExtra("MsgAddr");
                    // A missing count reads as 0. Names are refreshed only above 60: a count of 61
                    // refreshes them, 60 does not.
                    int count = intent.getIntExtra("MsgCount", 0);
                    deviceAdapter.setCountdown(address, count);
                    if (count > 60)
                        deviceAdapter.updateNames();
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class DeviceMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Both kinds of message carry the device address in obj.
            String address = (String) msg.obj;
            switch (msg.what)
            {
                case 1: /*处理Rssi回应信号*/
                {
                    // A device missing from AntiServices.monitoredDevices keeps -90, which
                    // rssiToProgress turns into 0. If the address appears more than once, the last
                    // match wins.
                    int rssi = -90;
                    for (int i = 0; i < AntiServices.monitoredDevices.size(); i++)
                    {
                        if (AntiServices.monitoredDevices.get(i).getDevAddr().equals(address))
                            rssi = AntiServices.monitoredDevices.get(i).getAverageRssi();
                    }

                    // Example: an average of -65 gives 0.5, so the adapter receives 50.
                    int result = (int)(100 * rssiToProgress(rssi));
                    deviceAdapter.setRssi(address, result);
                    break;
                }

                case 2: /*处理连接断开信号*/
                    // 首先将信号强度清零
                    deviceAdapter.setRssi(address, 0);

                    // The countdown and the names are reset only while the service is bound and a
                    // scan is running.
                    if (service != null && service.scanRunning)
                    {
                        Log.w("DeviceListActivity", "正在重连");

                        deviceAdapter.setCountdown(address, 100);
                        deviceAdapter.updateNames();
                    }
                    break;
            }
        }
    }
}
