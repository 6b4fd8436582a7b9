package com.elrerel.jsji;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Bridge between page JavaScript and the plugin class given to init. Requests and results pass
 * through handlers bound to the looper of the thread that loaded this class.
 */
public class JavaInterface {

	static final String TAG = JavaInterface.class.getName();
	private static final String JS_METHOD_NAME = "javascriptExecute";
	private static Context mCtx = null;
	private static Class jsjipluginClazz = null;
	private static Handler mDoThingHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String data = (String) msg.obj;
			int type = msg.arg1;
			try {
				JSONArray params = new JSONArray(data);
				doThing(params, type);
			} catch (Exception e) {
				JSONArray params = new JSONArray();
				params.put("javaExecute " + e.toString());
				Message msg1 = mResultHandler.obtainMessage();
				msg1.arg1 = type;
				msg1.obj = params;
				mResultHandler.sendMessage(msg1);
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
			// The plugin must declare a public static doThing(Context, JSONArray, int, Handler).
			// It is invoked with the class as receiver, which suits only a static method.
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
			JSONArray bundle = (JSONArray) msg.obj;
			javascriptExecute(bundle, msg.arg1);
		}
	};

	public static void javascriptExecute(JSONArray bundle, int type) {
		Log.i(TAG, "javascriptExecute start...");
		// Type 1 runs the call through ConchJNI.RunJS. Type 2 loads a javascript: URL into the
		// view held by TvStoreManager. Other types are dropped. For example, bundle ["ok"] becomes
		// javascriptExecute(["ok"]).
		if (type == 1) {
			String msg = JS_METHOD_NAME + "(" + bundle + ")";
			try {
				Class cc = Class.forName("layaair.game.browser.ConchJNI");
				Method m = cc.getMethod("RunJS", String.class);
				m.invoke(cc, msg);
			} catch (Exception e) {
				Log.e(TAG, "javascriptExecute exception type == 1 " + e.toString());
				e.printStackTrace();
			}
		} else if (type == 2) {
			try {
				Class innerClass = null;
				Class fatherClass = null;
				Field mAwTestContainerViewField = null;
				Class test = null;
				Object webViewzzz = null;
				Method b = null;
				String tt = "javascript:" + JS_METHOD_NAME + "(" + bundle + ")";
				innerClass = Class.forName("com.elrerel.tvstore.TvStoreManager");
				mAwTestContainerViewField = innerClass.getField("mAwTestContainerView");
				// The field is static, so the argument given to get is ignored.
				webViewzzz = mAwTestContainerViewField.get(innerClass);
				fatherClass = Class.forName("org.chromium.android_webview.test.AwTestContainerView");
				b = fatherClass.getMethod("getAwContents");
				Object aaa = b.invoke(webViewzzz);
				test = Class.forName("org.chromium.android_webview.AwContents");
				Method ppp = test.getMethod("loadUrl", String.class);
				ppp.invoke(aaa, tt);
			} catch (Exception e) {
				Log.e(TAG, "javascriptExecute exception type == 2 " + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only newInstance returns a value; every other name returns null.
	 */
	public static Object setParams(String methodName, Object... params) {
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
