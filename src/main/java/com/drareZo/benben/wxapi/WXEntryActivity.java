/*
 * Exposes DCloud's WeChat OAuth callback activity under the wxapi path WeChat uses.
 */
package com.drareZo.benben.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
