package com.minovan.plugin;

import android.content.res.Configuration;

/**
 * Activity lifecycle calls that LayaPluginManager passes on to each plugin.
 */
public interface ILifeCycle {
	void onPause();
	void onResume();
	void onDestroy();
	void onConfigurationChanged(Configuration newConfig);
}
