/*
 * Exposes DCloud's WeChat payment callback activity under the wxapi path WeChat uses.
 */
package com.drareZo.benben.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
