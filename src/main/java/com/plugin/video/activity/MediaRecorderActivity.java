/*
 * Records a video for the web page and returns its path, thumbnail path and duration through the
 * callback id in VideoPlugin.mArray. It depends on VideoPlugin.recordVideo having filled the
 * static limits and webview before launch. mRecordStatus moves from 0 to 1 when start is pressed
 * and to 2 when recording is stopped, and resetRecord brings it back to 0. mHandler drives a 3-2-1
 * countdown, starts the recorder, then ticks once a second until the maximum time finishes the
 * recording. Importing a gallery video is another way to finish.
 */
package com.plugin.video.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.g.yunper_teacher.R;
import com.plugin.VideoPlugin;
import com.plugin.video.VcamerApplication;
import com.plugin.video.helper.MediaRecorderBase;
import com.plugin.video.helper.MediaRecorderSystem;
import com.plugin.video.util.ConvertToUtils;
import com.plugin.video.util.DeviceUtils;
import com.plugin.video.util.FileUtils;
import com.plugin.video.view.ProgressView;
import com.plugin.video.view.TimerView;
import com.yixia.camera.util.StringUtils;

import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 视频录制界面
 */
public class MediaRecorderActivity extends Activity implements View.OnClickListener {
	/**
	 * Created in initMediaRecorder; onPause stops and releases it.
	 */
	private MediaRecorderSystem mMediaRecorder;

	private SurfaceView mSurfaceView;
	private ImageView mFinishRecordImageView;
	private ImageView mImgStartOrPauseImageView;
	private ImageView mBackImageView;
	private CheckBox mCameraFlashButton;
	private CheckBox mCameraToogleButton;
	private ProgressView mProgressView;
	private TimerView mTimeElapsedTimerView;
	private TimerView mTimeLeftTimeView;
	private TextView mCountDownTextView;
	private ImageView mImportRecordImageView;

	/**
	 * Checked before the release in onPause and cleared after it.
	 */
	private volatile boolean mReleased;
	private SoundPool mSoundPool;
	/**
	 * Index 0 is the tone played on start, index 1 the tone played when maximum time ends the
	 * recording.
	 */
	private int[] mSoundMenu;
	/** 录制状态，0初始，1录制中，2已停止 **/
	public int mRecordStatus = 0;
	/**
	 * Whole seconds recorded, counted by MESSAGE_TIMER; it is compared with the minimum and
	 * maximum times and reported as the duration.
	 */
	public int mTimeElapsed;
	/** 导入视频请求码 */
	public static final int REQUEST_CODE_IMPORT_VIDEO = 998;

	private static final int MESSAGE_STARTRECORD = 1;

	private static final int MESSAGE_FINISHRECORD = 2;

	private static final int MESSAGE_TIMER = 9;

	/**
	 * The countdown chain runs 33, 32, 31 and then MESSAGE_STARTRECORD, one second apart.
	 */
	private static final int MESSAGE_COWNDOWN_1 = 31;

	private static final int MESSAGE_COWNDOWN_2 = 32;

	private static final int MESSAGE_COWNDOWN_3 = 33;

	/**
	 * Toggled by onResume: the first resume sets it and the next one closes the screen, for
	 * example on returning from the import chooser.
	 */
	private boolean finishTag;// 重走一个流程结束

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView in loadViews, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The order matters: initSurfaceView needs the views from loadViews, and initMediaRecorder
		// needs the surface holder and buttons.
		loadViews();
		initSurfaceView();
		initMediaRecorder();
	}

	private void loadViews() {

		setContentView(R.layout.plugin_media_recorder);
		this.mSurfaceView = findViewById(R.id.record_preview);
		this.mCameraToogleButton = findViewById(R.id.record_camera_switcher);
		this.mProgressView = findViewById(R.id.record_progress);
		this.mCameraFlashButton = findViewById(R.id.record_camera_led);
		this.mImgStartOrPauseImageView = findViewById(R.id.img_start);
		this.mFinishRecordImageView = findViewById(R.id.img_finish);
		this.mBackImageView = findViewById(R.id.title_left);
		this.mTimeElapsedTimerView = findViewById(R.id.title_text);
		this.mTimeLeftTimeView = findViewById(R.id.time);
		this.mImportRecordImageView = findViewById(R.id.record_import);
		this.mCountDownTextView = findViewById(R.id.timer_text);

		mProgressView.setVisibility(View.INVISIBLE);
		// The progress range is measured in seconds, matching the mTimeElapsed values passed to
		// setProgress.
		mProgressView.setMax(VideoPlugin.mMaxCaptureTime);

		mBackImageView.setOnClickListener(this);
		mImgStartOrPauseImageView.setOnClickListener(this);
		mFinishRecordImageView.setOnClickListener(this);
		mImportRecordImageView.setOnClickListener(this);
		try {
			mTimeLeftTimeView.setText(ConvertToUtils.getTextTime(VideoPlugin.mMaxCaptureTime));
		} catch (OutOfMemoryError e) {
			Log.e("MediaRecorderActivity",e.getMessage()+"");
		}
		
		Toast.makeText(VcamerApplication.getContext(), "拍摄过程中,请勿关闭屏幕",Toast.LENGTH_LONG).show();
	}

	/** 调整显示视频比例 3:4 */
	private void initSurfaceView() {
		int width = DeviceUtils.getScreenWidth(this);
		// Sets the preview to a 3:4 shape; a 1080-pixel-wide screen gives a height of 1440.
		int height = width * 4 / 3;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.mSurfaceView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		this.mSurfaceView.setLayoutParams(lp);
	}

	@SuppressLint("InlinedApi")
	private void initMediaRecorder() {
		mSoundMenu = new int[2];
		// Two streams at most, on the system stream, with quality argument 5.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		mSoundMenu[0] = mSoundPool.load(this, R.raw.tip, 1);
		mSoundMenu[1] = mSoundPool.load(this, R.raw.ding, 1);

		mMediaRecorder = new MediaRecorderSystem();

		if (MediaRecorderBase.isSupportFrontCamera()) {
			mCameraToogleButton.setOnClickListener(this);
			mMediaRecorder.setCameraModel(VideoPlugin.mDefaultCamera);
			// The camera starts in VideoPlugin.mDefaultCamera mode; the flash button is hidden for
			// the front camera.
			mCameraFlashButton.setVisibility(mMediaRecorder.isFrontCamera() ? View.INVISIBLE : View.VISIBLE);
		} else {
			mCameraToogleButton.setVisibility(View.INVISIBLE);
		}

		if (DeviceUtils.isSupportCameraLedFlash(getPackageManager())) {
			mCameraFlashButton.setOnClickListener(this);
		} else {
			// GONE, unlike the INVISIBLE used elsewhere, also removes the button's space from the
			// layout.
			mCameraFlashButton.setVisibility(View.GONE);
		}

		File f = new File(MediaRecorderBase.getOutputPath());
		// Creates the output directory when FileUtils.checkFile returns false, before prepare is
		// called.
		if (!FileUtils.checkFile(f)) {
			f.mkdirs();
		}
		// The holder has to be set before prepare.
		mMediaRecorder.setSurfaceHolder(mSurfaceView.getHolder());
		mMediaRecorder.prepare();
	}

	private void startRecord() {
		// The status becomes 1 when the countdown begins, so during the countdown start shows the
		// minimum-time toast and back asks for confirmation.
		mRecordStatus = 1;
		mCountDownTextView.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(MESSAGE_COWNDOWN_3);
		mImportRecordImageView.setVisibility(View.INVISIBLE);
		mCameraToogleButton.setVisibility(View.INVISIBLE);
		mSoundPool.play(mSoundMenu[0], 1, 1, 0, 0, 1);
	}

	private void stopRecord() {
		if (mMediaRecorder != null) {
			mMediaRecorder.stopRecord();
			// Marks the recorder as unprepared once it has stopped.
			MediaRecorderBase.setPrepared(false);
		}
	}

	private void resetRecord() {
		mProgressView.setVisibility(View.INVISIBLE);
		mTimeLeftTimeView.setTime(2, VideoPlugin.mMaxCaptureTime, 0);
		mTimeElapsedTimerView.setTime(1, VideoPlugin.mMaxCaptureTime, 0);
		mFinishRecordImageView.setVisibility(View.INVISIBLE);
		mImgStartOrPauseImageView.setImageResource(R.drawable.plugin_icon_start);
		mRecordStatus = 0;
		mTimeElapsed = 0;
		// Stops the recorder after the views and counters are cleared.
		stopRecord();
	}

	/**
	 * Created without a Looper argument while the activity is being built, so messages are handled
	 * on the main thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_STARTRECORD:
				mProgressView.setVisibility(View.VISIBLE);
				mCountDownTextView.setVisibility(View.GONE);
				mImgStartOrPauseImageView.setVisibility(View.VISIBLE);
				mImgStartOrPauseImageView.setImageResource(R.drawable.plugin_icon_pause);
				// The recorder starts only now, after the countdown, with the elapsed time still
				// 0.
				mMediaRecorder.startRecord();
				mTimeElapsedTimerView.setTime(1, VideoPlugin.mMaxCaptureTime, mTimeElapsed);
				mTimeLeftTimeView.setTime(2, VideoPlugin.mMaxCaptureTime, mTimeElapsed);
				// The first tick comes one second after recording starts.
				mHandler.sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
				break;
			case MESSAGE_FINISHRECORD:
				// Auto-finish at max time: report the fixed output file with duration 0, which
				// means use mTimeElapsed. The mp4 is complete, and its thumbnail readable, once stopped.
				stopRecord();
				recordComplete(MediaRecorderBase.getOutputPath()+"yunper.mp4",MediaRecorderBase.getOutputPath()+"yunper.png",0);
				// Runs after recordComplete, which has already read mTimeElapsed before it is
				// reset to 0.
				resetRecord();
				if (mSoundPool != null) {
					mSoundPool.play(mSoundMenu[1], 1, 1, 0, 0, 1);// 提示音
				}
				finish();
				break;
			case MESSAGE_TIMER:
				// Ticks are ignored unless recording, so a manual stop (status 2) ends the chain.
				// With a maximum of 10, the tenth tick sends MESSAGE_FINISHRECORD in place of
				// another tick.
				if (mRecordStatus == 1) {
					mTimeElapsed++;
					mProgressView.setProgress(mTimeElapsed);
					mTimeElapsedTimerView.setTime(1, VideoPlugin.mMaxCaptureTime, mTimeElapsed);
					mTimeLeftTimeView.setTime(2, VideoPlugin.mMaxCaptureTime, mTimeElapsed);

					if (mTimeElapsed < VideoPlugin.mMaxCaptureTime)
						mHandler.sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
					else
						mHandler.sendEmptyMessage(MESSAGE_FINISHRECORD);
				}
				break;

			case MESSAGE_COWNDOWN_1:
				mCountDownTextView.setText("1");
				mHandler.sendEmptyMessageDelayed(MESSAGE_STARTRECORD, 1000);
				break;
			case MESSAGE_COWNDOWN_2:
				mCountDownTextView.setText("2");
				mHandler.sendEmptyMessageDelayed(MESSAGE_COWNDOWN_1, 1000);
				break;
			case MESSAGE_COWNDOWN_3:
				mCountDownTextView.setText("3");
				mHandler.sendEmptyMessageDelayed(MESSAGE_COWNDOWN_2, 1000);
				break;
			}
		}

	};

	/**
	 * 录制完成调用返回P页面
	 * @param path 生成的mp4地址
	 * @param duration 视频时长 ，0表示使用已录制时长
	 */
	private void recordComplete(String path,String pngpath,int duration) {
		// Key names for the result object {path, thumb, duration}.
		final JSONArray jsonArray = new JSONArray();
		jsonArray.put("path");
		jsonArray.put("thumb");
		jsonArray.put("duration");
		
		 // Builds a 480 by 480 thumbnail from the video. saveBitmap is not given pngpath, which is
		 // reported as it was passed in.
		 Bitmap bitmap = FileUtils.createVideoThumbnail(path,480,480);
		 if(bitmap != null){
			 try {
				FileUtils.saveBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		
		JSONArray newArray = new JSONArray();
		newArray.put(path);
		newArray.put(pngpath);
		// Example: a duration of 0 with mTimeElapsed at 7 reports 7.
		if(duration == 0){
			newArray.put(mTimeElapsed);
		}else{
			newArray.put(duration);
		}
	
		try {
			// Answers the id at index 0 of the array passed to recordVideo, as a final OK result.
			JSUtil.execCallback(VideoPlugin.mWebview, VideoPlugin.mArray.optString(0), newArray.toJSONObject(jsonArray), JSUtil.OK,
					false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// The title back button follows the same confirmation path as the system back key.
			onBackPressed();
			break;
		case R.id.record_camera_led:
			mMediaRecorder.toggleFlashMode();
			break;
		case R.id.record_camera_switcher:
			mMediaRecorder.switchCamera();
			// The flash button is shown only when the back camera is active.
			mCameraFlashButton.setVisibility(mMediaRecorder.isFrontCamera() ? View.INVISIBLE
					: View.VISIBLE);
			break;
		case R.id.record_import:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("video/*");
			// The chosen video comes back in onActivityResult with this request code.
			startActivityForResult(Intent.createChooser(intent, getString(R.string.record_camera_import_video_choose)),REQUEST_CODE_IMPORT_VIDEO);
			break;
		case R.id.img_start:
			if (mRecordStatus == 0) {
				startRecord();
			} else if (mRecordStatus == 1) {
				// Stopping needs the minimum time; with a minimum of 3 and 2 seconds elapsed, only
				// the toast is shown.
				if (mTimeElapsed >= VideoPlugin.mMinCapturnTime) {
					stopRecord();
					mFinishRecordImageView.setVisibility(View.VISIBLE);
					mImgStartOrPauseImageView.setImageResource(R.drawable.plugin_icon_reset);
					mRecordStatus = 2;
				} else {
					Toast.makeText(VcamerApplication.getContext(), "录制时间不能低于" + VideoPlugin.mMinCapturnTime + "秒",Toast.LENGTH_SHORT).show();
				}
			} else if (mRecordStatus == 2) {
				// The negative button resets for a new recording; the positive button just closes
				// the dialog.
				new AlertDialog.Builder(this)
						.setTitle(R.string.hint)
						.setMessage(
								R.string.record_camera_exit_dialog_message)
						.setNegativeButton(
								R.string.record_camera_cancel_dialog_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										resetRecord();
									}
								})
						.setPositiveButton(
								R.string.record_camera_cancel_dialog_no, null)
						.setCancelable(false).show();
			}
			break;
		case R.id.img_finish:
			// The finish button is shown only after a stop, so this reports the stopped recording
			// with its counted seconds.
			recordComplete(MediaRecorderBase.getOutputPath()+"yunper.mp4",MediaRecorderBase.getOutputPath()+"yunper.png",0);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser or empty result changes nothing.
		if (resultCode == RESULT_OK && null != data) {
			Uri uri = data.getData();
			if (uri != null) {
				String column = null;
				String durationColumn = null;
				switch (requestCode) {
				case REQUEST_CODE_IMPORT_VIDEO:
					// The DATA column gives the file path, and DURATION gives the length in
					// milliseconds.
					column = MediaStore.Video.Media.DATA;
					durationColumn = MediaStore.Video.Media.DURATION;
					break;
				}

				Cursor cursor = null;
				try {
					// Other request codes leave the column null, so nothing is queried.
					if (StringUtils.isNotEmpty(column)) {
						cursor = getContentResolver().query(uri, new String[] { column, durationColumn }, null, null, null);
						if (cursor != null && cursor.moveToNext()) {
							String path = cursor.getString(0);
							// A non-numeric or missing duration throws here and ends in the
							// failure toast.
							int duration = Integer.valueOf(cursor.getString(1));
							File videoFile = new File(path);
							// The limit is 25 × 1024 × 1024 = 26214400 bytes.
							if (videoFile.length() < 25 * 1024 * 1024) { // 上传的文件不能超出指定大小
								// Milliseconds become whole seconds: 12500 gives 12. Anything
								// under 1000 gives 0, which makes recordComplete report
								// mTimeElapsed.
								recordComplete(path,MediaRecorderBase.getOutputPath()+"yunper.png",duration/1000);
								finish();
							} else {
								Toast.makeText(this, "上传的视频不能超过25M", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(this, "读取视频失败", Toast.LENGTH_SHORT).show();
				} finally {
					if (cursor != null) {
						// The cursor is closed on success and on failure.
						cursor.close();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Once recording has begun or stopped, leaving needs confirmation and deletes yunper.mp4
		// from the output path.
		if (mRecordStatus != 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.hint)
					.setMessage(R.string.record_camera_exit_dialog_message)
					.setNegativeButton(
							R.string.record_camera_cancel_dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									stopRecord();
									mRecordStatus = 0;
									FileUtils.deleteFile(MediaRecorderBase.getOutputPath()
											+ "yunper.mp4");

									MediaRecorderActivity.this.finish();
								}
							})
					.setPositiveButton(R.string.record_camera_cancel_dialog_no,
							null).setCancelable(false).show();
		} else {
			MediaRecorderActivity.this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishTag) {
			// Reached on any resume after the first, including a return from the import chooser.
			finish();
			finishTag = false;
		} else {
			finishTag = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The recorder is stopped and released on every pause, with the countdown and timer
		// messages; recording cannot survive leaving the screen, which closes on its next resume.
		mHandler.removeCallbacksAndMessages(null);
		stopRecord();

		if (!mReleased && mMediaRecorder != null) {
			mMediaRecorder.release();
		}
		mReleased = false;
	}

	@Override
	protected void onDestroy() {
		mSoundPool.release();
		// Cleared after release; the auto-finish path checks for null before playing a tone.
		mSoundPool = null;
		super.onDestroy();
	}

}
