/*
 * Sets up the shared FastBle BleManager when the app process starts. It binds the manager to the
 * Application and applies default retry, timeout and scan rules, with logging off.
 * FastBleWXModule.initBle and scanBle can later override these rules on the same singleton.
 */
package com.fenlerix.uniplugin_fastble;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;

import io.dcloud.weex.AppHookProxy;

/**
 * HookProxy
 */
public class FastBleProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        System.out.println(" ================== 初始化");
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(3, 5000)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000)
                .initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(5000).build());
        System.out.println(" ================== 初始化结束");
    }
}
