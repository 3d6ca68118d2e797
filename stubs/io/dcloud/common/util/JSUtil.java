package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Stand-in for the host's callback helper: hands a plug-in's result to the web view that called it.
 */
public class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 2;

	public static void execCallback(IWebview webview, String callbackId, JSONObject result, int status,
			boolean keepCallback) {
		webview.onCallback(callbackId, result, status, keepCallback);
	}
}
