package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Part of a small replacement for the FastBle library, which can't be had here. A device as JS
 * gets it in Gson JSON: plain fields; the BluetoothDevice is not sent, and BleManager finds it
 * again by the MAC.
 */
public class BleDevice {
    private transient BluetoothDevice device;
    private final String name;
    private final String mac;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.name = device.getName();
        this.mac = device.getAddress();
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
