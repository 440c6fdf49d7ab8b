package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Part of a small replacement for the FastBle library, which can't be had here. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
