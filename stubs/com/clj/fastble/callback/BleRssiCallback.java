package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Part of a small replacement for the FastBle library, which can't be had here. */
public abstract class BleRssiCallback {
    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
