// Stand-in for the LayaAir engine (com.layaair.instance.GameEngine in the engine plugin's jar, not rebuilt here).
// PluginPlayer builds it by reflection with the host activity as Context; under Robolectric the DexClassLoader
// finds this class on the class path. It keeps the options, gives a plain view that shows the game url, and
// once started asks the host activity to hide its loading layout (cancelPopupwindow), as the game's scripts do
// through the engine. It records the host's calls so they can be seen.
package com.layaair.instance;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.minovan.ilayaplugin.IPlugin;
import com.minovan.ilayaplugin.IPluginEditBoxListener;
import com.minovan.ilayaplugin.IPluginRuntimeProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameEngine implements IPlugin {
	private static final String TAG = "GameEngine";
	private static GameEngine sLast = null;
	private Context mContext;
	private HashMap<String, String> mOptions = new HashMap<String, String>();
	private TextView mView = null;
	// the host's calls in order, e.g. "onKeyDown 21", "onPause", "onStop"
	public final List<String> calls = new ArrayList<String>();
	// the host's runtime proxy, where the engine asks for its so path
	public IPluginRuntimeProxy proxy = null;

	public GameEngine(Context ctx) {
		mContext = ctx;
		sLast = this;
	}

	// the engine built last
	public static GameEngine getLast() {
		return sLast;
	}

	@Override
	public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void game_plugin_set_option(String key, String value) {
		mOptions.put(key, value);
	}

	@Override
	public void game_plugin_init() {
		Log.i(TAG, "init, gameUrl " + mOptions.get("gameUrl"));
		mView = new TextView(mContext);
		mView.setText("LayaAir engine stand-in\n" + mOptions.get("gameUrl"));
		mView.setTextColor(Color.WHITE);
		mView.setTextSize(24);
		mView.setGravity(Gravity.CENTER);
		mView.setBackgroundColor(Color.rgb(20, 60, 120));
		// the game's scripts, once loaded, hide the host's loading layout
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					mContext.getClass().getMethod("cancelPopupwindow").invoke(mContext);
					Log.i(TAG, "game started, loading layout hidden");
				} catch (Exception e) {
					Log.e(TAG, "cancelPopupwindow " + e.toString());
				}
			}
		});
	}

	@Override
	public void game_plugin_set_editbox_listener(IPluginEditBoxListener listener) {
	}

	@Override
	public View game_plugin_get_view() {
		return mView;
	}

	@Override
	public void game_plugin_onPause() {
		call("onPause");
	}

	@Override
	public void game_plugin_onResume() {
		call("onResume");
	}

	@Override
	public void game_plugin_onStop() {
		call("onStop");
	}

	@Override
	public void game_plugin_configonChanged(Configuration newConfig) {
	}

	@Override
	public void game_plugin_invoke_method(String method, Bundle param) {
		call(method + " " + param.getString("data"));
	}

	@Override
	public void game_plugin_onKeyEvent(String event, int keyCode) {
		call(event + " " + keyCode);
	}

	@Override
	public boolean game_plugin_intercept_key(int keyCode) {
		return false;
	}

	private void call(String what) {
		Log.i(TAG, what);
		calls.add(what);
	}
}
