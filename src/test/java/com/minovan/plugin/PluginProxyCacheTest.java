/*
 * Checks PluginProxy's static cache helpers, which find and delete game version folders under two
 * roots: a fixed sdcard folder and the app's cache folder.
 */
package com.minovan.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game caches in the sdcard and the app's cache folder. */
@RunWith(RobolectricTestRunner.class)
public class PluginProxyCacheTest {

	@Test
	public void cacheFoundAndDeletedInBothFolders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Constructed with null arguments only so PluginProxy is loaded before its static helpers
		// are called.
		new PluginProxy(app, null, null);
		// the sdcard folder is fixed when the class loads, which may have been in an earlier test
		Field f = PluginProxy.class.getDeclaredField("mGameCacheDirInSdcard");
		f.setAccessible(true);
		// The field is static, so it is read with a null instance.
		String sdcard = (String) f.get(null);
		String data = app.getCacheDir().getAbsolutePath() + File.separator;

		assertFalse(PluginProxy.cacheExist("game", "v1"));
		// touch creates the missing parent folders and asserts that the file is new.
		File inData = touch(data + "game/v1/a.js");
		assertTrue(PluginProxy.cacheExist("game", "v1"));
		File inSdcard = touch(sdcard + "game/v2/b.js");
		assertTrue(PluginProxy.cacheExist("game", "v2"));

		// Deleting game v1 removes only that version; v2 in the sdcard folder stays.
		PluginProxy.deleteCache("game", "v1");
		assertFalse(inData.exists());
		assertFalse(PluginProxy.cacheExist("game", "v1"));
		assertTrue(PluginProxy.cacheExist("game", "v2"));

		touch(data + "other/v1/c.js");
		// deleteAllCache clears every game in both folders, including other/v1 in the cache
		// folder.
		PluginProxy.deleteAllCache();
		assertFalse(inSdcard.exists());
		assertFalse(PluginProxy.cacheExist("game", "v2"));
		assertFalse(PluginProxy.cacheExist("other", "v1"));
	}

	private static File touch(String path) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}
}
