// Stand-in for the data statistics module (com.elrerel.data.statistics.protocal.UploadDataManager, the module
// "datastatistics"). init keeps the handler; sendAdData turns an ad event into a record (JSON text) and hands it
// to that handler, which uploads it (ModulesManager.dataHandler posts it to Configs.targetUrl). Records made
// before init (the splash's ad) are kept and handed to the handler at init, in order.
package com.elrerel.data.statistics.protocal;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadDataManager {
	private static final String TAG = "UploadDataManager";
	private static Handler sHandler = null;
	private static final List<String> sPending = new ArrayList<String>();

	// init(Context, Handler), sendAdData(Context, String action, int adType, boolean adOpenResult, String decs)
	public static Object setParams(String method, Object... args) {
		try {
			if (method.equals("init")) {
				sHandler = (Handler) args[1];
				for (String record : sPending)
					sHandler.sendMessage(sHandler.obtainMessage(0, record));
				sPending.clear();
			} else if (method.equals("sendAdData")) {
				sendAdData((Context) args[0], (String) args[1], (Integer) args[2], (Boolean) args[3], (String) args[4]);
			} else {
				Log.e(TAG, "setParams " + method + " is not supported");
			}
		} catch (Exception e) {
			Log.e(TAG, "setParams " + method + " " + e.toString());
		}
		return null;
	}

	private static void sendAdData(Context ctx, String action, int adType, boolean adOpenResult, String decs)
			throws Exception {
		JSONObject record = new JSONObject();
		record.put("type", "ad");
		record.put("packageName", ctx.getPackageName());
		record.put("action", action);
		record.put("adtype", adType);
		record.put("adopenresult", adOpenResult);
		record.put("decs", decs);
		record.put("time", System.currentTimeMillis());
		if (sHandler == null)
			sPending.add(record.toString());
		else
			sHandler.sendMessage(sHandler.obtainMessage(0, record.toString()));
	}
}
