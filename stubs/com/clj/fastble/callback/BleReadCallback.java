package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Part of a small replacement for the FastBle library, which can't be had here. */
public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
