package app.bluetooth;

/**
 * 蓝牙设备状态与事件回调
 */

public interface DeviceCallback
{
    /**
     * state {@link PowerState}
     */
    void onPowerStateChanged(PowerState state); //状态错误回调

    /**
     * BluetoothLink reports through LinkCallback, not this interface, though the method names
     * overlap.
     */
    void onDeviceConnected(ScannedDevice device); //连接回调

    void onDeviceDisconnected(ScannedDevice device); //连接断开回调

    void onDeviceUpdated(ScannedDevice device); //服务发现回调(筛选)

    void onValueChanged(String address, int rssi); //信号读取回调

    void onDeviceFound(ScannedDevice device); //设备搜索到回调

    //通知连接相应状态
    void onActionEvent(int type, ScannedDevice device);
}
