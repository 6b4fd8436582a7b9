/*
 * Runs module start-up against a stub update server while on Wi-Fi, using the shipped remote.jar
 * asset as the baseline content. Each test starts the modules and then waits on file contents or
 * log lines. The tests cover a newer version replacing the jar, the path where the two updatable
 * modules are each checked and nothing is downloaded, and a failed check that leaves the shipped
 * jar in place.
 */
package com.elrerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrerel.base.ReflectUtil;
import com.elrerel.main.update.CheckMoludesVersion;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import plugin.PluginLauncher;

/**
 * The modules the app ships are loaded into files/modules, each is checked against the
 * modules update server, and a newer one replaces its jar.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesUpdateTest {
	private static final String CHECK = "/lolipop/modulesupdate/modulesvers.php";
	private static final String JAR = "/lolipop/modulesupdate/remote.jar";
	private StubServer server;
	private Activity act;
	private File jar;
	private byte[] shipped;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		StartApp.onWifi();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		jar = new File(act.getFilesDir(), "modules/remote.jar");
		// The shipped bytes are the expected jar content whenever no update takes place.
		shipped = act.getAssets().open("plugins/remote.jar").readAllBytes();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndReplacesTheJar() throws Exception {
		// The server reports remote at 1.0.1, newer than the shipped 1.0.0, so start-up should
		// fetch the new jar.
		server.setModuleVersion("remote", "1.0.1");
		new PluginLauncher(act).initialize(10004, v -> {});
		// The expected bytes are read from the stub itself, so the comparison holds whatever jar
		// the server serves.
		byte[] served = new URL("http://portal.example" + JAR).openStream().readAllBytes();
		StartApp.runUntil("the new module", () -> Arrays.equals(served, read(jar)), 10000);

		// No remote.tmp may remain beside the jar once the new bytes are in place.
		assertFalse(new File(jar.getParentFile(), "remote.tmp").exists());
	}

	@Test
	public void startLoadsTheShippedModulesAndAsksAboutEach() throws Exception {
		// a module that has no update check, here the pay module, is loaded too and skipped
		jar.getParentFile().mkdirs();
		// The pay module here is only the shipped remote bytes saved under another name.
		Files.write(new File(jar.getParentFile(), "pay.jar").toPath(), shipped);
		new PluginLauncher(act).initialize(10004, v -> {});
		StartApp.runUntil("the answers", () -> logged(CheckMoludesVersion.class, "remote 1.0.0 is newest")
				&& logged(CheckMoludesVersion.class, "jsjiplugin 1.0.0 is newest"), 10000);

		// Three loaders are expected, but only two check requests and no jar download, because
		// both checks reported that the shipped version is the newest.
		assertEquals(new HashSet<String>(Arrays.asList("remote", "jsjiplugin", "pay")), ReflectUtil.getLoaders().keySet());
		assertEquals(2, server.received(CHECK).size());
		assertTrue(server.received(JAR).isEmpty());
		assertArrayEquals(shipped, read(jar));
	}

	@Test
	public void failedCheckLogs112AndKeepsTheJar() throws Exception {
		// The version check is made to fail, so the test waits for ModulesManager's failure log
		// and then confirms that no download started.
		server.fail(CHECK);
		new PluginLauncher(act).initialize(10004, v -> {});
		StartApp.runUntil("112", () -> logged(ModulesManager.class, "HTTP_CHECK_MODULES_VER_FAIL"), 10000);

		assertTrue(server.received(JAR).isEmpty());
		assertArrayEquals(shipped, read(jar));
	}

	/**
	 * True once any log line under the class's full name contains the text.
	 */
	private static boolean logged(Class<?> tag, String text) {
		return ShadowLog.getLogsForTag(tag.getName()).stream().anyMatch(l -> l.msg.contains(text));
	}

	/**
	 * A missing or half-written file reads as an empty array, so runUntil keeps polling instead of
	 * throwing.
	 */
	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
