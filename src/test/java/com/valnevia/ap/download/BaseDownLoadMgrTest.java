/*
 * Drives BaseDownLoadMgr through three downloads and checks the message it posts to a main-looper
 * handler. Two tests plant a partial .tmp file and an .xxconfig record of its saved size, as an
 * interrupted download would leave them, then require the finished file to equal the whole body.
 * The third test asks for a missing file. setUp resets the manager and its work dir before each
 * test, and tearDown removes every directory the test created.
 */
package com.valnevia.ap.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;
import com.selnevel.utils.StaticConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download manager's tasks against the stub server. Its work dir is the fixed
 * /data/data/<package>/xxDownloadTemp, here on the machine's own disk: the test removes what it made there.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDownLoadMgrTest {
	private static final String PACKAGE = "com.selnevel.snowball";
	private static final File WORK = new File("/data/data/" + PACKAGE + "/xxDownloadTemp");
	private static final String APK = "/apk/snowball.apk";
	private final List<Message> results = new ArrayList<Message>();
	/**
	 * Each message is copied with Message.obtain because the looper recycles the original once
	 * handleMessage returns.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			results.add(Message.obtain(msg));
		}
	};
	private StubServer server;
	/**
	 * Topmost directory on WORK's path that did not exist before the test, so tearDown can delete
	 * it and everything below it.
	 */
	private File made;

	// a fresh process: no download manager, no saved downloads
	@Before
	public void setUp() throws Exception {
		// Clearing the static singleton makes getInstance build a new manager, so no queued task
		// or state carries over from an earlier test.
		Field mgr = BaseDownLoadMgr.class.getDeclaredField("mDownloadMgr");
		mgr.setAccessible(true);
		mgr.set(null, null);
		deleteAll(WORK);
		// Walks up from WORK until the parent exists: if only /data/data exists, made ends as
		// /data/data/com.selnevel.snowball.
		for (made = WORK; !made.getParentFile().exists(); made = made.getParentFile())
			;
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		deleteAll(made);
	}

	@Test
	public void resumesFromTheSavedSizeAndReportsSuccess() throws Exception {
		byte[] apk = new URL("http://portal.example" + APK).openStream().readAllBytes();
		resumeWhole("http://portal.example" + APK, "update.apk", apk, 40);
		// Index 0 is the test's own fetch of the whole file above; index 1 is the manager's
		// request, resuming after the 40 saved bytes.
		assertEquals("bytes=40-", server.received(APK).get(1));
		assertFalse(new File(WORK, "update.apk.tmp").exists());
	}

	@Test
	public void serverThatIgnoresTheRangeGivesTheWholeFile() throws Exception {
		// the version check's answer comes whole, whatever range is asked
		String url = StaticConfig.GetInstance().GetConfigData().CHECK_VERSION_URL;
		// Only 10 bytes are saved here, so the byte-for-byte check in resumeWhole fails if the
		// manager appends the whole answer to them.
		resumeWhole(url, "version.json", new URL(url).openStream().readAllBytes(), 10);
	}

	/** An earlier download saved the first n bytes of whole; the manager downloads it again, to the end. */
	private void resumeWhole(String url, String name, byte[] whole, int n) throws Exception {
		WORK.mkdirs();
		Files.write(new File(WORK, name + ".tmp").toPath(), Arrays.copyOf(whole, n));
		Files.write(new File(WORK, name + ".xxconfig").toPath(),
				new JSONObject().put("fname", name).put("fcursize", n).toString().getBytes());
		BaseDownLoadMgr.getInstance(PACKAGE).addDownTask(new BaseDownLoadInfo(url, name, whole.length, 0, "", 0, "",
				PACKAGE, "2.504"), handler);
		StartApp.runUntil("the result", () -> !results.isEmpty(), 10000);

		assertEquals(BaseDownLoadMgr.DOWN_SUC, results.get(0).what);
		File file = new File(((BaseDownLoadInfo) results.get(0).obj).getFilePath());
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failingDownloadIsRetriedThenReportedFailed() throws Exception {
		BaseDownLoadMgr.getInstance(PACKAGE).addDownTask(new BaseDownLoadInfo("http://portal.example/apk/gone.apk",
				"gone.apk", 1000, 0, "", 0, "", PACKAGE, "2.504"), handler);
		StartApp.runUntil("the result", () -> !results.isEmpty(), 10000);

		assertEquals(BaseDownLoadMgr.DOWN_FAIL, results.get(0).what);
		// The three recorded requests show the task is tried three times before DOWN_FAIL is
		// posted.
		assertEquals(3, server.received("/apk/gone.apk").size());
	}

	private static void deleteAll(File dir) throws Exception {
		if (dir.exists())
			try (Stream<File> files = Files.walk(dir.toPath()).map(p -> p.toFile())) {
				// Reverse path order puts each file before its directory, so every directory is
				// already empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(File::delete);
			}
	}
}
