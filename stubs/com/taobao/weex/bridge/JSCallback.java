package com.taobao.weex.bridge;

/** Stand-in for the host's callback into JS. invoke ends it; invokeAndKeepAlive keeps it usable. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
