/*
 * Bridges JavaScript in a Weex page to the FastBle BleManager singleton for scanning, connecting,
 * reading, writing, notifications and RSSI. Each exposed method either reconfigures the singleton
 * or builds a BleDevice from a MAC address and starts one library operation. The library's
 * callbacks are then relayed to JS as single-entry maps keyed by the status-code fields. Callbacks
 * that can fire again use invokeAndKeepAlive, while terminal events use invoke, which releases the
 * JS callback. Turning Bluetooth on is the one stateful flow: startBluetooth stores the callback
 * and onActivityResult answers it.
 */
package com.fenlerix.uniplugin_fastble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HBuilDX 插件 蓝牙
 */
public class FastBleWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * These codes are the keys of the single-entry maps sent to JS, so JS tells events apart by
     * which key is present; REQUEST_ENABLE_BT is also the request code matched in
     * onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;//开启蓝牙
    private int SCAN_STARTED = 2;//开始扫描
    private int SCANNING = 3;//扫描中
    private int SCAN_FINISHED = 4;//扫描结束
    private int CONNECT_STARTED = 5;//开始连接
    private int CONNECT_SUCCESS = 6;//连接成功
    private int CONNECT_FAILURE = 7;//连接失败
    private int DISCONNECT = 8;//连接中断
    private int WRITE_DATA_SUCCESS = 9;//写操作成功
    private int WRITE_DATA_FAILURE = 10;//写操作失败
    private int READ_DATA_SUCCESS = 11;//读操作成功
    private int READ_DATA_FAILURE = 12;//读操作失败
    private int NOTIFY_SUCCESS = 13;//开启通知成功
    private int NOTIFY_FAILURE = 14;//开启通知失败
    private int NOTIFY_CHANGED = 15;//数据值变化
    private int READ_RSSI_SUCCESS = 16;//获取信号值
    private int READ_RSSI_FAILURE = 17;//读取信号值失败
    private int BLUETOOTH_ENABLED = 18;//本地蓝牙可用
    private int BLUETOOTH_CLOSE = 19;//本地蓝牙不可用
    private int BLUETOOTH_NOT_SUPPROT = 20;//设备不支持蓝牙
    private int REQUESTCONNECTION = 21;     // 更新连接优先级
    /**
     * Set by startBluetooth and read in onActivityResult; only one request is tracked, so a second
     * startBluetooth before the first result replaces the earlier callback.
     */
    private JSCallback bluetoothOpenCallBack;//与蓝牙开启关联的回调
    /**
     * Shared serializer for devices and BleException values, which reach JS as JSON strings.
     */
    private final Gson gson = new Gson();


    //声明和注册方法,所有暴露给js层的方法必须声明为非静态public,
    //并且要加上 @JSMethod注解
    @JSMethod
    public void initBle(int reConnectCount, long reConnectInterval, long connectOverTime, int operateTimeout, long scanTimeOut) {
        // Overrides the startup defaults from FastBleProxy on the same singleton and turns library
        // logging on; the new scan rule holds only the timeout.
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(reConnectCount, reConnectInterval)
                .setConnectOverTime(connectOverTime)
                .setOperateTimeout(operateTimeout)
                .initScanRule(new BleScanRuleConfig.Builder()
                        .setScanTimeOut(scanTimeOut).build());
    }

    /**
     * 搜索
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void scanBle(long scanTimeOut, final JSCallback jsCallback) {
        // Replaces the whole scan rule with one holding just this timeout, so any earlier rule,
        // including initBle's, is discarded before each scan.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setScanTimeOut(scanTimeOut)
                .build());
        // Runs on the UI thread because of uiThread=true; every scan event below goes to the one
        // JS callback.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Scan end is terminal, so invoke releases the callback; scanResultList is not
                // forwarded, so JS must gather devices from the SCANNING events.
                Map<Integer, String> map = new HashMap<>();
                map.put(SCAN_FINISHED, "扫描结束");
                jsCallback.invoke(map);
            }

            @Override
            public void onScanStarted(boolean success) {
                // Kept alive so the SCANNING and SCAN_FINISHED events that follow reach the same
                // callback.
                Map<Integer, String> map = new HashMap<>();
                map.put(SCAN_STARTED, "开始扫描");
                jsCallback.invokeAndKeepAlive(map);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Map<Integer, String> map = new HashMap<>();
                // Each found device goes to JS as JSON holding only its name and MAC, e.g. {3:
                // json}; that MAC is what connectBle and the MAC-based methods take.
                DCloudBleDevice dCloudBleDevice = new DCloudBleDevice(bleDevice.getName(), bleDevice.getMac());
                map.put(SCANNING, gson.toJson(dCloudBleDevice));
                jsCallback.invokeAndKeepAlive(map);
            }
        });
    }

    /**
     * Debug aid that writes whatever JS passes to standard output.
     */
    @JSMethod()
    public void print(Object str) {
        System.out.println("================== 打印的数据：" + str);
    }

    /**
     * 更新连接优先级
     *
     * @param mac
     * @param jsCallback
     */
    @JSMethod()
    public void requestConnectionPriority(String mac, final JSCallback jsCallback, int connectionPriority) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception leaves this call; the BleDevice built from it carries no scan data.
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        // JS code 1 maps to low power and 3 maps to high; every other value, 2 included, stays
        // balanced, e.g. connectionPriority 5 requests CONNECTION_PRIORITY_BALANCED.
        int priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        if (connectionPriority == 1) {
            priority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
        } else if (connectionPriority == 3) {
            priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
        }
        // JS receives {21: "0"} when this returns true and {21: "-1"} when it returns false; the
        // callback is released either way.
        boolean done = BleManager.getInstance().requestConnectionPriority(bleDevice, priority);
        Map<Integer, String> map = new HashMap<>();
        if (done) {
            map.put(REQUESTCONNECTION, "0");
        } else {
            map.put(REQUESTCONNECTION, "-1");
        }
        jsCallback.invoke(map);
    }

    /**
     * 连接ble
     *
     * @param dCloudBleDevice
     * @param jsCallback
     */
    @JSMethod
    public void connectBleByBleDevice(String dCloudBleDevice, final JSCallback jsCallback) {
        // Expects JSON in the shape Gson produces for BleDevice, such as a CONNECT_SUCCESS payload
        // sent earlier.
        BleDevice bleDevice = gson.fromJson(dCloudBleDevice, BleDevice.class);
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Map<Integer, String> map = new HashMap<>();
                map.put(CONNECT_STARTED, "开始连接");
                // Kept alive because a success or a failure follows on the same callback.
                jsCallback.invokeAndKeepAlive(map);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Map<Integer, String> map = new HashMap<>();
                // Failure ends the attempt, so the callback is released with the exception as
                // JSON.
                map.put(CONNECT_FAILURE, gson.toJson(exception));
                jsCallback.invoke(map);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map<Integer, String> map = new HashMap<>();
                // Kept alive after success so the later disconnect can still reach JS.
                map.put(CONNECT_SUCCESS, gson.toJson(bleDevice));
                jsCallback.invokeAndKeepAlive(map);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Map<Integer, String> map = new HashMap<>();
                // Active and passive disconnects send the same message; the callback is released,
                // so a new connect call is needed to get further connection events.
                map.put(DISCONNECT, "连接中断");
                jsCallback.invoke(map);
            }
        });
    }


    /**
     * 连接ble
     *
     * @param mac
     * @param jsCallback
     */
    @JSMethod
    public void connectBle(String mac, final JSCallback jsCallback) {
        // Same event flow as connectBleByBleDevice, except that FastBle resolves the device from
        // the MAC string itself.
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Map<Integer, String> map = new HashMap<>();
                map.put(CONNECT_STARTED, "开始连接");
                jsCallback.invokeAndKeepAlive(map);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Map<Integer, String> map = new HashMap<>();
                map.put(CONNECT_FAILURE, gson.toJson(exception));
                jsCallback.invoke(map);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map<Integer, String> map = new HashMap<>();
                map.put(CONNECT_SUCCESS, gson.toJson(bleDevice));
                jsCallback.invokeAndKeepAlive(map);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Map<Integer, String> map = new HashMap<>();
                map.put(DISCONNECT, "连接中断");
                jsCallback.invoke(map);
            }
        });
    }

    /**
     * 写数据
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     * @param data
     * @param split                       是否分包
     * @param sendNextWhenLastSuccess
     * @param intervalBetweenTwoPackage
     * @param jsCallback
     */
    @JSMethod
    public void writeData(String mac, String serviceUuid, String characteristicUuid, String data, boolean split, boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, final JSCallback jsCallback) {
        //构建ble对象
        //ble对象接受一个BluetoothDevice对象
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        // Built from the MAC as in requestConnectionPriority, so the write relies on a connection
        // already opened through a connect call.
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        //将16进制字符串转换成字节数组
        byte[] bytes = HexUtil.hexStringToBytes(data);
        // split, sendNextWhenLastSuccess and intervalBetweenTwoPackage pass straight to FastBle,
        // which may send the bytes as several packets, each reported to onWriteSuccess.
        BleManager.getInstance().write(
                bleDevice,
                serviceUuid,
                characteristicUuid,
                bytes,
                split,
                sendNextWhenLastSuccess,
                intervalBetweenTwoPackage,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Map<Integer, byte[]> map = new HashMap<>();
                        map.put(WRITE_DATA_SUCCESS, justWrite);
                        // The callback is kept alive until the last packet: with 3 packets,
                        // current 1 and 2 use invokeAndKeepAlive and current 3 releases it; a
                        // report where current equals total releases it at once.
                        if (current < total) {
                            jsCallback.invokeAndKeepAlive(map);
                        } else {
                            jsCallback.invoke(map);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Map<Integer, String> map = new HashMap<>();
                        map.put(WRITE_DATA_FAILURE, gson.toJson(exception));
                        // Any write failure ends the exchange for JS, because invoke releases the
                        // callback.
                        jsCallback.invoke(map);
                    }
                });
    }

    /**
     * 读取数据
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     * @param jsCallback
     */
    @JSMethod
    public void readData(String mac, String serviceUuid, String characteristicUuid, final JSCallback jsCallback) {
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        BleManager.getInstance().read(
                bleDevice,
                serviceUuid,
                characteristicUuid,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        // A read produces one result, so both success and failure use invoke; the
                        // raw bytes are the map value.
                        Map<Integer, byte[]> map = new HashMap<>();
                        map.put(READ_DATA_SUCCESS, data);
                        jsCallback.invoke(map);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Map<Integer, String> map = new HashMap<>();
                        map.put(READ_DATA_FAILURE, gson.toJson(exception));
                        jsCallback.invoke(map);
                    }
                });
    }

    /**
     * 开启通知
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     * @param jsCallback
     */
    @JSMethod
    public void startNotify(String mac, String serviceUuid, String characteristicUuid, final JSCallback jsCallback) {
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        // Success and each changed value keep the callback alive; only a failure releases it.
        BleManager.getInstance().notify(
                bleDevice,
                serviceUuid,
                characteristicUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Map<Integer, String> map = new HashMap<>();
                        map.put(NOTIFY_SUCCESS, "开启通知成功");
                        jsCallback.invokeAndKeepAlive(map);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Map<Integer, String> map = new HashMap<>();
                        map.put(NOTIFY_FAILURE, gson.toJson(exception));
                        jsCallback.invoke(map);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Map<Integer, byte[]> map = new HashMap<>();
                        // Each incoming characteristic value arrives as raw bytes under key 15,
                        // for as long as notifications keep coming.
                        map.put(NOTIFY_CHANGED, data);
                        jsCallback.invokeAndKeepAlive(map);
                    }
                });
    }

    /**
     * 停止通知
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     */
    @JSMethod
    public void stopNotify(String mac, String serviceUuid, String characteristicUuid) {
        // Turns off the notification that startNotify set up for the same MAC, service and
        // characteristic; nothing is reported to JS.
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        BleManager.getInstance().stopNotify(bleDevice, serviceUuid, characteristicUuid);
    }

    /**
     * 读取信号值
     *
     * @param mac
     * @param jsCallback
     */
    @JSMethod
    public void readRssi(String mac, final JSCallback jsCallback) {
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        BleManager.getInstance().readRssi(
                bleDevice,
                new BleRssiCallback() {
                    @Override
                    public void onRssiFailure(BleException exception) {
                        Map<Integer, String> map = new HashMap<>();
                        map.put(READ_RSSI_FAILURE, gson.toJson(exception));
                        jsCallback.invoke(map);
                    }

                    @Override
                    public void onRssiSuccess(int rssi) {
                        // Both outcomes are one-shot; on success the value is an Integer rather
                        // than a string, e.g. {16: -60}.
                        Map<Integer, Integer> map = new HashMap<>();
                        map.put(READ_RSSI_SUCCESS, rssi);
                        jsCallback.invoke(map);
                    }
                });
    }

    /**
     * 断开连接
     *
     * @param mac
     */
    @JSMethod
    public void disconnectBleDevice(String mac) {
        // Returns nothing to JS; the device is resolved from the MAC the same way as in the other
        // MAC-based methods.
        BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
        BleManager.getInstance().disconnect(bleDevice);
    }

    /**
     * 断开全部连接
     */
    @JSMethod
    public void disconnectAllDevice() {
        // Acts on the shared singleton, so it drops every connection BleManager holds, not only
        // those opened through this module.
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * 释放BLE资源
     */
    @JSMethod
    public void bleDestroy() {
        // Tears down the shared BleManager that every method here and FastBleProxy's startup setup
        // rely on.
        BleManager.getInstance().destroy();
    }

    /**
     * 设备是否支持Ble
     */
    @JSMethod(uiThread = false)
    public boolean isSupprotBluetoothLe() {
        // uiThread=false lets Weex return this boolean straight to JS instead of through a
        // callback; it says only whether the platform declares BLE, not whether Bluetooth is on.
        return mWXSDKInstance
                .getContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * gps是否开启
     */
    @JSMethod
    public void gpsEnabled(JSCallback jsCallback) {
        // Only the GPS provider is checked, so network-based location being on still gives false;
        // the answer is a bare boolean rather than a status map.
        LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        jsCallback.invokeAndKeepAlive(gpsProviderEnabled);
    }

    /**
     * 蓝牙是否可用
     */
    @JSMethod
    public void bluetoothEnabled(JSCallback jsCallback) {
        BluetoothManager mBluetoothManager = (BluetoothManager) mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        // The checks run in order: a null adapter means no Bluetooth support (20), then a disabled
        // adapter (19), and only otherwise enabled (18); each branch answers once and returns.
        if (mBluetoothAdapter == null) {
            Map<Integer, String> map = new HashMap<>();
            map.put(BLUETOOTH_NOT_SUPPROT, "设备不支持蓝牙");
            jsCallback.invoke(map);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Map<Integer, String> map = new HashMap<>();
            map.put(BLUETOOTH_CLOSE, "蓝牙已关闭");
            jsCallback.invoke(map);
            return;
        }
        Map<Integer, String> map = new HashMap<>();
        map.put(BLUETOOTH_ENABLED, "蓝牙已开启");
        jsCallback.invoke(map);
    }

    /**
     * 开启蓝牙
     *
     * @param jsCallback
     */
    @JSMethod
    public void startBluetooth(final JSCallback jsCallback) {
        // Stored for onActivityResult, which is the only place the answer is sent.
        bluetoothOpenCallBack = jsCallback;
        // The Weex context must be an Activity for startActivityForResult; the system prompt's
        // outcome comes back through onActivityResult with REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result for request 1 sends nothing to JS.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // A cancel sends false and OK sends true; both rely on bluetoothOpenCallBack having
            // been set by startBluetooth.
            bluetoothOpenCallBack.invoke(false);
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            bluetoothOpenCallBack.invoke(true);
        }
        // Called after handling so results for other request codes still reach the base module.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //定义销毁回调方法
    @Override
    public void destroy() {
    }
}
