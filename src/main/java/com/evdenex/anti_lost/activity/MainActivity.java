/*
 * Runs the main screen for one tracked device: a two-page pager (anti-lost and more) with a title
 * bar, an ignore-alarm countdown and charge dialogs. It registers as a DeviceManager observer,
 * binds AntiServices and listens for two app broadcasts; device callbacks and broadcasts feed the
 * fragments, mostly through posts or messages to one Handler so UI work runs on its looper. Power
 * updates are stored in the static lastState, the anti-lost flag is written to DeviceDao, and they
 * may raise the low-power or charge dialog. The ignore countdown comes from the stored device's
 * ignore time plus AntiServices.alarmIntervalMinutes and is redrawn each second by refreshTask.
 * Several static fields (currentMac, currentDevice, deviceStore, antiService, alarmLevel,
 * deviceType) hold state shared outside this activity and must be set in onCreate before
 * refreshDevice reads them.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceCallback;
import app.bluetooth.DeviceManager;
import app.bluetooth.PowerState;
import app.bluetooth.ScannedDevice;
import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.fragment.AntiLostFragment;
import com.evdenex.anti_lost.fragment.MoreFragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.view.MyViewPager;
import com.evdenex.anti_lost.view.SetChargeTimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity
    implements DeviceCallback, View.OnClickListener {
  private String logTag = MainActivity.class.getSimpleName();
  /**
   * True while the low-power dialog may be shown; cleared once it is shown and set again when
   * capacity is above 20, the device is charging or deviceType is above 3.
   */
  private boolean lowPowerShown = true;
  private LayoutInflater inflater;
  private FragmentManager fragmentManager;
  private MyViewPager viewPager;
  private MainActivity.ActionReceiver actionReceiver;
  private List<Fragment> fragments;
  private AntiLostFragment lostFragment;
  private MoreFragment moreFragment;
  private TextView lostTab;
  private TextView moreTab;
  private TextView titleText;
  private TextView countdownText;
  private ImageView ignoreButton;
  private View statusBarView;
  private AntiLostApplication app;
  /**
   * Set by conn when the service binds and nulled on disconnect, so callers must check for null.
   */
  public static AntiServices antiService;
  private DeviceManager manager;
  /**
   * Instance store used only to write ignore state; deviceStore is the static one read by
   * refreshDevice and the handler.
   */
  private DeviceDao eventStore = null;
  public static DeviceDao deviceStore;
  /**
   * Starts at -1 so the first selectTab(0) is not skipped by the unchanged-position check.
   */
  private int selectedTab = -1;
  private int selectedColor;
  private int unselectedColor;
  private MainActivity.MessageHandler handler = new MainActivity.MessageHandler();
  /**
   * Last state from onPowerStateChanged; showChargeDialog reads its capacity.
   */
  public static PowerState lastState = new PowerState();
  public static int deviceType;
  public static int alarmLevel = -1;
  public static String currentMac = "";
  public static Device currentDevice;
  /**
   * Multiplied by the missing capacity percent in showChargeDialog; onCreate sets 100 for types 1
   * and 2 and 40 for type 3, and any other type keeps the previous static value.
   */
  public static long chargeFactor = 100L;

  /**
   * Serves the fragments list by index, so the list must be filled before the adapter is attached,
   * as initViews does.
   */
  private class TabPagerAdapter extends FragmentPagerAdapter {
    TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return MainActivity.this.fragments.get(position);
    }

    @Override
    public int getCount() {
      return MainActivity.this.fragments.size();
    }
  }

  /**
   * setCompoundDrawables does not size the drawable, so its bounds are set to its minimum size
   * first; the icon goes above the text.
   */
  private void setTabIcon(int resId, TextView textView, int color) {
    Resources res = getResources();
    Drawable drawable = res.getDrawable(resId);
    if (drawable != null) {
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      textView.setCompoundDrawables(null, drawable, null, null);
      }
    textView.setTextColor(color);
  }

  /**
   * Acts only when the position changes: jumps the pager without animation, resets both icons to
   * their default look, then highlights the chosen tab.
   */
  private void selectTab(int position) {
    if (selectedTab != position) {
      selectedTab = position;
      viewPager.setCurrentItem(position,false);
      updateTabIcons();
        switch (position) {
            case 0:
                setTabIcon(R.drawable.ic_tab_lost_selected,lostTab, selectedColor);
                break;
            case 1:
                setTabIcon(R.drawable.ic_tab_more_selected,moreTab, selectedColor);
                break;
        }
    }
  }

  /**
   * The binder is cast to AntiServices.LocalBinder to reach the running service instance.
   */
  private ServiceConnection conn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      AntiServices.LocalBinder binder = (AntiServices.LocalBinder) service;
      MainActivity.antiService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      MainActivity.antiService = null;
    }
  };

  /**
   * Clamps RSSI to the range -90..-40 dBm and maps it linearly to 0..1. Example: -65 gives 25 / 50
   * = 0.5; -30 is clamped to -40 and gives 1.0; -100 gives 0.
   */
  private float rssiToLevel(int rssi) {
    int lowerBound = -90;
    int upperBound = -40;
    int tempRssi = rssi;
    if (rssi > upperBound) {
      tempRssi = upperBound;
    }
    if (rssi < lowerBound) {
      tempRssi = lowerBound;
    }
    tempRssi = tempRssi - lowerBound;
    return (float) tempRssi / ((float) upperBound - (float) lowerBound);
  }

  /**
   * Shows the dialog at most once until lowPowerShown is set back to true by onPowerStateChanged.
   */
  private void showLowPowerDialog() {
    if (lowPowerShown) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.dialog_power_low))
          .setMessage(this.getString(R.string.dialog_power_low_msg));
      builder.setCancelable(false);
      builder.setNegativeButton(R.string.dialog_power_low_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.create().show();
      lowPowerShown = false;
    }
  }

  /**
   * Looks up the platform view id "statusBarBackground" and caches the view; it runs on every
   * layout change, so a view found only later still gets the background, and when none is found
   * nothing happens.
   */
  private void updateStatusBar() {
    if (statusBarView == null) {
      int systemBarId = this.getResources().getIdentifier("statusBarBackground", "id", "android");
      statusBarView = this.getWindow().findViewById(systemBarId);
    }
    if (statusBarView != null) {
      statusBarView.setBackgroundResource(R.drawable.bar_back);
    }
  }

  /**
   * Needs fragmentManager set first, since the adapter is built from it; an offscreen limit of 2
   * keeps both pages alive.
   */
  private void initViews() {
    ViewGroup lostLayout = findViewById(R.id.tab_layout_lost);
      ViewGroup moreLayout = findViewById(R.id.tab_layout_more);
      lostLayout.setOnClickListener(this);
      moreLayout.setOnClickListener(this);
      lostTab = findViewById(R.id.tv_lost);
      moreTab = findViewById(R.id.tv_more);
      titleText = findViewById(R.id.tx_title);
      countdownText = findViewById(R.id.tx_countdown);
      countdownText.setOnClickListener(this);
      ignoreButton = findViewById(R.id.ic_ignore);
      ignoreButton.setOnClickListener(this);
      findViewById(R.id.main_back).setOnClickListener(this);
      fragments = new ArrayList<Fragment>();
    lostFragment = new AntiLostFragment();
    moreFragment = new MoreFragment();
    fragments.add(lostFragment);
      fragments.add(moreFragment);
      viewPager = findViewById(R.id.fragment_container);
      MainActivity.TabPagerAdapter adapter = new MainActivity.TabPagerAdapter(fragmentManager);
    viewPager.setAdapter(adapter);
      viewPager.setOffscreenPageLimit(2);
  }

  /**
   * Unregistered in onDestroy.
   */
  private void registerActionReceiver() {
    actionReceiver = new MainActivity.ActionReceiver();
    IntentFilter filter = new IntentFilter();
      filter.addAction("com.evdenex.anti_lost.ACTION_DOWN");
    filter.addAction("com.evdenex.anti_lost.ACTION_COUNT");
    registerReceiver(actionReceiver, filter);
  }

  private void updateTabIcons() {

      setTabIcon(R.drawable.ic_tab_lost_def,lostTab, unselectedColor);
        setTabIcon(R.drawable.ic_tab_more_def,moreTab, unselectedColor);
  }

  /**
   * ACTION_DOWN reloads the current device and countdown; ACTION_COUNT hands MsgCount (-1 when
   * absent) to the lost fragment, and a count of 0 also sets the output limit to 10.0.
   */
  private class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "com.evdenex.anti_lost.ACTION_DOWN":
          MainActivity.this.refreshDevice();
          break;
          case "com.evdenex.anti_lost.ACTION_COUNT":
              int count = intent.getIntExtra("MsgCount", -1);
            MainActivity.this.lostFragment.scheduleRssi(count);
            if (count == 0) {
                if (MainActivity.this.manager != null) {
                  MainActivity.this.manager.setOutputLimit(10.0);
                }
            }
          break;
      }
    }
  }

  private TextView chargeText;
  private SetChargeTimeView chargeTimeView;
  private float chargeHours;

  /**
   * Created with the activity, so messages run on the looper of the thread that builds it. Codes:
   * 1 loads the alarm level and syncs settings, 2 shows the low-power dialog, 3 refreshes the
   * connection view, 4 shows the charge dialog.
   */
  @SuppressLint("HandlerLeak")
  private class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          MainActivity.alarmLevel = MainActivity.deviceStore.getDevice(MainActivity.currentMac)
              .getLevel();
          MainActivity.this.syncDeviceState();
          MainActivity.this.moreFragment.refreshSettings();
          break;
        case 2:
          MainActivity.this.showLowPowerDialog();
          break;
          case 3:
              MainActivity.this.lostFragment.refreshConnection();
              break;
              case 4:
                  MainActivity.this.showChargeDialog();
                  break;
      }
    }
  }

  /**
   * Elapsed seconds since the ignore time are subtracted from the interval in seconds. Example: a
   * 10-minute interval after 125 s leaves 475 s, shown as 07:55. A whole number of minutes
   * (seconds 0) or 60 minutes or more shows blank text with the sound-off icon; a negative
   * remainder leaves the view unchanged.
   */
  private void updateCountdown() {
    long startTime = currentDevice.getIgnoreTime();
    long currentTime = System.currentTimeMillis();
    long remaining = (currentTime - startTime) / 1000L; // 转换为秒
    long timeRemaining = AntiServices.alarmIntervalMinutes * 60L - remaining; // 总剩余秒数
    if (timeRemaining >= 0) {
      int minutes = (int) (timeRemaining / 60); // 分钟
        String displayTime;
      int seconds = (int) (timeRemaining % 60); // 秒
      if (minutes >= 60 || minutes < 0) {
        displayTime = "";
          ignoreButton.setImageResource(R.drawable.ic_actionbar_sound_off);
      } else {
        if (seconds == 0) {
          displayTime = "";
            ignoreButton.setImageResource(R.drawable.ic_actionbar_sound_off);
        } else {
          displayTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            ignoreButton.setImageResource(R.drawable.ic_actionbar_sound_on);
        }
      }
      countdownText.setText(displayTime);
    }
  }

  /**
   * Counts charge-dialog checks so the check in onPowerStateChanged runs once per activity
   * instance.
   */
  int sendCount = 0;
  /**
   * 响应 数据接收 / 状态更新
   */
  @Override
  public void onPowerStateChanged(PowerState state) {
    // Stored first so fragments and dialogs below read the new state.
    MainActivity.lastState = state;
    Log.d(logTag, state.toString());
      if (MainActivity.antiService != null) {
          MainActivity.antiService.setAntiLostMode(
              MainActivity.lastState.isAntiLost());
      }
      if (MainActivity.lastState.isAntiLost()) {
          // Writing 1 swallows any exception, while the 0 write below is unguarded.
          try {
              MainActivity.deviceStore.updateAntiLost(1,
                  MainActivity.currentDevice.getDevAddr());
          } catch (Exception e) {
          }
      } else {
          MainActivity.deviceStore
              .updateAntiLost(0,MainActivity.currentDevice.getDevAddr());
      }
      lostFragment.setStatus(lastState);
      moreFragment.refreshBoundToggle();
      // Low battery means capacity at or below 20 on device types up to 3 while not charging; the
      // dialog is raised through message 2.
      if(lastState.getCapacity() <= 20 && deviceType <=3 && !lastState.isCharging()) {
       handler.sendEmptyMessage(2);
      } else {
          lowPowerShown = true;
      }
      // Only on the first charging update while the app's first-launch flag is set; the dialog
      // opens only if the current limit is not a multiple of 50 (120 opens it, 150 does not), and
      // sendCount rises either way.
      if (lastState.isCharging() && app.getFirstLaunch()) {
          if (sendCount < 1){
              if (manager.getChargeCurrentLimit()%50 != 0){
                  handler.sendEmptyMessage(4);
              }
              sendCount++;
          }
      }
  }

  @Override
  public void onActionEvent(int event,
      ScannedDevice device) {

  }

  @Override
  public void onDeviceFound(ScannedDevice device) {

  }

  @Override
  public void onValueChanged(final String address, int value) {
    // The value argument is not used; the RSSI is the average of the matching monitored device,
    // the last match winning, and stays -90 (distance 0) when none matches.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        int rssi = -90;
        for (int i = 0; i < AntiServices.monitoredDevices.size(); i++) {
          if (AntiServices.monitoredDevices.get(i).getDevAddr().equals(address)) {
            rssi = AntiServices.monitoredDevices.get(i).getAverageRssi();
          }
        }
        int distance = (int) (rssiToLevel(rssi) * 100f);
        MainActivity.this.lostFragment.updateRssi(distance);
      }
    },1);
  }

  @Override
  public void onDeviceConnected(final ScannedDevice device) {
    // Records the device in the manager before the UI refresh is posted.
    manager.setConnectedDevice(device);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.lostFragment.refreshConnection();
      }
    },1);

  }

  @Override
  public void onDeviceDisconnected(final ScannedDevice device) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
          try {
              MainActivity.this.lostFragment.refreshConnection();
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
    },1);

  }

  @Override
  public void onDeviceUpdated(final ScannedDevice device) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.lostFragment.refreshConnection();
      }
    },1);
  }

  /**
   * Reloads currentDevice from deviceStore for the connected address; with no connected device it
   * keeps the old one. When the device is ignoring, the countdown is drawn now and refreshTask is
   * removed before reposting so only one per-second chain runs.
   */
  public void refreshDevice() {
    ScannedDevice scannedDevice = manager.getConnectedDevice();
    if (scannedDevice != null) {
      MainActivity.currentDevice = MainActivity.deviceStore.getDevice(scannedDevice.getAddress());
      if (currentDevice.isIgnore()) {
        updateCountdown();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask,1000);
      }
    }
  }

  /**
   * Reposts itself while the device is ignoring, so the countdown is refreshed every second; the
   * run after a cancel updates it once more and stops.
   */
  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
        MainActivity.this.updateCountdown();
        if (MainActivity.currentDevice.isIgnore())
            MainActivity.this.handler.postDelayed(this, 1000);
    }
  };

  /**
   * 响应 Popup / Menu
   */
  private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {

    // Items set the ignore interval to 2, 10 or 30 minutes; any other item keeps the current
    // interval. The ignore state is stored with the current time as start, then refreshDevice
    // starts the countdown.
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.ignorea:
          AntiServices.alarmIntervalMinutes = 2L;
          break;
        case R.id.ignoreb:
          AntiServices.alarmIntervalMinutes = 10L;
          break;
        case R.id.ignorec:
          AntiServices.alarmIntervalMinutes = 30L;
          break;
      }
      long startTime = System.currentTimeMillis();
      MainActivity.this.eventStore.updateIgnoreState(1, startTime, MainActivity.this.currentMac);
      MainActivity.this.refreshDevice();
      return false;
    }
  };

  @Override
  public void onClick(View v) {
    // Opening the more tab sets the output limit to 0 before message 1 syncs settings;
    // syncDeviceState sets it back to 10.0 at its end.
    switch (v.getId()) {
      case R.id.tab_layout_lost:
          selectTab(0);
          titleText.setText(currentDevice.getDevName());
          break;
      case R.id.tab_layout_more:
          manager.setOutputLimit(0.0);
          selectTab(1);
          titleText.setText(this.getString(R.string.tab_more));
          handler.sendEmptyMessage(1);
        break;
      case R.id.ic_ignore:
      case R.id.tx_countdown:
        // Cancelling an active ignore turns switch 9 off, zeroes the interval and stores ignore
        // state 0, so refreshDevice does not restart the countdown; otherwise the popup offers
        // durations.
        if (currentDevice.isIgnore()) {
          manager.setSwitch((byte) 9, false);
          AntiServices.alarmIntervalMinutes = 0L;
          eventStore.updateIgnoreState(0, System.currentTimeMillis(), currentMac);
          this.refreshDevice();
        } else {
          PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
          popupMenu.setOnMenuItemClickListener(menuListener);
          popupMenu.show();
        }
        break;
      case R.id.main_back:
        this.finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    updateStatusBar();
    getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        MainActivity.this.updateStatusBar();
      }
    });
    // antiService stays null until conn receives the binder.
    bindService(new Intent(this, AntiServices.class), conn, Context.BIND_AUTO_CREATE);
    if (manager == null) {
      manager = DeviceManager.getInstance();
    }
    manager.addObserver(this);
    // The manager and deviceStore must exist before refreshDevice below, which reads both.
    manager.initialize(this, 1);
    eventStore = new DeviceDao(this);
    inflater = LayoutInflater.from(this);
    app = AntiLostApplication.getInstance();
    if (!app.getForeground()) {
      app.setForeground(true);
    }
    deviceStore = new DeviceDao(this);
    fragmentManager = getSupportFragmentManager();
    // initViews runs after fragmentManager is set, and the colors are loaded before selectTab(0)
    // uses them.
    initViews();
    registerActionReceiver();
      selectedColor = getResources().getColor(R.color.selectcolor);
      unselectedColor = getResources().getColor(R.color.unselectcolor);
      selectTab(0);
      Intent intent = getIntent();
    currentMac = intent.getStringExtra("currentMac");
    deviceType = intent.getIntExtra("currentType",0);
    if (deviceType == 1 || deviceType == 2) {
        chargeFactor = 100L;
    } else if (deviceType == 3) {
        chargeFactor = 40L;
    }
      // A placeholder device carrying only the address from the intent lets refreshDevice load the
      // stored record, which the title and alarm level below depend on.
      ScannedDevice device = new ScannedDevice();
    device.setAddress(currentMac);
    manager.setConnectedDevice(device);
    this.refreshDevice();
    titleText.setText(currentDevice.getDevName());
    Log.w(logTag, currentDevice.toString());
    alarmLevel = currentDevice.getLevel();
    // A stored level of 0 is treated as level 4.
    if (alarmLevel == 0) {
      alarmLevel = 4;
    }
  }

  /**
   * resetState clears the DeviceManager settings cache so the next syncDeviceState polls again;
   * the pending countdown task is removed before the handler is left behind.
   */
  @Override
  public void onDestroy() {
    resetState();
    app.setForeground(false);
    unregisterReceiver(actionReceiver);
    manager.removeObserver(this);
    handler.removeCallbacks(refreshTask);
    unbindService(conn);
    super.onDestroy();
  }

  /**
   * Output limit is 0 while paused and back to 10.0 on resume only when AntiServices reports the
   * device lost.
   */
  @Override
  protected void onPause(){
      super.onPause();
      if (manager != null) {
          manager.setOutputLimit(0.0);
      }
  }

  @Override
  protected void onResume(){
      super.onResume();
      if (AntiServices.deviceLost && manager != null){
          manager.setOutputLimit(10.0);
      }
  }

  /**
   * Runs on the UI thread. Each setting is polled up to 3 times with 1 ms sleeps, against its
   * unset marker: -1 for idleMinutes, 0 for the others, empty for the name. One still unset after
   * that is left as it is, and the poll rate is restored either way.
   */
  private void syncDeviceState() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          try {
          if (DeviceManager.idleMinutes == -1) {
            int count = 0;
            while (MainActivity.this.manager.getSleepMinutes() == -1) {
              if (count >= 3){
                break;
              }
              Thread.sleep(1);
              count++;
            }
          }
          if (DeviceManager.delayMinutes == 0) {
            int count = 0;
            while (MainActivity.this.manager.getDelayMinutes() == 0) {
              if (count >= 3){
                break;
              }
              Thread.sleep(1);
              count++;
            }
          }
            if (DeviceManager.chargeCurrentLimit == 0) {
                int count = 0;
                while (MainActivity.this.manager.getChargeCurrentLimit() == 0) {
                    if (count >= 3){
                        break;
                    }
                    Thread.sleep(1);
                    count++;
                }
            }
            if (DeviceManager.dischargeLimitA == 0) {
                int count = 0;
                while (MainActivity.this.manager.getDischargeLimitA() == 0) {
                    if (count >= 3){
                        break;
                    }
                    Thread.sleep(1);
                    count++;
                }
            }
            if (DeviceManager.dischargeLimitB == 0) {
                int count = 0;
                while (MainActivity.this.manager.getDischargeLimitB() == 0) {
                    if (count >= 3){
                        break;
                    }
                    Thread.sleep(1);
                    count++;
                }
            }
          // The name is requested once, followed by a single 200 ms wait, with no retry.
          if (TextUtils.isEmpty(DeviceManager.deviceName)) {
            MainActivity.this.manager.getDeviceName();
            Thread.sleep(200);
          }
            MainActivity.this.manager.setOutputLimit(10.0);
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    });
  }

  /**
   * Restores the unset markers that syncDeviceState checks: -1 for idleMinutes, 0 for the limits
   * and delay, empty for the name.
   */
  private void resetState() {
    DeviceManager.deviceName = "";
    DeviceManager.dischargeLimitB = 0;
      DeviceManager.dischargeLimitA = 0;
    DeviceManager.chargeCurrentLimit = 0;
    DeviceManager.delayMinutes = 0;
    DeviceManager.idleMinutes = -1;
  }

  /**
   * powerDiff is chargeFactor times the missing capacity percent, and chargeTime in hours divides
   * it by 2000, or 1500 for type 3. Example: factor 100 at 40% gives 6000 and 3.0 h; type 3 with
   * factor 40 at 40% gives 2400 / 1500 = 1.6 h. dHour is the whole hours of chargeTime, and
   * hourCount is not wrapped at 24 before it is shown.
   */
  public void showChargeDialog(){
    chargeHours = 0;
    long capacity = 100 - lastState.getCapacity();
    final long powerDiff = chargeFactor * capacity;
    float chargeTime;
    chargeTime = (float)powerDiff / 2000.0f;
    if (deviceType == 3) {
        chargeTime = (float)powerDiff / 1500.0f;
    }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.dialog_charing_current));
      View view = inflater.inflate(R.layout.dialog_layout, null);
      chargeText = view.findViewById(R.id.toastTv);
      chargeTimeView = view.findViewById(R.id.setview);
      final Calendar cal = Calendar.getInstance();
      final int hour = cal.get(Calendar.HOUR_OF_DAY);
      final int min=cal.get(Calendar.MINUTE);
      int dHour = (int)(chargeTime*60/60);
      int hourCount = dHour + hour;
      int dMinute = (int)((chargeTime-dHour)*60);
      int minCount = min + dMinute;
      // Example: at 14:30 with 1.6 h, dHour is 1 and minCount is 30+36 = 66, so hourCount = 14+1+2
      // = 17. A minCount of exactly 60 ends on the hour and adds 1.
      if (minCount <= 60) {
          hourCount += 1;
      } else if (minCount > 60){
          hourCount += 2;
      }

      chargeTimeView.setStartText(hourCount);
    chargeTimeView.setTotalCount(11);
    chargeTimeView.setOnPointResultListener(
        new SetChargeTimeView.OnPointResultListener() {
          @SuppressLint("DefaultLocale")
          @Override
          public void onPointResult(int index, int hours) {
            // An hour earlier than now is taken as the next day. Example: at 22:15, picking 2
            // gives (26*60 - 1335) / 60 = 3.75 h.
            int totalHours = hours;
            if (hours < hour) {
              totalHours = 24 + hours;
            }
            MainActivity.this.chargeHours = ((totalHours*60)-(hour*60+min*1))/60f;
            MainActivity.this.chargeText.setText(String.format("%02d:00 时充满电",hours));
          }
        });
      builder.setView(view);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.str_confirm,null);
      builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
          }
      });
    final AlertDialog dialog = builder.create();
    dialog.show();
      // Clears the first-launch flag so onPowerStateChanged does not open this dialog again.
      app.setFirstLaunch(false);
      // Confirm uses the chargeHours chosen at click time. For example, 6000 / (3.5*10) = 171 is
      // sent as the current limit. Until an hour is picked, confirm does nothing.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if (MainActivity.this.chargeHours <= 0) return;
            int value = (int)(powerDiff / (MainActivity.this.chargeHours * 10));
            MainActivity.this.manager.setChargeCurrentLimit(value);
            Log.w(MainActivity.this.logTag, "设置充电电流- " + value);
            dialog.dismiss();
          }
        });
  }
}
