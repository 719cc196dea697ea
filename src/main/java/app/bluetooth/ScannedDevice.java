/*
 * Describes one device found by a scan: its name, address, type code, signal, connection value and
 * id. It can be filled from an Android BluetoothDevice, or built empty and then set field by
 * field. toString gives a one-line form for logs, with the type code turned into a label.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    private String name;
    private String address;
    /**
     * Neither constructor sets type, so it stays 0 until setType is called.
     */
    private int type;
    private int signal;
    private int connected;
    private long id;

    /**
     * Maps codes 0 to 3 to fixed labels; any other code, negative ones included, falls through to
     * the default label.
     */
    private String typeName(int type){
        switch (type){
            case 0:
                return "未定义";
            case 1:
                return "蓝牙4.0 BLE";
            case 2:
                return "蓝牙2.0 SPP";
            case 3:
                return "无线WiFi";
            default:
                return "未知";
                    }
    }
    public ScannedDevice() {
        name = "";
        address = "";

        signal = 0;
        connected = 0;
        id = 0;
    }

    /**
     * A null device name becomes the empty string. Otherwise carriage returns and line feeds are
     * stripped, so the name prints on a single line. A null device throws NullPointerException.
     */
    public ScannedDevice(BluetoothDevice device){
        if (device.getName()!=null) {
        name = device.getName().replaceAll("\r","").replaceAll("\n","");
        }else {
            name = "";
        }
        address = device.getAddress();

        signal = 0;
        connected = 0;
        id = 0;
    }

    public String getName() {
        return name;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSignal() {
        return signal;
    }

    /**
     * Despite the "is" prefix, this returns the int connection value, which is 0 unless
     * setConnected has changed it.
     */
    public int isConnected() {
        return connected;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString(){
        // Reads every value through the getters and turns the type code into a label via typeName.
        return "TelphoneDevice{" +
                "类型 " + typeName(getType()) +
                " 地址 " + getAddress() +
                " 名称 " + getName() +
                " 信号 " + getSignal() +
                " 连接 " + isConnected() +
                " ID " + getId() +
                '}';
    }

}
