package com.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.xmlpull.v1.XmlPullParser;

import standin.qiniu.QiniuUploadService;

/**
 * Plays the part of the web-app host, which is not served: finds the feature's class in
 * data/dcloud_properties.xml, creates it, hands it the application context, calls the action with
 * a web view that prints each callback and opens any activity that the call started. The system
 * properties feature, action and args (a JSON array) choose the call; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HostExample {

	/** Creates the feature registered under name and hands it the application context, as the host does. */
	static StandardFeature load(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		XmlPullParser parser = Xml.newPullParser();
		// Reads the asset file the host reads, so a feature missing from it cannot be loaded.
		parser.setInput(app.getAssets().open("data/dcloud_properties.xml"), "UTF-8");
		String className = null;
		// Every tag whose name matches overwrites className, so the last match wins; with no match
		// Class.forName gets null and throws.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && name.equals(parser.getAttributeValue(null, "name"))) {
				className = parser.getAttributeValue(null, "value");
			}
		}
		// The feature needs a no-argument constructor.
		StandardFeature plugin = (StandardFeature) Class.forName(className).getDeclaredConstructor().newInstance();
		// Set before any action runs, as the host does.
		plugin.mApplicationContext = app;
		return plugin;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandardFeature plugin = load(System.getProperty("feature", "VideoPlugin"));
		// Defaults give callback id cb1, then 10 and 3 as the maximum and minimum seconds.
		JSONArray args = new JSONArray(System.getProperty("args", "[\"cb1\",\"10\",\"3\",\"1\"]"));

		QiniuUploadService service = null;
		if (plugin instanceof QiniuPlugin) {
			// Only QiniuPlugin calls need the upload service; it is stopped once the wait below
			// ends.
			service = new QiniuUploadService(new File(System.getProperty("java.io.tmpdir"), "qiniu-standin"));
			service.useAsProxy();
		}
		boolean[] done = { false };
		// A callback with keep false is the final one and ends the wait.
		IWebview webview = (id, result, status, keep) -> {
			System.out.println("callback " + id + (status == JSUtil.OK ? " OK " : " ERROR ") + result + (keep ? " (kept)" : ""));
			done[0] |= !keep;
		};
		plugin.getClass().getMethod(System.getProperty("action", "recordVideo"), IWebview.class, JSONArray.class)
				.invoke(plugin, webview, args);

		if (service != null) {
			// Runs queued main-looper work every 20 ms until a final callback arrives or 60 s
			// pass; a timeout is not reported here.
			for (long end = System.currentTimeMillis() + 60000; !done[0] && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			service.stop();
		}
		// An activity started by the call is built and set up, so its creation code runs too.
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			System.out.println("opened " + activity.getClass().getName());
		}
	}
}
