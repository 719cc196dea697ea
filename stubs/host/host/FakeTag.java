/*
 * Plays a BLE power-bank tag over Robolectric's Bluetooth shadows. onConnect wraps the app's GATT
 * callback, answer decodes each frame the app writes, and reply sends the answer back as a
 * notification.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the tag, a BLE peripheral that is a power bank with anti-lost, played through
 * Robolectric's Bluetooth shadows. All it knows of the protocol is DeviceManager's frame layout:
 * a request is FE, control (payload length + 5 | category << 4), sequence, 4 timestamp bytes,
 * payload, sum; a reply is FC, control (payload length | category << 4), sequence, payload, sum,
 * each sum the 8-bit sum of the bytes between header and sum. It keeps its switches, readings,
 * settings and name from the commands, answers every frame, reports a settable RSSI, can drop and
 * restore the link and can press its alert button. As a real peripheral, it notifies only once
 * the client has written ENABLE_NOTIFICATION_VALUE to the characteristic's descriptor 0x2902.
 */
public class FakeTag {
    static final UUID SERVICE = UUID.fromString("0000C5A8-0000-1000-8000-00805F9B34FB");
    static final UUID CHARACTERISTIC = UUID.fromString("0000C2FD-0000-1000-8000-00805F9B34FB");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final String address;
    public final BluetoothDevice device;
    private final int type;
    private final long id;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean inRange = true;
    private volatile boolean discovered;
    private volatile boolean notifying;
    private volatile int rssi = -50;

    /** Switch frames received, each {id, state}. */
    public final List<int[]> switches = Collections.synchronizedList(new ArrayList<>());
    /** Settings by id: 0 output limit, 1 sleep, 0x10 charge, 0x11 / 0x12 discharge A / B, 0x13 delay. */
    public final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    public volatile boolean charging, discharging, flashlight, buzzer, strobe, delay;
    public volatile boolean discharge, antiLost, beep, flash, bound, ignore;
    /** Readings: voltage and current in hundredths, capacity in percent, energy counter. */
    public volatile int voltage = 500, current = 0, capacity = 100;
    public volatile long energy = 0;
    private final byte[] name = new byte[24];

    public FakeTag(String address, String name, int type, long id) {
        this.address = address;
        this.type = type;
        this.id = id;
        setName(name);
        BluetoothAdapter adapter = Host.adapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Delivers one advertisement (service 0xC5A8, type and id in the manufacturer data) to every LE scan. */
    @SuppressWarnings("deprecation")
    public void advertise(int rssi) {
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) 0xA8, (byte) 0xC5, 8, (byte) 0xFF, 0x5A, 0x00,
                (byte) type, (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24)};
        // Advertising ignores inRange and reaches only deprecated LeScanCallback scans. A real tag
        // out of range is not heard, and Android also delivers advertisements to
        // BluetoothLeScanner scans.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(Host.adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /** Connected and its services discovered, so frames can be written. */
    public boolean isReady() {
        return discovered && isConnected();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        BluetoothGatt g = gatt;
        if (g != null) shadowOf(g).setRssi(rssi);
    }

    /** Goes out of range: the link drops and no connection is accepted until restoreLink. */
    public void dropLink() {
        inRange = false;
        if (isConnected()) shadowOf(gatt).notifyDisconnection(address);
    }

    public void restoreLink() {
        inRange = true;
    }

    /** The alert button: a category 1 frame of this type (1 to 4). */
    public void pressButton(int alertType) {
        reply(1, 0, (byte) alertType);
    }

    /** Sends a status frame with the current switches and readings. */
    public void sendStatus() {
        reply(0, 0, status());
    }

    public String getName() {
        int end = 0;
        while (end < name.length && name[end] != 0) end++;
        return new String(name, 0, end, StandardCharsets.UTF_8);
    }

    public void setName(String text) {
        Arrays.fill(name, (byte) 0);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, name, 0, Math.min(bytes.length, name.length));
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        discovered = false;
        notifying = false;
        ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback appCallback = sg.getGattCallback();
        app = appCallback;
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(characteristic);
        sg.setRssi(rssi);
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gg, int status, int state) {
                appCallback.onConnectionStateChange(gg, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gg, int status) {
                discovered = true;
                appCallback.onServicesDiscovered(gg, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                appCallback.onCharacteristicWrite(gg, c, status);
                answer(frame);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gg, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(CLIENT_CONFIG)) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                appCallback.onDescriptorWrite(gg, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gg, int value, int status) {
                appCallback.onReadRemoteRssi(gg, value, status);
            }
        });
        // A phone's stack reports the connection after connectGatt has returned.
        if (inRange) new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(address));
    }

    private synchronized void answer(byte[] frame) {
        int length = (frame[1] & 0x0F) - 5;
        if ((frame[0] & 0xFF) != 0xFE || length < 0 || frame.length < length + 8) return;
        byte sum = 0;
        for (int i = 1; i <= length + 6; i++) sum += frame[i];
        if (sum != frame[length + 7]) return;
        int category = (frame[1] >> 4) & 0x0F;
        int sequence = frame[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 7, 7 + length);
        switch (category) {
            case 2:
                switches.add(new int[] {p[0], p[1]});
                setSwitch(p[0], p[1] != 0);
                reply(0, sequence, status());
                break;
            case 3:
                settings.put(p[0] & 0xFF, p[1] & 0xFF);
                reply(3, sequence, p[0]);
                break;
            case 4:
                reply(4, sequence, p[0], (byte) (int) settings.getOrDefault(p[0] & 0xFF, 0));
                break;
            case 5:
                reply(0, sequence, status());
                break;
            case 12:
                if (p[0] == 0) readName(sequence, p[1]);
                else writeName(sequence, p);
                break;
        }
    }

    private void setSwitch(int id, boolean on) {
        switch (id) {
            case 1: discharge = on; break;
            case 2: antiLost = on; break;
            case 3: beep = on; break;
            case 4: flash = on; break;
            case 5: flashlight = on; break;
            case 6: buzzer = on; break;
            case 7: buzzer = on; strobe = on && strobe; break;
            case 8: bound = on; break;
            case 9: ignore = on; break;
        }
    }

    /** Name reads go in 12-byte chunks; a first chunk of 13 bytes says a second one follows. */
    private void readName(int sequence, int part) {
        int from = part == 1 ? 0 : 12;
        int end = from;
        while (end < from + 12 && name[end] != 0) end++;
        byte[] p = new byte[2 + (end - from) + 1];
        p[1] = (byte) part;
        System.arraycopy(name, from, p, 2, end - from);
        p[p.length - 1] = part == 1 && end == 12 ? name[12] : 0;
        reply(12, sequence, p);
    }

    /** Name writes come in 8-byte parts 1 to 3; a zero ends the name. */
    private void writeName(int sequence, byte[] p) {
        int part = p[1];
        if (part == 1) Arrays.fill(name, (byte) 0);
        System.arraycopy(p, 2, name, (part - 1) * 8, Math.min(p.length - 2, 8));
        reply(12, sequence, (byte) 1, (byte) part);
    }

    private byte[] status() {
        return new byte[] {
                (byte) (bit(charging, 0) | bit(discharging, 1) | bit(flashlight, 2) | bit(buzzer, 3) | bit(strobe, 4) | bit(delay, 5)),
                (byte) (bit(discharge, 0) | bit(antiLost, 1) | bit(beep, 2) | bit(flash, 3) | bit(bound, 4)),
                (byte) voltage, (byte) (voltage >> 8), (byte) current, (byte) (current >> 8), (byte) capacity,
                (byte) energy, (byte) (energy >> 8), (byte) (energy >> 16), (byte) (energy >> 24)};
    }

    private static int bit(boolean on, int shift) {
        return on ? 1 << shift : 0;
    }

    /** Sends FC, control, sequence, payload, sum as a notification of the characteristic, once enabled. */
    private void reply(int category, int sequence, byte... payload) {
        if (!notifying) return;
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFC;
        frame[1] = (byte) (category << 4 | payload.length);
        frame[2] = (byte) sequence;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        byte sum = 0;
        for (int i = 1; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = sum;
        // A characteristic of its own per notification, so a write racing on the shared one
        // cannot replace the value before the app reads it.
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(CHARACTERISTIC,
                characteristic.getProperties(), characteristic.getPermissions());
        out.setValue(frame);
        // The notification is delivered synchronously on the writing thread, nested inside the
        // onCharacteristicWrite callback. Android delivers each GATT callback separately from its
        // Bluetooth stack.
        app.onCharacteristicChanged(gatt, out, frame);
    }
}
