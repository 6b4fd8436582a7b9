/*
 * Checks that StaticConfig reads the ini shipped with the app, that JsConfig parses the store
 * config JSON and a plugin config stream, and that PluginUtils writes a plugin version record
 * through DBHelper and reads it back.
 */
package com.selnevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minovan.util.PluginUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped ini, store and plugin configs, plugin version records. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParsingTest {

	@Test
	public void staticConfigReadsShippedIni() {
		StaticConfig.StaticConfigData data = StaticConfig.GetInstance().GetConfigData();
		assertEquals("http://portal.example/layaapi", data.WEBAPI_URL);
		assertEquals("http://portal.example/statistics/commit", data.WEBSTATISTICS);
		assertEquals("http://portal.example/apk/version", data.CHECK_VERSION_URL);
		assertEquals("http://portal.example/apk/snowball.apk", data.DOWNLOAD_APK);
		// STORETYPE is read as the number 0 from the shipped ini.
		assertEquals(0, data.STORETYPE);
	}

	@Test
	public void jsConfigParsesStoreAndPluginConfig() {
		JsConfig js = JsConfig.getInstance();
		String cfg = "{\"cfg\":{\"wifi_bg_layastore\":\"1\",\"wifi_bg_layaplugin\":\"0\","
				+ "\"wifi_bg_layasdk\":\"1\",\"wifi_bg_splashjpg\":\"0\",\"dataStatistics\":\"0\","
				+ "\"cellularCommitInterval\":\"5000\",\"checkVersionInterval\":\"60000\",\"pluginConfigVersion\":\"3\"}}";
		js.parseLayaStoreConfig(cfg);
		JsConfig.LayaStoreConfig store = js.getLayaStoreConfig();
		assertTrue(store.isWifi_BG_LayaStore());
		assertFalse(store.isWifi_BG_LayaPlugin());
		// Of the four wifi keys only layastore and layasdk are 1, so isWifi_BG_LayaPay follows
		// wifi_bg_layasdk.
		assertTrue(store.isWifi_BG_LayaPay());
		assertFalse(store.isOpenDataStatistics());
		assertEquals(5000, store.getCellularCommitInterval());
		assertEquals(60000, store.getCheckVersionInterval());
		assertEquals("3", store.getPluginConfigVersion());
		// The heartbeat key is absent, so its interval stays 0.
		assertEquals(0, store.getHeartBeatStatisticsInterval());
		// an empty interval stops the parse there, as a missing key does, keeping what came before it
		js.parseLayaStoreConfig(cfg.replace("\"wifi_bg_layastore\":\"1\"", "\"wifi_bg_layastore\":\"0\"").replace("5000", ""));
		assertFalse(store.isWifi_BG_LayaStore());
		assertEquals(5000, store.getCellularCommitInterval());

		// Plugins are listed under layaStorePlugin as objects keyed by plugin name; zipurl comes
		// back as the whole string, with its commas and query.
		String plugins = "{\"layaStorePlugin\":[\n{\"testPlugin\":{\"package\":\"init.jar\",\n"
				+ "\"zipurl\":\"init.jar,http://portal.example/p.zip?size=10,abc\"}}]}";
		js.loadPluginConfigJs(new ByteArrayInputStream(plugins.getBytes(StandardCharsets.UTF_8)));
		JsConfig.PluginConfigInfo info = js.getPluginJsInfo("testPlugin");
		assertEquals("init.jar", info.getInitJar());
		assertEquals("init.jar,http://portal.example/p.zip?size=10,abc", info.getZipUrl());
	}

	@Test
	public void pluginVersionRecordWrittenAndReadBack() {
		Application app = RuntimeEnvironment.getApplication();
		// Released first, so the helper is created again for this test's application and its
		// database.
		DBHelper.release();
		Map<String, JsConfig.FileMD5> written = new HashMap<String, JsConfig.FileMD5>();
		JsConfig.FileMD5 fm = new JsConfig.FileMD5();
		fm.FileName = "init.jar";
		fm.MD5 = "0123abcd";
		written.put("init.jar", fm);
		PluginUtils.flushVersionInfo(app, "layaAirPlugin", written);

		Map<String, JsConfig.FileMD5> read = new HashMap<String, JsConfig.FileMD5>();
		// Traced: one entry gives the plugin name, a colon, the entry's fields joined by commas,
		// then a semicolon and a newline; the same call fills the map it is given.
		assertEquals("layaAirPlugin:init.jar,init.jar,0123abcd;\n", PluginUtils.getVersionInfo(app, "layaAirPlugin", read));
		assertEquals("0123abcd", read.get("init.jar").MD5);
		assertEquals("init.jar", read.get("init.jar").FileName);
	}
}
