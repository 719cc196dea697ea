/*
 * Singleton that sits between a Bluetooth link and the app's observers: it tracks scanned devices
 * and connected addresses, sends commands to the connected device as checksummed frames, and
 * parses the replies. Each public command builds a small array holding payload length, category
 * and payload. The synchronized sendFrame wraps that array in a header, sequence number and
 * timestamp, writes it, then polls the shared commandReady flag until parseFrame, called from
 * onDataReceived, sets it or 600 polls pass. Read getters clear a static field, send a request and
 * return that field, which parseFrame fills during the wait. Link callbacks update connection
 * state and fan events out to observers, each event on a new thread. initialize must run before
 * calls that use the link, and frames can only be written after onServicesDiscovered has set the
 * connected device.
 */
package app.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备管理:扫描/连接/监听/通信
 */

public class DeviceManager implements LinkCallback {
    private final static String TAG = DeviceManager.class.getSimpleName();
    /**
     * Devices reported by the link's scan; onDeviceFound appends a device only when no entry has
     * the same trimmed address, and clearDevices empties the list.
     */
    private final static List<ScannedDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Observers notified by the notifier threads, which iterate without the lock as
     * CopyOnWriteArrayList allows; addObserver and removeObserver synchronize on the list.
     */
    private final static List<DeviceCallback> observers = new CopyOnWriteArrayList<>();
    /**
     * Addresses of devices that reported a connection, each added once; isDeviceConnected searches
     * it and onDeviceUpdated removes from it.
     */
    private static final CopyOnWriteArrayList<String> connectedAddresses = new CopyOnWriteArrayList<>();
    private final static DeviceManager INSTANCE = new DeviceManager();
    private BluetoothLink link;
    /**
     * Shared status object: parseStatus copies each decoded status into it and hands this same
     * instance to observers, so a later status overwrites what they were given.
     */
    private static PowerState statusFrame = new PowerState();
    /**
     * Gates the hex logs in sendFrame and onDataReceived and the checksum-mismatch log in
     * parseFrame.
     */
    private static boolean debugEnabled = true;
    private static boolean connected = false;
    private static boolean disconnected = false;
    /**
     * False from the moment sendFrame writes a frame until a reply handled in parseFrame sets it
     * back or the wait in sendFrame gives up.
     */
    private static boolean commandReady = true;
    /**
     * While true, sendFrame refuses, onDataReceived drops input and ConnectionNotifier skips
     * observers.
     */
    private static boolean upgrading = false;
    static boolean simulationMode = false;
    // 通讯帧序号.
    private static int sequence = 1;
    /**
     * Firmware version taken from the last category 10 reply.
     */
    private static short firmwareMajor = 0;
    private static short firmwareMinor = 0;
    // 当前连接的设备
    private ScannedDevice connectedDevice = null;
    /**
     * Sent little-endian in bytes 3 to 6 of every frame, so only its low 32 bits reach the device.
     */
    private static long timestamp;
    /**
     * Outgoing name staged by setDeviceName and sent in chunks of up to 8 bytes; parseFrame reads
     * the later chunks from it and zeroes it when the write ends.
     */
    private byte[] nameBytes = new byte[32];
    /**
     * Incoming name assembled from 12-byte chunks of category 12 read replies.
     */
    private byte[] receivedName = new byte[32];
    /**
     * Byte count of the name being written; parseFrame uses it to size the second and third
     * chunks.
     */
    private int nameLength = 0;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uppercase hex, two digits per byte: {0x0A, -1} gives "0AFF", and an empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder string = new StringBuilder();
        for (byte bt : bytes) {
            string.append(String.format("%02X", bt & 0xFF));
        }
        return string.toString();
    }

    /**
     * Validates and dispatches one received frame. frame[0] must be 252 for anything to happen.
     * The rest is copied to response, whose last byte must equal the wrapping byte sum of all
     * bytes before it: response {0x27, 0x01, 0x02, 0x2A} passes because 0x27 + 1 + 2 = 0x2A. The
     * high nibble of response[0] picks the category and the low nibble gives len. Most branches
     * set commandReady, which releases the sendFrame call waiting for this reply.
     */
    private void parseFrame(byte[] frame, ScannedDevice sd) {
        byte[] response = new byte[256];
        // A frame needs the header plus at least one byte, and at most 256 bytes after the header
        // so that they fit response.
        if (frame == null || frame.length < 2 || frame.length - 1 > response.length) {
            Log.w(TAG, "帧长度无效,数据无效");
            return;
        }
        short header = (short) (frame[0] & 0xFF);
        int length = frame.length - 1;
        System.arraycopy(frame, 1, response, 0, length);
        byte sum = (byte) (response[length - 1] & 0xff);
        byte checksum = 0;
        // Byte arithmetic wraps, so the comparison works modulo 256 and the header byte takes no
        // part.
        for (int i = 0; i < length - 1; i++) {
            checksum += response[i];
        }
        if (checksum != sum) {
            if (debugEnabled) {
                Log.w(TAG, String.format("校验和不符,数据无效 sum:%d val:%d", checksum, sum));
            }
            return;
        }
        int category = (response[0] & 0xF0) >> 4 & 255;
        int len = response[0] & 0x0F;
        if (header == 252) {
            switch (category) {
                case 0:
                    // The status payload starts at response[2] and runs len bytes; parseStatus
                    // rejects anything shorter than 7.
                    parseStatus(Arrays.copyOfRange(response, 2, len + 2));
                    commandReady = true;
                    break;
                case 1:
                    // Event codes 1 to 4 go to observers unchanged on an ActionNotifier thread,
                    // and other codes are ignored. Codes 2 and 3 also log an over-current warning.
                    // This category leaves commandReady as it is.
                    switch (response[2] & 255) {
                        case 1:
                            new ActionNotifier(1, sd).start();
                            break;
                        case 2:
                            new ActionNotifier(2, sd).start();
                            Log.w(TAG, "电流过大报警提醒");
                            break;
                        case 3:
                            new ActionNotifier(3, sd).start();
                            Log.w(TAG, "电流过大保护断开");
                            break;
                        case 4:
                            new ActionNotifier(4, sd).start();
                            break;
                    }
                    break;
                // Category 2 replies carry nothing further and only release the waiting sender.
                case 2:
                    commandReady = true;
                    break;
                case 3:
                    // Category 3 replies release the sender whatever their sub-code.
                    switch (response[2] & 255) {
                        default:
                            commandReady = true;
                            break;
                    }
                    break;
                case 4:
                    // Read results: response[2] is the sub-code the getter sent and response[3] is
                    // the value, stored in the static field that getter returns. Unknown sub-codes
                    // store nothing but still release the sender.
                    switch (response[2] & 255) {
                        case 1:
                            idleMinutes = response[3] & 255;
                            Log.i(TAG, String.format("休眠时间:%d 分钟", idleMinutes));
                            break;
                        case 0x13:
                            delayMinutes = response[3] & 255;
                            Log.i(TAG, String.format("延时时间:%d 分钟", delayMinutes));
                            break;
                        case 0x10:
                            // The three limits are logged as value × 10 mA, so a stored 25 shows
                            // as 250 mA.
                            chargeCurrentLimit = response[3] & 255;
                            Log.i(TAG, String.format("充电电流限制:%d mA", chargeCurrentLimit * 10));
                            break;
                        case 0x11:
                            dischargeLimitA = response[3] & 255;
                            Log.i(TAG, String.format("放电电流限制A:%d mA", dischargeLimitA * 10));
                            break;
                        case 0x12:
                            dischargeLimitB = response[3] & 255;
                            Log.i(TAG, String.format("放电电流限制B:%d mA", dischargeLimitB * 10));
                            break;
                    }
                    commandReady = true;
                    break;
                case 10:
                    // The version is read from frame[2] and frame[3], that is response[1] and
                    // response[2]. A shorter frame still releases the sender. Example: bytes 1 and
                    // 5 log as 1.05.
                    if (frame.length >= 4) {
                        firmwareMajor = (short) (frame[2] & 255);
                        firmwareMinor = (short) (frame[3] & 255);
                        Log.i(TAG, String.format("固件版本为:%d.%02d", firmwareMajor, firmwareMinor));
                    }
                    commandReady = true;
                    break;
                case 12:
                    // response[2] is 0 for name read replies and 1 for name write replies; any
                    // other value only releases the sender.
                    switch (response[2]) {
                        case 0:
                            switch (response[3] & 255) {
                                case 1:
                                    // The first 12-byte chunk of the name goes into
                                    // receivedName[0..11]. The follow-up frame {2, 12, 0, 2} asks
                                    // for the second chunk when the frame holds more than 12 name
                                    // bytes (len - 2 > 12) or when response[16], the byte after
                                    // the chunk, is not zero. Otherwise the name ends here.
                                    // commandReady is set first because sendFrame refuses while it
                                    // is false.
                                    commandReady = true;
                                    System.arraycopy(response, 4, receivedName, 0, 12);
                                    // What an earlier, longer name left from index 12 is cleared.
                                    Arrays.fill(receivedName, 12, receivedName.length, (byte) 0);
                                    byte[] complete = new byte[8];
                                    complete[0] = 2;
                                    complete[1] = 12;
                                    complete[2] = 0;
                                    complete[3] = 2;
                                    int nameByteCount = len - 2;
                                    if (nameByteCount > 12) {
                                        new CommandSender(complete).start();
                                    } else if (response[16] == 0) {
                                        // end counts up to the first zero byte, and a byte counter
                                        // is enough because receivedName holds 32 bytes. For
                                        // "Lamp", receivedName starts 'L','a','m','p',0, so end =
                                        // 4.
                                        byte end = 0;
                                        while (end < receivedName.length) {
                                            if (receivedName[end] == 0) {
                                                break;
                                            }
                                            end = (byte) (end + 1);
                                        }
                                        // 没有结束符时名称为空
                                        if (end >= receivedName.length) {
                                            end = 0;
                                        }
                                        deviceName = new String(receivedName, 0, end);
                                        Log.i(TAG, "蓝牙名称-" + deviceName);
                                    } else {
                                        new CommandSender(complete).start();
                                    }
                                    break;
                                case 2:
                                    // The second chunk fills receivedName[12..23]. Bytes 24 onward
                                    // are still zero from the fill in case 1, so when case 1 ran
                                    // first a terminator is found at index 24 at the latest.
                                    System.arraycopy(response, 4, receivedName, 12, 12);
                                    byte end = 0;
                                    while (end < receivedName.length) {
                                        if (receivedName[end] == 0) {
                                            break;
                                        }
                                        end = (byte) (end + 1);
                                    }
                                    // 没有结束符时名称为空
                                    if (end >= receivedName.length) {
                                        end = 0;
                                    }
                                    deviceName = new String(receivedName, 0, end);
                                    Log.i(TAG, "蓝牙名称-" + deviceName);
                                    break;
                            }
                            // Reached after either chunk, so the read request and the follow-up
                            // request each release their own wait.
                            commandReady = true;
                            break;
                        case 1:
                            // Name write replies: response[3] is the chunk just accepted, and each
                            // reply triggers the next chunk on a CommandSender thread. That thread
                            // blocks on the lock held by the sendFrame call now waiting, so it
                            // sends only after that call returns.
                            byte[] buffer = new byte[16];
                            switch (response[3] & 255) {
                                case 1:
                                    commandReady = true;
                                    buffer[0] = 10;
                                    buffer[1] = 12;
                                    buffer[2] = 1;
                                    buffer[3] = 2;
                                    // restAfter8 is the number of bytes left after the first 8. A
                                    // payload length of restAfter8 + 3 covers the two sub-code
                                    // bytes, restAfter8 name bytes and one zero end marker. For a
                                    // 20-byte name restAfter8 = 12, so a full 8 bytes go with
                                    // length 10. An exact 8-byte name (restAfter8 = 0) sends only
                                    // the byte after the name.
                                    int restAfter8 = nameLength - 8;
                                    if (restAfter8 == 0) {
                                        buffer[0] = 0x3;
                                        System.arraycopy(nameBytes, 8, buffer, 4, 1);
                                    } else if (restAfter8 > 0 & restAfter8 < 8) {
                                        buffer[0] = (byte) (restAfter8 + 3);
                                        System.arraycopy(nameBytes, 8, buffer, 4, restAfter8);
                                    } else {
                                        if (restAfter8 < 0) {
                                            // A name under 8 bytes went whole in the first chunk,
                                            // so the write ends here with no further frame.
                                            Arrays.fill(nameBytes, (byte) 0);
                                            break;
                                        } else if (restAfter8 >= 8) {
                                            System.arraycopy(nameBytes, 8, buffer, 4, 8);
                                        }
                                    }
                                    new CommandSender(buffer).start();
                                    break;
                                case 2:
                                    commandReady = true;
                                    buffer[0] = 10;
                                    buffer[1] = 12;
                                    buffer[2] = 1;
                                    buffer[3] = 3;
                                    // restAfter16 is the number of bytes left after 16. For a
                                    // 20-byte name restAfter16 = 4, giving length 7 with a zero end
                                    // marker. A 24-byte name (restAfter16 = 8) goes with length 10
                                    // and no end marker, as length + 5 must fit the control byte's
                                    // low nibble. Under 16 bytes, the name is already complete and
                                    // nothing is sent.
                                    int restAfter16 = nameLength - 16;
                                    if (restAfter16 < 0) {
                                        Arrays.fill(nameBytes, (byte) 0);
                                        break;
                                    } else if (restAfter16 == 0) {
                                        buffer[0] = 0x03;
                                        System.arraycopy(nameBytes, 16, buffer, 4, 1);
                                    } else if (restAfter16 > 0) {
                                        buffer[0] = (byte) Math.min(restAfter16 + 3, 10);
                                        System.arraycopy(nameBytes, 16, buffer, 4, restAfter16);
                                    }
                                    new CommandSender(buffer).start();
                                    break;
                                case 3:
                                    // The reply to the third chunk ends the write, and the staging
                                    // buffer is zeroed so the next name starts from empty bytes.
                                    Arrays.fill(nameBytes, (byte) 0);
                                    commandReady = true;
                                    break;
                            }
                            break;
                        default:
                            commandReady = true;
                            break;
                    }
                    break;
                // Category 5 replies change no state.
                case 5:
                    break;
            }
        }
    }

    // One frame at a time: another sender waits here until the frame under way is answered.
    private synchronized boolean sendFrame(byte[] s) {
        boolean result = false;
        if (upgrading) {
            Log.e(TAG, "手机固件升级，其他不能执行的指令");
        } else if (!commandReady) {
            Log.w(TAG, "最后一个指令仍在等待发送.");
        } else {
            // s[0] is the payload length, s[1] the category and s[2] onward the payload. The frame
            // holds 0xFE, a control byte with s[0] + 5 in the low nibble and s[1] in the high
            // nibble, the sequence number, four timestamp bytes, the payload and a checksum: s[0]
            // + 8 bytes in all. s[0] must stay at or below 10 so that s[0] + 5 fits the low
            // nibble.
            byte[] buf = new byte[32];
            buf[0] = -2;
            buf[1] = (byte) (s[0] + 5 | s[1] << 4);
            buf[2] = (byte) sequence;
            buf[3] = (byte) (timestamp & 255);
            buf[4] = (byte) (timestamp >> 8 & 255);
            buf[5] = (byte) (timestamp >> 16 & 255);
            buf[6] = (byte) (timestamp >> 24 & 255);
            System.arraycopy(s, 2, buf, 7, s[0]);
            // The checksum is the low byte of the sum of bytes 1 to s[0] + 6, header excluded.
            // setSwitch(1, true) with sequence 1 and timestamp 0 gives FE 27 01 00 00 00 00 01 01
            // 2A, because 0x27 + 1 + 1 + 1 = 0x2A.
            short checksum = 0;
            for (int i = 1; i <= s[0] + 6; i++) {
                checksum = (short) (checksum + buf[i]);
            }
            buf[7 + s[0]] = (byte) checksum;
            byte[] used = Arrays.copyOfRange(buf, 0, s[0] + 8);
            if (DeviceManager.debugEnabled) {
                String message = "";
                for (int i = 0; i < used.length; i++) {
                    message += String.format("%02X", used[i]);
                }
                Log.i(TAG, "Send:" + message);
            }
            // Cleared before the write so that a reply arriving while writeData runs is not
            // overwritten; parseFrame sets it back.
            commandReady = false;
            // With no connected device nothing is written. onServicesDiscovered sets the device
            // and onDeviceUpdated clears it.
            boolean failed = connectedDevice == null || !link.writeData(connectedDevice, used);
            if (failed) {
                Log.w(TAG, "send data failed");
                commandReady = true;
            } else {
                int i = 0;
                try {
                    // Up to 600 sleeps of 1 ms while waiting for parseFrame to set the flag.
                    for (; !commandReady && i < 600; i++) {
                        Thread.sleep(1L);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On timeout the flag is forced back so the next command is not refused.
                if (600 == i) {
                    commandReady = true;
                    Log.w(TAG, "wait signal timeout.");
                }
                // The sequence advances after every written frame, answered or not, and wraps from
                // 255 to 1, so 0 is never sent.
                sequence++;
                if (sequence > 255) {
                    sequence = 1;
                }
                if (i < 600) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Decodes a status payload into a fresh PowerState and publishes it. Bits 0 to 5 of tmp[0]
     * feed setCharging, setDischarging, setFlashlight, setBuzzer, setStrobe and setDelay. Bits 0
     * to 4 of tmp[1] feed setDischarge, setAntiLost, setBeep, setFlash and setBound.
     */
    private void parseStatus(byte[] tmp) {
        if (tmp == null || tmp.length < 7) {
            Log.w(TAG, "状态数据长度不足");
            return;
        }
        PowerState ps = new PowerState();
        boolean outputCode = (tmp[0] & 1) == 1;
        boolean outputOn = (tmp[0] >> 1 & 1) == 1;
        boolean lightOn = (tmp[0] >> 2 & 1) == 1;
        boolean buzzerOn = (tmp[0] >> 3 & 1) == 1;
        boolean strobeOn = (tmp[0] >> 4 & 1) == 1;
        boolean sleepOn = (tmp[0] >> 5 & 1) == 1;
        boolean isOn = (tmp[1] & 1) == 1;
        boolean connectState = (tmp[1] >> 1 & 1) == 1;
        boolean actState = (tmp[1] >> 2 & 1) == 1;
        boolean inputState = (tmp[1] >> 3 & 1) == 1;
        boolean batteryState = (tmp[1] >> 4 & 1) == 1;
        // Voltage and current are 16-bit little-endian: tmp[2] = 0x34 and tmp[3] = 0x12 give
        // 0x1234 = 4660.
        int voltageValue = (tmp[3] & 0xFF) << 8 | (tmp[2] & 0xFF);
        int currentValue = (tmp[5] & 0xFF) << 8 | (tmp[4] & 0xFF);
        int energyValue = tmp[6] & 0xFF;
        // Energy is read only from payloads of at least 11 bytes, as a 32-bit little-endian value
        // in tmp[7..10]; for shorter payloads setEnergy is not called.
        if (tmp.length >= 11) {
            int energy = (tmp[10] & 0xFF) << 24 | (tmp[9] & 0xFF) << 16 | (tmp[8] & 0xFF) << 8 | (tmp[7] & 0xFF);
            ps.setEnergy(energy);
        }
        ps.setCharging(outputCode);
        ps.setDischarging(outputOn);
        ps.setFlashlight(lightOn);
        ps.setBuzzer(buzzerOn);
        ps.setStrobe(strobeOn);
        ps.setDelay(sleepOn);
        ps.setDischarge(isOn);
        ps.setAntiLost(connectState);
        ps.setBeep(actState);
        ps.setFlash(inputState);
        ps.setBound(batteryState);
        ps.setVoltage(voltageValue);
        ps.setCurrent(currentValue);
        ps.setCapacity(energyValue);
        // The shared statusFrame receives the copy, and that same instance goes to observers on a
        // new thread.
        statusFrame.copyFrom(ps);
        new StatusNotifier(0, statusFrame).start();
    }

    /**
     * Static field, so the value applies to every frame sent afterwards.
     */
    public void setTimestamp(long timestamp) {
        DeviceManager.timestamp = timestamp;
    }

    /**
     * contains and add run under the lock that removeObserver also takes, so an observer is held
     * at most once.
     */
    public void addObserver(DeviceCallback obs) {
        synchronized (DeviceManager.observers) {
            Log.i(TAG, "Observer added:" + obs.getClass().getName());
            if (!observers.contains(obs)) {
                observers.add(obs);
            }
        }
    }

    public void setConnectedDevice(ScannedDevice device) {
        connectedDevice = device;
    }

    /**
     * Called by the link for incoming data; during an upgrade, frames are logged but not parsed.
     */
    @Override
    public void onDataReceived(ScannedDevice device, byte[] data) {
        if (debugEnabled) {
            Log.i(TAG, "收到收据:" + bytesToHex(data));
        }
        if (!upgrading) {
            parseFrame(data, device);
        }
    }

    /**
     * Creates the link with this manager as its callback. startScan, readRssi and the other link
     * calls dereference link, so this must run first.
     */
    public void initialize(Context context, int major) {
        link = new BluetoothLink(context, this);
    }


    /**
     * RSSI readings are relayed to observers on a new thread.
     */
    @Override
    public void onValueChanged(String address, int rssi) {
        new RssiNotifier(address, rssi).start();
    }

    /**
     * Category 2 frame with payload {id, 0 or 1}; returns true only when a reply arrives in time.
     */
    public boolean setSwitch(byte id, boolean state) {
        byte[] buffer = new byte[16];
        buffer[0] = 2;
        buffer[1] = 2;
        buffer[2] = id;
        buffer[3] = (byte) (state ? 1 : 0);
        return sendFrame(buffer);
    }

    /**
     * Nonzero values below 5 become 5 and values above 255 become 255, so 0 stays 0 and 3.2 sends
     * 5. The cast then drops any fraction, so 7.9 sends 7, and 200 goes out as byte 0xC8.
     */
    public boolean setOutputLimit(double value) {
        if (value != 0 && value < 5) {
            value = 5;
        }
        if (value > 255) {
            value = 255;
        }
        byte[] data = new byte[16];
        data[0] = 2;
        data[1] = 3;
        data[2] = 0;
        data[3] = (byte) value;
        return sendFrame(data);
    }

    /**
     * Values above 255 are clamped, and the cast keeps the low 8 bits.
     */
    public boolean setSleepMinutes(int minute) {
        if (minute > 255) {
            minute = 255;
        }
        byte[] data = new byte[8];
        data[0] = 2;
        data[1] = 3;
        data[2] = 0x01;
        data[3] = (byte) minute;
        return sendFrame(data);
    }

    /**
     * Generic category 3 write: type becomes the sub-code and value is cut to its low 8 bits.
     * sendCommand(0x13, 30) builds the same frame as setDelayMinutes(30).
     */
    public boolean sendCommand(int type, int value) {
        byte[] data = new byte[8];
        data[0] = 2;
        data[1] = 3;
        data[2] = (byte) type;
        data[3] = (byte) value;
        return sendFrame(data);
    }

    /**
     * connectedAddresses only holds addresses from onDeviceConnected, so the argument must be
     * an address to match. This call also overwrites the static connected flag.
     */
    public boolean isDeviceConnected(String address) {
        // The loop has no break and checks every entry; a null address matches nothing.
        connected = false;
        for (int i = 0; i < connectedAddresses.size(); i++) {
            if (connectedAddresses.get(i).equals(address)) {
                connected = true;
            }
        }
        Log.i(TAG, "mConnected: " + connected + " ,size " + connectedAddresses.size());
        return connected;
    }

    public void removeObserver(DeviceCallback obs) {
        synchronized (DeviceManager.observers) {
            Log.i(TAG, "Observer removed:" + obs.getClass().getName());
            observers.remove(obs);
        }
    }

    public void removeConnectedAddress(String address) {
        synchronized (connectedAddresses) {
            connectedAddresses.remove(address);
        }
    }

    /**
     * Delegates to link.initialize(), so it needs initialize(Context, int) first.
     */
    public boolean isLinkReady() {
        return link.initialize();
    }

    public boolean setDelayMinutes(int minute) {
        // 跟休眠时间的传输代码一样
        if (minute > 255) {
            minute = 255;
        }
        byte[] data = new byte[8];
        data[0] = 2;
        data[1] = 3;
        data[2] = 0x13;
        data[3] = (byte) minute;
        return sendFrame(data);
    }

    /**
     * Returns false rather than throwing when initialize has not run.
     */
    public boolean connectDevice(ScannedDevice dev) {
        return link != null && link.connect(dev);
    }

    public ScannedDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * No clamping: the cast keeps the low 8 bits, so 300 goes out as 44. Read-back values are
     * logged as value × 10 mA.
     */
    public boolean setChargeCurrentLimit(int value) {
        byte[] data = new byte[8];
        data[0] = 2;
        data[1] = 3;
        data[2] = 0x10;
        data[3] = (byte) value;
        return sendFrame(data);
    }

    public boolean readRssi(ScannedDevice dev) {
        return link.readRssi(dev);
    }

    /**
     * Starts a chunked name write: the first frame carries sub-codes 1 and 1 and up to 8 name
     * bytes, and each device reply handled in parseFrame sends the next chunk. The 24-byte limit
     * applies to the default-charset encoding, so a multi-byte character uses several of the 24
     * bytes.
     */
    public boolean setDeviceName(String tmp) {
        boolean ret = false;
        if (tmp == null || tmp.isEmpty()) {
            Log.e(TAG, "name cannot be null");
        } else {
            byte[] b = tmp.getBytes();
            if (b.length > 24) {
                Log.e(TAG, "only accept 24 ANSI char");
            } else {
                System.arraycopy(b, 0, nameBytes, 0, b.length);
                byte[] buffer = new byte[0x40];
                buffer[0] = 10;
                buffer[1] = 12;
                buffer[2] = 1;
                buffer[3] = 1;
                nameLength = b.length;
                // Short names go whole with a zero terminator: "abc" gives payload length 6, that
                // is 01 01 'a' 'b' 'c' 00. From 8 bytes on, the first 8 bytes go with length 10
                // and the rest follow later.
                if (nameLength < 8) {
                    buffer[0] = (byte) (nameLength + 3);
                    System.arraycopy(nameBytes, 0, buffer, 4, nameLength);
                } else {
                    System.arraycopy(nameBytes, 0, buffer, 4, 8);
                }
                // The result covers only this first frame; later chunks go out on CommandSender
                // threads after replies.
                ret = sendFrame(buffer);
            }
        }
        return ret;
    }

    public void disconnectDevice(ScannedDevice sd) {
        link.disconnect(sd);
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Addresses are compared after trimming. A known device gets its name and signal refreshed
     * without a notification; a new one is appended and announced as event 0.
     */
    @Override
    public void onDeviceFound(ScannedDevice device) {
        boolean exists = false;
        for (ScannedDevice sd : devices) {
            if (sd.getAddress().trim().equals(device.getAddress().trim())) {
                sd.setName(device.getName());
                sd.setSignal(device.getSignal());
                exists = true;
                break;
            }
        }
        if (!exists) {
            synchronized (devices) {
                devices.add(device);
            }
            new ConnectionNotifier(0, device).start();
        }
    }

    public boolean startScan() {
        return link.startScan();
    }

    /**
     * Empties both the link's list and this one, so devices found again are announced again.
     */
    public void clearDevices() {
        link.clearDevices();
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * Records the address once, clears the disconnected flag and announces event 1.
     */
    @Override
    public void onDeviceConnected(ScannedDevice device) {
        if (!connectedAddresses.contains(device.getAddress())) {
            connectedAddresses.add(device.getAddress());
        }
        disconnected = false;
        new ConnectionNotifier(1, device).start();
    }

    public void disableAdapter() {
        link.disableAdapter();
    }

    /**
     * Announces event 3 and then sets the flag, so the notifier thread may run before or after the
     * flag changes.
     */
    @Override
    public void onDeviceDisconnected(ScannedDevice device) {
        new ConnectionNotifier(3, device).start();
        disconnected = true;
    }


    public void enableAdapter() {
        link.enableAdapter();
    }

    /**
     * connectedDevice is set only here, so sendFrame cannot write before this callback.
     */
    @Override
    public void onServicesDiscovered(ScannedDevice device) {
        setConnectedDevice(device);
    }

    /**
     * Forgets the device: its address is removed, connectedDevice is cleared so later frames fail
     * at once, both flags are reset, and event 2 is announced.
     */
    @Override
    public void onDeviceUpdated(ScannedDevice device) {
        connectedAddresses.remove(device.getAddress());
        connectedDevice = null;
        connected = false;
        disconnected = false;
        Log.d(TAG, "连接断开: " + device.toString() + ", " + connectedAddresses.size());
        new ConnectionNotifier(2, device).start();
    }

    /**
     * Clears deviceName, sends the name read request {0, 1} in category 12 and returns what
     * parseFrame stored during the wait. When the name needs a second chunk, the follow-up request
     * waits for this call to finish, so the full name reaches deviceName only afterwards.
     */
    public String getDeviceName() {
        deviceName = "";
        byte[] data = new byte[8];
        data[0] = 2;
        data[1] = 12;
        data[2] = 0;
        data[3] = 1;
        boolean result = sendFrame(data);
        return result ? deviceName : "";
    }

    /**
     * Category 4 read with sub-code 1 and one payload byte. It returns -1 when the exchange fails,
     * while the other getters return 0.
     */
    public int getSleepMinutes() {
        idleMinutes = 0;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 4;
        data[2] = 1;
        boolean result = sendFrame(data);
        return result ? idleMinutes : -1;
    }

    /**
     * Same pattern with sub-code 0x13; a failed call and a stored 0 both return 0.
     */
    public int getDelayMinutes() {
        delayMinutes = 0;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 4;
        data[2] = 0x13;
        boolean result = sendFrame(data);
        return result ? delayMinutes : 0;
    }

    /**
     * Same pattern with sub-code 0x10.
     */
    public int getChargeCurrentLimit() {
        chargeCurrentLimit = 0;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 4;
        data[2] = 0x10;
        boolean result = sendFrame(data);
        return result ? chargeCurrentLimit : 0;
    }

    /**
     * Same pattern with sub-code 0x11.
     */
    public int getDischargeLimitA() {
        dischargeLimitA = 0;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 4;
        data[2] = 0x11;
        boolean result = sendFrame(data);
        return result ? dischargeLimitA : 0;
    }

    /**
     * Same pattern with sub-code 0x12.
     */
    public int getDischargeLimitB() {
        dischargeLimitB = 0;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 4;
        data[2] = 0x12;
        boolean result = sendFrame(data);
        return result ? dischargeLimitB : 0;
    }

    /**
     * Category 5 with sub-code 0. parseFrame records nothing for category 5, so the result only
     * reports whether the exchange completed.
     */
    public boolean queryOutputStatus() {
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 5;
        data[2] = 0;
        return sendFrame(data);
    }

    /**
     * Sub-code 1 of the same category 5 request.
     */
    public boolean queryInputStatus() {
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 5;
        data[2] = 1;
        return sendFrame(data);
    }

    /**
     * Filled by parseFrame from category 4 replies and read back by the matching getters; public
     * and static, so every caller shares them.
     */
    public static int idleMinutes = -1;
    public static int delayMinutes = 0;
    public static int chargeCurrentLimit = 0;
    public static int dischargeLimitA = 0;
    public static int dischargeLimitB = 0;

    private static byte[] buffer = new byte[12];
    /**
     * Set by parseFrame from name read replies and returned by getDeviceName.
     */
    public static String deviceName = "";

    /**
     * Relays connection events to observers on its own thread: 0 found, 1 connected, 2 updated, 3
     * disconnected. Nothing is relayed during an upgrade.
     */
    private class ConnectionNotifier extends Thread {
        private int eventType;
        private ScannedDevice device;

        ConnectionNotifier(int eventType, ScannedDevice device) {
            this.eventType = eventType;
            this.device = device;
        }

        @Override
        public void run() {
            if (!upgrading) { // 固件升级期间不通知观察者
                for (DeviceCallback callback : observers) {
                    switch (eventType) {
                        case 0:
                            callback.onDeviceFound(device);
                            break;
                        case 1:
                            callback.onDeviceConnected(device);
                            break;
                        case 2:
                            callback.onDeviceUpdated(device);
                            break;
                        case 3:
                            callback.onDeviceDisconnected(device);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Relays action codes 1 to 4 from category 1 frames to every observer.
     */
    private class ActionNotifier extends Thread {
        private int eventType;
        private ScannedDevice device;

        ActionNotifier(int eventType, ScannedDevice device) {
            this.eventType = eventType;
            this.device = device;
        }

        @Override
        public void run() {
            for (DeviceCallback callback : observers) {
                callback.onActionEvent(eventType, device);
            }
        }
    }

    /**
     * Only event type 0 is dispatched, as onPowerStateChanged.
     */
    private class StatusNotifier extends Thread {
        private int eventType = 0;
        private PowerState status;

        StatusNotifier(int eventType, PowerState status) {
            this.eventType = eventType;
            this.status = status;
        }

        @Override
        public void run() {
            for (DeviceCallback callback : observers) {
                switch (eventType) {
                    case 0:
                        callback.onPowerStateChanged(status);
                        break;
                }
            }
        }
    }

    /**
     * Passes an address and RSSI value from the link to every observer.
     */
    private class RssiNotifier extends Thread {
        private int value;
        private String address;

        RssiNotifier(String address, int value) {
            this.value = value;
            this.address = address;
        }

        @Override
        public void run() {
            for (DeviceCallback callback : observers) {
                callback.onValueChanged(address, value);
            }
        }
    }

    /**
     * Sends a follow-up name chunk from a new thread, which lets parseFrame return while this
     * thread waits for the sendFrame lock. The buffer is copied, so the caller's array can be
     * reused.
     */
    private class CommandSender extends Thread {
        private byte[] frame;

        private CommandSender(byte[] buffer) {
            frame = Arrays.copyOf(buffer, buffer.length);
        }

        @Override
        public void run() {
            sendFrame(frame);
        }
    }

}
