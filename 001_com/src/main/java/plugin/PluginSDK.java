/*
 * Connects the game runtime's platform calls to the pay SDK. The activity lifecycle starts and
 * stops the SDK. Pay forwards a fixed set of request fields and reports the SDK's result code.
 * Login returns the SDK's user id. Each of the other proxy calls answers at once with result -1
 * and a "desc" of "not supported".
 */
package plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.ValueCallback;

import com.elrerel.tv.pay.sp.config.Constants;
import com.elrerel.tv.snowfight.SnowFightPaySdkInterface;
import com.selnevel.ibridge.IExternalRuntimeProxy;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the game's platform calls: Pay through the pay SDK, Login with the user id.
 * Every answer is a JSON object with "result" (0 ok, -1 failed or not supported).
 */
public class PluginSDK implements IExternalRuntimeProxy {
	/**
	 * Only these keys are copied from the game's JSON into the pay request, and any other field
	 * the game sends is dropped.
	 */
	private static final String[] PAY_KEYS = { Constants.TABEL_CP_ID, Constants.TABEL_GAME_ID,
			Constants.TABEL_PRODUCT_NAME, Constants.TABEL_PRODUCT_AMOUNT, Constants.TABEL_CP_EXDATA,
			Constants.TABEL_PAY_TYPE, Constants.TABEL_CP_NOTIFY_URL };
	private Activity mActivity;

	public PluginSDK(Activity act) {
		mActivity = act;
	}

	public void onCreated() {
		SnowFightPaySdkInterface.init(mActivity);
	}

	public void onDestroy() {
		SnowFightPaySdkInterface.destroy(mActivity);
	}

	// 支付 SDK 没有暂停和恢复要处理
	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Builds every answer. A null key gives just {"result": code}. A JSONException is only
	 * printed, so the caller always gets an object back.
	 */
	private static JSONObject result(int code, String key, String value) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", code);
			if (key != null)
				obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static void notSupported(ValueCallback<JSONObject> callback) {
		callback.onReceiveValue(result(-1, "desc", "not supported"));
	}

	@Override
	public void Pay(Context ctx, JSONObject jsParams, final ValueCallback<JSONObject> callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		// A key missing from jsParams is left out of the map rather than sent as an empty value.
		// optString turns a present number into text, so 600 becomes "600".
		for (String key : PAY_KEYS) {
			if (jsParams.has(key))
				params.put(key, jsParams.optString(key));
		}
		// The no-argument Handler binds to the calling thread's Looper, so Pay must be called on a
		// thread that has one. The SDK's msg.what is passed through unchanged as the result code.
		SnowFightPaySdkInterface.pay(ctx, params, new Handler() {
			public void handleMessage(Message msg) {
				// 0 支付成功，-1 失败或取消
				callback.onReceiveValue(result(msg.what, null, null));
			}
		});
	}

	@Override
	public void Login(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		// Login always reports result 0, whatever user id the pay SDK returns for this context.
		callback.onReceiveValue(result(0, "userId", SnowFightPaySdkInterface.getUserId(ctx)));
	}

	@Override
	public void Logout(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}

	@Override
	public void GetFriendsList(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}

	@Override
	public void Share(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}

	@Override
	public void SendMessageToPlatform(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}

	@Override
	public void OpenBBS(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}

	@Override
	public void PushIcon(Context ctx, JSONObject jsParams, ValueCallback<JSONObject> callback) {
		notSupported(callback);
	}
}
