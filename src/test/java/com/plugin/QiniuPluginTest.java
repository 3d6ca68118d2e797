/*
 * Robolectric tests of the upload plug-in against a local upload service that stores each object
 * it receives under a temporary bucket folder. Each test loads the plug-in the way the host does
 * and calls upload with a callback id, a file path, a key prefix and a signed token. It then runs
 * the main looper until a callback with keep set to false arrives. Tokens are built here from the
 * service's key pair and a deadline, so a test can make them valid or expired.
 */
package com.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.qiniu.QiniuUploadService;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QiniuPluginTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Synchronized because callbacks may be added from other threads; the loops below still take
	 * the list's lock to iterate it.
	 */
	private final List<Object[]> callbacks = Collections.synchronizedList(new ArrayList<>());
	private final IWebview webview = (id, result, status, keep) -> callbacks.add(new Object[] { id, result, status, keep });
	private QiniuUploadService service;

	@Before
	public void setUp() throws Exception {
		// The SDK falls back to its public addresses when the loopback route fails: nothing may leave.
		List<String> interfaces = new ArrayList<>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			interfaces.add(nif.getName());
		}
		// Only the loopback interface may exist, so the tests fail at once on a machine with any
		// other network interface.
		assertEquals(Arrays.asList("lo"), interfaces);
		// Each test gets a fresh bucket folder inside the temporary folder, and the rule removes
		// it afterwards.
		service = new QiniuUploadService(folder.newFolder("bucket"));
		service.useAsProxy();
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Builds accessKey:signature:policy. The policy is URL-safe Base64 of JSON that names the
	 * scope and a deadline in epoch seconds. The signature is URL-safe Base64 of an HMAC-SHA1 over
	 * the encoded policy, keyed with the secret key.
	 */
	private static String token(long deadline) throws Exception {
		String policy = Base64.getUrlEncoder().encodeToString(
				("{\"scope\":\"videos\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(QiniuUploadService.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return QiniuUploadService.ACCESS_KEY + ":"
				+ Base64.getUrlEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) + ":" + policy;
	}

	/** Calls the plug-in as the host does and waits for its final callback. */
	private JSONObject upload(String path, String token) throws Exception {
		QiniuPlugin plugin = (QiniuPlugin) HostExample.load("QiniuPlugin");
		plugin.upload(webview, new JSONArray(Arrays.asList("cb2", path, "video", token)));
		// Polls for up to 60 seconds; each idle runs the tasks posted to the main looper, where
		// results may be delivered.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (callbacks) {
				for (Object[] callback : callbacks) {
					assertEquals("cb2", callback[0]);
					// Callbacks that keep the channel open are skipped; the first one with keep
					// set to false is the final answer. Every callback must carry the id cb2.
					if (Boolean.FALSE.equals(callback[3])) {
						JSONObject result = (JSONObject) callback[1];
						// The status must agree with the code: OK for ok, and ERROR for anything
						// else.
						assertEquals("ok".equals(result.getString("code")) ? JSUtil.OK : JSUtil.ERROR, callback[2]);
						return result;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no final callback");
	}

	@Test
	public void uploadsALargeFileInChunksUnderAPrefixedKey() throws Exception {
		// 700 KiB of random bytes from a fixed seed, so every run uploads the same content.
		byte[] data = new byte[700 * 1024];
		new Random(7).nextBytes(data);
		File clip = folder.newFile("clip.mp4");
		Files.write(clip.toPath(), data);

		// The deadline is one hour ahead in seconds, so the token is valid.
		JSONObject result = upload(clip.getPath(), token(System.currentTimeMillis() / 1000 + 3600));
		assertEquals("ok", result.getString("code"));
		String key = result.getString("value");
		// The key must be the prefix, a slash, digits and the source file's extension; the key
		// itself is the failure message.
		assertTrue(key, key.matches("video/\\d+\\.mp4"));
		// The stored object must match the source byte for byte.
		assertArrayEquals(data, Files.readAllBytes(service.file(key).toPath()));
	}

	@Test
	public void reportsAPathWithoutExtensionAndARefusedToken() throws Exception {
		File noExtension = folder.newFile("clip");
		// A file name with no extension must be refused with code error.
		assertEquals("error", upload(noExtension.getPath(), token(System.currentTimeMillis() / 1000 + 3600)).getString("code"));

		// Cleared so that upload() sees only the next call's callbacks; otherwise the earlier
		// final answer would be returned again.
		callbacks.clear();
		File small = folder.newFile("small.png");
		Files.write(small.toPath(), new byte[] { 1, 2, 3 });
		// A deadline 60 seconds in the past makes the token expired, and the value must be exactly
		// token out of date.
		JSONObject result = upload(small.getPath(), token(System.currentTimeMillis() / 1000 - 60));
		assertEquals("error", result.getString("code"));
		assertEquals("token out of date", result.getString("value"));
	}

	@Test
	public void twoUploadsAtOnceEachAnswerTheirOwnCallback() throws Exception {
		File first = folder.newFile("first.png");
		File second = folder.newFile("second.jpg");
		Files.write(first.toPath(), new byte[] { 1 });
		Files.write(second.toPath(), new byte[] { 2 });
		String token = token(System.currentTimeMillis() / 1000 + 3600);
		QiniuPlugin plugin = (QiniuPlugin) HostExample.load("QiniuPlugin");
		// Both uploads start on one plug-in instance before any waiting, so they run at the same
		// time under ids a and b.
		plugin.upload(webview, new JSONArray(Arrays.asList("a", first.getPath(), "video", token)));
		plugin.upload(webview, new JSONArray(Arrays.asList("b", second.getPath(), "video", token)));
		List<String> finals = new ArrayList<>();
		// Loops until two final answers are seen or 60 seconds pass; finals is rebuilt from all
		// callbacks on every pass.
		for (long end = System.currentTimeMillis() + 60000; finals.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			finals.clear();
			synchronized (callbacks) {
				for (Object[] callback : callbacks) {
					if (Boolean.FALSE.equals(callback[3])) {
						// Digits in the key are masked with #, leaving the id, the prefix and the
						// extension to compare.
						finals.add(callback[0] + " " + ((JSONObject) callback[1]).getString("value").replaceAll("\\d+", "#"));
					}
				}
			}
		}
		// Sorted because the two uploads may finish in either order.
		Collections.sort(finals);
		// Each id must get its own file's key: a with png and b with jpg.
		assertEquals(Arrays.asList("a video/#.png", "b video/#.jpg"), finals);
	}
}
