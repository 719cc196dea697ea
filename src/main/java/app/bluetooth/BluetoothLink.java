/*
 * Wraps Android's Bluetooth Low Energy API in static state that every instance shares: the
 * constructor stores the context, callback and a Handler, and the other methods depend on it
 * having run. A scan reports advertisers of the data service through LinkCallback.onDeviceFound.
 * connect starts a GATT connection whose callbacks discover services after a short delay, record
 * the device and client in the two lists, and turn on notifications. writeData, readRssi and
 * disconnect find a client by device address in the gatts list, so they act only on devices whose
 * service discovery succeeded. Incoming notifications and RSSI reads are forwarded to the
 * callback.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 低功耗蓝牙设备的扫描、连接、断开与数据收发
 */
class BluetoothLink
{

    private static final String TAG = BluetoothLink.class.getSimpleName();

    //数据传输服务UUID
    private static final UUID SERVICE_UUID = UUID.fromString("0000C5A8-0000-1000-8000-00805F9B34FB");
    /**
     * Characteristic inside SERVICE_UUID, used both for outgoing writes and for incoming
     * notifications.
     */
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000C2FD-0000-1000-8000-00805F9B34FB");
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on for the
     * characteristic.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Set by the constructor and needed by initAdapter and connectGatt; because it is static, the
     * context of the last constructed instance is the one used.
     */
    private static Context context;

    //GATT客户端
    private static CopyOnWriteArrayList<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
    //已连接设备列表
    private static CopyOnWriteArrayList<ScannedDevice> devices = new CopyOnWriteArrayList<>();
    //写入标识
    private static volatile boolean writing = false;
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the Looper of the
     * constructing thread; delayed service discovery, the scan timeout and the disconnect notice
     * all run there.
     */
    private static Handler handler;
    /**
     * Gate for connect, writeData, stopScan and disconnect; it is true only while the last adapter
     * check found the adapter switched on.
     */
    private static boolean initialized = false;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by startScan and cleared by stopScan, so repeated startScan calls start one scan and
     * post one timeout.
     */
    private static boolean scanning = false;
    /**
     * Receives every scan, connection, data and RSSI event raised in this class.
     */
    private static LinkCallback callback;
    //通知的characteristic
    private static BluetoothGattCharacteristic notifyCharacteristic;

    BluetoothLink(Context context, LinkCallback callback)
    {
        // With a null argument nothing is stored, so any static state left by an earlier instance
        // stays in use.
        if (context == null || callback == null) return;
        BluetoothLink.context = context;
        BluetoothLink.callback = callback;
        handler = new Handler();
        // Records the adapter state at construction. initialize() updates this flag, which
        // connect, writeData and stopScan all check.
        this.initialized = initAdapter();
    }

    //蓝牙连接状态
    private static int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    //扫描设备回调
    private static BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {

        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            //Parse information related to the advertisement data
            ScanRecordParser scanRecordParser = ScanRecordParser.parse(scanRecord);

            // An advertisement that lists no service UUIDs is ignored.
            List<ParcelUuid> services = scanRecordParser.getServiceUuids();
            if (services == null) return;
            for (ParcelUuid uuid : services)
            {
                // Only advertisers of the data service are reported; if the UUID occurs more than
                // once in the list, onDeviceFound fires once per occurrence.
                if (uuid.getUuid().equals(SERVICE_UUID))
                {
                    SparseArray<byte[]> array = scanRecordParser.getManufacturerData();
                    // Type and id both come from the last manufacturer-data entry; ByteUtils
                    // defines the offsets, and either value is 0 when that entry is too short.
                    int type = ByteUtils.getLastByteAt(array);
                    long id = ByteUtils.parseLastBytesAsLong(array);
                    ScannedDevice found = new ScannedDevice(device);
                    found.setAddress(device.getAddress().trim());
                    found.setType(type);
                    found.setSignal(rssi);
                    found.setId(id);
                    Log.w(TAG, "搜索结果：" + device.toString() + " type: " + type + " rssi: " + rssi + "; " + scanRecordParser.toString());
                    callback.onDeviceFound(found);
                }
            }
        }
    };

    //Gatt状态回调
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // A fresh ScannedDevice built from the remote device is used both for reporting and
            // for matching list entries by address.
            ScannedDevice connectedDevice = new ScannedDevice(gatt.getDevice());
            connectedDevice.setType(1);
            Log.w(TAG, "onConnectionStateChange: State = " + Integer.toString
                    (status) + " newState = " + Integer.toString(newState) + " connectAddr: " + connectedDevice.getAddress());
            switch (newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                {
                    // connectionState is one value for all devices, so this overwrites whatever
                    // state another connection last reported.
                    connectionState = newState;
                    connectedDevice.setConnected(0);
                    callback.onDeviceUpdated(connectedDevice);
                    callback.onDeviceDisconnected(connectedDevice);
                    Log.w(TAG, "disconnect：" + connectedDevice.getAddress());
                    //断开设备后，直接移除设备列表和连接列表
                    if (!devices.isEmpty())
                    {
                        // CopyOnWriteArrayList iterators walk a snapshot, so removing entries
                        // inside this loop does not throw ConcurrentModificationException.
                        for (ScannedDevice device : devices)
                        {
                            if (device.getAddress().equals(connectedDevice.getAddress()))
                            {
                                devices.remove(device);
                            }
                        }
                    }
                    // The reporting client is closed even when it never reached the list, as when
                    // the attempt fails or drops before its services are discovered.
                    gatt.close();
                    if (!gatts.isEmpty())
                    {
                        for (int i = 0; i < gatts.size(); i++)
                        {
                            BluetoothGatt target = gatts.get(i);
                            if (target.getDevice().getAddress().equals(connectedDevice.getAddress()))
                            {
                                target.close();
                                target.disconnect();
                                gatts.remove(i);
                            }
                        }
                    }
                }
                break;
                case BluetoothProfile.STATE_CONNECTING:
                {
                    connectionState = newState;
                }
                break;
                // The connection is reported first, and service discovery is then deferred by 200
                // ms through the handler instead of being started inside this callback.
                case BluetoothProfile.STATE_CONNECTED:
                {
                    //回调连接Gatt结果
                    callback.onDeviceConnected(connectedDevice);
                    //延迟200ms后发现服务
                    handler.postDelayed(new DiscoverServicesTask(gatt), 200);
                    connectionState = newState;
                }
                break;
                case BluetoothProfile.STATE_DISCONNECTING:
                {
                    connectionState = newState;
                }
                break;
                default:

                    break;
            }
        }

        //数据写入回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            //写入数据监听
            writing = false;
        }

        // The status is not checked, so the rssi argument is passed on whatever the read result.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            //回调信号强度读取的结果
            callback.onValueChanged(gatt.getDevice().getAddress(), rssi);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // When discovery fails nothing is recorded, so the client never joins gatts and
            // writeData, readRssi and disconnect cannot find it.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                ScannedDevice connectedDevice = new ScannedDevice(gatt.getDevice());
                connectedDevice.setType(1);
                connectedDevice.setConnected(1);
                //回调服务发现
                callback.onServicesDiscovered(connectedDevice);

                //保存设备列表和Gatt列表
                if (!devices.isEmpty())
                {
                    // Devices are deduplicated by address, while the gatts list below is
                    // deduplicated by client object through isNewGatt.
                    boolean known = false;
                    for (ScannedDevice device : devices)
                    {
                        if (device.getAddress().equals(connectedDevice.getAddress()))
                        {
                            known = true;
                        }
                    }
                    if (!known) devices.add(connectedDevice);
                } else
                {
                    devices.add(connectedDevice);
                }
                if (isNewGatt(gatt))
                {
                    gatts.add(gatt);
                }
                BluetoothGattService AppService = null;

                //查询指定的service
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services)
                {
                    if (service.getUuid().equals(SERVICE_UUID))
                    {
                        AppService = service;
                        if (AppService == null)
                        {
                            Log.w(TAG, "该周边设备没有数据传输服务");
                            gatt.close();
                            gatt.disconnect();
                            return;
                        }
                    }
                    //查询指定的characteristic，找到之后，就设置通知
                    if (AppService != null)
                    {
                        List<BluetoothGattCharacteristic> characteristics = AppService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics)
                        {
                            //取出指定的Characteristic
                            if (characteristic.getUuid().equals(CHARACTERISTIC_UUID))
                            {
                                // notifyCharacteristic is a single static field, so each
                                // successful discovery replaces the characteristic kept from any
                                // other device.
                                notifyCharacteristic = characteristic;
                                if (notifyCharacteristic == null)
                                {
                                    Log.w(TAG, "该周边设备没有数据传输特征");
                                    gatt.close();
                                    gatt.disconnect();
                                    return;
                                }
                            }
                        }
                    }
                }
                // Enables local notification delivery for the characteristic chosen above, then
                // writes its Client Characteristic Configuration descriptor, without which the
                // peripheral sends no notifications.
                if (notifyCharacteristic != null && gatt.setCharacteristicNotification(notifyCharacteristic, true))
                {
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                    {
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] value = characteristic.getValue();
            // The sender is built with the no-argument constructor and filled with type, name and
            // address; the raw value array goes to the callback unchanged.
            ScannedDevice sender = new ScannedDevice();
            BluetoothDevice device = gatt.getDevice();
            sender.setType(1);
            sender.setName(device.getName());
            sender.setAddress(device.getAddress());
            callback.onDataReceived(sender, value);
        }
    };

    //判断gatt是否尚未保存在Gatt列表中
    private static boolean isNewGatt(BluetoothGatt gatt)
    {

        // Clients are compared with equals on the objects, not by address; an empty list always
        // counts as new.
        if (!gatts.isEmpty())
        {
            for (BluetoothGatt existing : gatts)
            {
                if (existing.equals(gatt))
                {
                    return false;
                }
            }
            return true;
        }
        return true;
    }


    //通知发现services的task
    private static class DiscoverServicesTask implements Runnable
    {

        /**
         * Holds the client until the handler runs the delayed discovery.
         */
        private BluetoothGatt gatt;

        DiscoverServicesTask(BluetoothGatt gatt)
        {
            this.gatt = gatt;
        }

        @Override
        public void run()
        {
            // The outcome arrives asynchronously in onServicesDiscovered.
            gatt.discoverServices();
        }
    }

    /**
     * Looks up the service by UUID on the given client and returns null when either the service or
     * its characteristic is absent.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt)
    {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service != null ? service.getCharacteristic(CHARACTERISTIC_UUID) : null;
    }

    //初始化蓝牙适配器，本方法可重复调用;未开启适配器或不存在适配器，本方法返回false
    private static boolean initAdapter()
    {
        boolean result = false;
        // Requires the context stored by the constructor.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService((Context.BLUETOOTH_SERVICE));
        if (bluetoothManager == null)
        {
            Log.e(TAG, "没有蓝牙管理器,移动设备可能无蓝牙服务");
        } else
        {
            // The adapter is stored even when it is switched off, so enableAdapter can still use
            // it after a false result.
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null)
            {
                Log.e(TAG, "不能获得蓝牙适配器,是否忘记添加权限?");
            } else
            {
                if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
                {
                    Log.e(TAG, "蓝牙适配器当前为关闭,打开它");
                }
                // Example: an adapter in STATE_TURNING_ON yields false, and initialize must be
                // called again once it is on.
                result = mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
            }
        }
        return result;
    }

    /**
     * 重新检查蓝牙适配器
     * return true:适配器存在且已打开
     */
    public boolean initialize()
    {
        // Also updates the initialized flag, so a scan started once the adapter is on can stop.
        return initialized = initAdapter();
    }

    /**
     * 连接到外围设备，并返回连接的结果
     * 连接结果通过 BluetoothGattCallback#onConnectionStateChange 异步返回。
     *
     * @param device 想要连接的远程设备
     * @return 值true如果连接启动成功或设备已连接
     */
    public boolean connect(ScannedDevice device)
    {
        Log.i(TAG, "发起连接");
        boolean results = false;
        if (!initialized)
        {
            Log.i(TAG, "mInitialized false");
        } else
        {
            // If several clients share the address, the loop keeps the last one.
            BluetoothGatt mgatt = null;
            if (!gatts.isEmpty())
            {
                for (int i = 0; i < gatts.size(); i++)
                {
                    if (gatts.get(i).getDevice().getAddress().equals(device.getAddress()))
                    {
                        mgatt = gatts.get(i);
                        Log.w(TAG, "mgatt " + mgatt.getDevice().getAddress());
                    }
                }
            } else
            {
                Log.w(TAG, "connectionQueue size " + gatts.size());
            }
            // Because connectionState is shared, while any device is connecting or disconnecting
            // every connect call returns false.
            if (connectionState == BluetoothProfile.STATE_CONNECTING)
            {
                Log.w(TAG, device.getAddress() + "正在连接");
            } else if (connectionState == BluetoothProfile.STATE_DISCONNECTING)
            {
                Log.w(TAG, device.getAddress() + "正在断开");
            } else if (mgatt != null && mgatt.getDevice().getAddress().equals(device.getAddress()))
            {
                // A recorded client yields true only while the shared state is CONNECTED;
                // otherwise false is returned and no new connection is started.
                if (connectionState == BluetoothProfile.STATE_CONNECTED)
                {
                    Log.w(TAG, device.getAddress() + "已经是连接的");
                    results = true;
                }
            } else
            {
                // getRemoteDevice throws IllegalArgumentException for a malformed address.
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
                if (bluetoothDevice == null)
                {
                    Log.w(TAG, "没有找到远程蓝牙设备,无法连接");
                    results = false;
                } else
                {
                    // autoConnect is false, so this is a direct connection attempt, and its
                    // outcome arrives in onConnectionStateChange.
                    results = bluetoothDevice.connectGatt(context, false, gattCallback) != null;
                }
            }

        }
        return results;
    }

    /**
     * 写入数据
     *
     * @param device :写入设备
     * @param data   : 二进制写入数据
     * @return 是否已经写入
     */
    public boolean writeData(ScannedDevice device, byte[] data)
    {
        if (!initialized) return false;
        BluetoothGatt gatt = null;
        // The loop keeps the last client whose address matches, or null if none does.
        for (int i = 0; i < gatts.size(); i++)
        {
            gatt = gatts.get(i).getDevice().getAddress().equals(device.getAddress()) ? gatts.get(i) : gatt;
        }
        if (gatt != null)
        {
            // The characteristic is fetched again from this client because the static
            // notifyCharacteristic may belong to another device.
            notifyCharacteristic = getCharacteristic(gatt);
            // True means only that the write was queued; completion is reported to
            // onCharacteristicWrite.
            return notifyCharacteristic != null && notifyCharacteristic.setValue(data) && gatt.writeCharacteristic(notifyCharacteristic);
        }
        return false;
    }

    //开始搜索
    public boolean startScan()
    {

        // Initializes Bluetooth adapter.
        if (!initialize()) return false;
        // While a scan is running, further calls return true without posting another timer.
        if (!scanning)
        {
            //5秒后自动停止搜索
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    stopScan();
                }
            }, 5000);
            // The timeout posted above calls stopScan after 5000 ms on the handler's thread.
            scanning = true;
            mBluetoothAdapter.startLeScan(scanCallback);
        }
        return scanning;
    }

    /**
     * 读取远程设备的信号强度
     * 读取结果通过 {@link BluetoothGattCallback#onReadRemoteRssi} 返回
     *
     * @param device : 要读信号强度的远程设备
     * @return readRemoteRssi 操作是否发起成功
     */
    public boolean readRssi(ScannedDevice device)
    {
        // Unlike writeData, this does not check the initialized flag; the last client with a
        // matching address is used.
        BluetoothGatt gatt = null;
        for (int i = 0; i < gatts.size(); i++)
        {
            gatt = gatts.get(i).getDevice().getAddress().equals(device.getAddress()) ? gatts.get(i) : gatt;
        }
        // The value arrives later in onReadRemoteRssi.
        return gatt != null && gatt.readRemoteRssi();
    }


    //停止搜索
    public void stopScan()
    {

        // Does nothing unless the adapter check has passed and a scan started by startScan is
        // running.
        if (!initialized || !scanning) return;
        mBluetoothAdapter.stopLeScan(scanCallback);
        scanning = false;
    }

    /**
     * 断开与远程设备的GATT连接
     */
    public void disconnect(final ScannedDevice device)
    {
        Log.i(TAG, "断开连接 " + device.getAddress());
        if (!initialized) return;

        int currPostion = -1;
        BluetoothGatt gatt = null;
        for (int j = 0; j < gatts.size(); j++)
        {
            if (gatts.get(j).getDevice().getAddress().equals(device.getAddress()))
            {
                gatt = gatts.get(j);
                currPostion = j;
            }
        }
        if (gatt != null)
        {
            // The shared state is set to DISCONNECTED at once instead of waiting for the
            // connection callback.
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            final BluetoothDevice bluetoothDevice = gatt.getDevice();
            //client.close(),该方法应当在使用完BluetoothGatt后调用
            gatt.close();
            gatt.disconnect();
            // Removes the client by the index found in the loop above.
            if (currPostion != -1) gatts.remove(currPostion);
            //手动通知设备已断开
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only onDeviceUpdated with connected 0 is sent here, after a 1 ms delay on
                    // the handler; the devices list is not changed by this method.
                    ScannedDevice connectedDevice = new ScannedDevice(bluetoothDevice);
                    connectedDevice.setConnected(0);
                    callback.onDeviceUpdated(connectedDevice);
                }
            }, 1);
        }
    }

    /**
     * Empties the list of devices recorded after discovery; the gatts list is left untouched.
     */
    public void clearDevices()
    {
        devices.clear();
    }

    /**
     * Requires an adapter obtained by initAdapter, since mBluetoothAdapter is null before that.
     */
    public void disableAdapter()
    {
        mBluetoothAdapter.disable();
    }

    public void enableAdapter()
    {
        mBluetoothAdapter.enable();
    }
}
