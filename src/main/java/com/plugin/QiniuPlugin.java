/*
 * Uploads a local file to cloud storage for the web page and reports back to the page's callback
 * id. upload reads the callback id, file path, key prefix and upload token from the argument
 * array, builds a storage key and hands the file to an UploadManager. A progress handler sends
 * progress results at most every 500 ms, and a completion handler sends one final ok or error
 * result. Errors thrown while the upload is being set up produce an error result straight away.
 */
package com.plugin;

import android.util.Log;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiniuPlugin extends StandardFeature{
	
	private IWebview mWebview;
	private String mCallbackID;

	public void upload(IWebview pWebview, JSONArray array) throws JSONException {
		// Key names for toJSONObject: each two-value result array becomes an object {code: ...,
		// value: ...}.
		final JSONArray jsonArray = new JSONArray();
		jsonArray.put("code");
		jsonArray.put("value");

		try {
			this.mWebview = pWebview;
			mCallbackID = array.optString(0);
			// Each upload answers its own webview and callback id, even when another one starts
			// before it completes.
			final IWebview webview = mWebview;
			final String callbackID = mCallbackID;
			// Files above the 512 KB put threshold are sent in 256 KB chunks; connection and
			// response timeouts are 10 and 60.
			Configuration config = new Configuration.Builder().chunkSize(256 * 1024).putThreshhold(512 * 1024)
					.connectTimeout(10).responseTimeout(60).zone(Zone.zone0).build();
			UploadManager uploadManager = new UploadManager(config);

			String filePath = array.optString(1);
			// Example: prefix "video" and path "/a/b.mp4" give "video/<current millis>.mp4". A
			// path with no dot makes lastIndexOf return -1, so substring throws and the catch
			// below reports the error.
			String key = array.optString(2) + "/" + System.currentTimeMillis() + filePath.substring(filePath.lastIndexOf("."));
			String uploadToken = array.optString(3);

			uploadManager.put(filePath, key, uploadToken, new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject res) {
					try {
						JSONArray newArray = new JSONArray();
						// Only status 200 counts as success, with the stored key as the value; any
						// other status reports info.error.
						if (info.statusCode == 200) {
							newArray.put("ok");
							newArray.put(key);

							JSUtil.execCallback(webview, callbackID, newArray.toJSONObject(jsonArray), JSUtil.OK,
									false);
						} else {
							newArray.put("error");
							newArray.put(info.error);

							JSUtil.execCallback(webview, callbackID, newArray.toJSONObject(jsonArray), JSUtil.ERROR,
									false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.i("tag", "ok");
				}
			}, new UploadOptions(null, null, false, new UpProgressHandler() {
				// Set when the handler is created, so no progress is sent during the first 500 ms.
				long lasttime = System.currentTimeMillis();

				@Override
				public void progress(String key, double percent) {
					// 进度回调最多每500毫秒一次
					if (System.currentTimeMillis() - lasttime > 500) {
						lasttime = System.currentTimeMillis();
						JSONArray newArray = new JSONArray();
						newArray.put("progress");
						newArray.put(String.valueOf(percent));

						try {
							// Passes true where the final results pass false, so this callback id
							// can still receive the results that follow.
							JSUtil.execCallback(webview, callbackID, newArray.toJSONObject(jsonArray), JSUtil.OK,
									true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i("tag", String.valueOf(percent));
					}
				}
			}, null));

		} catch (Exception e) {
			e.printStackTrace();
			JSONArray newArray = new JSONArray();
			newArray.put("error");
			newArray.put(e.getMessage());

			// Uses the fields set at the top of the try block, which optString fills without
			// throwing.
			JSUtil.execCallback(mWebview, mCallbackID, newArray.toJSONObject(jsonArray), JSUtil.ERROR, false);
		}
	}
}
