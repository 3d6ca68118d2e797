/*
 * Robolectric checks of app start-up: the recorder's output folder must be set, and the
 * application context must be available. Two declared entry activities must be exported and must
 * close at once with a cancelled result.
 */
package com.g.yunper_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import com.plugin.video.VcamerApplication;
import com.plugin.video.helper.MediaRecorderBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startSetsTheOutputFolderAndServesTheAppContext() {
		// assertSame: the stored context must be the application object itself.
		assertSame(RuntimeEnvironment.getApplication(), VcamerApplication.getContext());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/yunper/",
				MediaRecorderBase.getOutputPath());
	}

	@Test
	public void weChatEntriesAreDeclaredAndCloseWithoutSignInOrPayment() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Activity> entry : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
			// getActivityInfo throws if the manifest does not declare the entry, and exported must
			// be true so other apps can launch it.
			assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, entry), 0).exported);
			Activity activity = Robolectric.buildActivity(entry).setup().get();
			// setup runs create, start and resume, and after that the activity must already be
			// finishing.
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
	}
}
