/*
 * Bridges calls between page JavaScript and a plugin class supplied at init. javaExecute posts the
 * JSON text and the type to mDoThingHandler, which parses them and reflectively calls the plugin's
 * doThing with the context, the array, the type and mResultHandler. Results come back through
 * mResultHandler to javascriptExecute, which routes them to a script engine or a web view
 * according to the type. The context and the plugin class are static and shared by every caller.
 */
package com.elrerel.jsji;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JavaInterface {

	static final String TAG = JavaInterface.class.getName();
	private static final String JS_METHOD_NAME = "javascriptExecute";
	private static Context mCtx = null;
	private static Class jsjipluginClazz = null;
	/**
	 * Built without a Looper, so it runs on the thread that first loads this class, and that
	 * thread needs a looper.
	 */
	private static Handler mDoThingHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String data = (String) msg.obj;
			int type = msg.arg1;
			try {
				JSONArray params = new JSONArray(data);
				doThing(params, type);
			} catch (Exception e) {
				// On any failure the error text goes back as a one-element array with the same
				// type, so the script side still gets a callback.
				JSONArray params = new JSONArray();
				params.put("javaExecute " + e.toString());
				Message errorMsg = mResultHandler.obtainMessage();
				errorMsg.arg1 = type;
				errorMsg.obj = params;
				mResultHandler.sendMessage(errorMsg);
				Log.e(TAG, "javaExecute " + e.toString());
				e.printStackTrace();
			}
		}
	};

	static void doThing(JSONArray json, int type) throws Exception {
		if (jsjipluginClazz == null) {
			Log.e(TAG, "jsjipluginClazz is null");
			throw new Exception("jsjipluginClazz is null");
		} else {
			// The plugin must declare a public doThing(Context, JSONArray, int, Handler), and
			// because the class object is passed as the receiver, that method has to be static.
			Method m = jsjipluginClazz.getMethod("doThing", Context.class, JSONArray.class, int.class, Handler.class);
			m.invoke(jsjipluginClazz, mCtx, json, type, mResultHandler);
		}
	}

	public static void init(Context ctx, Class clazz) {
		mCtx = ctx;
		jsjipluginClazz = clazz;
	}

	@JavascriptInterface
	public static void javaExecute(String data, int type) {
		Log.i(TAG, "javaExecute start...");
		Message msg = mDoThingHandler.obtainMessage();
		msg.arg1 = type;
		msg.obj = data;
		mDoThingHandler.sendMessage(msg);
	}

	static Handler mResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONArray result = (JSONArray) msg.obj;
			javascriptExecute(result, msg.arg1);
		}
	};

	public static void javascriptExecute(JSONArray result, int type) {
		Log.i(TAG, "javascriptExecute start...");
		// Type 1 runs the call through ConchJNI.RunJS. Type 2 loads a javascript: URL into the
		// view held by TvStoreManager. Other types are dropped. For example, result ["ok"] becomes
		// javascriptExecute(["ok"]).
		if (type == 1) {
			String script = JS_METHOD_NAME + "(" + result + ")";
			try {
				Class conchJniClass = Class.forName("layaair.game.browser.ConchJNI");
				Method m = conchJniClass.getMethod("RunJS", String.class);
				m.invoke(conchJniClass, script);
			} catch (Exception e) {
				Log.e(TAG, "javascriptExecute exception type == 1 " + e.toString());
				e.printStackTrace();
			}
		} else if (type == 2) {
			try {
				Class storeManagerClass = null;
				Class containerViewClass = null;
				Field containerViewField = null;
				Class awContentsClass = null;
				Object containerView = null;
				Method getAwContents = null;
				String url = "javascript:" + JS_METHOD_NAME + "(" + result + ")";
				storeManagerClass = Class.forName("com.elrerel.tvstore.TvStoreManager");
				containerViewField = storeManagerClass.getField("mAwTestContainerView");
				// The field is read as static, so the class object passed to get is ignored as a
				// receiver.
				containerView = containerViewField.get(storeManagerClass);
				containerViewClass = Class.forName("org.chromium.android_webview.test.AwTestContainerView");
				getAwContents = containerViewClass.getMethod("getAwContents");
				Object awContents = getAwContents.invoke(containerView);
				awContentsClass = Class.forName("org.chromium.android_webview.AwContents");
				Method loadUrl = awContentsClass.getMethod("loadUrl", String.class);
				loadUrl.invoke(awContents, url);
			} catch (Exception e) {
				Log.e(TAG, "javascriptExecute exception type == 2 " + e.toString());
				e.printStackTrace();
			}
		}
	}

	public static Object setParams(String methodName, Object... params) {
		// newInstance returns a fresh JavaInterface; every other name returns null after running,
		// and cast or index errors are logged.
		try {
			if (methodName.equals("newInstance"))
				return new JavaInterface();
			else if (methodName.equals("init"))
				init((Context) params[0], (Class) params[1]);
			else if (methodName.equals("javascriptExecute"))
				javascriptExecute((JSONArray) params[0], (int) params[1]);
			else
				Log.e(TAG, "setParams " + methodName + " is error");
		} catch (Exception e) {
			Log.e(TAG, "setParams " + e.toString());
			e.printStackTrace();
		}

		return null;
	}
}
