/*
 * Device queries: a manufacturer match, the screen width in pixels, and whether a camera flash
 * exists.
 */
package com.plugin.video.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

	/** 中兴手机 */
	public static boolean isZte() {
		// Lowercases with a fixed locale so the match does not depend on the device language.
		return Build.MANUFACTURER.toLowerCase(Locale.US).contains("zte");
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 是否有闪光灯 */
	public static boolean isSupportCameraLedFlash(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
}
