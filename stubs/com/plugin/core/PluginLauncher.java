package com.plugin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad plugin framework (com.plugin.core), which installs plugin apks and gives each
 * its own class loader. Here the one installed plugin is the ad plugin com.elrerel.tv.ad.dangbei,
 * whose stand-in classes are on the app's class path, so its class loader is the app's own.
 * A test may change the installed list before the Application starts.
 */
public class PluginLauncher {
	private static PluginLauncher sInstance = null;
	private List<String> mInstalled = new ArrayList<String>();

	public static class LoadedPlugin {
		public ClassLoader pluginClassLoader;
	}

	private PluginLauncher() {
		mInstalled.add("com.elrerel.tv.ad.dangbei");
	}

	public static synchronized PluginLauncher instance() {
		if (sInstance == null)
			sInstance = new PluginLauncher();
		return sInstance;
	}

	// the package names of the installed plugins
	public List<String> getInstalledPlugins() {
		return mInstalled;
	}

	// null for a plugin that is not installed
	public LoadedPlugin startPlugin(String packageName) {
		if (!mInstalled.contains(packageName))
			return null;
		LoadedPlugin plugin = new LoadedPlugin();
		plugin.pluginClassLoader = PluginLauncher.class.getClassLoader();
		return plugin;
	}
}
