/*
 * The host calls these to hand the engine plugin a runtime proxy, options and an edit-box
 * listener, to initialize it and take its view. The host also passes on lifecycle and
 * configuration changes, key events and named calls with a Bundle; intercept_key tells the host
 * whether the plugin claims a key.
 */
package com.minovan.ilayaplugin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * The engine plugin, built by reflection with a (Context) constructor.
 */
public interface IPlugin {
	void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy);
	void game_plugin_set_option(String key, String value);
	void game_plugin_init();
	void game_plugin_set_editbox_listener(IPluginEditBoxListener listener);
	View game_plugin_get_view();

	void game_plugin_onPause();
	void game_plugin_onResume();
	void game_plugin_onStop();
	void game_plugin_configonChanged(Configuration newConfig);

	void game_plugin_invoke_method(String method, Bundle param);
	void game_plugin_onKeyEvent(String event, int keyCode);
	boolean game_plugin_intercept_key(int keyCode);
}
