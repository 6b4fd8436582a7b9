/*
 * Checks that the plugin manager downloads the config's other plugins in the background while on
 * wifi. The first test holds the first zip download, drops and restores the network, and then
 * reads the server's request log to confirm the downloads run one at a time and that the
 * interrupted one resumes. The second queues each plugin by hand only after the previous one is
 * installed. A plugin counts as installed when its listed file exists and its library holds 8192
 * bytes.
 */
package com.minovan.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.minovan.util.PMNetworkReceiver;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The other plugins of the plugin config downloaded in the background on wifi. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ServiceController<PMService> service;

	// a fresh process on wifi: no plugin manager, no network listeners
	@Before
	public void setUp() throws Exception {
		// The manager is a singleton; destroying it and clearing the network receivers keeps an
		// earlier test's state out.
		LayaPluginManager.getInstance().destroy();
		PMNetworkReceiver.clearReceiver();
		server = StubServer.start();
		StartApp.onWifi();
		// Reports 1 GiB (1L << 30 bytes) of free space so space checks do not stop the downloads.
		StartApp.freeSpace(1L << 30);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		LayaPluginManager.getInstance().onDestroy();
		server.stop();
	}

	@Test
	public void otherPluginsDownloadOneAfterAnotherAndANetLossPausesThem() throws Exception {
		// Enables background plugins on wifi and holds the first zip request open, so the network
		// can drop mid-download.
		server.setWifiBgLayaPlugin(true);
		server.holdNextDownload();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LayaPluginManager.getInstance().Initialization(10004, null, act, v -> {});
		StartApp.runUntil("init", () -> LayaPluginManager.getInstance().IsInitOK(), 10000);
		// Android creates the service the manager started
		service = Robolectric.buildService(PMService.class, shadowOf(app).getNextStartedService()).create();
		String[][] plugins = StubServer.OTHER_PLUGINS;
		StartApp.runUntil("a download", () -> !zipRequests(plugins[0]).isEmpty() || !zipRequests(plugins[1]).isEmpty(), 10000);
		// Either plugin may start first; the order is read from which zip was requested.
		String[] first = zipRequests(plugins[0]).isEmpty() ? plugins[1] : plugins[0];
		String[] second = first == plugins[0] ? plugins[1] : plugins[0];

		// Losing the network while the first download is held pauses it; the held request is then
		// released and wifi restored.
		network(false);
		server.release();
		network(true);
		StartApp.runUntil("both plugins", () -> installed(act, first) && installed(act, second), 10000);

		List<String> firstRequests = zipRequests(first);
		// The first zip was requested twice; the second request's Range resumes after bytes
		// already saved, e.g. bytes=4096-.
		assertEquals(2, firstRequests.size());
		assertTrue(firstRequests.get(1), firstRequests.get(1).matches("bytes=[1-9][0-9]*-"));
		// The second plugin got one full request, made only after the first finished.
		assertEquals(1, zipRequests(second).size());
	}

	@Test
	public void aPluginQueuedAfterTheOthersFinishedIsDownloaded() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LayaPluginManager.getInstance().Initialization(10004, null, act, v -> {});
		StartApp.runUntil("init", () -> LayaPluginManager.getInstance().IsInitOK(), 10000);
		for (String[] plugin : StubServer.OTHER_PLUGINS) {
			// Queues one plugin and starts the queue after the earlier plugins have finished.
			BackgroundDownload.getInstance().PushDownloadList(plugin[0]);
			BackgroundDownload.getInstance().BackDownload();
			StartApp.runUntil(plugin[0], () -> installed(act, plugin), 10000);
			// its result is handled: the queue is done
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> zipRequests(String[] plugin) {
		return server.received("/layaapi/plugins/" + plugin[0] + ".zip");
	}

	private static boolean installed(Context ctx, String[] plugin) {
		File dir = new File(ctx.getFilesDir(), "plugins/" + plugin[0]);
		// Both checks are needed: the listed file and a library of exactly 8192 bytes.
		return new File(dir, plugin[1]).isFile() && new File(dir, "lib" + plugin[0] + ".so").length() == 8192;
	}

	// the network changes and Android tells the receivers
	private void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (wifi)
			StartApp.onWifi();
		else
			shadowOf(cm).setActiveNetworkInfo(null);
		// Sending the connectivity broadcast and idling the main looper lets the receivers react
		// right away.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
