/*
 * Lets the user scan for nearby Bluetooth devices and returns the one they tap to the calling
 * screen. onCreate builds the adapter and views and initializes the shared DeviceManager. onResume
 * registers this activity as an observer and then does one of two things: if the link is ready it
 * starts a scan under a timed progress dialog, otherwise it shows a prompt to turn Bluetooth on.
 * onPause unregisters the observer. Each onDeviceFound result is copied, named by its type,
 * filtered by id and added to the list on the UI thread. Tapping a row puts its address, type and
 * name into the result Intent.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceCallback;
import app.bluetooth.DeviceManager;
import app.bluetooth.PowerState;
import app.bluetooth.ScannedDevice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.adapter.ScanResultAdapter;

/**
 * 扫描蓝牙设备界面
 */
public class DeviceScanActivity extends Activity implements DeviceCallback {

    /**
     * Keys of the result Intent built in itemClickListener; the caller reads the chosen device's
     * address, type and name back under these names.
     */
    public static String EXTRA_DEVICE_ADDRESS = "DEV_ADDR";
    public static String EXTRA_DEVICE_TYPE = "DEV_TYPE";
    public static String EXTRA_DEVICE_NAME = "DEV_NAME";

    /**
     * Rows shown in the list; onDeviceFound fills it, and both a rescan and onResume empty it.
     */
    private ScanResultAdapter deviceAdapter;
    /**
     * Set in startScan from the DeviceManager singleton; onResume and onPause call it, so
     * startScan in onCreate must run before them.
     */
    private DeviceManager bleScanner;
    private View statusBarView;

    /**
     * Latest dialog made by showSearchDialog; it stays null until the first scan starts.
     */
    private Dialog searchDialog;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener rescanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empties the visible list before a new scan so rows from the last scan do not stay;
            // showSearchDialog also clears the manager's own device list.
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
            showSearchDialog();
        }
    };

    /**
     * The position indexes the adapter's list. The picked device is returned with RESULT_OK and this
     * screen closes.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ScannedDevice device = deviceAdapter.getDevice(position);
            Intent result = new Intent();
            result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            result.putExtra(EXTRA_DEVICE_TYPE, device.getType());
            result.putExtra(EXTRA_DEVICE_NAME, device.getName());
            setResult(RESULT_OK, result);
            finish();
        }
    };

    /**
     * Looks up the platform view with id statusBarBackground; if that id is not found,
     * getIdentifier gives 0 and no view comes back, so the background is only set once the view
     * exists. The view is cached once found, and the layout listener keeps retrying until then.
     */
    private void applyStatusBarColor() {
        if (statusBarView == null) {
            int identifier = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBarView = getWindow().findViewById(identifier);
        }
        if (statusBarView != null) {
            statusBarView.setBackgroundResource(R.drawable.bar_back);
        }
    }

    private void startScan() {
        if (bleScanner == null) {
            bleScanner = DeviceManager.getInstance();
        }
        bleScanner.initialize(getApplicationContext(), 1);
    }

    private void initViews() {
        TextView backView = findViewById(R.id.serch_back);
        backView.setOnClickListener(backClickListener);

        Button rescanButton = findViewById(R.id.toolbar_ReScan);
        rescanButton.setOnClickListener(rescanClickListener);

        ListView deviceListView = findViewById(R.id.list_device);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Created in onCreate on the main thread; showSearchDialog posts its timeout to it, and being
     * static it is shared by every instance of this screen.
     */
    private static Handler handler;

    private void showSearchDialog() {
        // Clears the manager's stored results before the scan starts, so the scan reports devices
        // afresh.
        bleScanner.clearDevices();
        bleScanner.startScan();

        searchDialog = new Dialog(this, R.style.progress_dialog);
        searchDialog.setContentView(R.layout.search_dialog);
        // Not cancelable, so the back key does not close it; only the 5 second timeout or the
        // first accepted device dismisses it.
        searchDialog.setCancelable(false);
        searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msgView = searchDialog.findViewById(R.id.id_tv_loadingmsg);
        msgView.setText(R.string.searching);
        searchDialog.show();
        // Closes this dialog after 5 seconds even when no device has turned up.
        final Dialog dialog = searchDialog;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 5000);
    }

    /**
     * Only onDeviceFound acts on the manager's events; this and the other empty callbacks exist to
     * satisfy DeviceCallback.
     */
    @Override
    public void onPowerStateChanged(PowerState powerState) {

    }

    @Override
    public void onActionEvent(int type, ScannedDevice device) {

    }

    @Override
    public void onValueChanged(String address, int value) {

    }

    /* 显示扫描到的ble设备*/
    @Override
    public void onDeviceFound(final ScannedDevice device) {
        // Builds a new object instead of showing the callback's one; only type, address and signal
        // are copied, and the name comes from resources.
        final ScannedDevice scanned = new ScannedDevice();
        int type = device.getType();
        scanned.setType(type);
        // Types 1 to 13 all get dev_name_1, type 100 gets dev_name_2, and any other type is left
        // without a name; for example, type 7 gives dev_name_1 and type 50 gives no name.
        switch (type) {
            case 1:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 2:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 3:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 4:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 5:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 6:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 7:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 8:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 9:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 10:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 11:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 12:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 13:
                scanned.setName(getString(R.string.dev_name_1));
                break;
            case 100:
                scanned.setName(getString(R.string.dev_name_2));
                break;
        }
        scanned.setAddress(device.getAddress());
        scanned.setSignal(device.getSignal());
        long id = device.getId();
        // Devices whose id is neither 0 nor equal to DeviceListActivity.crc are never added to the
        // list.
        if (id == 0 || id == DeviceListActivity.crc) {
            // The callback thread is not assumed, so the dialog and adapter are touched only on
            // the UI thread. Dismissing a dialog that is already closed has no effect; after the
            // Bluetooth prompt's "Turn on" no search dialog was made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (searchDialog != null) searchDialog.dismiss();
                    deviceAdapter.addDevice(scanned);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void onDeviceConnected(ScannedDevice device) {

    }

    @Override
    public void onDeviceUpdated(ScannedDevice device) {

    }

    @Override
    public void onDeviceDisconnected(ScannedDevice device) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        applyStatusBarColor();
        // Repeats the status bar colouring on every layout pass of the window.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applyStatusBarColor();
            }
        });
        handler = new Handler();
        deviceAdapter = new ScanResultAdapter(this);
        initViews();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume, so scan callbacks stop reaching this screen while it
        // is not in front.
        bleScanner.removeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleScanner.addObserver(this);
        // When the link is ready, the list is cleared and a scan starts. Otherwise the "Turn on"
        // button only calls enableAdapter, and no scan begins until the next onResume.
        if (bleScanner.isLinkReady()) {
            deviceAdapter.clear();
            showSearchDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.bluetooth_close)
                    .setMessage(R.string.blue_justmessage);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.str_iknow, null);
            builder.setNegativeButton(R.string.str_openBlue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    bleScanner.enableAdapter();
                    dialogInterface.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            // getButton returns the button only after show(), so this listener is attached here;
            // it just closes the prompt.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
