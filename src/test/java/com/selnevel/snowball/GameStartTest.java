/*
 * Runs the plugin manager and MainActivity against the stub server: the layaAirPlugin download and
 * install, the engine start, key and lifecycle forwarding, and the failure paths (no network, a
 * token the server no longer knows, too little space). setUp destroys the plugin manager singleton
 * before each test, so no state carries over. Work finishes on worker threads and then on the main
 * looper, so every wait goes through StartApp.runUntil. initValues collects each code the
 * Initialization callback hands back, in order.
 */
package com.selnevel.snowball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elrerel.base.ReflectUtil;
import com.layaair.instance.GameEngine;
import com.minovan.iexternalinterface.IPluginListener;
import com.minovan.plugin.LayaPluginManager;
import com.selnevel.stubserver.StubServer;
import com.selnevel.utils.DBHelper;
import com.selnevel.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	/**
	 * The request path counted to tell whether the plugin zip was downloaded.
	 */
	private static final String ZIP = "/layaapi/plugins/layaAirPlugin.zip";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by initValues::add, the callback given to Initialization.
	 */
	private final List<Byte> initValues = new ArrayList<Byte>();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// a fresh process: no plugin manager, nor its database helper, left from an earlier test's app
		LayaPluginManager.getInstance().destroy();
		server = StubServer.start();
		StartApp.onWifi();
		StartApp.freeSpace(1L << 30);
	}

	@After
	public void tearDown() {
		LayaPluginManager.getInstance().onDestroy();
		server.stop();
	}

	@Test
	public void gameStartsFromStubServerAndSecondStartDownloadsNothing() throws Exception {
		ActivityController<MainActivity> first = startGame();
		MainActivity main = first.get();
		// The plugin must be unpacked under the files dir as plugins/layaAirPlugin, with both the
		// init jar and the native library present.
		File dir = new File(main.getFilesDir(), "plugins/layaAirPlugin");
		assertTrue(new File(dir, StubServer.PLUGIN_INIT_JAR).isFile());
		assertTrue(new File(dir, StubServer.PLUGIN_SO).isFile());
		// The version record is stored under the plugin name plus _pluginVersions; its first entry
		// names the plugin, the init jar and the zip.
		String record = DBHelper.getInstance(main).getData("layaAirPlugin_pluginVersions")[0];
		assertTrue(record, record.startsWith("layaAirPlugin:layaair.jar,layaAirPlugin.zip,"));
		String text = ((TextView) main.findViewById(R.id.pluginLoadingText)).getText().toString();
		assertTrue(text, text.endsWith("100%"));
		assertEquals(1, server.received(ZIP).size());

		first.pause().stop().destroy();
		// The second start finds the installed plugin and its record, so the zip count stays at 1.
		startGame().pause().stop().destroy();
		assertEquals(1, server.received(ZIP).size());
	}

	@Test
	public void keysAndLifecycleReachTheEngine() throws Exception {
		ActivityController<MainActivity> game = startGame();
		GameEngine engine = GameEngine.getLast();
		// the running engine finds its library where the plugin was installed
		assertEquals(FileUtils.getPluginDir(game.get(), "layaAirPlugin"), engine.proxy.laya_get_value("SoPath"));
		View window = game.get().getWindow().getDecorView();
		// KEYCODE_DPAD_LEFT is 21, which is the number the engine records for both the down and
		// the up event.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		game.pause().resume();
		game.get().onBackPressed();
		// The first back press only shows this toast; the engine's call list gets no entry for it.
		assertEquals(game.get().getString(R.string.laya_ZaiAnTuiChu), ShadowToast.getTextOfLatestToast());
		game.pause().stop().destroy();
		// Traced: the two keys, then pause().resume() adds onPause and onResume, and the final
		// pause().stop() adds onPause and onStop; destroy adds nothing.
		assertEquals(Arrays.asList("onKeyDown 21", "onKeyUp 21", "onPause", "onResume", "onPause", "onStop"),
				engine.calls);
	}

	// the pay module and the others that the start and stop call by name are all found
	@Test
	public void startAndStopReachEveryModuleTheyCall() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

		// No log lines under ReflectUtil's class name is taken to mean that every call by name
		// found its target.
		assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag(ReflectUtil.class.getName()));
	}

	@Test
	public void noNetworkAtStartKeepsLoading() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The started service shows that MainActivity reached the plugin manager; Initialization
		// is then called directly with the callback.
		StartApp.runUntil("the plugin manager", () -> shadowOf(app).peekNextStartedService() != null, 10000);
		LayaPluginManager.getInstance().Initialization(10004, null, c.get(), initValues::add);

		// Exactly one callback, the no-internet code, and no authorize request; the game stays
		// hidden behind the loading layout.
		assertEquals(Arrays.asList(LayaPluginManager.CONFIG_INIT_ERROR_NOINTERNET), initValues);
		assertEquals(View.GONE, StartApp.layout(c.get(), "gameLayout").getVisibility());
		assertEquals(View.VISIBLE, StartApp.layout(c.get(), "mLoadingLayout").getVisibility());
		assertTrue(server.received("/layaapi/user/authorize").isEmpty());
		c.pause().stop().destroy();
	}

	@Test
	public void storeConfigWithTokenNotIssuedFails() throws Exception {
		// A bare Activity, so only the plugin manager runs and MainActivity plays no part.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LayaPluginManager.getInstance().Initialization(10004, null, act, initValues::add);
		// the answer waits on the main looper until the server has forgotten the token it gave
		long deadline = System.currentTimeMillis() + 10000;
		// This loop only sleeps and never serves the looper, so the authorize reply stays queued
		// until forgetTokens has run.
		while (server.received("/layaapi/user/authorize").isEmpty() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		server.forgetTokens();
		StartApp.runUntil("init error", () -> initValues.contains(LayaPluginManager.CONFIG_INIT_ERROR), 10000);

		// One config request and no init, so the error is not retried.
		assertEquals(1, server.received("/layaapi/config/layaProductConfigInfo").size());
		assertFalse(LayaPluginManager.getInstance().IsInitOK());
	}

	@Test
	public void tooLittleSpaceDownloadsNothing() throws Exception {
		// 1000 bytes is far below the plugin's size, so the space check must fail before any
		// download.
		StartApp.freeSpace(1000);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LayaPluginManager.getInstance().Initialization(10004, null, act, initValues::add);
		StartApp.runUntil("init", () -> LayaPluginManager.getInstance().IsInitOK(), 10000);
		// A one-element array, because the anonymous listener cannot assign a local the lambda
		// below reads.
		boolean[] noSpace = { false };
		LayaPluginManager.getInstance().GetSelneVelPlugin("layaAirPlugin", act, null, new IPluginListener() {
			public void Plugin_Start(Object obj, View view) {
			}

			public void Plugin_Finish() {
			}

			public void onNoEnoughSpace() {
				noSpace[0] = true;
			}
		}).Start("layaAirPlugin");
		StartApp.runUntil("onNoEnoughSpace", () -> noSpace[0], 10000);

		// Neither the zip request nor any unpacked file, so the space check comes before the
		// download.
		assertTrue(server.received(ZIP).isEmpty());
		assertFalse(new File(act.getFilesDir(), "plugins/layaAirPlugin/" + StubServer.PLUGIN_INIT_JAR).exists());
	}

	// MainActivity started as the splash starts it, run until the engine's view is shown
	private ActivityController<MainActivity> startGame() throws Exception {
		// Up to 20 s of served looper time for the plugin download, unpacking and engine start.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		StartApp.runUntil("the game", () -> StartApp.gameShown(c.get()), 20000);
		return c;
	}
}
