/*
 * Declares eight platform operations that a host can carry out for a runtime, among them Pay,
 * Login, Logout, Share and GetFriendsList. Each one takes an Android context and a JSON object of
 * arguments. None returns a value: each hands back its JSON result through the ValueCallback.
 */
package com.selnevel.ibridge;

import android.content.Context;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public interface IExternalRuntimeProxy {
	void Pay(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void Login(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void Logout(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void GetFriendsList(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void Share(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void SendMessageToPlatform(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

	void OpenBBS(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);
	void PushIcon(Context ctx, JSONObject jsParams,ValueCallback<JSONObject> callback);

}
