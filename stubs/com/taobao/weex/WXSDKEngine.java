package com.taobao.weex;

import android.content.Intent;

/** Stand-in for the uni-app host's Weex engine, which can't be had here: the module base only. */
public class WXSDKEngine {
    public abstract static class DestroyableModule {
        /** Set by the host when it creates the module. */
        public WXSDKInstance mWXSDKInstance;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public abstract void destroy();
    }
}
