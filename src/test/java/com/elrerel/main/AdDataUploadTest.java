/*
 * Starts the modules for a fresh activity and waits until the ad plugin's init answer reaches the
 * page. It then opens an in-game ad by reflection and checks the JSON record that the data module
 * posts to the stub server's upload path. The record is picked out by its "inGame" description,
 * because other uploads share that path.
 */
package com.elrerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrerel.base.ReflectUtil;
import com.elrerel.tvstore.TvStoreManager;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugin.PluginLauncher;

/** The ad plugin's statistics through the data module to the data upload server. */
@RunWith(RobolectricTestRunner.class)
public class AdDataUploadTest {
	private static final String UPLOAD = "/lolipopdata/logger/logger.php";
	private final List<String> page = TvStoreManager.mAwTestContainerView.getAwContents().javascriptUrls;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		page.clear();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void adStatisticsReachTheDataServer() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		new PluginLauncher(act).initialize(10004, v -> {});
		// the ad plugin's init answer goes on to the page
		StartApp.runUntil("the ad plugin", () -> page.stream().anyMatch(u -> u.contains("onInit")), 10000);
		// Ad type 1 and description inGame are passed here. They come back as adtype and decs in
		// the uploaded record.
		ReflectUtil.invoke("", ModulesManager.CLASS_AD, "openAd", act, 1, "inGame");
		// Waits up to 10000 ms, because the upload is asynchronous; inGame returns null until a
		// matching body has arrived.
		StartApp.runUntil("the upload", () -> inGame() != null, 10000);

		// The matching body is parsed as JSON. adopenresult must be true, and packageName must be
		// the activity's own package.
		JSONObject record = new JSONObject(inGame());
		assertEquals("open", record.getString("action"));
		assertEquals(1, record.getInt("adtype"));
		assertTrue(record.getBoolean("adopenresult"));
		assertEquals("inGame", record.getString("decs"));
		assertEquals(act.getPackageName(), record.getString("packageName"));
	}

	// the in-game ad's record (records of an earlier splash's ad may come first)
	private String inGame() {
		return server.received(UPLOAD).stream().filter(b -> b.contains("\"inGame\"")).findFirst().orElse(null);
	}
}
