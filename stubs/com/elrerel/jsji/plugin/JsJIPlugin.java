// Stand-in for the JS bridge plugin module (com.elrerel.jsji.plugin.JsJIPlugin, the module "jsjiplugin"). The
// page's request is a JSONArray [method, args...]; doThing calls that method of the app (ModulesManager.setParams,
// reached by name as modules reach the app) with the context first, and answers [method, result] through the
// handler with arg1 = type. setParams answers the app's module update check (getModulesVersion).
package com.elrerel.jsji.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrerel.base.ReflectUtil;

import org.json.JSONArray;

public class JsJIPlugin {
	private static final String TAG = "JsJIPlugin";

	// getModulesVersion(Context)
	public static Object setParams(String method, Object... args) {
		if (method.equals("getModulesVersion"))
			return "1.0.0";
		Log.e(TAG, "setParams " + method + " is not supported");
		return null;
	}

	public static void doThing(Context ctx, JSONArray json, int type, Handler handler) throws Exception {
		String method = json.getString(0);
		Object[] args = new Object[json.length()];
		args[0] = ctx;
		for (int i = 1; i < json.length(); i++)
			args[i] = json.get(i);
		Object result = ReflectUtil.invoke("", "com.elrerel.main.ModulesManager", method, args);
		JSONArray answer = new JSONArray();
		answer.put(method);
		answer.put(result == null ? "" : result);
		Message msg = handler.obtainMessage();
		msg.arg1 = type;
		msg.obj = answer;
		handler.sendMessage(msg);
	}
}
