/*
 * File helpers for the recorder's outputs: an existence check, a scaled thumbnail taken from a
 * video frame, saving that thumbnail as a PNG beside the video, and deletion.
 */
package com.plugin.video.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.plugin.video.helper.MediaRecorderBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static boolean checkFile(File f) {
		return f != null && f.exists();
	}

	/** 取视频第一帧，缩放裁剪为 width x height；读取失败返回 null */
	public static Bitmap createVideoThumbnail(String path, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime();
			// getFrameAtTime can give null when no frame decodes, and that case returns null
			// rather than passing null on to extractThumbnail.
			return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height);
		} catch (RuntimeException e) {
			Log.e("FileUtils", "createVideoThumbnail", e);
			return null;
		} finally {
			// A failure in release is only logged, because an exception thrown in finally would
			// replace the value being returned.
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				Log.e("FileUtils", "release", e);
			}
		}
	}

	/** 缩略图保存为输出目录下的 yunper.png */
	public static void saveBitmap(Bitmap bitmap) throws IOException {
		// try-with-resources closes the stream even if compress throws; each save overwrites the
		// same file, and the quality value has no effect on lossless PNG.
		try (FileOutputStream out = new FileOutputStream(MediaRecorderBase.getOutputPath() + "yunper.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
