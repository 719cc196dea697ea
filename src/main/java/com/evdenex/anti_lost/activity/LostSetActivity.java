/*
 * Edits the alarm options of the connected device: beep, flash, bell and shock. onCreate loads the
 * stored Device record by the connected address and takes starting values from
 * MainActivity.lastState and that record. It also hides rows according to MainActivity.deviceType.
 * Taps only flip flags and redraw the checkmarks. Leaving by the back control or the back key
 * calls saveSettings, which sends beep and flash to the device and writes all four flags to
 * DeviceDao. It then returns a text summary with RESULT_OK.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.view.MaterialRippleLayout;

/**
 * 防丢报警设置Activity
 */
public class LostSetActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Key under which saveSettings puts the summary text in the result Intent.
     */
    public static String EXTRA_ALARM_SUMMARY;
    /**
     * Starting values only; onCreate replaces all four before the first redraw.
     */
    private boolean beepEnabled = false;
    private boolean flashEnabled = false;
    private boolean bellEnabled = true;
    private boolean shockEnabled = false;
    private TextView backView;
    private ImageView beepCheck;
    private ImageView flashCheck;
    private ImageView bellCheck;
    private ImageView shockCheck;
    private int alarmType = 0;
    private LinearLayout alarmTypeView;
    private LinearLayout alarmTypeLayout;
    /**
     * Shared DeviceManager; both onCreate and saveSettings need getConnectedDevice to return a
     * device with an address.
     */
    private DeviceManager bleManager;
    private DeviceDao deviceDao;
    private View statusBarView;

    private void applyStatusBarColor() {
        if (statusBarView == null) {
            int identifier = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBarView = getWindow().findViewById(identifier);
        }
        if (statusBarView != null) {
            statusBarView.setBackgroundResource(R.drawable.bar_back);
        }
    }

    private void bindViews() {
        findViewById(R.id.layout_Beep).setOnClickListener(this);
        findViewById(R.id.layout_Flash).setOnClickListener(this);
        findViewById(R.id.layout_Bell).setOnClickListener(this);
        findViewById(R.id.layout_Shock).setOnClickListener(this);
        backView = findViewById(R.id.lost_back);
        backView.setOnClickListener(this);
        beepCheck = findViewById(R.id.check1);
        flashCheck = findViewById(R.id.check2);
        bellCheck = findViewById(R.id.check3);
        shockCheck = findViewById(R.id.check4);
        alarmTypeView = findViewById(R.id.ly_alarm_type);
        View view_div = findViewById(R.id.view_div);
        MaterialRippleLayout ripple_flash = findViewById(R.id.ripple_flash);
        alarmTypeLayout = findViewById(R.id.ly_alarm_type);
        // Types 1 to 13 hide the flash row and its divider, type 100 hides the whole alarm type
        // block, and any other type hides nothing.
        switch (MainActivity.deviceType) {
            case 1:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 2:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 3:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 4:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 5:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 6:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 7:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 8:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 9:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 10:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 11:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 12:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 13:
                view_div.setVisibility(View.GONE);
                ripple_flash.setVisibility(View.GONE);
                break;
            case 100:
                alarmTypeLayout.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Hides all four marks first and then shows the enabled ones, so each mark always matches its
     * flag whatever it showed before.
     */
    private void updateCheckmarks() {
        beepCheck.setVisibility(View.GONE);
        flashCheck.setVisibility(View.GONE);
        bellCheck.setVisibility(View.GONE);
        shockCheck.setVisibility(View.GONE);
        if (beepEnabled) {
            beepCheck.setVisibility(View.VISIBLE);
        }
        if (flashEnabled) {
            flashCheck.setVisibility(View.VISIBLE);
        }
        if (bellEnabled) {
            bellCheck.setVisibility(View.VISIBLE);
        }
        if (shockEnabled) {
            shockCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the summary from the enabled options. Every entry except a leading beep gets a space
     * in front, so with beep off the text starts with a space. For example, type 1 with beep and
     * bell on gives the beep text, a space, then the bell text.
     */
    private void saveSettings() {
        String alarmSummary = "";
        
        // For type 100 beep and flash are neither sent to the device nor put in the summary; their
        // flags are still written to the stored record below.
        if (MainActivity.deviceType != 100) {
            if (beepEnabled) {
                alarmSummary += getString(R.string.str_setting_beep);
            }
            bleManager.setSwitch((byte) 3, beepEnabled);
            if (flashEnabled) {
                alarmSummary += " " + getString(R.string.str_setting_flash);
            }
            bleManager.setSwitch((byte) 4, flashEnabled);
        }
        if (bellEnabled) {
            alarmSummary += " " + getString(R.string.str_setting_beel);
        }
        if (shockEnabled) {
            alarmSummary += " " + getString(R.string.str_setting_shock);
        }

        String address = bleManager.getConnectedDevice().getAddress();
        // A record is updated only if one exists for this address; without one nothing is stored,
        // but the summary is still returned.
        if (deviceDao.isDeviceExists(address)) {
            deviceDao.updateAlarmFlags(beepEnabled ? 1 : 0, flashEnabled ? 1 : 0, address);
            deviceDao.updateBeelShock(bellEnabled ? 1 : 0, shockEnabled ? 1 : 0, address);
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_ALARM_SUMMARY, alarmSummary);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // saveSettings already sets the result and calls finish before the default back handling
        // runs.
        saveSettings();
        super.onBackPressed();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lost_back:
                saveSettings();
                break;
            case R.id.layout_Beep:
                // Each tap only flips a flag and redraws; nothing reaches the device or storage
                // until saveSettings.
                beepEnabled = !beepEnabled;
                updateCheckmarks();
                break;
            case R.id.layout_Flash:
                flashEnabled = !flashEnabled;
                updateCheckmarks();
                break;
            case R.id.layout_Bell:
                bellEnabled = !bellEnabled;
                updateCheckmarks();
                break;
            case R.id.layout_Shock:
                shockEnabled = !shockEnabled;
                updateCheckmarks();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_set);
        applyStatusBarColor();
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applyStatusBarColor();
            }
        });
        if (bleManager == null) {
            bleManager = DeviceManager.getInstance();
        }
        deviceDao = new DeviceDao(this);
        // Reads the stored record for the connected address; bell and shock below start from its
        // values.
        Device device = deviceDao.getDevice(bleManager.getConnectedDevice().getAddress());
        bindViews();
        // Beep and flash start from MainActivity.lastState. Bell starts from isAllowBeel and shock
        // from isAllowShock in the stored record.
        beepEnabled = MainActivity.lastState.isBeep();
        flashEnabled = MainActivity.lastState.isFlash();
        bellEnabled = device.isAllowBeel();
        shockEnabled = device.isAllowShock();
        updateCheckmarks();
        switch (alarmType) {
            case 100:
                alarmTypeView.setVisibility(View.GONE);
                break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
