/*
 * Lets the user pick an alarm sensitivity level from 1 to 5 for the connected device and returns
 * its text label. The current level is read from DeviceDao for the manager's connected address,
 * and the matching check icon is shown. Clicking a row changes the level and check icons only; the
 * system back key or the back text saves the level, when the device row exists, and finishes with
 * RESULT_OK and the label in the extra named by resultKey.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceManager;
import app.bluetooth.ScannedDevice;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;

public class SensitivityActivity extends AppCompatActivity implements
    View.OnClickListener {

  private DeviceManager manager;
  private DeviceDao store;
  private View statusBarView;
  /**
   * Default level, also used when the stored level is negative.
   */
  private int selectedLevel = 3;
  public static String resultKey;

  private ImageView checkIcon1;
  private ImageView checkIcon2;
  private ImageView checkIcon3;
  private ImageView checkIcon4;
  private ImageView checkIcon5;
  private TextView backText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sensitivity);
    updateStatusBar();
    getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        SensitivityActivity.this.updateStatusBar();
      }
    });
    if (manager == null) {
      manager = DeviceManager.getInstance();
    }
    store = new DeviceDao(this);
    // Requires a connected device in the manager; its address is the key for both reading and
    // saving the level.
    ScannedDevice scannedDevice = manager.getConnectedDevice();
    Device device = store.getDevice(scannedDevice.getAddress());
    selectedLevel = device.getLevel();
    if (selectedLevel < 0) {
      selectedLevel = 3;
    }
    initViews();
    updateCheckmarks();
  }

  private void updateStatusBar() {
    if (statusBarView == null) {
      int systemBarId = this.getResources().getIdentifier("statusBarBackground", "id", "android");
      statusBarView = this.getWindow().findViewById(systemBarId);
    }
    if (statusBarView != null) {
      statusBarView.setBackgroundResource(R.drawable.bar_back);
    }
  }

  private void initViews() {
    findViewById(R.id.layout_1).setOnClickListener(this);
    findViewById(R.id.layout_2).setOnClickListener(this);
    findViewById(R.id.layout_3).setOnClickListener(this);
    findViewById(R.id.layout_4).setOnClickListener(this);
    findViewById(R.id.layout_Discon).setOnClickListener(this);

    checkIcon1 = findViewById(R.id.check1);
    checkIcon2 = findViewById(R.id.check2);
    checkIcon3 = findViewById(R.id.check3);
    checkIcon4 = findViewById(R.id.check4);
    checkIcon5 = findViewById(R.id.check5);
    backText = findViewById(R.id.sen_back);
    backText.setOnClickListener(this);
  }

  /**
   * Hides all five icons, then shows one; a level outside 1..5, such as 0, shows none.
   */
  private void updateCheckmarks() {
    checkIcon1.setVisibility(View.GONE);
    checkIcon2.setVisibility(View.GONE);
    checkIcon3.setVisibility(View.GONE);
    checkIcon4.setVisibility(View.GONE);
    checkIcon5.setVisibility(View.GONE);
    switch (selectedLevel) {
      case 1:
        this.checkIcon1.setVisibility(View.VISIBLE);
        break;
      case 2:
        this.checkIcon2.setVisibility(View.VISIBLE);
        break;
      case 3:
        this.checkIcon3.setVisibility(View.VISIBLE);
        break;
      case 4:
        this.checkIcon4.setVisibility(View.VISIBLE);
        break;
      case 5:
        this.checkIcon5.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * The result is set and finish called before super, so the back key returns the selection too.
   */
  @Override
  public void onBackPressed() {
    finishWithSelection();
    super.onBackPressed();
  }

  /**
   * A level outside 1..5 returns an empty label; the level is saved only if the device row already
   * exists.
   */
  private void finishWithSelection() {
    String senString = "";
    switch (selectedLevel) {
      case 1:
        senString = this.getString(R.string.str_alarm_a);
        break;
      case 2:
        senString = this.getString(R.string.str_alarm_b);
        break;
      case 3:
        senString = this.getString(R.string.str_alarm_c);
        break;
      case 4:
        senString = this.getString(R.string.str_alarm_d);
        break;
      case 5:
        senString = this.getString(R.string.str_alarm_e);
        break;
    }
    ScannedDevice scannedDevice = manager.getConnectedDevice();
    String mac = scannedDevice.getAddress();
    if (store.isDeviceExists(mac)) {
      store.updateSensiLevel(selectedLevel, mac);
    }
    Intent data = new Intent();
    data.putExtra(resultKey, senString);
    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  public void onClick(View v) {
    // The disconnect row maps to level 5.
    switch (v.getId()) {
      case R.id.layout_1:
        selectedLevel = 1;
        updateCheckmarks();
        break;
      case R.id.layout_2:
        selectedLevel = 2;
        updateCheckmarks();
        break;
      case R.id.layout_3:
        selectedLevel = 3;
        updateCheckmarks();
        break;
      case R.id.layout_4:
        selectedLevel = 4;
        updateCheckmarks();
        break;
      case R.id.layout_Discon:
        selectedLevel = 5;
        updateCheckmarks();
        break;
      case R.id.sen_back:
        finishWithSelection();
        break;
    }
  }
}
