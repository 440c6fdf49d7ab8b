/*
 * Drives FastBleWXModule as a JS page would, one behaviour per test, against the device that
 * Peripheral sets up in Robolectric's Bluetooth shadows, and checks the exact JSON each JS
 * callback receives. Each test gets a fresh activity, device and module, and initBle sets the
 * retry and timeout values that the timed tests count on. Delayed tasks on the main Looper wait
 * until a test calls idle, so every timeout, retry and packet interval is stepped through by hand.
 * release shuts the module down after each test.
 */
package com.fenlerix.uniplugin_fastble;

import static com.fenlerix.uniplugin_fastble.Peripheral.CHARACTERISTIC;
import static com.fenlerix.uniplugin_fastble.Peripheral.MAC;
import static com.fenlerix.uniplugin_fastble.Peripheral.SERVICE;
import static com.fenlerix.uniplugin_fastble.UniAppHost.event;
import static com.fenlerix.uniplugin_fastble.UniAppHost.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.drareZo.benben.wxapi.WXEntryActivity;
import com.drareZo.benben.wxapi.WXPayEntryActivity;
import com.fenlerix.uniplugin_fastble.UniAppHost.Js;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class FastBleWXModuleTest {
    /**
     * The event JS gets under code 8 when a connected device drops, whether the device breaks the
     * link or the module disconnects it.
     */
    private static final String DROPPED = "{\"8\":\"连接中断\"}";
    private Activity activity;
    private Peripheral peripheral;
    private FastBleWXModule module;
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty callback.
     */
    private final Js js = new Js("test");

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        peripheral = new Peripheral(activity.getApplication());
        module = UniAppHost.start(activity);
        // Traced through BleManager, the timed tests below fit two reconnects 100 ms apart, a 1000
        // ms connect timeout and a 500 ms operate timeout.
        module.initBle(2, 100, 1000, 500, 300);
    }

    @After
    public void release() {
        // Ends any connection a test left open; disconnectOneAllAndDestroyEachReportTheDrop shows
        // that this also reports the drop.
        module.bleDestroy();
    }

    /**
     * Returns the connection's callback after checking that its second value, under code 6, names
     * the device; value 0 is the start event.
     */
    private Js connected() {
        Js connection = new Js("connectBle");
        module.connectBle(MAC, connection);
        assertTrue(event(connection, 1, "6").contains(MAC));
        return connection;
    }

    @Test
    public void scanReportsEachDeviceOnceThenFinishesAfterTheTimeout() {
        // A second result for the same device with another RSSI (Peripheral already added one at
        // -60), so the scanner sees the address twice.
        ScanResult again = new ScanResult(peripheral.device, null, -70, 1);
        shadowOf(peripheral.adapter.getBluetoothLeScanner()).addScanResult(again);
        module.scanBle(300, js);
        idle(299);
        // Only one device event arrives because a scan reports an address only the first time it
        // is seen; values hold the start event and this one.
        assertEquals("{\"name\":\"benben-band\",\"mac\":\"C0:FF:EE:00:00:01\"}", event(js, 1, "3"));
        assertEquals(2, js.values.size());
        // The 300 ms given to scanBle ends the scan at 300 ms, not at 299, with the finish event
        // under code 4.
        idle(1);
        assertEquals(asList("{\"2\":\"开始扫描\"}", js.values.get(1), "{\"4\":\"扫描结束\"}"), js.values);
    }

    @Test
    public void connectByMacAndByScannedDeviceThenDrop() {
        module.connectBle(MAC, js);
        assertEquals("{\"5\":\"开始连接\"}", js.values.get(0));
        Js byDevice = new Js("connectBleByBleDevice");
        // The device JSON that a scan reports is accepted back for connecting.
        module.connectBleByBleDevice("{\"name\":\"benben-band\",\"mac\":\"C0:FF:EE:00:00:01\"}", byDevice);
        assertTrue(event(byDevice, 1, "6").contains("\"name\":\"benben-band\",\"mac\":\"C0:FF:EE:00:00:01\""));
        // peripheral.gatt is the gatt of the latest connection, so this drop reaches byDevice, as
        // its third value.
        shadowOf(peripheral.gatt).notifyDisconnection(MAC);
        assertEquals(DROPPED, byDevice.values.get(2));
    }

    @Test
    public void writeSendsHexDecodedBytesInTwentyBytePacketsWhenSplit() {
        connected();
        // Not split, so one packet: "0a1B" decodes to 0x0A and 0x1B, the last bytes the shadow
        // gatt saw written.
        module.writeData(MAC, SERVICE, CHARACTERISTIC, "0a1B", false, true, 0, js);
        assertArrayEquals(new byte[]{0x0a, 0x1b}, shadowOf(peripheral.gatt).getLatestWrittenBytes());
        String hex = "000102030405060708090a0b0c0d0e0f101112131415161718";
        Js split = new Js("writeData");
        // Split, and sendNextWhenLastSuccess is false: 20 bytes go out at once and the remaining 5
        // go after the 10 ms interval, hence idle(10). Each success event lists its packet's bytes
        // as numbers.
        module.writeData(MAC, SERVICE, CHARACTERISTIC, hex, true, false, 10, split);
        idle(10);
        assertEquals(asList("{\"9\":[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19]}",
                "{\"9\":[20,21,22,23,24]}"), split.values.subList(0, split.closedAfter));
        // Not split, so the 25 bytes go as one packet. js still holds [10,27] from the first write
        // because both writes share it.
        module.writeData(MAC, SERVICE, CHARACTERISTIC, hex, false, false, 10, js);
        assertEquals(asList("{\"9\":[10,27]}", "{\"9\":[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24]}"),
                js.values);
    }

    @Test
    public void readValueRssiAndPriority() {
        connected();
        peripheral.characteristic.setValue(new byte[]{7});
        module.readData(MAC, SERVICE, CHARACTERISTIC, js);
        module.readRssi(MAC, js);
        module.requestConnectionPriority(MAC, js, 3);
        shadowOf(peripheral.gatt).setRequestConnectionPriorityResult(false);
        module.requestConnectionPriority(MAC, js, 1);
        // The read gives the [7] set before it. The test expects "0" for an accepted priority
        // request and "-1" once the shadow refuses one. All four answers arrive in call order with
        // no idle.
        assertEquals(asList("{\"11\":[7]}", "{\"16\":-50}", "{\"21\":\"0\"}", "{\"21\":\"-1\"}"), js.values);
    }

    @Test
    public void notifyForwardsValuesUntilStopped() {
        connected();
        module.startNotify(MAC, SERVICE, CHARACTERISTIC, js);
        peripheral.send(new byte[]{5});
        // After stopNotify, the value 6 sent next reaches no one.
        module.stopNotify(MAC, SERVICE, CHARACTERISTIC);
        peripheral.send(new byte[]{6});
        assertEquals(asList("{\"13\":\"开启通知成功\"}", "{\"15\":[5]}"), js.values);
    }

    @Test
    public void operationsFailWithoutConnectionOrDataOrAnswer() {
        module.writeData(MAC, SERVICE, CHARACTERISTIC, "01", false, false, 0, js);
        module.readData(MAC, SERVICE, CHARACTERISTIC, js);
        module.startNotify(MAC, SERVICE, CHARACTERISTIC, js);
        module.readRssi(MAC, js);
        module.requestConnectionPriority(MAC, js, 2);
        // The failure is a JSON object sent as a string, so it is escaped inside the event; the
        // write, read, notify and RSSI calls fail under codes 10, 12, 14 and 17.
        String failure = ":\"{\\\"code\\\":102,\\\"description\\\":\\\"device not connected\\\"}\"}";
        assertEquals(asList("{\"10\"" + failure, "{\"12\"" + failure, "{\"14\"" + failure, "{\"17\"" + failure,
                "{\"21\":\"-1\"}"), js.values);
        connected();
        // After connecting, empty data fails with code 102. It is at index 5 because the five
        // failures come first and connected() uses its own callback.
        module.writeData(MAC, SERVICE, CHARACTERISTIC, "", false, false, 0, js);
        assertEquals("{\"code\":102,\"description\":\"data is empty\"}", event(js, 5, "10"));
        // The test expects no answer for a null value, so only the 500 ms operate timeout ends the
        // read: nothing at 499 ms, then code 100 at 500.
        peripheral.characteristic.setValue((byte[]) null);
        module.readData(MAC, SERVICE, CHARACTERISTIC, js);
        idle(499);
        assertEquals(6, js.values.size());
        idle(1);
        assertEquals("{\"code\":100,\"description\":\"operation timed out\"}", event(js, 6, "12"));
    }

    @Test
    public void disconnectOneAllAndDestroyEachReportTheDrop() {
        Js one = connected();
        module.disconnectBleDevice(MAC);
        Js all = connected();
        module.disconnectAllDevice();
        Js destroyed = connected();
        module.bleDestroy();
        for (Js connection : asList(one, all, destroyed)) {
            // Each connection sees exactly a start, a connect and one drop, whichever of the three
            // ways ended it.
            assertEquals(asList("{\"5\":\"开始连接\"}", connection.values.get(1), DROPPED), connection.values);
        }
    }

    @Test
    public void aFailedConnectionIsTriedAgainThenFails() {
        int[] attempts = {0};
        // Every attempt fails at once with status 133, so only the 100 ms waits take time. The
        // attempts run at 0, 100 and 200 ms, then code 7 carries the last status.
        shadowOf(peripheral.device).setGattConnectionInterceptor(g -> {
            attempts[0]++;
            shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
        module.connectBle(MAC, js);
        idle(200);
        assertEquals(3, attempts[0]);
        assertEquals("{\"code\":101,\"description\":\"gatt status 133\"}", event(js, 1, "7"));
        Js silent = new Js("connectBle");
        // With an interceptor that does nothing, each attempt ends by the connect timeout: 1000 +
        // 100 + 1000 + 100 + 1000 puts the failure at 3200 ms, not 3199.
        shadowOf(peripheral.device).setGattConnectionInterceptor(g -> { });
        module.connectBle(MAC, silent);
        idle(3199);
        assertEquals(1, silent.values.size());
        idle(1);
        assertEquals("{\"code\":100,\"description\":\"connect timed out\"}", event(silent, 1, "7"));
    }

    @Test
    public void localChecks() throws Exception {
        assertEquals(true, UniAppHost.callSync(module, "isSupprotBluetoothLe"));
        module.gpsEnabled(js);
        module.bluetoothEnabled(js);
        shadowOf(peripheral.adapter).setEnabled(false);
        module.bluetoothEnabled(js);
        // With the adapter off, the scan reports only its start event, and no finish comes even
        // after its 300 ms.
        module.scanBle(300, js);
        idle(300);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.bluetoothEnabled(js);
        assertEquals(asList("true", "{\"18\":\"蓝牙已开启\"}", "{\"19\":\"蓝牙已关闭\"}", "{\"2\":\"开始扫描\"}",
                "{\"20\":\"设备不支持蓝牙\"}"), js.values);
    }

    @Test
    public void startBluetoothAnswersTheUsersChoice() {
        module.startBluetooth(js);
        // The enable request uses request code 1, and the answer comes only through
        // onActivityResult: RESULT_OK gives "true" and RESULT_CANCELED gives "false".
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        module.onActivityResult(1, Activity.RESULT_OK, null);
        module.startBluetooth(js);
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(asList("true", "false"), js.values);
    }

    @Test
    public void printWritesItsLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer around the one call and restored before the
        // check.
        System.setOut(new PrintStream(printed));
        module.print("abc");
        System.setOut(out);
        assertTrue(printed.toString().contains("打印的数据：abc"));
    }

    @Test
    public void weChatCallbacksOpenAndClose() {
        for (Class<? extends Activity> type : asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent intent = new Intent().setClassName("com.drareZo.benben", type.getName());
            // The class must resolve by name in the app's package, that is, be declared in the
            // manifest.
            assertEquals(type.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            Activity opened = Robolectric.buildActivity(type, intent).setup().get();
            // Opened as WeChat would open it, each activity finishes at once with RESULT_CANCELED.
            assertTrue(opened.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(opened).getResultCode());
        }
    }
}
