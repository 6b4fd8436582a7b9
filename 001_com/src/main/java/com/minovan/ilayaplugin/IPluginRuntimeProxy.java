/*
 * Host services that the engine plugin calls: a key/value store whose setter reports success, a
 * request to stop the engine, and a generic named call with a Bundle. It also offers platform
 * actions such as login, pay and share, which each take a JSON request and answer through a
 * ValueCallback<JSONObject>.
 */
package com.minovan.ilayaplugin;

import android.os.Bundle;
import android.webkit.ValueCallback;

import org.json.JSONObject;

/**
 * What the engine plugin asks of its host: values, stop, and the platform calls.
 */
public interface IPluginRuntimeProxy {
	Object laya_get_value(String key);
	boolean laya_set_value(String key, Object value);
	void laya_stop_game_engine();
	Object laya_invoke_Method(String method, Bundle param);

	void Login(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void Logout(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void Pay(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void PushIcon(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void Share(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void OpenBBS(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void GetFriendsList(JSONObject jsonObj, ValueCallback<JSONObject> callback);
	void SendMessageToPlatform(JSONObject jsonObj, ValueCallback<JSONObject> callback);
}
