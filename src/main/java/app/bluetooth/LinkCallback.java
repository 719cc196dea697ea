/*
 * Callback interface for scan, link and data events, each naming the ScannedDevice it concerns;
 * onValueChanged instead carries only an address string and an RSSI integer.
 */
package app.bluetooth;

/**
 * Listener for scanning, connection, update and raw data events on a ScannedDevice.
 */
public interface LinkCallback {
    void onDeviceFound(ScannedDevice device);


    /**
     * 设备连接成功
     */
    void onDeviceConnected(ScannedDevice device);
    void onDeviceDisconnected(ScannedDevice device);

    void onDeviceUpdated(ScannedDevice device);

    void onServicesDiscovered(ScannedDevice device);
    // 设备数据回调
    void onDataReceived(ScannedDevice device, byte[] data);

    void onValueChanged(String address,int rssi);

}
