/*
 * Tests HttpUtils and the statistics code against a com.sun HttpServer on 127.0.0.1. One handler
 * records each request's path and body, then replies with a small JSON object, or 1 for the
 * statistics commit. It gzips the reply for /gz, answers uploaded for /upload and gives 404 for
 * /missing. HttpUtils reports to a Handler on the main looper, so each test runs the looper with
 * awaitMessages and checks each message as what:obj. The statistics test sends through this server
 * as HTTP proxy, and stopServer clears those properties.
 */
package com.selnevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minovan.util.statistics.StatisticalEventMgr;
import com.minovan.util.statistics.StatisticsCache;
import com.minovan.util.statistics.StatisticsNetUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpUtils and the statistics calls against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private HttpServer server;
	private String base;
	private final List<String> bodies = new ArrayList<String>();
	private final List<String> got = new ArrayList<String>();
	/**
	 * The handler is bound to the main looper, so messages sent from HttpUtils' threads arrive
	 * only when the test idles that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got.add(msg.what + ":" + msg.obj);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; base reads it back once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// ISO-8859-1 maps each byte to one char, so multipart and URL-encoded bodies can be
			// compared byte for byte.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String path = ex.getRequestURI().getPath();
			// The server's thread adds to the list while the test thread reads it.
			synchronized (bodies) {
				bodies.add(path + " " + body);
			}
			byte[] out = ("/statistics/commit".equals(path) ? "1" : "{\"a\":1}").getBytes(StandardCharsets.UTF_8);
			if (path.equals("/gz")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(out);
				}
				out = zipped.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			} else if (path.equals("/upload")) {
				out = "uploaded".getBytes(StandardCharsets.UTF_8);
			}
			// /missing still sends a body, but with status 404, so the tests show the clients look
			// at the status code.
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Set only by the statistics test; cleared so later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void getPostUploadAndSize() throws Exception {
		HttpUtils.GetJsonInThread(base + "/plain", handler);
		awaitMessages(1);
		HttpUtils.GetJsonInThread(base + "/gz", handler);
		awaitMessages(2);
		// The plain and the gzipped reply both arrive as what 1 with the same decoded JSON.
		assertEquals(Arrays.asList("1:{\"a\":1}", "1:{\"a\":1}"), got);

		got.clear();
		HttpUtils.HttpPost(base + "/post", Arrays.asList(new BasicNameValuePair("k", "v 1"),
				new BasicNameValuePair("b", "x&y")), handler);
		awaitMessages(1);
		// HttpPost appends & and the first pair's value to the reply: here v 1, not the second
		// value x&y.
		assertEquals("1:{\"a\":1}&v 1", got.get(0));
		// Form encoding turns the space into + and the & inside a value into %26.
		assertTrue(bodies.contains("/post k=v+1&b=x%26y"));

		got.clear();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		try (OutputStream os = new FileOutputStream(file)) {
			os.write("PNGDATA".getBytes(StandardCharsets.UTF_8));
		}
		HttpUtils.UploadFile(base + "/upload", file.getPath(), handler);
		awaitMessages(1);
		assertEquals("1:uploaded", got.get(0));
		String upload = bodies.get(bodies.size() - 1);
		// The multipart body uses the boundary ***** and names the part image.jpg whatever the
		// file is called.
		assertTrue(upload, upload.startsWith("/upload --*****\r\n")
				&& upload.contains("filename=\"image.jpg\"\r\n\r\nPNGDATA\r\n--*****--\r\n"));

		// 7 is the length of the JSON reply to a GET.
		assertEquals(7, HttpUtils.GetRemoteFileSize(base + "/size"));
		// The gzip reply is decoded before it is returned.
		assertEquals("{\"a\":1}", StatisticsNetUtils.CommitStatisticsData(base + "/gz"));
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		HttpUtils.GetJsonInThread(base + "/missing", handler);
		awaitMessages(1);
		HttpUtils.HttpPost(base + "/missing", Arrays.asList(new BasicNameValuePair("k", "v")), handler);
		awaitMessages(2);
		// On 404 the size is -1, the statistics commit returns an empty string, and the posts
		// report what 0.
		assertEquals(-1, HttpUtils.GetRemoteFileSize(base + "/missing"));
		assertEquals("", StatisticsNetUtils.CommitStatisticsData(base + "/missing"));
		HttpUtils.UploadFile(base + "/upload", "/no/such/file", handler);
		awaitMessages(3);
		// A missing file fails before any request and sends obj null; the POST failure text ends
		// with &v, the first pair's value.
		assertEquals(Arrays.asList("0:null", "0:连接失败 responseCode = 404&v", "0:null"), got);
	}

	@Test
	public void statisticsCacheCommitsAndRemovesByTimestamp() throws Exception {
		// the commit goes to the ini's webStatistics host, reached through this server as proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		StatisticalEventMgr.setActivity(RuntimeEnvironment.getApplication());
		StatisticsCache cache = StatisticsCache.getInstance();
		cache.clearData();
		cache.addCacheData("{\"ct\":\"100\",\"act\":\"start\"}");
		cache.addCacheData("{\"ct\":\"200\",\"act\":\"pay\"}");
		cache.addCacheData("{\"ct\":\"200\",\"act\":\"pay2\"}");
		// The two entries with ct 200 count once, so entries are kept by timestamp.
		assertEquals(2, cache.getCacheData().size());

		cache.commitCacheData();
		long deadline = System.currentTimeMillis() + 10000;
		// The cache empties only after the reply is handled on the main looper, so the loop idles
		// it while waiting.
		while (!cache.getCacheData().isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(cache.getCacheData().isEmpty());
		String post = bodies.get(0);
		assertTrue(post, post.startsWith("/statistics/commit layainfo="));
		// The value is URL-encoded twice, so it is decoded twice; it must hold start and pay2, the
		// later of the two ct 200 entries.
		String sent = URLDecoder.decode(URLDecoder.decode(post.substring(post.indexOf('=') + 1), "UTF-8"), "UTF-8");
		assertTrue(sent, sent.startsWith("[{") && sent.contains("\"act\":\"start\"") && sent.contains("\"act\":\"pay2\""));
	}

	private void awaitMessages(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Stops at count or after 10 s; the assertion then fails on both too few and too many
		// messages.
		while (got.size() < count && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, got.size());
	}
}
