// Stand-in for the platform's pay module (com.elrerel.tv.lolipop.payment.PayManager, billing), which the app reaches
// by name through setParams (ModulesManager.init and destroy). It keeps the context and handler it is given,
// reports no proxy environment and charges nothing.
package com.elrerel.tv.lolipop.payment;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class PayManager {
	private static final String TAG = "PayManager";
	private static Context sCtx = null;
	private static Handler sHandler = null;

	// init(Context, Handler), checkIsProxyEnv(), getProxyHost(), getProxyHttpPort(), destroy(Activity)
	public static Object setParams(String method, Object... args) {
		if (method.equals("init")) {
			sCtx = (Context) args[0];
			sHandler = (Handler) args[1];
		} else if (method.equals("checkIsProxyEnv")) {
			return false;
		} else if (method.equals("getProxyHost")) {
			return null;
		} else if (method.equals("getProxyHttpPort")) {
			return 0;
		} else if (method.equals("destroy")) {
			sCtx = null;
			sHandler = null;
		} else {
			Log.e(TAG, "setParams " + method + " is not supported");
		}
		return null;
	}
}
