/*
 * Plays the uni-app host for the tests. start reads the plug-in config from the app's assets, runs
 * its hook class and builds the module over an activity, and Js records each value the module
 * sends back. idle moves the main Looper's clock, where BleManager's timeouts, retries and packet
 * intervals wait, and event pulls one event's payload out of a recorded value. run calls the
 * module's JS methods in a usable order (checks, init, scan, connect, operations, then the
 * disconnect paths) and prints what each callback receives.
 */
package com.fenlerix.uniplugin_fastble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example: it does the uni-app host's part, which can't be had here, and no more, then
 * calls the module as a JS page would. Run: mvn -q test -Dtest=UniAppHost
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final Gson GSON = new Gson();

    /** A JS callback: each value, as Gson JSON, is kept and printed with the method's name. */
    static class Js implements JSCallback {
        final String method;
        /**
         * Every value in arrival order, including those sent after the callback closed.
         */
        final List<String> values = new ArrayList<>();
        /** Values JS got before invoke closed the callback; the host drops later ones. */
        int closedAfter = -1;

        Js(String method) {
            this.method = method;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            // Only the first invoke sets closedAfter, to the count that includes its own value.
            // Later values are still kept and only printed as dropped.
            closedAfter = closedAfter < 0 ? values.size() : closedAfter;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(GSON.toJson(data));
            System.out.println(method + (closedAfter < 0 ? " <- " : " <- (dropped, closed) ") + values.get(values.size() - 1));
        }
    }

    /** App start as the host does it, from dcloud_uniplugins.json: the hook, then the module over the activity. */
    static FastBleWXModule start(Activity activity) throws Exception {
        Application app = activity.getApplication();
        // The first nativePlugins entry. Its hooksClass must be an AppHookProxy, and its first
        // plugin class must be the module.
        JsonObject plugins = JsonParser.parseReader(new InputStreamReader(app.getAssets().open("dcloud_uniplugins.json")))
                .getAsJsonObject().getAsJsonArray("nativePlugins").get(0).getAsJsonObject();
        ((AppHookProxy) Class.forName(plugins.get("hooksClass").getAsString()).newInstance()).onCreate(app);
        WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule) Class.forName(plugins
                .getAsJsonArray("plugins").get(0).getAsJsonObject().get("class").getAsString()).newInstance();
        // The module gets a WXSDKInstance over the activity before any JS call is made on it.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return (FastBleWXModule) module;
    }

    /** A synchronous JS call: the host returns the value only where uiThread is false. */
    static Object callSync(Object module, String name) throws Exception {
        Method method = module.getClass().getMethod(name);
        // getMethod finds only a public method with no parameters. A uiThread method gives null,
        // since the host gives JS no value back from it.
        return method.getAnnotation(JSMethod.class).uiThread() ? null : method.invoke(module);
    }

    static void idle(long ms) {
        // Runs the main Looper's tasks that fall due within ms and moves its clock on, so a delay
        // of exactly ms runs and one of ms + 1 does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The JSON string that JS got under an event's code. */
    static String event(Js js, int index, String code) {
        // A payload that is itself JSON text comes back unescaped: for {"10":"{\"code\":102}"}
        // this gives {"code":102}.
        return JsonParser.parseString(js.values.get(index)).getAsJsonObject().get(code).getAsString();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Peripheral peripheral = new Peripheral(activity.getApplication());
        FastBleWXModule module = start(activity);
        String mac = Peripheral.MAC, service = Peripheral.SERVICE, characteristic = Peripheral.CHARACTERISTIC;

        module.bluetoothEnabled(new Js("bluetoothEnabled"));
        module.gpsEnabled(new Js("gpsEnabled"));
        System.out.println("isSupprotBluetoothLe -> " + callSync(module, "isSupprotBluetoothLe"));
        module.print("hello from JS");
        module.startBluetooth(new Js("startBluetooth"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("startBluetooth asked for " + request.intent.getAction() + "; the user allows it");
        module.onActivityResult(request.requestCode, Activity.RESULT_OK, null);

        module.initBle(1, 1000, 5000, 3000, 2000);
        Js scan = new Js("scanBle");
        module.scanBle(2000, scan);
        // Lets the 2000 ms scan finish, so the scan callback holds the device event at index 1.
        idle(2000);

        module.connectBle(mac, new Js("connectBle"));
        module.startNotify(mac, service, characteristic, new Js("startNotify"));
        peripheral.send(new byte[]{1, 2, 3});
        // Split into 20 and 5 bytes. The second packet waits for the first one's confirmation and
        // then 10 ms, which the idle(100) below covers.
        module.writeData(mac, service, characteristic, "000102030405060708090a0b0c0d0e0f101112131415161718",
                true, true, 10, new Js("writeData"));
        idle(100);
        peripheral.characteristic.setValue(new byte[]{0x42});
        module.readData(mac, service, characteristic, new Js("readData"));
        module.readRssi(mac, new Js("readRssi"));
        module.requestConnectionPriority(mac, new Js("requestConnectionPriority"), 3);
        module.stopNotify(mac, service, characteristic);
        // Sent after stopNotify, so it is not forwarded.
        peripheral.send(new byte[]{4});
        module.disconnectBleDevice(mac);

        // Reconnects with the device JSON the scan reported, the same text JS would pass.
        module.connectBleByBleDevice(event(scan, 1, "3"), new Js("connectBleByBleDevice"));
        module.disconnectAllDevice();
        module.connectBle(mac, new Js("connectBle"));
        // bleDestroy runs with a connection still open, so that drop is reported too.
        module.bleDestroy();

        for (String name : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
            Intent intent = new Intent().setClassName("com.drareZo.benben", "com.drareZo.benben.wxapi." + name);
            String resolved = activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            // Built from the class name the manifest resolves to, with the same intent, as WeChat
            // would start it.
            Activity opened = Robolectric.buildActivity(Class.forName(resolved).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println(resolved + " opened by WeChat: finishing " + opened.isFinishing()
                    + ", result code " + shadowOf(opened).getResultCode());
        }
    }
}
