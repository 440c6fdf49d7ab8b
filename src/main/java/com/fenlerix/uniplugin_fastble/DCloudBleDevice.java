package com.fenlerix.uniplugin_fastble;

/** What JS gets of a scanned device, as Gson JSON {"name":…,"mac":…}. */
public class DCloudBleDevice {
    private final String name;
    private final String mac;

    public DCloudBleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }
}
