package io.dcloud.common.DHInterface;

import org.json.JSONObject;

/**
 * Stand-in for the host's web view: the page that called a plug-in, which receives its callbacks.
 */
public interface IWebview {
	void onCallback(String callbackId, JSONObject result, int status, boolean keepCallback);
}
