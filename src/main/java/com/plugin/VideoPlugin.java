/*
 * Receives the page's recording request, stores its arguments in static fields and opens
 * MediaRecorderActivity, which reads those fields and later answers the callback id at index 0
 * through the stored webview.
 */
package com.plugin;

import android.content.Intent;

import com.g.yunper_teacher.R;
import com.plugin.video.activity.MediaRecorderActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlugin extends StandardFeature {

	public static	int mMaxCaptureTime;
	public static	int mMinCapturnTime;
	public static	int mCodeRote;
	public static	JSONArray mArray;
	public static	int mDefaultCamera = 1;
	public static	IWebview mWebview;

	public void recordVideo(IWebview pWebview, JSONArray array) throws JSONException {
		mArray = array;
		mWebview = pWebview;
		// Indices 1 and 2 are the maximum and minimum recording seconds; text that is not a number
		// throws NumberFormatException.
		mMaxCaptureTime = Integer.valueOf(array.optString(1));
		mMinCapturnTime = Integer.valueOf(array.optString(2));
		int lv = Integer.valueOf(array.optString(3));
		// Index 3 picks an entry of the coder_rote resource array; an index outside that array
		// throws.
		String[] rote = mApplicationContext.getResources().getStringArray(R.array.coder_rote);
		mCodeRote = Integer.valueOf(rote[lv]);
		
		Intent intent = new Intent(mApplicationContext, MediaRecorderActivity.class);
		// Required because the activity is started from the application context, not from another
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mApplicationContext.startActivity(intent);
	}

}
