/*
 * Application subclass whose onCreate only runs the plugin host's startup.
 */
package com.elrerel.ad.adsdk_space;

import com.valnevia.ap.main.PluginHostApplication;

// 广告模块

public class AdApp extends PluginHostApplication{

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
