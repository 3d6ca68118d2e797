package standin.qiniu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Qiniu upload service, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that the Qiniu SDK reaches as its HTTP proxy (see {@link #useAsProxy()}), so that the
 * SDK's own upload hosts arrive here as absolute URIs. It checks each upload token
 * (AK:base64url(HMAC-SHA1(policy, SK)):policy) against its key pair and the policy's deadline,
 * takes form uploads (POST /) and chunked ones (mkblk, bput, mkfile), and stores each file under
 * its key in a folder. The key pair is set by the system properties qiniu.standin.accessKey and
 * qiniu.standin.secretKey.
 */
public class QiniuUploadService {
	public static final String ACCESS_KEY = System.getProperty("qiniu.standin.accessKey", "standin-access-key");
	public static final String SECRET_KEY = System.getProperty("qiniu.standin.secretKey", "standin-secret-key");

	private final File folder;
	private final HttpServer server;
	/** A chunk's ctx to the bytes of its block so far. */
	private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();

	public QiniuUploadService(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's HTTP proxy settings, and so the SDK's upload hosts, at this service. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** Where the file uploaded under key is stored. */
	public File file(String key) {
		return new File(folder, key);
	}

	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			byte[] body = exchange.getRequestBody().readAllBytes();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (path.length == 0) {
				Map<String, byte[]> form = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				checkToken(form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : null);
				if (!form.containsKey("file") || !form.containsKey("key")) {
					throw new Refused(400, "file or key is missing");
				}
				store(new String(form.get("key"), StandardCharsets.UTF_8), form.get("file"), answer);
			} else {
				checkToken(authorization != null && authorization.startsWith("UpToken ") ? authorization.substring(8) : null);
				if (path[1].equals("mkblk")) {
					chunk(new byte[0], body, answer);
				} else if (path[1].equals("bput")) {
					byte[] block = blocks.remove(path[2]);
					if (block == null || block.length != Long.parseLong(path[3])) {
						throw new Refused(400, "unknown ctx or offset");
					}
					chunk(block, body, answer);
				} else if (path[1].equals("mkfile")) {
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
						byte[] block = blocks.remove(ctx);
						if (block == null) {
							throw new Refused(400, "unknown ctx");
						}
						file.write(block);
					}
					if (file.size() != Long.parseLong(path[2])) {
						throw new Refused(400, "file size does not match");
					}
					String key = null;
					for (int i = 3; i + 1 < path.length; i += 2) {
						if (path[i].equals("key")) {
							key = new String(Base64.getUrlDecoder().decode(path[i + 1]), StandardCharsets.UTF_8);
						}
					}
					store(key, file.toByteArray(), answer);
				} else {
					throw new Refused(404, "no such api");
				}
			}
		} catch (Refused e) {
			status = e.status;
			answer = new JSONObject(Map.of("error", e.getMessage()));
		} catch (RuntimeException | JSONException e) {
			status = 400;
			answer = new JSONObject(Map.of("error", String.valueOf(e)));
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void checkToken(String token) throws Refused {
		String[] parts = token == null ? new String[0] : token.split(":");
		if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
			throw new Refused(401, "bad token");
		}
		try {
			JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
			// Only checks that a scope is there, while Qiniu also refuses a key that does not
			// match the token's scope.
			if (policy.optString("scope").isEmpty()) {
				throw new Refused(401, "token has no scope");
			}
			if (policy.optLong("deadline") < System.currentTimeMillis() / 1000) {
				throw new Refused(401, "token out of date");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new Refused(401, "bad token");
		}
	}

	private static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a chunk to its block and answers the new ctx with the chunk's CRC32, which the SDK checks. */
	private void chunk(byte[] block, byte[] chunk, JSONObject answer) throws JSONException {
		byte[] joined = new byte[block.length + chunk.length];
		System.arraycopy(block, 0, joined, 0, block.length);
		System.arraycopy(chunk, 0, joined, block.length, chunk.length);
		String ctx = UUID.randomUUID().toString();
		blocks.put(ctx, joined);
		CRC32 crc = new CRC32();
		crc.update(chunk);
		// Only ctx, crc32 and offset are answered, while Qiniu's answer also carries checksum,
		// host and expired_at.
		answer.put("ctx", ctx).put("crc32", crc.getValue()).put("offset", joined.length);
	}

	private void store(String key, byte[] data, JSONObject answer) throws Refused {
		try {
			// This is hex SHA-1, unlike Qiniu, whose hash is its own base64url etag of the data.
			String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
			File file = file(key);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			answer.put("key", key).put("hash", hash);
		} catch (IOException | GeneralSecurityException | JSONException e) {
			throw new Refused(500, String.valueOf(e));
		}
	}

	/** The fields of a multipart/form-data body by name. */
	private static Map<String, byte[]> parts(String contentType, byte[] body) throws Refused {
		Map<String, byte[]> parts = new HashMap<>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			throw new Refused(400, "not a form upload");
		}
		String boundary = "--" + contentType.substring(at + 9);
		// ISO-8859-1 keeps one char a byte, so indexes in the text are offsets in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (int start = text.indexOf(boundary), next; start >= 0; start = next) {
			next = text.indexOf(boundary, start + boundary.length());
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			Matcher matcher = name.matcher(text.substring(start, headersEnd));
			if (matcher.find()) {
				parts.put(matcher.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
		}
		return parts;
	}
}
