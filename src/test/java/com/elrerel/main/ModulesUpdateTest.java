package com.elrerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrerel.main.update.CheckMoludesVersion;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import plugin.PluginLauncher;

/** Issue 6, job 1: a module jar in files/modules is checked against the modules update server and replaced by a newer one. */
@RunWith(RobolectricTestRunner.class)
public class ModulesUpdateTest {
	private static final String CHECK = "/lolipop/modulesupdate/modulesvers.php";
	private static final String JAR = "/lolipop/modulesupdate/remote.jar";
	private static final byte[] OLD = "remote module 1.0.0".getBytes();
	private StubServer server;
	private Activity act;
	private File jar;

	// the remote module, put in files/modules as a downloaded module would be
	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		StartApp.onWifi();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		jar = new File(act.getFilesDir(), "modules/remote.jar");
		jar.getParentFile().mkdirs();
		Files.write(jar.toPath(), OLD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndReplacesTheJar() throws Exception {
		server.setModuleVersion("remote", "1.0.1");
		new PluginLauncher(act).initialize(10004, v -> {});
		byte[] served = new URL("http://portal.example" + JAR).openStream().readAllBytes();
		StartApp.runUntil("the new module", () -> Arrays.equals(served, read(jar)), 10000);

		JSONObject asked = new JSONObject(server.received(CHECK).get(0));
		assertEquals("remote", asked.getString("moduleName"));
		assertEquals("1.0.0", asked.getString("moduleVersion"));
		assertFalse(new File(jar.getParentFile(), "remote.tmp").exists());
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		new PluginLauncher(act).initialize(10004, v -> {});
		StartApp.runUntil("the answer", () -> logged(CheckMoludesVersion.class, "remote 1.0.0 is newest"), 10000);

		assertTrue(server.received(JAR).isEmpty());
		assertArrayEquals(OLD, read(jar));
	}

	@Test
	public void failedCheckLogs112AndKeepsTheJar() throws Exception {
		server.fail(CHECK);
		new PluginLauncher(act).initialize(10004, v -> {});
		StartApp.runUntil("112", () -> logged(ModulesManager.class, "HTTP_CHECK_MODULES_VER_FAIL"), 10000);

		assertTrue(server.received(JAR).isEmpty());
		assertArrayEquals(OLD, read(jar));
	}

	private static boolean logged(Class<?> tag, String text) {
		return ShadowLog.getLogsForTag(tag.getName()).stream().anyMatch(l -> l.msg.contains(text));
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
