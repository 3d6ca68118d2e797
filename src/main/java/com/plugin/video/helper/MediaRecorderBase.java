/*
 * Base for camera preview and recording: it opens the camera whose facing matches mCameraId, turns
 * its display by 90 degrees, and starts the preview once the SurfaceHolder callback reports a
 * surface. prepare and surfaceCreated can arrive in either order, and whichever comes second
 * starts the preview. Subclasses supply startRecord and stopRecord, and release and switchCamera
 * both call stopRecord before they give up the camera. The output folder and the prepared flag are
 * static, so every instance shares them.
 */
package com.plugin.video.helper;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 摄像头预览与录制的基类：打开摄像头，在界面上预览，切换摄像头与闪光灯。
 */
public abstract class MediaRecorderBase implements SurfaceHolder.Callback {

	/** 输出目录，以 / 结尾 */
	private static String mOutputPath;
	/** 摄像头已打开并开始预览 */
	protected static boolean mPrepared;

	protected Camera camera;
	protected SurfaceHolder mSurfaceHolder;
	protected int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private boolean mSurfaceCreated;

	public static void setOutputPath(String path) {
		mOutputPath = path;
	}

	public static String getOutputPath() {
		return mOutputPath;
	}

	public static void setPrepared(boolean prepared) {
		mPrepared = prepared;
	}

	public static boolean isSupportFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Scans every camera and stops at the first front-facing one; a device with none gives
		// false.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/** @param cameraModel Camera.CameraInfo.CAMERA_FACING_BACK 或 CAMERA_FACING_FRONT */
	public void setCameraModel(int cameraModel) {
		mCameraId = cameraModel;
	}

	public boolean isFrontCamera() {
		return mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		holder.addCallback(this);
	}

	/** 打开摄像头，界面已就绪时开始预览 */
	public void prepare() {
		if (camera == null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// mCameraId holds a facing value, not a camera index; the loop opens the first camera
			// with that facing and stops as soon as one is open.
			for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == mCameraId) {
					camera = Camera.open(i);
				}
			}
			if (camera == null) {
				// If no camera has that facing, nothing is opened and mPrepared keeps its old
				// value.
				return;
			}
			camera.setDisplayOrientation(90);
		}
		if (mSurfaceCreated) {
			try {
				camera.setPreviewDisplay(mSurfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e("MediaRecorderBase", "startPreview", e);
			}
		}
		mPrepared = true;
	}

	public abstract void startRecord();

	public abstract void stopRecord();

	/** 后置摄像头的闪光灯常亮与关闭之间切换 */
	public void toggleFlashMode() {
		if (camera != null && !isFrontCamera()) {
			Camera.Parameters parameters = camera.getParameters();
			// Any mode other than torch, including no mode reported, turns the torch on; torch
			// turns it off.
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
					? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		}
	}

	/** 前后摄像头互换，并重新预览 */
	public void switchCamera() {
		setCameraModel(isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
		release();
		prepare();
	}

	public void release() {
		// stopRecord runs first so that a running recording ends before its camera is released.
		stopRecord();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		mPrepared = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mSurfaceCreated = true;
		if (camera != null) {
			prepare();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	}
}
