package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Part of a small replacement for the FastBle library, which can't be had here. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
