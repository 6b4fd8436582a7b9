/*
 * Sends a page's call through JavaInterface.javaExecute and checks the javascript URLs the page
 * receives, with the stub server in place of the network. When the modules are started first, the
 * jsjiplugin module shows the toast and answers. Without them, the page gets the null-class error
 * and no toast appears.
 */
package com.elrerel.jsji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elrerel.tvstore.TvStoreManager;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import plugin.PluginLauncher;

/** A page's call through JavaInterface to the jsjiplugin module the app ships and its answer back to the page. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	/**
	 * The call's name followed by its argument; the toast text expected later is this argument.
	 */
	private static final String CALL = "[\"showToast\",\"hello\"]";
	private final List<String> page = TvStoreManager.mAwTestContainerView.getAwContents().javascriptUrls;
	private StubServer server;
	private Activity act;

	// a fresh process: no plugin class handed to the bridge, nothing sent to the page
	@Before
	public void setUp() throws Exception {
		JavaInterface.init(null, null);
		page.clear();
		server = StubServer.start();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pageCallReachesThePluginAndItsAnswerThePage() throws Exception {
		// spid 10004 with a callback that ignores its value. Starting the modules is what makes
		// the jsji plugin available to the bridge.
		new PluginLauncher(act).initialize(10004, v -> {});
		JavaInterface.javaExecute(CALL, 2);
		// runUntil polls for up to 10000 ms. The answer repeats the call name, followed by an
		// empty string.
		StartApp.runUntil("the answer", () -> page.contains("javascript:javascriptExecute([\"showToast\",\"\"])"), 10000);

		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beforeTheModulesStartThePageGetsTheError() throws Exception {
		JavaInterface.javaExecute(CALL, 2);
		StartApp.runUntil("the error", () -> page.contains(
				"javascript:javascriptExecute([\"javaExecute java.lang.Exception: jsjipluginClazz is null\"])"), 10000);

		assertNull(ShadowToast.getLatestToast());
	}
}
