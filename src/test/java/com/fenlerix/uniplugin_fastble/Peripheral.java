/*
 * Sets up one Bluetooth LE device in Robolectric's shadows. The constructor marks the platform as
 * BLE-capable, turns the adapter on, puts the device in the scanner's results and makes each
 * connectGatt to it succeed with one service that holds one characteristic. send then plays a
 * notification from the device.
 */
package com.fenlerix.uniplugin_fastble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import java.util.UUID;

/** The BLE device, played by Robolectric's Bluetooth shadows: seen in a scan, one service, connections accepted. */
class Peripheral {
    static final String MAC = "C0:FF:EE:00:00:01";
    static final String NAME = "benben-band";
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";

    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    /**
     * Readable, writable and notifiable, so the read, write and notify tests can all use this one
     * characteristic.
     */
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    /**
     * Set by the interceptor on each connect, so send needs a connection first.
     */
    BluetoothGatt gatt;

    Peripheral(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        // The 0x2902 configuration descriptor, which BleManager looks up to turn notification on
        // or off.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Runs on each connectGatt: it keeps the gatt, offers the service for discovery and
        // reports the connection. Tests replace it to make connecting fail.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(characteristic);
            shadowOf(g).notifyConnection(MAC);
        });
    }

    /** A value that the device sends for the characteristic. */
    void send(byte[] value) {
        // Also set on the characteristic because BleManager's listener reads the value from the
        // characteristic, not from the argument.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }
}
