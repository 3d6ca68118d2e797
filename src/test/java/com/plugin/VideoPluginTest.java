/*
 * Robolectric tests of the video plug-in's recording screen. Before each test a back camera with
 * id 0, a front camera with id 1 and a camera flash are registered. record() calls recordVideo the
 * way the host does, with a callback id, a maximum and a minimum in seconds. It then opens the
 * activity that was started and reports the preview surface as created, so the camera can preview.
 * Tests drive the screen with clicks and by advancing the main looper's clock. They read the
 * recorder and camera through reflection on the activity's mMediaRecorder field, and they read
 * results from one callback list.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.g.yunper_teacher.R;
import com.plugin.video.activity.MediaRecorderActivity;
import com.plugin.video.helper.MediaRecorderBase;
import com.plugin.video.view.ProgressView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {

	/** A content provider standing for the media store that the import chooser answers from. */
	public static class VideoProvider extends ContentProvider {
		/**
		 * The path that the next query returns; a test sets it before each chooser result it
		 * sends.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The row fills the requested columns in order: the path, then 12600, from which the
			// import test expects a duration of 12.
			cursor.addRow(new Object[] { path, "12600" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as an mp4 video.
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Every callback from the plug-in, in the order received; lastResult reads the last entry.
	 */
	private final List<Object[]> callbacks = new ArrayList<>();
	private final IWebview webview = (id, result, status, keep) -> callbacks.add(new Object[] { id, result, status, keep });
	private Application app;
	private ActivityController<MediaRecorderActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both facings plus a flash make the switch and flash controls visible; the flash test
		// clears them later to check the hidden case.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Calls the plug-in as the host does and opens the screen that it started, with its surface ready. */
	private MediaRecorderActivity record(String max, String min) throws Exception {
		VideoPlugin plugin = (VideoPlugin) HostExample.load("VideoPlugin");
		plugin.recordVideo(webview, new JSONArray(Arrays.asList("cb1", max, min, "1")));
		// recordVideo starts the screen instead of answering at once, and this takes that intent
		// off the application's queue.
		Intent started = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(MediaRecorderActivity.class, started).setup();
		MediaRecorderActivity activity = controller.get();
		SurfaceView preview = activity.findViewById(R.id.record_preview);
		// The fake holder never reports a surface by itself, so each callback registered on it is
		// told the surface exists, and this starts the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return activity;
	}

	private static void click(MediaRecorderActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's one-second messages run; each comes a frame late, as on a device. */
	private static void seconds(long seconds) {
		// idleFor runs everything due up to that moment; for example, seconds(3) advances the
		// clock by 3200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 200));
	}

	private static String text(MediaRecorderActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object recorder(MediaRecorderActivity activity) {
		// Two reflection steps: the activity's mMediaRecorder field holds the recorder helper, and
		// the helper's own mMediaRecorder field is read from it. The camera helper below reads the
		// helper's camera field in the same way.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMediaRecorder"), "mMediaRecorder");
	}

	private static Camera camera(MediaRecorderActivity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMediaRecorder"), "camera");
	}

	private JSONObject lastResult() {
		// The last callback must be for cb1, with status OK, and final, meaning keep is false.
		Object[] last = callbacks.get(callbacks.size() - 1);
		assertEquals("cb1", last[0]);
		assertEquals(JSUtil.OK, last[2]);
		assertEquals(false, last[3]);
		return (JSONObject) last[1];
	}

	private static void confirm(int button) {
		// Clicks a button of the most recent dialog, which must be showing, then runs whatever the
		// click posted.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsATakeAndReportsItWithAThumbnail() throws Exception {
		MediaRecorderActivity activity = record("10", "3");
		String out = MediaRecorderBase.getOutputPath();
		// After recordVideo the static bit rate is 1500000, and the recorder is checked below to
		// receive the same value.
		assertEquals(1500000, VideoPlugin.mCodeRote);
		// Before recording, the remaining-time text shows the full maximum of 10 seconds.
		assertEquals("00:10", text(activity, R.id.time));
		View preview = activity.findViewById(R.id.record_preview);
		// The preview height is its width times 4/3, the shape of a 640 by 480 frame turned by 90
		// degrees.
		assertEquals(preview.getLayoutParams().width * 4 / 3, preview.getLayoutParams().height);

		click(activity, R.id.img_start);
		// The first press starts a countdown from 3 instead of recording at once.
		assertEquals("3", text(activity, R.id.timer_text));
		// After 3200 ms the countdown is over and the recorder is recording into yunper.mp4 in the
		// output folder.
		seconds(3);
		MediaRecorder mediaRecorder = (MediaRecorder) recorder(activity);
		ShadowMediaRecorder shadowRecorder = shadowOf(mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		assertEquals(out + "yunper.mp4", shadowRecorder.getOutputPath());
		assertEquals(1500000, shadowRecorder.getVideoEncodingBitRate());

		// Four more seconds gives progress 4, elapsed time 00:04, and remaining time 10 - 4 =
		// 00:06.
		seconds(4);
		assertEquals(4, ((ProgressView) activity.findViewById(R.id.record_progress)).getProgress());
		assertEquals("00:04", text(activity, R.id.title_text));
		assertEquals("00:06", text(activity, R.id.time));

		// A second press stops the take and shows the finish button.
		click(activity, R.id.img_start);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_finish).getVisibility());
		// The shadow hands out a frame that getFrameAtTime() asks for at time 1.
		ShadowMediaMetadataRetriever.addFrame(out + "yunper.mp4", 1, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		// Finishing makes the thumbnail from that frame, then reports the path, the thumbnail and
		// the duration.
		click(activity, R.id.img_finish);

		JSONObject result = lastResult();
		assertEquals(out + "yunper.mp4", result.getString("path"));
		assertEquals(out + "yunper.png", result.getString("thumb"));
		// The reported duration equals the 4 seconds recorded.
		assertEquals(4, result.getInt("duration"));
		assertTrue(new File(out + "yunper.png").length() > 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopBeforeTheMinimumIsRefusedAndTheMaximumFinishesByItself() throws Exception {
		MediaRecorderActivity activity = record("5", "3");
		click(activity, R.id.img_start);
		// With a maximum of 5 and a minimum of 3, 4200 ms after the press is 3 s of countdown and
		// about 1 s of recording. That is under the minimum, so the stop is refused with a toast,
		// no finish button and no callback.
		seconds(4);
		click(activity, R.id.img_start);
		assertEquals("录制时间不能低于3秒", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_finish).getVisibility());
		assertTrue(callbacks.isEmpty());

		// Four more seconds passes the 5-second maximum, so the take ends by itself and reports
		// duration 5.
		seconds(4);
		assertEquals(5, lastResult().getInt("duration"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flashAndCameraSwitchFollowTheCamera() throws Exception {
		MediaRecorderActivity activity = record("10", "3");
		View flash = activity.findViewById(R.id.record_camera_led);
		// The screen opens the front camera first, and while it is open the flash button is
		// invisible.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.INVISIBLE, flash.getVisibility());

		click(activity, R.id.record_camera_switcher);
		// Switching opens the back camera, shows the flash button and restarts the preview; each
		// flash click then toggles the torch on and off.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, flash.getVisibility());
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		click(activity, R.id.record_camera_led);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		click(activity, R.id.record_camera_led);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

		// A device with only a back camera and no flash hides both controls.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		activity = record("10", "3");
		// Without a front camera the switcher is invisible, and without a flash the flash button
		// is GONE rather than INVISIBLE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.record_camera_switcher).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.record_camera_led).getVisibility());
	}

	@Test
	public void importsAChosenVideoUnder25MiB() throws Exception {
		Robolectric.setupContentProvider(VideoProvider.class, "videos");
		Uri uri = Uri.parse("content://videos/1");
		File small = new File(app.getFilesDir(), "small.mp4");
		new RandomAccessFile(small, "rw").setLength(1024);
		File big = new File(app.getFilesDir(), "big.mp4");
		// Files of exact lengths: 1 KiB and exactly 25 MiB. The 25 MiB file is refused, so the
		// limit excludes 25 MiB itself.
		new RandomAccessFile(big, "rw").setLength(25 * 1024 * 1024);

		MediaRecorderActivity activity = record("10", "3");
		click(activity, R.id.record_import);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		VideoProvider.path = big.getPath();
		// The first answer carries the big file: it is refused with a toast, no callback is sent,
		// and the screen stays open.
		shadowOf(activity).receiveResult(chooser, MediaRecorderActivity.RESULT_OK, new Intent().setData(uri));
		assertEquals("上传的视频不能超过25M", ShadowToast.getTextOfLatestToast());
		assertTrue(callbacks.isEmpty());
		assertFalse(activity.isFinishing());

		VideoProvider.path = small.getPath();
		// The same request answered with the small file is accepted as it is: its own path,
		// duration 12, and the screen finishes.
		shadowOf(activity).receiveResult(chooser, MediaRecorderActivity.RESULT_OK, new Intent().setData(uri));
		JSONObject result = lastResult();
		assertEquals(small.getPath(), result.getString("path"));
		assertEquals(12, result.getInt("duration"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingOrRedoingATakeAsksFirst() throws Exception {
		MediaRecorderActivity activity = record("10", "3");
		click(activity, R.id.img_start);
		// 6200 ms covers the 3 s countdown and about 3 s of recording, which is above the minimum,
		// so the stop is accepted.
		seconds(6);
		click(activity, R.id.img_start);
		// A third press on start asks first; the negative button resets the screen, hiding finish
		// and setting the elapsed time back to 00:00.
		click(activity, R.id.img_start);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_finish).getVisibility());
		assertEquals("00:00", text(activity, R.id.title_text));

		// The reset screen records again.
		click(activity, R.id.img_start);
		seconds(3);
		// After the countdown a recorder exists again, so the reset screen records.
		assertNotNull(recorder(activity));

		File take = new File(MediaRecorderBase.getOutputPath() + "yunper.mp4");
		// A file at the output name lets the test check that leaving deletes it.
		take.createNewFile();
		activity.onBackPressed();
		// The positive button keeps the screen open; the negative one leaves, stopping the
		// recorder, deleting the file and finishing with no callback.
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertNull(recorder(activity));
		assertFalse(take.exists());
		assertTrue(activity.isFinishing());
		assertTrue(callbacks.isEmpty());

		// Leaving during the countdown starts no recording once the screen has paused.
		activity = record("10", "3");
		click(activity, R.id.img_start);
		seconds(1);
		activity.onBackPressed();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		// Pausing during the countdown must release the camera, and the rest of the countdown must
		// not start a recorder afterwards.
		controller.pause();
		seconds(3);
		assertNull(recorder(activity));
		assertNull(camera(activity));
	}
}
