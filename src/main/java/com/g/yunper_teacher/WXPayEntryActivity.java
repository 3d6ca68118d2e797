/*
 * Adds no code of its own; every behavior comes from the inherited AbsWXPayCallbackActivity.
 */
package com.g.yunper_teacher;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
