/*
 * Runs MainActivity under Robolectric against the stub server and follows the apk update check to
 * one of three ends: the installer, the game, or a failed check that goes straight to the game.
 * setUp resets the plugin manager singleton and sets up the server, wifi and free space before any
 * activity exists. Each test must assign main, because tearDown takes it through pause, stop and
 * destroy. The tests drive the main looper with StartApp.runUntil, and offer() waits for the
 * update dialog and checks its text before a button on it is pressed.
 */
package com.selnevel.autoupdateversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.minovan.plugin.LayaPluginManager;
import com.selnevel.snowball.MainActivity;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's apk version check, the user's choice, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateAPKTest {
	/**
	 * The test reads this URL itself to get the bytes the downloaded file must match.
	 */
	private static final String APK = "http://portal.example/apk/snowball.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ActivityController<MainActivity> main;

	// a fresh process on wifi, the stub server one version ahead of the app (503)
	@Before
	public void setUp() throws Exception {
		LayaPluginManager.getInstance().destroy();
		server = StubServer.start();
		server.setApkVersionCode(504);
		StartApp.onWifi();
		// 1L << 30 is 1,073,741,824 bytes; freeSpace divides it by the StatFs block size, so the
		// download is not refused for space.
		StartApp.freeSpace(1L << 30);
	}

	@After
	public void tearDown() {
		// Assumes the test has already set main; the order follows the Android lifecycle.
		main.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void newerVersionAcceptedIsDownloadedAndInstalled() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install intent is started from a worker and reaches the app only while the main
		// looper is served, so the test waits up to 10 s for it.
		StartApp.runUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data URI must point to a local file whose every byte equals the apk
		// served at APK, so a partial download fails here.
		assertArrayEquals(new URL(APK).openStream().readAllBytes(), Files.readAllBytes(Paths.get(install.getData().getPath())));
		// Once the offer is gone, the latest alert dialog is the download's progress dialog; it
		// must read 100 and be dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		// the game waits for the new version
		assertTrue(server.received("/layaapi/user/authorize").isEmpty());
	}

	@Test
	public void newerVersionDeclinedStartsTheGame() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.runUntil("the game", () -> StartApp.gameShown(main.get()), 20000);

		// Declining must not fetch the apk at all.
		assertTrue(server.received("/apk/snowball.apk").isEmpty());
	}

	@Test
	public void failedCheckStartsTheGame() throws Exception {
		// With the version request failing, the activity goes on to the game without any dialog.
		server.fail("/apk/version");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		StartApp.runUntil("the game", () -> StartApp.gameShown(main.get()), 20000);

		// Exactly one request, so a failed check is not retried.
		assertEquals(1, server.received("/apk/version").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private AlertDialog offer() throws Exception {
		// Any alert dialog ends the wait; the exact message is checked on the next lines.
		StartApp.runUntil("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 2.504，是否更新？", shadowOf(offer).getMessage().toString());
		return offer;
	}
}
