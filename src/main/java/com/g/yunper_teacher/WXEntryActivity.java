/*
 * Adds no code of its own; every behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.g.yunper_teacher;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
