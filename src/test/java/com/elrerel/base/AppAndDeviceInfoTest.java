/*
 * Robolectric tests of the info helpers against the test app and shadowed system services. They
 * cover name-based lookups in AppInfoUtils and DeviceInfoUtils, how the channel id's elements
 * choose the store URL and pay channel, the order of sources in Common.getDeviceId, and the stored
 * user token and shortcut intent.
 */
package com.elrerel.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.selnevel.utils.Common;
import com.selnevel.utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

/** App and device info, channel urls, device id, token, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class AppAndDeviceInfoTest {

	@Test
	public void appAndDeviceInfoByName() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.selnevel.snowball", AppInfoUtils.setParams("getPackageName", app));
		assertEquals("雪球大战", AppInfoUtils.setParams("getAppName", app));
		assertEquals("2.503", AppInfoUtils.setParams("getVersionName", app));
		assertEquals("space_tv_ott_dangbei", AppInfoUtils.setParams("getChannelId", app));
		// With a third argument, getChannelId returns the value of that named entry, here the
		// game's main activity name, instead of the channel id.
		assertEquals("com.selnevel.snowball.MainActivity",
				AppInfoUtils.setParams("getChannelId", app, "Game_Main_Activity_Name"));
		// A getter name that setParams does not know gives null, not an exception.
		assertNull(AppInfoUtils.setParams("getNothing", app));

		// The Build fields are shadowed before the device lookups. getDeviceUa joins brand and
		// model with a dash, so Dangbei and Box1 give Dangbei-Box1.
		ShadowBuild.setVersionRelease("9");
		ShadowBuild.setBrand("Dangbei");
		ShadowBuild.setModel("Box1");
		assertEquals("9", DeviceInfoUtils.setParams("getSysVersion"));
		assertEquals("Dangbei-Box1", DeviceInfoUtils.setParams("getDeviceUa"));
		assertNull(DeviceInfoUtils.setParams("getNothing"));
	}

	@Test
	public void channelElementsGiveStoreUrlAndPayChannel() {
		// The channel id is split on underscores. The five elements of this test channel select a
		// test store URL and an empty pay channel id.
		String[] test = "space_tv_ott_xiaomi_test".split("_");
		Configs.setTvStoreUrl(test);
		assertEquals("http://portal.example/lolitest/ott_xiaomi/bin/", Configs.getTvStoreUrl());
		assertEquals("", Configs.getPayChannelId(test));

		// The test app's channel id splits into four elements. These give the store page with the
		// full id as its channelId query, and the Dangbei pay sp id.
		String[] dangbei = AppInfoUtils.getChannelIdElements(RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[] {"space", "tv", "ott", "dangbei"}, dangbei);
		Configs.setTvStoreUrl(dangbei);
		assertEquals("http://portal.example/lolipop/bbt/index.html?channelId=space_tv_ott_dangbei", Configs.getTvStoreUrl());
		assertEquals(Configs.SP_ID_OTT_DANGBEI, Configs.getPayChannelId(dangbei));
	}

	@Test
	public void deviceIdTakesFirstSourceWithItsPrefix() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860001");
		shadowOf(tm).setSubscriberId("460002");
		shadowOf(tm).setSimSerialNumber("898603");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		// A cached id wins over every device source and gets the didCache prefix. After the cache
		// is cleared, each source is removed in turn, which shows the order IMEI, IMSI, SIM
		// serial, Wi-Fi MAC, each with its own prefix.
		app.getSharedPreferences("deviceIdCache", 0).edit().putString("did", "abc").commit();
		assertEquals("didCacheabc", Common.getDeviceId(app));
		app.getSharedPreferences("deviceIdCache", 0).edit().clear().commit();
		assertEquals("imei860001", Common.getDeviceId(app));
		shadowOf(tm).setDeviceId(null);
		assertEquals("imsi460002", Common.getDeviceId(app));
		shadowOf(tm).setSubscriberId(null);
		assertEquals("sn898603", Common.getDeviceId(app));
		shadowOf(tm).setSimSerialNumber(null);
		assertEquals("wifiaa:bb:cc:dd:ee:ff", Common.getDeviceId(app));
	}

	@Test
	public void userTokenKeptAndShortcutCarriesOption() {
		Application app = RuntimeEnvironment.getApplication();
		// With the helper released first, a token that was never written reads as an empty string,
		// and the last of two writes is the one kept.
		DBHelper.release();
		assertEquals("", Common.getUserToken(app));
		Common.writeUserToken(app, "tok1");
		Common.writeUserToken(app, "tok2");
		assertEquals("tok2", Common.getUserToken(app));

		// The shortcut targets the given activity in a new task. The game URL is packed into the
		// Option extra as "gameUrl,url;" and the plugin name goes into StartPlugin.
		Intent shortcut = Common.getShortCutIntent(Intent.ACTION_MAIN, "com.selnevel.snowball",
				"com.selnevel.snowball.MainActivity", "landscape", "layaAirPlugin", "http://portal.example/g.html", true);
		assertEquals("com.selnevel.snowball.MainActivity", shortcut.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shortcut.getFlags());
		assertEquals("gameUrl,http://portal.example/g.html;", shortcut.getStringExtra("Option"));
		assertEquals("layaAirPlugin", shortcut.getStringExtra("StartPlugin"));
	}
}
