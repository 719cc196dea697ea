/*
 * Runs in the background, watches the saved Bluetooth tags and raises a lost-device alarm with a
 * system dialog, sound, vibration and a wake-up of the screen. DeviceManager reports connects,
 * disconnects, RSSI readings, scan hits, button events and power readings to the callbacks here.
 * Two worker threads keep the link alive: ScanThread rescans for absent tags and puts the service
 * to sleep after an idle timeout, and DeviceCheckThread keeps retrying connections. Most callback
 * work is posted to EventHandler, which builds the dialogs and the persistent notification. Public
 * static fields such as monitoredDevices, deviceLost, statusText, deviceStatusMap and sleeping are
 * shared with the rest of the app. onCreate must run first, because it sets deviceStore, which
 * both worker threads read when they are created.
 */
package com.evdenex.anti_lost.services;

import app.bluetooth.DeviceCallback;
import app.bluetooth.DeviceManager;
import app.bluetooth.PowerState;
import app.bluetooth.ScannedDevice;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.update.AppInitializer;
import com.evdenex.anti_lost.update.AppUtils;
import com.evdenex.anti_lost.view.CustomDialog;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenex.anti_lost.activity.AntiLostApplication;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.view.AroundCircleView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AntiServices extends Service implements DeviceCallback {

    public static String apkDownloadUrl = "https://app.vendor.example/download/AntiLost.apk";
    public static String apkFileName = "AntiLost.apk";
    /**
     * Latched from Device.isRssiStable in the countdown tick, in onDeviceDisconnected and in
     * updateSignalAlarm. When true, handleLostDevice skips its connection-age check, and
     * onDeviceDisconnected starts lost handling while Bluetooth is on. Only the countdown tick can
     * set it back to false.
     */
    public static boolean deviceLost = false;
    /**
     * Used in three places: it sets the length of countdownTimer, it is the minimum connection age
     * before handleLostDevice may alarm, and it is the age past which cancelAlarm shortens its
     * delay. Example: with 10, a tag connected 4 s ago gives no alarm.
     */
    private static int countdownSeconds = 10;                                                                       //距离当前时间相差定义的秒数则判断已丢失
    /**
     * ScanThread compares this with the time since lastDisconnectTime. Zero turns off sleeping.
     * The countdown tick overwrites it with the tag's value only when that value is non-negative.
     */
    public static int sleepTimeoutMinutes = 10;                                                                     //空闲休眠时间（分钟）
    /**
     * Written in onCreate, when the adapter comes back on, and on each disconnect, so the sleep
     * timeout counts from the latest of these.
     */
    public static long lastDisconnectTime = 0;                                                                      //客户端最后一个设备断开时间
    public static String statusText = "";                                                                           //当前设备状态文字
    public static boolean sleeping = false;                                                                         //休眠状态
    public static boolean connecting = false;                                                                       //连接中状态
    private PowerState powerState = new PowerState();
    /**
     * Tags connected in this session. Entries are added in onDeviceConnected, removed in
     * onDeviceDisconnected and fed RSSI samples in onValueChanged. The copy-on-write list lets the
     * handler and the worker threads iterate while the list changes.
     */
    public static CopyOnWriteArrayList<Device> monitoredDevices = new CopyOnWriteArrayList<>();
    /**
     * Status text for each address, keyed by address and written from the callbacks and from the
     * scan thread when it goes to sleep.
     */
    public static Map<String, String> deviceStatusMap = new HashMap<>();
    /**
     * Ignore window in minutes. The dialog buttons set it to 2, 10 or 30, and a button event of
     * type 4 or higher sets it from the connector's delay. It is a single static value, so the
     * last choice applies to every ignored tag.
     */
    public static long alarmIntervalMinutes = 2;                                                                    //忽略提醒的时长，单位分钟
    /**
     * Cleared by ScanThread before each rescan and set by onDeviceFound. It is one flag for all
     * tags, so a hit for any saved tag satisfies the waiting helper thread.
     */
    public static boolean deviceFound = false;                                                                      //设备是否被发现
    private DeviceManager bluetoothConnector;
    private DeviceDao deviceStore;                                                                                  //设备数据访问层
    /**
     * Loaded in onActionEvent and read when message 0 reaches the handler.
     */
    private Device pendingDevice;                                                                                   //设备对象
    /**
     * The address that countdownTimer reports on; it is replaced on each connect.
     */
    private String currentAddress;                                                                                  //当前连接中、丢失的设备地址
    private ThreadPoolExecutor executor;
    private ScanThread scanThread;
    private DeviceCheckThread deviceCheckThread;
    private String logTag = AntiServices.class.getSimpleName();
    private LocalBinder binder = new LocalBinder();
    private boolean checkRunning = false;
    /**
     * Set on connect and cleared at the end of each disconnect callback, so only the first
     * disconnect after a connect can use the 30-second rule in onDeviceDisconnected.
     */
    private boolean awaitingReconnect = false;
    private long connectTime = 0;
    public boolean bluetoothOn = false;                                                                             //蓝牙开启状态
    private boolean antiLostMode = false;                                                                           //防丢模式
    /**
     * True from showAlertDialog until cancelAlarm. While it is true, handleLostDevice updates the
     * open dialog instead of opening another one, and updateSignalAlarm may cancel.
     */
    private boolean alarmActive = false;                                                                            //是否处于提示状态
    private CustomDialog alertDialog, toastDialog;
    private MediaPlayer mediaPlayer = null;                                                                         //声音播放器
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private NotificationManager notificationManager;                                                                //通知管理器
    /**
     * Delay before the alarm-off command in cancelAlarm. It starts at 3000 ms and is lowered to 1
     * ms once a cancel happens more than countdownSeconds after the tag's last connect.
     */
    private int dismissDelayMs = 3 * 1 * 1000;                                                                      //解除提示前延时
    /**
     * Last scaled energy reading. onPowerStateChanged uses it to find increases; it starts at 0 in
     * each service instance.
     */
    private Long lastEnergy = 0L;                                                                                   //毫瓦时
    private SharedPreferences prefs;
    private TextView titleView, subtitleView, toastTitleView, toastSubtitleView;
    private TextView ignoreButtonA, ignoreButtonB, ignoreButtonC, knowButton;
    private Button yesButton, toastButton;
    private LinearLayout connectLayout;
    private AroundCircleView circleImage;
    /**
     * True while the phone rings or a call is off-hook. Alarms then only vibrate, and playAlarm
     * skips its sound.
     */
    private boolean inCall = false;                                                                                 //电话状态

    //注册状态字段
    private IntentFilter createStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙变化监听
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);//电话呼出
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);//电话状态变化
        return intentFilter;
    }

    //注册状态广播
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as 0, which matches no adapter state and falls to
                    // default.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("TAG", "STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // The threads are stopped at TURNING_OFF rather than at OFF, so they
                            // make no further connector calls while the adapter shuts down.
                            bluetoothOn = false;
                            stopScan();
                            stopDeviceCheck();
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Restarts the connector, scan and check threads on the handler 500 ms
                            // after STATE_ON. lastDisconnectTime is reset first, so the sleep
                            // timeout counts from now and not from an old disconnect.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothOn = true;
                                    if (bluetoothConnector != null) {
                                        bluetoothConnector.initialize(AntiServices.this, 1);
                                    }
                                    AntiServices.lastDisconnectTime = System.currentTimeMillis();
                                    startScan();
                                    startDeviceCheck();
                                }
                            }, 500);
                            Log.e("TAG", "STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("TAG", "TURNING_ON");
                            break;
                        default:
                            break;

                    }
                    break;
                case Intent.ACTION_NEW_OUTGOING_CALL:
                    Log.i(logTag, "呼出电话");
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED: //电话状态变化
                    // IDLE clears inCall. OFFHOOK and RINGING set it and stop any sound or
                    // vibration now playing; later alarms then vibrate only.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    String inText = "监听电话状态：/n";
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        inCall = false;
                        inText += " 手机空闲起来了 ";
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        inCall = true;
                        inText += " 电话被挂起了 ";
                        stopAlarm();
                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        inText += " 手机铃声响了 ";
                        inCall = true;
                        stopAlarm();
                    }
                    Log.i(logTag, inText);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The address sent with the sleep broadcast from ScanThread.
     */
    private String lastDisconnectedAddress;
    private String alertMessage = "";
    /**
     * Button event type from onActionEvent. Values below 4 show the calling dialog; 4 and above
     * act as an ignore request.
     */
    private int alarmType;

    //把信号强度换算为0~1的信号质量
    private float signalQuality(int rssi) {
        rssi = rssi > -40 ? -40 : rssi;
        rssi = rssi < -90 ? -90 : rssi;
        rssi += 90;
        return (float) rssi / 50;
    }


    /**
     * Returns null when the package lookup fails; the code is logged along with the name.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.e("TAG----------------", "getCurrentVersion: 版本值--》" + pi.versionCode);
            Log.e("TAG++++++++++++++++", "getCurrentVersion: 版本号--》" + pi.versionName);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //比较版本号，服务器版本更高时返回true
    public static boolean hasNewVersion(String localVersion, String serverVersion) {
        String[] localParts = localVersion.split("\\.");
        int localMajor = Integer.parseInt(localParts[0]);
        int localMinor = Integer.parseInt(localParts[1]);
        int localPatch = Integer.parseInt(localParts[2]);
        String[] serverParts = serverVersion.split("\\.");
        int serverMajor = Integer.parseInt(serverParts[0]);
        int serverMinor = Integer.parseInt(serverParts[1]);
        int serverPatch = Integer.parseInt(serverParts[2]);
        return serverMajor > localMajor
                || (serverMinor > localMinor && serverMajor == localMajor)
                || (serverPatch > localPatch && serverMajor == localMajor && serverMinor == localMinor);
    }

    //获取服务器上的版本号
    public static String getServerVersion() {
        // Blocking network read, so it must not run on the main thread. The body is read byte by
        // byte into a 16-byte buffer; a longer body makes put throw, and the catch then returns
        // null. An empty body, or one whose bytes sum to zero, also gives null. CR and LF are
        // stripped, and the text is decoded with the platform default charset.
        String version = null;
        try {
            InputStream inputStream = new URL("https://app.vendor.example/apps/Antilost.html").openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteBuffer buffer = ByteBuffer.allocate(16);
            int sum = 0;
            while (true) {
                int read = bis.read();
                if (read == -1) {
                    break;
                }
                buffer.put((byte) read);
                sum += read;
            }
            ((Buffer) buffer).flip();
            byte[] bytes = new byte[buffer.limit()];
            buffer.get(bytes);
            if (sum > 0) {
                version = new String(bytes);
                version = version.replace("\r", "");
                version = version.replace("\n", "");
            } else {
                version = null;
            }
            ((Buffer) buffer).clear();
            bis.close();
            inputStream.close();
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Lets a client in the same process that binds to the service call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public AntiServices getService() {
            return AntiServices.this;
        }
    }

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //来电提示
                    if (alarmType < 4) {
                        showCallingDialog();
                    } else {
                        // Type 4 and above: the event is treated as an ignore. The interval comes
                        // from the connector and the ignore time is stored as now, which makes
                        // handleLostDevice stay silent for that many minutes.
                        final Device finalDevice = pendingDevice;
                        ScannedDevice scannedDevice = new ScannedDevice();
                        scannedDevice.setAddress(pendingDevice.getDevAddr());
                        bluetoothConnector.setConnectedDevice(scannedDevice);
                        alarmIntervalMinutes = bluetoothConnector.getDelayMinutes();
                        long curTime = System.currentTimeMillis();
                        deviceStore.updateIgnoreState(1, curTime, pendingDevice.getDevAddr());
                        DeviceListActivity.updateDevice(pendingDevice.getDevAddr(), curTime, true);//更新设备忽略时间
                        // The list screen is told only while the app is in the foreground.
                        if (AntiLostApplication.getInstance().getForeground()) sendActionBroadcast("com.evdenex.anti_lost.ACTION_DOWN");
                        cancelAlarm(finalDevice);
                    }
                    break;
                case 1://停止播放
                    stopAlarm();
                    break;
                case 2: //初始化连接
                    if (bluetoothConnector == null) {
                        bluetoothConnector = DeviceManager.getInstance();
                    }
                    // Reinitialises on every message 2, which both setAntiLostMode and each
                    // connect send.
                    bluetoothConnector.initialize(AntiServices.this, 1);
                    boolean anyConnected = false;
                    for (Device m : monitoredDevices) {
                        if (m != null && bluetoothConnector.isDeviceConnected(m.getDevAddr())) {
                            anyConnected = true;
                        }
                    }
                    updateNotification(anyConnected);
                    break;
                case 3: //连接状态
                    boolean isConnected = false;
                    for (Device m : monitoredDevices) {
                        if (bluetoothConnector.isDeviceConnected(m.getDevAddr())) {
                            isConnected = true;
                        }
                    }
                    updateNotification(isConnected);
                    break;
            }
        }
    }

    //丢失提醒逻辑处理
    private void handleLostDevice(final Device lostDevice) {
        long secondsSinceIgnore = (System.currentTimeMillis() - lostDevice.getIgnoreTime()) / 1000;/*距离上次设置忽略现在相差的秒数*/
        long secondsSinceConnect = (System.currentTimeMillis() - lostDevice.getConnectedTime()) / 1000;/*距离最后一个连接状态相差的秒数*/
        boolean isIgnored = lostDevice.isIgnore();  /*是否设置过忽略状态*/
        //同时满足【默认提醒距离有效】或【忽略提醒有效】才可进入下一步提醒
        if ((secondsSinceConnect >= countdownSeconds || deviceLost) && (!isIgnored || secondsSinceIgnore < 0 || secondsSinceIgnore >= (alarmIntervalMinutes * 60))) {
            if (isIgnored && secondsSinceIgnore > (alarmIntervalMinutes * 60)) {/*判断是否达到了忽略时间*/
                deviceStore.updateIgnoreState(0, 0, lostDevice.getDevAddr());
            }

            ScannedDevice scannedDevice = new ScannedDevice();
            scannedDevice.setAddress(lostDevice.getDevAddr());
            // Marks this address as the connector's current device before any switch commands
            // below.
            bluetoothConnector.setConnectedDevice(scannedDevice);
            if (lostDevice.isAllowAntiLost()) {
                // An alarm is already showing. A tag with a different name takes over the dialog
                // and also gets the alarm-on command, unless it is in mode 100. The text is
                // refreshed 200 ms later from its connection state.
                if (alarmActive) {
                    if (!alarmDeviceName.equals(lostDevice.getDevName())) {
                        if (lostDevice.isAllowAntiLost() && (lostDevice.isAllowBeepAlarm() || lostDevice.isAllowFlashAlarm())) {
                            //若为免打扰模式，则不作处理
                            if (lostDevice.getMode() == 100) {
                                // Mode 100 returns before the title is switched, so the dialog
                                // keeps showing the earlier tag.
                                return;
                            }
                            //判断设备是否已连接
                            if (bluetoothConnector.isDeviceConnected(lostDevice.getDevAddr())) {
                                int j = 0;
                                boolean done;
                                // Switch 6 on is sent at most three times and stops at the first
                                // success.
                                do {
                                    done = bluetoothConnector.setSwitch((byte) 6, true);
                                    j = j + 1;
                                } while (!done && j < 3);
                            }
                        }
                        alarmDeviceName = lostDevice.getDevName();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!bluetoothConnector.isDeviceConnected(lostDevice.getDevAddr())) {
                                alertMessage = getString(R.string.dialog_disconn_msg);
                                connectLayout.setVisibility(View.GONE);
                                yesButton.setVisibility(View.VISIBLE);
                            } else {
                                alertMessage = getString(R.string.dialog_lost_msg);
                                connectLayout.setVisibility(View.VISIBLE);
                                yesButton.setVisibility(View.GONE);
                            }
                            //alertDialog 信息改变
                            titleView.setText(alarmDeviceName);
                            subtitleView.setText(alertMessage);
                        }
                    }, 200);
                } else {
                    // cancelAlarm matches against alarmDeviceName, so the alarm can only be
                    // cancelled by a device with the same name.
                    alarmDeviceName = lostDevice.getDevName();
                    // A calling dialog gives way to the lost alert; it also stops any sound
                    // already playing.
                    if (toastDialog != null) {
                        dismissToastAlert();
                    }
                    showAlertDialog(lostDevice);//只弹出一次
                    //手机点亮播放声音
                    acquireWakeLock();
                    // During a call the vibration pattern repeats from index 1, so it goes on
                    // until stopAlarm cancels it.
                    if (inCall) {
                        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(new long[]{500, 1000}, 1);//通话状态时 亮屏+震动
                    } else {
                        // Points into the folder that copyAlarmSounds fills from the assets. If
                        // neither sound nor vibration is allowed, only the screen wake-up and the
                        // dialog remain.
                        String alarmPath = getFilesDir() + "/EvdenexAlarm/" + lostDevice.getAlarmPath();
                        if (lostDevice.isAllowBeel() && lostDevice.isAllowShock()) {
                            playAlarm(alarmPath);
                            startVibration();
                        } else {
                            if (lostDevice.isAllowShock() && !lostDevice.isAllowBeel()) {
                                startVibration();
                            } else if (lostDevice.isAllowBeel() && !lostDevice.isAllowShock()) {
                                playAlarm(alarmPath);
                            }
                        }
                    }
                    //防丢模式下向设备发送报警开启指令
                    if (lostDevice.isAllowAntiLost() && (lostDevice.isAllowBeepAlarm() || lostDevice.isAllowFlashAlarm())) {
                        //判断设备是否已连接
                        if (bluetoothConnector.isDeviceConnected(lostDevice.getDevAddr())) {
                            int i = 0;
                            boolean sent;
                            do {
                                sent = bluetoothConnector.setSwitch((byte) 6, true);
                                i = i + 1;
                            } while (!sent && i < 3);
                        }
                    }
                }
            }
        }
    }


    /**
     * Sets the music stream to its maximum and plays the file in a loop on a new thread, unless a
     * call is active. alarmTimer is started from the caller's thread and stops the sound after 15
     * s. If the file cannot be prepared, the player is released and nothing plays.
     */
    private void playAlarm(String alarmPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!inCall) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取最大值
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(alarmPath);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        return;
                    }
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                    Log.i(logTag, "开始播放");
                }
            }
        }).start();
        alarmTimer.start();
    }


    //倒计时计时器
    CountDownTimer alarmTimer = new CountDownTimer(15 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            stopAlarm();
        }
    };
    //向activity发送倒计时
    private void sendCountBroadcast(String action, String addr, int time) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("MsgAddr", addr);
        intent.putExtra("MsgCount", time);
        sendBroadcast(intent);
    }

    //设备连接回调信息
    CountDownTimer countdownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated; for example 9400 ms gives 9.
            int second = (int) (millisUntilFinished / 1000);
            Log.e(logTag, "ontick...." + second + "s后结束");

            for (int i = 0; i < monitoredDevices.size(); i++) {
                if (monitoredDevices.get(i).getDevAddr().equals(currentAddress)) {
                    deviceLost = monitoredDevices.get(i).isRssiStable();
                    if (deviceLost) {
                        sendCountBroadcast("com.evdenex.anti_lost.ACTION_COUNT", currentAddress, 0);
                        countdownTimer.cancel();
                        if (bluetoothConnector != null) {
                            int j = 0;
                            int minutes;
                            do {
                                minutes = bluetoothConnector.getSleepMinutes();
                                j = j + 1;
                            } while (minutes < 0 && j < 3);
                            // A negative result means every read failed, so the old timeout is
                            // kept.
                            if (minutes >= 0) {
                                sleepTimeoutMinutes = minutes;
                            }
                        }
                    } else {
                        sendCountBroadcast("com.evdenex.anti_lost.ACTION_COUNT", currentAddress, second);
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            sendCountBroadcast("com.evdenex.anti_lost.ACTION_COUNT", currentAddress, 0);
            countdownTimer.cancel();
        }
    };
    /**
     * Prevents a second scan thread; setStopped clears it.
     */
    public boolean scanRunning = false;
    private boolean deviceConnected = false;
    /**
     * Name of the tag whose alarm is showing. cancelAlarm acts only for a tag with this name.
     */
    private String alarmDeviceName = "";

    /**
     * Does nothing while a scan thread is marked running; otherwise it also leaves the sleeping
     * state.
     */
    public void startScan() {
        if (scanRunning) {
            Log.w(logTag, "扫描线程已经存在");
            return;
        }
        scanThread = new ScanThread();
        scanThread.start();
        scanRunning = true;
        sleeping = false;
    }

    /**
     * Only sets the flag, so the thread exits after its current 6-second pause.
     */
    public void stopScan() {
        if (scanThread != null) {
            scanThread.setStopped(true);
            scanRunning = false;
        }
    }

    /**
     * 设备搜寻
     */
    private class ScanThread extends Thread {
        private boolean stopRequested = false;
        final List<Device> deviceList = deviceStore.getAllDevices();

        void setStopped(boolean stop) {
            stopRequested = stop;
            if (stopRequested) scanRunning = false;
        }

        @Override
        public void run() {
            while (!stopRequested) {
                // With no saved tags the pass still runs once, including the sleep check, and the
                // loop ends after the pause.
                if (deviceList.isEmpty()) setStopped(true);
                deviceConnected = false;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (bluetoothConnector.isDeviceConnected(deviceList.get(i).getDevAddr())) {
                        deviceConnected = true;
                    } else {
                        if (bluetoothConnector.isLinkReady()) {
                            deviceFound = false;
                            refreshBluetooth();
                            final int pos = i;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int num = 0;
                                    do {
                                        SystemClock.sleep(100);
                                        num = num + 1;
                                    } while (!deviceFound && num < 30);
                                    if (deviceFound && !bluetoothConnector.isDisconnected()) {
                                        bluetoothConnector.clearDevices();
                                        ringDevice(deviceList.get(pos).getDevAddr());
                                    }
                                }
                            }).start();
                        }
                    }
                }
                //没有设备在连接，休眠时间非0，且最后一个设备断开到现在已经超过了设备的休眠时间，在设定时间断开收集线程
                if (!deviceConnected && sleepTimeoutMinutes > 0 && System.currentTimeMillis() - lastDisconnectTime >= sleepTimeoutMinutes * 60 * 1000) {
                    Log.i(logTag, "没有设备在连接，并且最后一个设备断开到现在已经超过了设备的休眠时间" + sleepTimeoutMinutes + "分钟，退出扫描设备Loop");
                    setStopped(true);
                    sleeping = true;
                    statusText = getString(R.string.isSleeping);
                    for (int m = 0; m < deviceList.size(); m++) {
                        deviceStatusMap.put(deviceList.get(m).getDevAddr(), getString(R.string.isSleeping));
                    }
                    sendCountBroadcast("com.evdenex.anti_lost.ACTION_COUNT", lastDisconnectedAddress, 100);
                    handler.sendEmptyMessage(3);
                    // This flag is in a different preferences file from prefs.
                    if (getSharedPreferences("evdenex_antilost", MODE_PRIVATE).getBoolean("closeBluetooth", false)) {
                        bluetoothConnector.disableAdapter();
                        Log.i(logTag, "关闭蓝牙");
                    }
                }
                // 1000 * 60 / 10 is a 6000 ms pause between passes.
                SystemClock.sleep(1000 * 60 / 10);
            }
            Log.i(logTag, "扫描线程结束");
        }
    }

    //搜索射频
    private void ringDevice(String macAddress) {
        ScannedDevice scannedDevice = new ScannedDevice();
        scannedDevice.setAddress(macAddress);
        bluetoothConnector.readRssi(scannedDevice);
    }

    //弹出丢失提示的对话框
    private void showAlertDialog(final Device device) {
        alertDialog = new CustomDialog.CustomDialogBuilder(this).setLayout(R.layout.content_dialog).setInitListener(new CustomDialog.DialogInitListener() {
            @Override
            public void onInit(View layout) {
                titleView = layout.findViewById(R.id.tv_title);
                subtitleView = layout.findViewById(R.id.title0);
                ignoreButtonA = layout.findViewById(R.id.tv_ignorea);
                ignoreButtonB = layout.findViewById(R.id.tv_ignoreb);
                ignoreButtonC = layout.findViewById(R.id.tv_ignorec);
                knowButton = layout.findViewById(R.id.tv_iknow);
                connectLayout = layout.findViewById(R.id.layout_connect);
                yesButton = layout.findViewById(R.id.btn_yes);
                ignoreButtonA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: the 10-minute button keeps handleLostDevice silent for 600 s
                        // from this stored time.
                        alarmIntervalMinutes = 2;
                        long currentMills = System.currentTimeMillis();
                        deviceStore.updateIgnoreState(1, currentMills, device.getDevAddr());
                        DeviceListActivity.updateDevice(device.getDevAddr(), currentMills, true);//更新设备忽略时间
                        if (AntiLostApplication.getInstance().getForeground()) sendActionBroadcast("com.evdenex.anti_lost.ACTION_DOWN");
                        cancelAlarm(device);
                    }
                });
                ignoreButtonB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alarmIntervalMinutes = 10;
                        long currentMills = System.currentTimeMillis();
                        deviceStore.updateIgnoreState(1, currentMills, device.getDevAddr());
                        DeviceListActivity.updateDevice(device.getDevAddr(), currentMills, true);//更新设备忽略时间
                        if (AntiLostApplication.getInstance().getForeground()) sendActionBroadcast("com.evdenex.anti_lost.ACTION_DOWN");
                        cancelAlarm(device);
                    }
                });
                ignoreButtonC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alarmIntervalMinutes = 30;
                        long currentMills = System.currentTimeMillis();
                        deviceStore.updateIgnoreState(1, currentMills, device.getDevAddr());
                        DeviceListActivity.updateDevice(device.getDevAddr(), currentMills, true);//更新设备忽略时间
                        if (AntiLostApplication.getInstance().getForeground()) sendActionBroadcast("com.evdenex.anti_lost.ACTION_DOWN");
                        cancelAlarm(device);
                    }
                });
                knowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAlarm(device);
                        int j = 0;
                        boolean disable;
                        do {
                            // Switch 2 off is sent at most three times. The stored anti-lost flag
                            // is cleared only if the tag confirmed it.
                            disable = bluetoothConnector.setSwitch((byte) 2, false);
                            j = j + 1;
                        } while (!disable && j < 3);
                        if (disable) deviceStore.updateAntiLost(0, device.getDevAddr());
                    }
                });
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAlarm(device);
                    }
                });
                //读取设备信息，显示没有连接
                if (!bluetoothConnector.isDeviceConnected(device.getDevAddr())) {
                    alertMessage = getString(R.string.dialog_disconn_msg);
                    connectLayout.setVisibility(View.GONE);
                    yesButton.setVisibility(View.VISIBLE);
                } else {
                    alertMessage = getString(R.string.dialog_lost_msg);
                    connectLayout.setVisibility(View.VISIBLE);
                    yesButton.setVisibility(View.GONE);
                }
                titleView.setText(alarmDeviceName);
                subtitleView.setText(alertMessage);
            }
        }).setCancelable(false).setCanceledOnTouchOutside(false).setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm(device);
            }
        }).setFullScreen(false).setShadow(false).build();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
        alarmActive = true;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("unLock");
        //解锁  
        keyguardLock.disableKeyguard();
        //获取电源管理器对象  
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag  
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        //点亮屏幕  
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private Vibrator vibrator;//振动

    //播放振动
    private void startVibration() {
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        long[] pattern = {500, 1000, 500, 1000};
        vibrator.vibrate(pattern, 0);
    }

    //取消报警
    private void cancelAlarm(final Device device) {
        if (device != null) {
            if (alarmActive && alarmDeviceName.equals(device.getDevName())) {
                Log.w(logTag, "停止报警");
                //现在时间与连接的相差秒数大于设定值
                if ((System.currentTimeMillis() - device.getConnectedTime()) / 1000 > countdownSeconds) {
                    dismissDelayMs = 1;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isAllowAntiLost() && (device.isAllowBeepAlarm() || device.isAllowFlashAlarm())) {
                            // Mode 100 tags get no command, matching the alarm-on path.
                            if (device.getMode() == 100) return;
                            if (bluetoothConnector.isDeviceConnected(device.getDevAddr())) {
                                int j = 0;
                                boolean enable;
                                do {
                                    enable = bluetoothConnector.setSwitch((byte) 6, false);
                                    j = j + 1;
                                } while (!enable && j < 3);
                            }
                        }
                    }
                }, dismissDelayMs);
                alarmTimer.cancel();
                stopAlarm();
                if (wakeLock != null) wakeLock.release();
                if (keyguardLock != null) keyguardLock.reenableKeyguard();
                if (alertDialog != null) alertDialog.dismiss();
                alarmActive = false;
            }
        }
    }

    //停止音乐 停止震动
    private void stopAlarm() {
        //关闭音乐
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Log.i(logTag, "停止播放");
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Message 2 reinitialises the connector and redraws the notification with the new mode.
     */
    public void setAntiLostMode(Boolean antiLostMode) {
        this.antiLostMode = antiLostMode;
        handler.sendEmptyMessage(2);
    }

    //发送广播
    private void sendActionBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    //设备接收信息数据
    private EventHandler handler = new EventHandler();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("MAH", MODE_PRIVATE);
        lastDisconnectTime = System.currentTimeMillis();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //注册广播
        registerReceiver(stateReceiver, createStateFilter());
        //初始化蓝牙
        if (bluetoothConnector == null) {
            bluetoothConnector = DeviceManager.getInstance();
        }
        bluetoothConnector.addObserver(this);
        bluetoothConnector.initialize(this, 1);
        //获取数据访问
        deviceStore = new DeviceDao(this);
        // One core thread and up to seven threads with a 5-second keep-alive. A 10-slot queue
        // holds waiting tasks, and once it is full the task runs on the caller's thread.
        executor = new ThreadPoolExecutor(
                1,
                7,
                5,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10),
                new ThreadPoolExecutor.CallerRunsPolicy());

        boolean anyConnected = false;
        for (Device m : monitoredDevices) {
            if (bluetoothConnector.isDeviceConnected(m.getDevAddr())) {
                anyConnected = true;
            }
        }
        updateNotification(anyConnected);

        if (bluetoothConnector.isLinkReady()) {
            statusText = getString(R.string.dev_searching);
            startScan();
            startDeviceCheck();
        }
        copyAlarmSounds();
        AppInitializer.init(this);
    }

    //复制音乐到目录中
    private void copyAlarmSounds() {
        //目录创建
        File dir = getFilesDir();
        File f = new File(dir, "EvdenexAlarm");
        if (!f.exists()) {
            f.mkdir();
        }
        //文件复制
        String sPath = getFilesDir() + "/EvdenexAlarm";
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            // Copies only top-level .ogg assets into files/EvdenexAlarm, the directory the alarm
            // paths point into. This runs on every service creation.
            files = assetManager.list("");
            for (String file : files) {
                if (file.endsWith(".ogg")) {
                    //把Asset资源文件复制到应用目录
                    AppUtils.copyAsset(this, file, String.format("%s/%s", sPath, file));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知
     */
    private void updateNotification(boolean isConnected) {
        String msg;
        if (isConnected) {
            msg = getString(R.string.dev_connected);
            if (antiLostMode) {
                msg = msg + "-" + getString(R.string.isAntiLost);
            }
        } else {
            msg = getString(R.string.dev_disconnect);
            if (sleeping) {
                msg = msg + "-" + getString(R.string.isSleeping);
            }
        }
        //点击跳转Activity
        Intent intent = new Intent(this, DeviceListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher).setTicker(getString(R.string.app_name)).setContentTitle(getString(R.string.dev_conn_state)).setContentText(msg).setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(2, notification);
    }

    //设备连接回调
    @Override
    public void onDeviceConnected(ScannedDevice device) {
        final String devID = device.getAddress();
        connecting = false;//取消连接中动画
        statusText = getString(R.string.dev_connected);
        deviceStatusMap.put(devID, getString(R.string.dev_connected));
        bluetoothConnector.setConnectedDevice(device);
        final Device connectDevice = new Device();
        connectDevice.setDevAddr(devID);
        //记录设备连接时间
        connectTime = System.currentTimeMillis();
        deviceStore.updateConnectedTime(connectTime, devID);
        awaitingReconnect = true;
        // Adding to an empty list here means the scan below finds the address, so it is never
        // added twice.
        if (monitoredDevices.size() == 0) {
            monitoredDevices.add(connectDevice);
        }
        boolean alreadyMonitored = false;
        for (int i = monitoredDevices.size() - 1; i >= 0; i--) {
            if (monitoredDevices.get(i).getDevAddr().equals(connectDevice.getDevAddr())) {
                alreadyMonitored = true;
            }
        }
        if (!alreadyMonitored) monitoredDevices.add(connectDevice);

        currentAddress = devID;
        // Starts again from countdownSeconds for the newly connected address.
        countdownTimer.start();
        handler.sendEmptyMessage(2);
        //设备连接建立后重新开始连接检查
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tag missing from the store gives null, which cancelAlarm ignores.
                final Device storedDevice = deviceStore.getDevice(device.getAddress());
                cancelAlarm(storedDevice);
                if (deviceCheckThread != null) {
                    stopDeviceCheck();
                }
                startDeviceCheck();
            }
        }, 50);
    }

    /**
     * 连接检查
     */
    public void startDeviceCheck() {
        deviceCheckThread = new DeviceCheckThread();
        deviceCheckThread.start();
    }

    //连接中状态
    @Override
    public void onDeviceUpdated(ScannedDevice device) {
        connecting = true;
        statusText = getString(R.string.dev_connecting);
        deviceStatusMap.put(device.getAddress(), getString(R.string.dev_connecting));
    }

    public void stopDeviceCheck() {
        if (deviceCheckThread != null) deviceCheckThread.setStopped(true);
    }

    /**
     * 设备检查线程
     * 功能：确保设备是连接的状态
     */
    private class DeviceCheckThread extends Thread {
        private boolean stopRequested = false;
        final List<Device> deviceList = deviceStore.getAllDevices();

        void setStopped(boolean stop) {
            stopRequested = stop;
            checkRunning = false;
        }

        @Override
        public void run() {
            while (!stopRequested) {
                if (deviceList.isEmpty()) setStopped(true);
                for (int i = 0; i < deviceList.size(); i++) {
                    // Each saved device is retried 1.1 s apart. A stop request takes effect
                    // before the next attempt.
                    SystemClock.sleep(1100);
                    if (stopRequested) break;
                    if (bluetoothConnector != null) {
                        ScannedDevice scan = new ScannedDevice();
                        scan.setAddress(deviceList.get(i).getDevAddr());
                        boolean tryConn = bluetoothConnector.connectDevice(scan);
                        if (!tryConn) {
                            bluetoothConnector.removeConnectedAddress(scan.getAddress());
                        } else {
                            ringDevice(scan.getAddress());
                        }
                    }
                }
                checkRunning = true;
            }
        }
    }

    //设备断开状态
    @Override
    public void onDeviceDisconnected(ScannedDevice device) {
        // The formatted time is used only for the log line.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
        Log.e("Tag回调onDisConnected", dateStr);
        lastDisconnectedAddress = device.getAddress();
        connecting = false;
        lastDisconnectTime = System.currentTimeMillis();
        //记录并维护设备当前的连接状态
        for (int i = 0; i < monitoredDevices.size(); i++) {
            if (monitoredDevices.get(i).getDevAddr().equals(device.getAddress())) {
                if (!deviceLost) {
                    deviceLost = monitoredDevices.get(i).isRssiStable();
                }
                monitoredDevices.get(i).clearRssiHistory();
                try {
                    monitoredDevices.remove(i);
                } catch (Exception e) {
                }
            }
        }
        statusText = getString(R.string.dev_searching);
        deviceStatusMap.put(device.getAddress(), getString(R.string.dev_searching));
        countdownTimer.cancel();
        long currentMills = System.currentTimeMillis();
        final Device disconnectDevice = deviceStore.getDevice(device.getAddress());
        handler.sendEmptyMessage(3);
        // Lost handling starts if the first disconnect after a connect comes more than 30 s after
        // the stored connect time, or if deviceLost is set while Bluetooth is on. Example:
        // connected at 12:00:00 and dropped at 12:00:40 gives 40 > 30, so it alarms.
        if ((awaitingReconnect && ((currentMills - disconnectDevice.getConnectedTime()) / 1000 > 30)) || (deviceLost && bluetoothOn)) {
            if (!TextUtils.isEmpty(disconnectDevice.getDevAddr())) {
                disconnectDevice.setDevAddr(device.getAddress());
                // Runs on the handler after 10 ms, so the dialog and sound are started there.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleLostDevice(disconnectDevice);
                    }
                }, 10);
            }
        }
        awaitingReconnect = false;
    }

    //信号强度回调信息
    @Override
    public void onValueChanged(final String address, final int value) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < monitoredDevices.size(); i++) {
                    if (monitoredDevices.get(i).getDevAddr().equals(address)) {
                        monitoredDevices.get(i).addRssi(value);
                    }
                }
                updateSignalAlarm(address, value);
            }
        }, 1);
    }

    //信号强度提醒逻辑处理
    private void updateSignalAlarm(String address, int value) {
        Device device = deviceStore.getDevice(address);
        //参数不等于5时允许该设备做感应提醒
        if (device != null && device.getLevel() != 5) {
            int rssiMax = 0;
            for (int i = 0; i < monitoredDevices.size(); i++) {
                if (monitoredDevices.get(i).getDevAddr().equals(address)) {
                    rssiMax = monitoredDevices.get(i).getFilteredRssi();
                    if (!deviceLost) {
                        deviceLost = monitoredDevices.get(i).isRssiStable();
                    }
                }
            }
            float signal = signalQuality(rssiMax);
            float threshold = (float) ((5 - device.getLevel()) * 0.1);//设置线
            if (signal <= threshold) {
                handleLostDevice(device);
                Log.w(logTag, String.format("设备 %s 信号质量 %02f ,灵敏度 = %d (%02f) 开始报警", address, signal, device.getLevel(), threshold));
            } else if (signal > threshold) {
                if (alarmActive) {
                    cancelAlarm(device);
                    Log.w(logTag, String.format("设备 %s 信号质量 %02f ,灵敏度 = %d (%02f) 取消报警", address, signal, device.getLevel(), threshold));
                }
            }
        }
    }

    //来电提醒回调
    @Override
    public void onActionEvent(int type, ScannedDevice device) {
        alarmType = type;
        pendingDevice = deviceStore.getDevice(device.getAddress());
        handler.sendEmptyMessage(0);
    }

    //显示电话界面
    private void showCallingDialog() {
        if (pendingDevice == null) return;
        if (alertDialog != null) alertDialog.dismiss();
        stopAlarm();
        alarmActive = false;
        final String deviceName = pendingDevice.getDevName();
        final int productType = pendingDevice.getMode();//展示样式和图片
        String tips = "";
        switch (alarmType) {
            case 1: //常规来电提醒
                String alarmPath = getFilesDir() + "/EvdenexAlarm/Dione.ogg";
                playAlarm(alarmPath);
                tips = getString(R.string.phone_calling_typea);
                break;
            case 2:
                tips = getString(R.string.phone_calling_typeb);
                break;
            case 3:
                tips = getString(R.string.phone_calling_typec);
                break;
        }
        if (toastShowing) {
            toastTitleView.setText(deviceName);
            toastSubtitleView.setText(tips);
        } else {
            final String finalTips = tips;
            toastDialog = new CustomDialog.CustomDialogBuilder(this).setLayout(R.layout.content_toast).setInitListener(new CustomDialog.DialogInitListener() {
                @Override
                public void onInit(View layout) {
                    circleImage = layout.findViewById(R.id.circleImg);
                    // Types 5 to 13 share one image; types not listed leave the view's default.
                    switch (productType) {
                        case 1:
                            circleImage.setImageResource(R.drawable.product_type_1);
                            break;
                        case 2:
                            circleImage.setImageResource(R.drawable.product_type_2);
                            break;
                        case 3:
                            circleImage.setImageResource(R.drawable.product_type_3);
                            break;
                        case 4:
                            circleImage.setImageResource(R.drawable.product_type_4);
                            break;
                        case 5:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 6:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 7:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 8:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 9:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 10:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 11:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 12:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 13:
                            circleImage.setImageResource(R.drawable.product_type_5);
                            break;
                        case 100:
                            circleImage.setImageResource(R.drawable.product_type_100);
                            break;
                    }
                    toastTitleView = layout.findViewById(R.id.tv_title);
                    toastSubtitleView = layout.findViewById(R.id.title0);
                    toastButton = layout.findViewById(R.id.btn_yes);
                    toastButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissToastAlert();
                        }
                    });
                    toastTitleView.setText(deviceName);
                    toastSubtitleView.setText(finalTips);
                }
            }).setCancelable(false).setShadow(false).build();
            toastDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            toastDialog.show();
            toastShowing = true;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAlarm();
            }
        }, 15 * 1000);
    }

    /**
     * Stops sound and closes the calling notice; the toastShowing flag then lets the next event
     * build a fresh one.
     */
    private void dismissToastAlert() {
        stopAlarm();
        if (toastDialog != null) toastDialog.dismiss();
        toastShowing = false;
    }

    private boolean toastShowing = false;

    //蓝牙刷新
    private void refreshBluetooth() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                bluetoothConnector.clearDevices();
                bluetoothConnector.startScan();
            }
        }).start();
    }

    //扫描到信号足够强的已保存设备时标记为已发现
    @Override
    public void onDeviceFound(ScannedDevice device) {
        List<Device> devices = deviceStore.getAllDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (device.getAddress().contains(devices.get(i).getDevAddr()) && device.getSignal() > -70) {
                deviceFound = true;
            }
        }
    }

    @Override
    public void onPowerStateChanged(PowerState value) {
        powerState = value;
        long storedEnergy = prefs.getLong("oldaH", 0);
        long energy = (long) (value.getEnergy() * 0.01);
        Log.e("当前毫瓦时------", energy + "       上次记录的毫瓦时" + lastEnergy);
        if (energy <= lastEnergy) {
            lastEnergy = energy;
        } else {
            //之后才进行毫瓦时累加
            long energyRise = energy - lastEnergy;
            if (lastEnergy == 0) {
                lastEnergy = energy;//将新的毫瓦时替换老的
            } else {
                lastEnergy = energy;//将新的毫瓦时替换老的
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("oldaH", storedEnergy + energyRise);
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        bluetoothConnector.removeObserver(this);
        unregisterReceiver(stateReceiver);
        stopScan();
        stopDeviceCheck();
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }
}
