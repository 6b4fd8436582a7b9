/*
 * Sends the package name, module name and local version as JSON, then compares the reply's version
 * with the local one. If the server's version is newer, it records downUrl on the shared
 * ModulesInfo before notifying, so the receiving handler can read the URL from there.
 */
package com.elrerel.main.update;

import android.content.Context;

import com.elrerel.base.AppInfoUtils;
import com.elrerel.base.HttpBaseReq;
import com.elrerel.base.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// 向服务器查询模块的最新版本：有新版本发 111，请求失败发 112
public class CheckMoludesVersion extends HttpBaseReq {
	private final static String TAG = CheckMoludesVersion.class.getName();
	private Context mCtx = null;
	private ModulesInfo info = null;

	public CheckMoludesVersion(Context ctx, ModulesInfo info) {
		mCtx = ctx;
		this.info = info;
	}

	@Override
	public String getRequestMethod() {
		return "checkModulesVersion";
	}

	// 回复 {"version":"1.0.1","downUrl":"http://.../remote.jar"}
	@Override
	public void parseHttpResult(boolean suc, String data) {
		if (suc) {
			try {
				JSONObject body = new JSONObject(data);
				if (isNewer(body.getString("version"), info.getLocalVersion())) {
					info.setDownUrl(body.getString("downUrl"));
					notifyHttpReqResult(111);
				} else {
					Logger.d(TAG, info.getModuleName() + " " + info.getLocalVersion() + " is newest");
				}
				// An up-to-date module sends no message. A failed request, bad JSON, a missing key
				// or a non-numeric version segment all fall through to 112.
				return;
			} catch (Exception e) {
				Logger.e(TAG, "exception :" + e.getMessage());
			}
		}
		notifyHttpReqResult(112);
	}

	// 按点分的数字逐段比较，如 1.0.10 比 1.0.9 新
	private static boolean isNewer(String version, String localVersion) {
		String[] v = version.split("\\.");
		// Missing segments count as 0, so "1.0" equals "1.0.0". A local version of "" splits into
		// one empty part, which is also read as 0, so any nonzero server version is newer.
		String[] l = localVersion == null ? new String[0] : localVersion.split("\\.");
		for (int i = 0; i < Math.max(v.length, l.length); i++) {
			int a = i < v.length ? Integer.parseInt(v[i]) : 0;
			int b = i < l.length && !l[i].equals("") ? Integer.parseInt(l[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	@Override
	public String prepareHttpRequestParams() {
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", AppInfoUtils.getPackageName(mCtx));
			json.put("moduleName", info.getModuleName());
			json.put("moduleVersion", info.getLocalVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
