/*
 * Records camera video with sound to yunper.mp4 in the shared output folder through the platform
 * MediaRecorder, using the camera opened by the base class. Only one recorder exists at a time,
 * and mMediaRecorder is null whenever none is running.
 */
package com.plugin.video.helper;

import android.media.MediaRecorder;
import android.util.Log;

import com.plugin.VideoPlugin;

import java.io.IOException;

/**
 * 使用系统 MediaRecorder 录制 mp4，码率取 VideoPlugin.mCodeRote。
 */
public class MediaRecorderSystem extends MediaRecorderBase {

	private MediaRecorder mMediaRecorder;

	@Override
	public void startRecord() {
		if (!mPrepared) {
			prepare();
		}
		if (camera == null || mMediaRecorder != null) {
			return;
		}
		// The camera must be unlocked before MediaRecorder can take it; stopRecord locks it again.
		camera.unlock();
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(camera);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setVideoSize(640, 480);
		mMediaRecorder.setVideoFrameRate(30);
		mMediaRecorder.setVideoEncodingBitRate(VideoPlugin.mCodeRote);
		mMediaRecorder.setOrientationHint(isFrontCamera() ? 270 : 90);
		mMediaRecorder.setOutputFile(getOutputPath() + "yunper.mp4");
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e("MediaRecorderSystem", "startRecord", e);
			// A failed start is cleaned up the same way as a stop, so the camera is locked again.
			stopRecord();
		}
	}

	@Override
	public void stopRecord() {
		if (mMediaRecorder == null) {
			return;
		}
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止时没有数据，stop 会抛出异常
			Log.e("MediaRecorderSystem", "stopRecord", e);
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
		camera.lock();
	}
}
