/*
 * Finds module files in the app's files/modules directory and under the "plugins" path, builds one
 * DexClassLoader per module name and hands that map to ReflectUtil, then drives the loaded classes
 * only by reflective calls. init must run first. It stores the context and flags in static fields,
 * loads modules, starts asynchronous version checks that download newer module files, and
 * initializes the payment, statistics, socket, remote, input method, JS interface and ad classes
 * in that order. The start, attachedToWindow and destroy methods forward activity events to the
 * remote and socket classes. Three static Handlers take callbacks from modules and route them to
 * an HTTP upload, the statistics class or the webview's JavaScript.
 */
package com.elrerel.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elrerel.base.Configs;
import com.elrerel.base.DynamicLoad;
import com.elrerel.base.FilesUtils;
import com.elrerel.base.HttpBaseReq;
import com.elrerel.base.Logger;
import com.elrerel.base.ReflectUtil;
import com.elrerel.base.Utils;
import com.elrerel.main.update.CheckMoludesVersion;
import com.elrerel.main.update.ModulesInfo;
import com.elrerel.update.UpdateManager;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * 包的管理类
 */
public class ModulesManager {

	private static final String TAG = ModulesManager.class.getName();

	// dexLoader name
	public static final String DEX_LOADER_MODULES = "remote";
	public static final String DEX_LOADER_SOCKET = "socket";
	/**
	 * Holds the same string as DEX_LOADER_MODULES, so both constants name one loader; the socket,
	 * remote, input method and JS interface classes are all reached through it.
	 */
	public static final String DEX_LOADER_REMOTE = "remote";
	public static final String DEX_LOADER_INPUT_METHOD = "inputmethod";
	public static final String DEX_LOADER_DATASTATISTICS = "datastatistics";
	public static final String DEX_LOADER_PAY = "pay";
	public static final String DEX_LOADER_JSJI = "jsji";
	public static final String DEX_LOADER_JSJI_PLUGIN = "jsjiplugin";

	// class` name
	public static final String CLASS_AD = "com.elrerel.ad.adsdk_space.AdManager";
	public static final String CLASS_SOCKET = "com.elrerel.socket.SocketManager";
	public static final String CLASS_REMOTE = "com.elrerel.remote.RemoteManager";
	public static final String CLASS_INPUT_METHOD = "com.elrerel.inputmethod.InputTextManager";
	public static final String CLASS_DATA_MANAGER = "com.elrerel.data.statistics.protocal.UploadDataManager";
	private static final String CLASS_UPDATEMANAGER_NAME = "com.elrerel.update.UpdateManager";
	public static final String CLASS_PAY_INTERFACE_NAME = "com.elrerel.tv.lolipop.payment.PayManager";
	public static final String CLASS_JSJI = "com.elrerel.jsji.JavaInterface";
	public static final String CLASS_JSJI_PLUGIN = "com.elrerel.jsji.plugin.JsJIPlugin";
	public static final String CLASS_JSJI__PLUGIN_LISTENER = "com.elrerel.jsji.CallbackListener";
	/**
	 * Set only by init; adHandler reads it, so ad messages that arrive before init see null.
	 */
	private static Context mCtx = null;
	private static boolean phoneRemote = false;// 手机是否作为遥控器
	private static boolean handleControlMouseMove = false;// 是否以滑动的方式控制鼠标移动
	private static boolean isProxy = false;
	private static boolean isSdk = false;
	private static Handler actHandler;
	/**
	 * Stays null until init gets past the payment and proxy steps, which is why start checks it
	 * before use.
	 */
	private static SocketHandlerCallback socketHandlerCallback = null;

	/**
	 * Module names from both locations go into one HashSet, so a name found in both places yields
	 * a single loader entry.
	 */
	private static void loadModules(Context ctx) {

		HashSet<String> modulesNames = new HashSet<String>();
		String path = ctx.getFilesDir().getPath() + "/modules";
		FilesUtils.traverseFolder(path, modulesNames);

		path = "plugins";
		FilesUtils.traverseFolder(ctx, path, modulesNames);

		Logger.d(TAG, "modulesNames.size " + modulesNames.size());
		HashMap<String, DexClassLoader> loaders = new HashMap<String, DexClassLoader>();
		Iterator<String> it = modulesNames.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Logger.d(TAG, "key " + key);
			DexClassLoader dexLoader = DynamicLoad.loadModule(ctx, key);
			loaders.put(key, dexLoader);
		}
		// Replaces ReflectUtil's whole loader map, so checkModulesUpdate and every later
		// reflective call see only the modules found here.
		ReflectUtil.setLoaders(loaders);
	}

	/**
	 * 检查已加载模块的版本，有新版本时下载到 files/modules 目录
	 */
	private static void checkModulesUpdate(Context ctx) {

		// Null if ReflectUtil has no loader map yet; then no check is made.
		HashMap<String, DexClassLoader> loaders = ReflectUtil.getLoaders();
		if (loaders != null) {
			Iterator<String> iter = loaders.keySet().iterator();
			while (iter.hasNext()) {
				final String key = iter.next();
				ModulesInfo modulesInfo = new ModulesInfo();
				String className = "";
				// Only the "remote" and "jsjiplugin" modules have a class to ask for a version;
				// every other key keeps an empty class name and is skipped below.
				if (key != null && key.equals(DEX_LOADER_REMOTE)) {
					className = CLASS_REMOTE;
				} else if (key != null && key.equals(DEX_LOADER_JSJI_PLUGIN)) {
					className = CLASS_JSJI_PLUGIN;
				}

				if (className == null || className.equals("")) {
					Logger.e(TAG, "checkModulesUpdate className is null");
					continue;
				}

				// The module reports its own version, which the checker compares against the
				// server's answer for this module name.
				String localVersion = (String) ReflectUtil.invoke(key, className,
						"getModulesVersion", ctx);

				modulesInfo.setModuleName(key);
				modulesInfo.setLocalVersion(localVersion);

				// Runs asynchronously, so init continues before any answer arrives; each module
				// gets its own ModulesInfo, which the callback later reads for the download URL.
				new CheckMoludesVersion(ctx, modulesInfo).execute(
						Configs.MODULES_UPDATE_URL, new Handler() {
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								switch (msg.what) {
								case 111:
									// The new file goes to files/modules, the same directory
									// loadModules scans, so it is picked up on the next load.
									String moduleDir = ctx.getFilesDir()
											.getPath() + "/modules";
									String moduleFileName = Utils
											.getFileName(modulesInfo
													.getDownUrl());
									// The name must contain a dot. For example, remote.apk gives
									// remote.tmp, the temporary name passed to the downloader.
									String tempFileName = moduleFileName.substring(0,
											moduleFileName.lastIndexOf("."))
											+ ".tmp";
									UpdateManager.downFile(ctx,
											modulesInfo.getDownUrl(),
											moduleDir, moduleFileName, tempFileName);
									break;
								case 112:
									Logger.e(TAG, "init HTTP_CHECK_MODULES_VER_FAIL");
									break;
								}
							};
						});
			}
		}
	}

	public static void init(Context ctx, int socketport, boolean phoneremote,
			boolean handlecontrolMouseMove, boolean isproxy, boolean issdk,
			Handler handler) {
		Logger.d(TAG, "init");
		mCtx = ctx;
		phoneRemote = phoneremote;
		handleControlMouseMove = handlecontrolMouseMove;
		isProxy = isproxy;
		isSdk = issdk;
		actHandler = handler;
		// 加载dex文件
		loadModules(ctx);

		// 检测更新
		checkModulesUpdate(ctx);
		// Any exception ends init at that step and is only logged, so every module call after the
		// failing one is skipped.
		try {

			// Payment is set up before the proxy query because checkIsProxyEnv, getProxyHost and
			// getProxyHttpPort are asked of the same class.
			ReflectUtil.invoke("", CLASS_PAY_INTERFACE_NAME, "init", mCtx,
					payHandler);
			Object ckIsProxyEnv = ReflectUtil.invoke("",
					CLASS_PAY_INTERFACE_NAME, "checkIsProxyEnv");
			// The proxy is applied only when the result is a Boolean true; a null result leaves
			// HttpBaseReq unchanged.
			if (ckIsProxyEnv != null && (Boolean) ckIsProxyEnv) {
				HttpBaseReq.setIsProxy(true);
				HttpBaseReq.setProxy_ip((String) ReflectUtil.invoke("",
						CLASS_PAY_INTERFACE_NAME, "getProxyHost"));
				HttpBaseReq.setProxy_port((Integer) ReflectUtil.invoke("",
						CLASS_PAY_INTERFACE_NAME, "getProxyHttpPort"));
			}

			// Built before the socket and input method init calls because both receive it as their
			// callback.
			socketHandlerCallback = new SocketHandlerCallback(actHandler);
			ReflectUtil.invoke(DEX_LOADER_DATASTATISTICS, CLASS_DATA_MANAGER,
					"init", mCtx, dataHandler);
			ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET, "init", mCtx,
					Configs.clientUrl, socketport, phoneRemote,
					socketHandlerCallback);
			ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_REMOTE, "init", mCtx,
					handlecontrolMouseMove);
			ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_INPUT_METHOD, "init",
					phoneRemote, socketHandlerCallback);

			// The plugin class comes from its own loader but is handed to the JS interface class
			// loaded through the "remote" loader; without that loader the step is skipped
			// silently.
			DexClassLoader jsjiPlugin = ReflectUtil
					.getLoaders().get(DEX_LOADER_JSJI_PLUGIN);
			if (jsjiPlugin != null) {
				Class<?> jsjiPluginClass = DynamicLoad.loadPluginClass(jsjiPlugin,
						CLASS_JSJI_PLUGIN);
				if (jsjiPluginClass != null) {
					ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_JSJI, "init",
							mCtx, jsjiPluginClass);
				} else {
					Logger.e(TAG, "init JsJIPlugin is null");
				}
			}

			ReflectUtil.invoke("", CLASS_AD, "startPlugins", mCtx, adHandler);

		} catch (Exception e) {
			Logger.e(TAG, "init " + e.toString());
			e.printStackTrace();
		}
	}

	public static void start(Activity act) {
		// A null activity is only logged; it is still passed on to the callback and both modules.
		if (act == null) {
			Log.e(TAG, "act is null");
		}
		// Setting the activity first lets socket messages handled after start reach the current
		// activity.
		if (socketHandlerCallback != null) {
			socketHandlerCallback.setActivity(act);
		}
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_REMOTE, "start", act);
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET, "start", act);
	}

	public static void attachedToWindow(Activity act) {
		ReflectUtil
				.invoke(DEX_LOADER_REMOTE, CLASS_REMOTE, "attachedToWindow",
						act);
		ReflectUtil
				.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET, "attachedToWindow",
						act);
	}

	public static void destroy(Activity act) {
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_REMOTE, "destroy", act);
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET, "destroy", act);

		ReflectUtil.invoke("", CLASS_PAY_INTERFACE_NAME, "destroy", act);
	}

	public static String getWebUrl(Activity act) {
		return (String) ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET,
				"getWebUrl", act);
	}

	public static String getWebUrl(Activity act, String id) {
		return (String) ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET,
				"getWebUrl", act, id);
	}

	public static Bitmap getQrBitmap(Activity act, int sizeType) {
		return (Bitmap) ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET,
				"getQrBitmap", act, sizeType);
	}

	/**
	 * Dispatches by method name, with params read by position. A wrong count or type throws, which
	 * is caught and logged, and null is returned. Only getWebUrl produces a result.
	 */
	public static Object setParams(String methodName, Object... params) {
		Object result = null;
		for (int i = 0; i < params.length; i++) {
			Log.d(TAG, "setParams offno1 " + params[i]);
		}
		try {
			// Expects an Activity, an Integer and a String, in that order.
			if (methodName.equals("openManyPepoleControl")) {
				openManyPepoleControl((Activity) params[0],
						(Integer) params[1], (String) params[2]);
			} else if (methodName.equals("getWebUrl")) {
				// Any other argument count matches neither overload and returns null.
				if (params.length == 1) {
					result = getWebUrl((Activity) params[0]);
				} else if (params.length == 2) {
					result = getWebUrl((Activity) params[0],
							(String) params[1]);
				}
			} else if (methodName.equals("showToast")) {
				showToast((Context) params[0], (String) params[1]);
			} else {
				Log.e(TAG, "setParams " + methodName + " is error");
			}
		} catch (Exception e) {
			Log.e(TAG, "setParams " + methodName + " " + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Whatever arrives is posted as text to Configs.targetUrl. A JSONArray is sent as its JSON
	 * text, a String as is, and any other object or a null obj as an empty string.
	 */
	private static Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "upload");
			String data = "";
			if (msg.obj != null) {
				if (msg.obj instanceof JSONArray) {
					data = msg.obj.toString();
					Logger.i(TAG, "data is json " + data);
				} else if (msg.obj instanceof String) {
					data = (String) msg.obj;
					Logger.i(TAG, "data is String " + data);
				} else {
					Logger.i(TAG, "data is null");
				}
			} else {
				Logger.i(TAG, "msg.obj is null");
			}
			// Copied into a final local so the anonymous request class can read it.
			final String reqData = data;
			new HttpBaseReq() {

				@Override
				public byte[] encryptRequest(String data) {
					// The body is the plain bytes of the text in the platform's default charset,
					// with no transformation.
					return data.getBytes();
				}

				@Override
				public String prepareHttpRequestParams() {
					Logger.i(TAG, "reqData " + reqData);
					return reqData;
				}

				@Override
				public String getRequestMethod() {
					return null;
				}

				@Override
				public void parseHttpResult(boolean bSucceed, String result) {

				}
			}.execute(Configs.targetUrl, null);
		}

	};

	/**
	 * Message 0 passes a JSONArray straight to the webview's JavaScript. Message 1 calls a
	 * statistics method by name. Other values are ignored.
	 */
	private static Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				javascriptExecute((JSONArray) msg.obj, 2);
				break;
			case 1:
				JSONArray jsonArray = null;
				try {
					// The array must have at least eight elements: the method name at index 0 and
					// seven arguments after it. A shorter array throws a JSONException, which is
					// logged here.
					jsonArray = (JSONArray) msg.obj;
					// 第一个元素为要调用的方法名
					ReflectUtil.invoke(DEX_LOADER_DATASTATISTICS,
							CLASS_DATA_MANAGER,
							(String) (jsonArray.get(0)), jsonArray.get(1),
							jsonArray.get(2), jsonArray.get(3),
							jsonArray.get(4), jsonArray.get(5),
							jsonArray.get(6), jsonArray.get(7));
				} catch (Exception e) {
					Log.e(TAG, "PayManager init " + e.toString());
					e.printStackTrace();
				}
				break;
			}
		}

	};

	private static Handler adHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 222 carries a Bundle of ad result fields for the statistics class; any other
			// value is treated as a JSONArray for JavaScript.
			if (msg.what == 222) {
				Bundle bundle = (Bundle) msg.obj;
				ReflectUtil.invoke(DEX_LOADER_DATASTATISTICS,
						CLASS_DATA_MANAGER, "sendAdData", mCtx,
						bundle.getString("action"), bundle.getInt("adtype"),
						bundle.getBoolean("adopenresult"),
						bundle.getString("decs"));
			} else {
				JSONArray jsonArray = (JSONArray) msg.obj;
				javascriptExecute(jsonArray, 2);
			}
		}
	};

	/**
	 * The remote class holds key events for the web only when offno is 1; any other value turns
	 * that off before the socket call.
	 */
	public static void openManyPepoleControl(Activity act, int offno,
			String userGroup) {
		Log.d(TAG, "setParams offno " + offno + " userGrpup " + userGroup);
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_REMOTE,
				"setIsHoldKeyEventToWeb", offno == 1);
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_SOCKET,
				"openManyPepoleControl", act, offno, userGroup);
	}

	public static void showToast(Context ctx, String info) {
		Toast.makeText(ctx, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * The key is passed through unchanged; callers in this code always use 2.
	 */
	public static void javascriptExecute(JSONArray jsonArray, int key) {
		ReflectUtil.invoke(DEX_LOADER_REMOTE, CLASS_JSJI, "javascriptExecute",
				jsonArray, key);
	}
}
