/*
 * On process start, refills the static plugin list with one PgAction per installed package name
 * from the plugin framework, then sets the volatile initIsSuc so other threads can see that the
 * list is ready.
 */
package com.valnevia.ap.main;

import android.app.Application;
import android.util.Log;

import com.plugin.core.PluginLauncher;
import com.valnevia.ap.model.PgAction;

import java.util.ArrayList;

/**
 * Host of the plugin framework: lists its installed plugins, then sets initIsSuc.
 */
public class PluginHostApplication extends Application {
	public static volatile boolean initIsSuc = false;
	private static ArrayList<PgAction> mList = new ArrayList<PgAction>();

	public static ArrayList<PgAction> getPluginList() {
		return mList;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The list is static, so it is cleared first; a second onCreate in the same process would
		// otherwise add duplicate entries.
		mList.clear();
		for (String packageName : PluginLauncher.instance().getInstalledPlugins()) {
			Log.d("PluginHostApplication", "installed plugin " + packageName);
			mList.add(new PgAction(packageName));
		}
		initIsSuc = true;
	}
}
