/*
 * A singleton whose init must run first, since scan, connect and every timeout use the adapter and
 * the main-Looper Handler it sets. Each connect builds a Connection that is its own GATT callback;
 * once services are found, it goes into the map by MAC that later calls look up. A request waits
 * in its Connection's pending map until the device answers, the gatt refuses, or the operate
 * timeout fires, and whichever comes first settles the callback.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A small replacement for the FastBle library, which can't be had here: the calls that the
 * plug-in makes, done through android.bluetooth. Connected devices are kept by MAC; timeouts and
 * reconnects run on a Handler of the main Looper.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime;
    private int operateTimeout;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanning;
    private final Map<String, Connection> connected = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = count;
        reConnectInterval = intervalMs;
        return this;
    }

    public BleManager setConnectOverTime(long ms) {
        connectOverTime = ms;
        return this;
    }

    public BleManager setOperateTimeout(int ms) {
        operateTimeout = ms;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        log("scan");
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanStarted(false);
            return;
        }
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (!found.containsKey(device.getAddress())) {
                    ScanRecord record = result.getScanRecord();
                    BleDevice bleDevice = new BleDevice(device, result.getRssi(),
                            record == null ? null : record.getBytes(), result.getTimestampNanos());
                    found.put(device.getAddress(), bleDevice);
                    log("found " + device.getAddress());
                    callback.onScanning(bleDevice);
                }
            }
        };
        scanning = scan;
        callback.onScanStarted(true);
        adapter.getBluetoothLeScanner().startScan(scan);
        handler.postDelayed(() -> {
            stopScan(scan);
            callback.onScanFinished(new ArrayList<>(found.values()));
        }, scanRule.getScanTimeOut());
    }

    private void stopScan(ScanCallback scan) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scan);
        }
        if (scanning == scan) {
            scanning = null;
        }
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac), 0, null, 0), callback);
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        log("connect " + bleDevice.getMac());
        if (bleDevice.getDevice() == null) {
            bleDevice.setDevice(adapter.getRemoteDevice(bleDevice.getMac()));
        }
        callback.onStartConnect();
        new Connection(bleDevice, callback).open();
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage,
                      BleWriteCallback callback) {
        Connection c = connection(bleDevice, "write");
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is empty"));
            return;
        }
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, characteristicUuid, callback);
        if (ch != null) {
            List<byte[]> packets = new ArrayList<>();
            // When split, packets are always 20 bytes here. FastBle's own BleManager takes the
            // size from setSplitWriteNum (20 by default), a setter this class lacks.
            int size = split ? PACKET_SIZE : data.length;
            for (int i = 0; i < data.length; i += size) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(i + size, data.length)));
            }
            c.writing = ch;
            c.packets = packets;
            c.sendNextWhenLastSuccess = sendNextWhenLastSuccess;
            c.interval = intervalBetweenTwoPackage;
            c.sent = c.confirmed = 0;
            c.writer = callback;
            c.sendNext(callback);
        }
    }

    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        Connection c = connection(bleDevice, "read");
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, characteristicUuid, callback);
        if (ch != null) {
            c.request("read", callback, () -> c.gatt.readCharacteristic(ch));
        }
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection c = connection(bleDevice, "readRssi");
        if (c == null) {
            fail(callback, new BleException(BleException.ERROR_CODE_OTHER, "device not connected"));
        } else {
            c.request("rssi", callback, c.gatt::readRemoteRssi);
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection c = connection(bleDevice, "notify");
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, characteristicUuid, callback);
        if (ch != null) {
            c.notify(ch, callback);
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection c = connection(bleDevice, "stopNotify");
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, characteristicUuid, null);
        return ch != null && c.notify(ch, null);
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int connectionPriority) {
        Connection c = connection(bleDevice, "requestConnectionPriority");
        return c != null && c.gatt.requestConnectionPriority(connectionPriority);
    }

    public void disconnect(BleDevice bleDevice) {
        Connection c = connection(bleDevice, "disconnect");
        if (c != null) {
            c.active = true;
            c.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connected.values())) {
            disconnect(c.device);
        }
    }

    public void destroy() {
        log("destroy");
        if (scanning != null) {
            stopScan(scanning);
        }
        disconnectAllDevice();
        for (Connection c : connected.values()) {
            c.gatt.close();
        }
        connected.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    private Connection connection(BleDevice bleDevice, String operation) {
        log(operation + " " + bleDevice.getMac());
        return connected.get(bleDevice.getMac());
    }

    /** The characteristic of a connected device; null, with callback failed, where there is none. */
    private BluetoothGattCharacteristic characteristic(Connection c, String serviceUuid, String characteristicUuid,
                                                      Object callback) {
        BluetoothGattService service = c == null ? null : c.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic ch = service == null ? null
                : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (ch == null) {
            fail(callback, new BleException(BleException.ERROR_CODE_OTHER,
                    c == null ? "device not connected" : "characteristic not found"));
        }
        return ch;
    }

    private static void fail(Object callback, BleException exception) {
        if (callback instanceof BleReadCallback) {
            ((BleReadCallback) callback).onReadFailure(exception);
        } else if (callback instanceof BleRssiCallback) {
            ((BleRssiCallback) callback).onRssiFailure(exception);
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifyFailure(exception);
        } else if (callback instanceof BleWriteCallback) {
            ((BleWriteCallback) callback).onWriteFailure(exception);
        }
    }

    private static BleException gattException(int status) {
        return new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status);
    }

    /** One device's gatt, from the first connect attempt until it drops. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        /** Each request's key and the callback that waits for the device's answer. */
        final Map<Object, Object> pending = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifying = new HashMap<>();
        final Runnable connectTimeout = () -> retry(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timed out"));
        int retries = reConnectCount;
        BluetoothGatt gatt;
        /** The write in progress: its packets go out in order, and the device confirms each. */
        BleWriteCallback writer;
        BluetoothGattCharacteristic writing;
        List<byte[]> packets;
        boolean sendNextWhenLastSuccess;
        long interval;
        int sent;
        int confirmed;
        boolean isConnected;
        boolean active;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, false, this);
        }

        /** Closes a failed attempt and tries again while retries are left. */
        void retry(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            if (gatt != null) {
                gatt.close();
            }
            if (retries-- > 0) {
                log("reconnect " + device.getMac());
                handler.postDelayed(this::open, reConnectInterval);
            } else {
                callback.onConnectFail(device, exception);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (isConnected && newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                connected.remove(device.getMac());
                g.close();
                callback.onDisConnected(active, device, g, status);
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                retry(gattException(status));
            } else if (newState == BluetoothProfile.STATE_CONNECTED && !g.discoverServices()) {
                retry(new BleException(BleException.ERROR_CODE_OTHER, "service discovery refused"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retry(gattException(status));
                return;
            }
            handler.removeCallbacks(connectTimeout);
            isConnected = true;
            connected.put(device.getMac(), this);
            callback.onConnectSuccess(device, g, status);
        }

        /** Sends a request; a refusal, or no answer within the operate timeout, fails its callback. */
        void request(Object key, Object callback, BooleanSupplier send) {
            pending.put(key, callback);
            handler.postDelayed(() -> fail(key, callback,
                    new BleException(BleException.ERROR_CODE_TIMEOUT, "operation timed out")), operateTimeout);
            if (!send.getAsBoolean()) {
                fail(key, callback, new BleException(BleException.ERROR_CODE_OTHER, "refused by the gatt"));
            }
        }

        /** The callback waiting for key, on a success status; a failure status fails it. */
        Object answer(Object key, int status) {
            Object waiting = pending.get(key);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(key, waiting, gattException(status));
                return null;
            }
            return pending.remove(key);
        }

        /** Fails callback if it still waits for key; a failed write sends no more packets. */
        void fail(Object key, Object callback, BleException exception) {
            if (callback != null && pending.get(key) == callback) {
                pending.values().removeAll(Collections.singleton(callback));
                if (writer == callback) {
                    writer = null;
                }
                BleManager.fail(callback, exception);
            }
        }

        void sendNext(BleWriteCallback callback) {
            if (writer != callback || sent == packets.size()) {
                return;
            }
            byte[] packet = packets.get(sent++);
            request("write" + sent, callback, () -> {
                writing.setValue(packet);
                return gatt.writeCharacteristic(writing);
            });
            if (!sendNextWhenLastSuccess) {
                handler.postDelayed(() -> sendNext(callback), interval);
            }
        }

        /** Turns notification of ch on for callback, or off where callback is null. */
        boolean notify(BluetoothGattCharacteristic ch, BleNotifyCallback callback) {
            notifying.remove(ch.getUuid());
            BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
            if (!gatt.setCharacteristicNotification(ch, callback != null) || descriptor == null) {
                BleManager.fail(callback, new BleException(BleException.ERROR_CODE_OTHER, "notification refused"));
                return false;
            }
            if (callback == null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            request(ch.getUuid(), callback, () -> gatt.writeDescriptor(descriptor));
            return true;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback waiting = (BleNotifyCallback) answer(uuid, status);
            if (waiting != null) {
                notifying.put(uuid, waiting);
                waiting.onNotifySuccess();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            BleNotifyCallback listener = notifying.get(ch.getUuid());
            if (listener != null) {
                listener.onCharacteristicChanged(ch.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            BleReadCallback waiting = (BleReadCallback) answer("read", status);
            if (waiting != null) {
                waiting.onReadSuccess(ch.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            BleWriteCallback callback = writer;
            if (callback != null && answer("write" + (confirmed + 1), status) != null) {
                confirmed++;
                callback.onWriteSuccess(confirmed, packets.size(), packets.get(confirmed - 1));
                if (sendNextWhenLastSuccess) {
                    handler.postDelayed(() -> sendNext(callback), interval);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            BleRssiCallback waiting = (BleRssiCallback) answer("rssi", status);
            if (waiting != null) {
                waiting.onRssiSuccess(rssi);
            }
        }
    }
}
