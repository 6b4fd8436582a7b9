// Stand-in for the ad SDK of the ad plugin com.elrerel.tv.ad.dangbei (its class com.elrerel.ad.sp.AdManager,
// which the app reaches through the plugin framework by setParams). init answers onInit; openAd shows a
// full-screen ad over the activity for AD_SHOW_MS and then closes it; closeAd closes it at once. Results go to
// the handler given to init as ["", "AdManager", service, interface, result]; each ad event also goes there as
// what 222 with a Bundle (action, adtype, adopenresult, decs) for statistics.
package com.elrerel.ad.sp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

public class AdManager {
	private static final String TAG = "AdManager";
	public static final long AD_SHOW_MS = 3000;
	private static Handler sHandler = null;
	private static Handler sUiHandler = null;
	private static TextView sAdView = null;
	private static int sAdType;
	private static String sExData;

	// init(Context, appKey, appSecret, Handler), openAd(Context, int adType, String exdata), closeAd(Context)
	public static Object setParams(String method, Object... args) {
		if (method.equals("init")) {
			sHandler = (Handler) args[3];
			Log.i(TAG, "init");
			answer("init", "onInit", true);
		} else if (method.equals("openAd")) {
			openAd((Context) args[0], (Integer) args[1], (String) args[2]);
		} else if (method.equals("closeAd")) {
			closeAd();
		} else {
			Log.e(TAG, "setParams " + method + " is not supported");
		}
		return null;
	}

	private static void openAd(Context ctx, int adType, String exData) {
		boolean opened = ctx instanceof Activity;
		if (opened) {
			sAdType = adType;
			sExData = exData;
			sAdView = new TextView(ctx);
			sAdView.setText("AD");
			sAdView.setTextSize(48);
			sAdView.setGravity(Gravity.CENTER);
			sAdView.setBackgroundColor(Color.rgb(200, 120, 0));
			((Activity) ctx).addContentView(sAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			sUiHandler = new Handler(Looper.getMainLooper());
			sUiHandler.postDelayed(new Runnable() {
				public void run() {
					closeAd();
				}
			}, AD_SHOW_MS);
		}
		Log.i(TAG, "openAd " + adType + " " + exData + " opened " + opened);
		answer("openAd", "onAdOpened", opened);
		statistics("open", adType, opened, exData);
	}

	// the close of an open ad is reported by the service that opened it
	private static void closeAd() {
		if (sAdView == null)
			return;
		if (sAdView.getParent() != null)
			((ViewGroup) sAdView.getParent()).removeView(sAdView);
		sAdView = null;
		sUiHandler.removeCallbacksAndMessages(null);
		Log.i(TAG, "closeAd");
		answer("openAd", "onAdCloseed", true);
		statistics("close", sAdType, true, sExData);
	}

	private static void answer(String service, String iface, boolean result) {
		JSONArray info = new JSONArray();
		info.put("");
		info.put("AdManager");
		info.put(service);
		info.put(iface);
		info.put(result);
		sHandler.sendMessage(sHandler.obtainMessage(0, info));
	}

	private static void statistics(String action, int adType, boolean result, String decs) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putInt("adtype", adType);
		bundle.putBoolean("adopenresult", result);
		bundle.putString("decs", decs);
		sHandler.sendMessage(sHandler.obtainMessage(222, bundle));
	}
}
