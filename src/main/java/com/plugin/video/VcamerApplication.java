/*
 * Sets the shared recording output directory to DCIM/Camera/yunper/ when the application starts,
 * and keeps the instance for getContext.
 */
package com.plugin.video;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.plugin.video.helper.MediaRecorderBase;
import com.plugin.video.util.DeviceUtils;

import java.io.File;

public class VcamerApplication extends Application {

	private static VcamerApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;

		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		// On devices where isZte() is true and DCIM is missing, "/sdcard/" in the path is replaced
		// by "/sdcard-ext/".
		if (DeviceUtils.isZte()) {// 中兴设置特殊处理
			if (dcim.exists()) {
				MediaRecorderBase.setOutputPath(dcim + "/Camera/yunper/");
			} else {
				MediaRecorderBase.setOutputPath(dcim.getPath().replace("/sdcard/", "/sdcard-ext/") + "/Camera/yunper/");
			}
		} else {
			MediaRecorderBase.setOutputPath(dcim + "/Camera/yunper/");
		}
	}

	/**
	 * 获取全局的context对象.
	 */
	public static Context getContext() {
		// Returns null until onCreate has run.
		return application;
	}
}
