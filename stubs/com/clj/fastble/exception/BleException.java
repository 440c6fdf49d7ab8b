package com.clj.fastble.exception;

/**
 * Part of a small replacement for the FastBle library, which can't be had here. The failure
 * handed to each failure callback: a plain value, so that Gson can send it to JS.
 */
public class BleException {
    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
