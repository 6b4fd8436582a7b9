/*
 * Checks how DownloadProxy decides which files of a plugin to fetch and how it reports download
 * results. Each test loads a plugin config naming one plugin and its files, then calls checkUpdate
 * and prepareDownload against the stub server. A dynamic-proxy listener collects the result codes,
 * and the plugin folder, saved version info and server request log show what was unpacked,
 * recorded or requested.
 */
package com.minovan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.minovan.util.PluginUtils;
import com.minovan.util.statistics.StatisticalEventMgr;
import com.selnevel.stubserver.StubServer;
import com.selnevel.utils.DBHelper;
import com.selnevel.utils.JsConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A plugin's files checked and downloaded as its config lists them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProxyTest {
	private static final String ZIPS = "http://portal.example/layaapi/plugins/";
	private static final String NO_MD5 = "00000000000000000000000000000000";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> results = new ArrayList<Object>();
	/**
	 * Records the second argument of each onDownloadResult call, the result code; every listener
	 * call returns null.
	 */
	private final IDownloadSessionListener listener = (IDownloadSessionListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { IDownloadSessionListener.class }, (p, m, args) -> {
				if (m.getName().equals("onDownloadResult"))
					results.add(args[1]);
				return null;
			});
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Released before each test so no DBHelper state carries over from an earlier one.
		DBHelper.release();
		// the plugin manager's start gives the statistics their context
		StatisticalEventMgr.setActivity(app);
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void archiveThatFailsItsMd5IsNeitherUnpackedNorRecorded() throws Exception {
		String zipUrl = ZIPS + StubServer.PLUGIN + ".zip";
		// Fetches the real archive so the config lists its true size; only the listed MD5 differs
		// from the archive's.
		byte[] zip = new URL(zipUrl).openStream().readAllBytes();
		DownloadProxy proxy = proxy("corrupt", StubServer.PLUGIN_INIT_JAR + "," + zipUrl + "?size=" + zip.length + "," + NO_MD5);
		assertTrue(proxy.checkUpdate());
		proxy.prepareDownload(listener);
		shadowOf(Looper.getMainLooper()).idle();

		// One -1 result: the download is reported failed exactly once.
		assertEquals(Arrays.asList(-1), results);
		assertFalse(new File(proxy.getPluginPath(), StubServer.PLUGIN_INIT_JAR).exists());
		// A new proxy for the same plugin still needs the update, so no version info was saved for
		// the bad archive.
		assertTrue(new DownloadProxy(app, "corrupt").checkUpdate());
	}

	@Test
	public void missingFileIsReportedFailedAfterOneRequest() throws Exception {
		DownloadProxy proxy = proxy("gone", "gone.jar," + ZIPS + "gone.zip?size=10," + NO_MD5);
		proxy.checkUpdate();
		proxy.prepareDownload(listener);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(-1), results);
		// A single request to the zip path: a missing file is reported without a retry.
		assertEquals(1, server.received("/layaapi/plugins/gone.zip").size());
	}

	@Test
	public void fileTheServerAddedIsDownloadedBesideTheInstalledOne() throws Exception {
		DownloadProxy proxy = proxy("grown", "a.jar," + ZIPS + "a.zip?size=1,aaaa;b.so," + ZIPS + "b.zip?size=1,bbbb");
		// a.jar was installed when the config listed only it
		new File(proxy.getPluginPath()).mkdirs();
		new File(proxy.getPluginPath(), "a.jar").createNewFile();
		Map<String, JsConfig.FileMD5> installed = new HashMap<String, JsConfig.FileMD5>();
		installed.put("a.jar", new JsConfig.FileMD5());
		installed.get("a.jar").FileName = "a.zip";
		installed.get("a.jar").MD5 = "aaaa";
		// Saves a.jar's version info with the same zip name and MD5 the config lists, as an
		// earlier install would.
		PluginUtils.flushVersionInfo(app, "grown", installed);

		assertTrue(proxy.checkUpdate());
		// Only b.so is queued: a.jar's file exists and its recorded MD5 matches the config.
		assertEquals(Collections.singleton("b.so"), proxy.m_needDownLoad.keySet());
	}

	/** The plugin config lists the plugin with these files ("key,url?size=n,md5;..."). */
	private DownloadProxy proxy(String name, String zipurl) throws Exception {
		// Builds {"layaStorePlugin":[{name:{"package":"init.jar","zipurl":...}}]} and loads it as
		// the plugin config.
		JSONObject info = new JSONObject().put("package", "init.jar").put("zipurl", zipurl);
		String config = new JSONObject().put("layaStorePlugin", new JSONArray().put(new JSONObject().put(name, info))).toString();
		JsConfig.getInstance().loadPluginConfigJs(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		return new DownloadProxy(app, name);
	}
}
