/*
 * Bridges the host app to an ad plugin by reflection, with string-keyed setParams calls on both
 * sides. init stores the caller's context and handler. It then waits on a worker thread for the
 * plugin host to finish starting and posts message 111 to initHandler, which loads the plugin list
 * and calls the plugin's init. openAd and closeAd use the same invoke path, which finds nothing
 * until that list is loaded. Failures go back to the caller as messages relayed through
 * initHandler. All state is static and shared, so only one caller handler is kept at a time.
 */
package com.elrerel.ad.adsdk_space;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.plugin.core.PluginLauncher;
import com.elrerel.base.AppInfoUtils;
import com.elrerel.base.Logger;
import com.valnevia.ap.main.PluginHostApplication;
import com.valnevia.ap.model.PgAction;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;

// 广告模块

public class AdManager {
	private final static String TAG = AdManager.class.getName();
	private final static String PACKAGE_NAME = "com.elrerel.tv.ad.dangbei";//插件名字
	private final static String INTERFACE_NAME = "com.elrerel.ad.sp.AdManager";//插件里对应的类
	private final static String INIT_METHOD_NAME = "init";//插件里调用的方法名
	private final static String OPEN_AD_METHOD_NAME = "openAd";//插件里调用的方法名
	private final static String CLOSE_AD_METHOD_NAME = "closeAd";//插件里调用的方法名
	
	private static Context mCtx = null;
	private static Handler mHandler = null;
	/**
	 * Outcome of the latest invoke call; invoke resets it at its start, and callers read it right
	 * after invoke returns.
	 */
	private static boolean invokeIsSuc = false;
	/**
	 * Stays empty until message 111 is handled, so invoke finds no plugin before then.
	 */
	private static ArrayList mAllList = new ArrayList();

	/**
	 * "startPlugins" expects (Context, Handler) and "openAd" expects (Context, Integer, String).
	 * Wrong types or too few arguments throw and are only logged here. The return value is always
	 * null.
	 */
	public static Object setParams(String type, Object... arg) {
		Object result = null;
		try {
			if (type.equals("startPlugins")) {
				init((Context) arg[0], (Handler) arg[1]);
			} else if (type.equals("openAd")) {
				openAd((Context) arg[0], (Integer) arg[1], (String) arg[2]);
			} else {
				Log.e(TAG, "setParams " + type + " is error");
			}
		} catch (Exception e) {
			Log.e(TAG, "setParams " + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	// 初始化，等插件宿主初始化完成后再初始化广告插件
	public static void init(Context ctx, Handler handler) {
		Log.d(TAG, "init");
		mCtx = ctx;
		mHandler = handler;
		new Thread(new Runnable() { 
			public void run() {  
				// Spins without sleeping until the host sets its init flag; the thread ends only
				// once that flag is true.
				while (!PluginHostApplication.initIsSuc) {
					
				}
				// Hands the plugin setup to initHandler's thread instead of running it on this
				// worker thread.
				initHandler.sendEmptyMessage(111);
			}
		}).start(); 
	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that first loads this
	 * class, so that thread must have a looper. The same handler is passed to the plugin's init,
	 * so the plugin can post its results back here.
	 */
	private static Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 111) {
				mAllList = PluginHostApplication.getPluginList();
				String appKey = AppInfoUtils.getMetaData(mCtx, "DB_AD_APP_KEY"); 
				String appSecret = AppInfoUtils.getMetaData(mCtx, "DB_AD_APP_SECRET"); 
				Logger.i(TAG, "ad appKey " + appKey);
				Logger.i(TAG, "ad appSecret " + appSecret);
				// The application context is passed, and initHandler goes last so the plugin can
				// call back.
				invoke(PACKAGE_NAME,INTERFACE_NAME, INIT_METHOD_NAME, mCtx.getApplicationContext(), appKey, appSecret, initHandler);
				// If no matching plugin was found or its setParams threw, the caller receives what
				// = -1.
				if(!invokeIsSuc) {
					if(mHandler != null) {
						Message msg1 = mHandler.obtainMessage();  
						msg1.what = -1;  
						mHandler.sendMessage(msg1);  
					}
				}
				return;
			}
			// 其他消息转发给调用方，init 之前没有调用方
			if (mHandler == null) {
				return;
			}
			// A new Message is built instead of resending msg, because msg is still being
			// dispatched by this handler.
			Message msg1 = mHandler.obtainMessage();  
			msg1.what = msg.what;  
			msg1.arg1 = msg.arg1;  
			msg1.arg2 = msg.arg2;  
			msg1.obj = msg.obj;    
			mHandler.sendMessage(msg1);  
		}
	};

	// 打开广告
	// exdata 扩展数据
	public static void openAd(Context ctx, int action, String exdata) {
		// action and exdata become the plugin's Object[] parameters, in that order.
		invoke(PACKAGE_NAME,INTERFACE_NAME, OPEN_AD_METHOD_NAME, ctx, action, exdata);
		if(!invokeIsSuc) {
			// Posts ["", "AdManager", "openAd", "onAdOpened", false], which initHandler forwards
			// to the caller with what = 0.
			sendMsg("openAd", "onAdOpened", false);
		}
	}
	
	// 关闭广告
	public static void closeAd(Context ctx) {
		invoke(PACKAGE_NAME,INTERFACE_NAME, CLOSE_AD_METHOD_NAME, ctx);
		if(!invokeIsSuc) {
			sendMsg("closeAd", "onAdCloseed", false);
		}
	}
	
	/**
	 * Scans the list for the first plugin whose package name matches. It loads classname through
	 * that plugin's class loader and calls its setParams(String, Object[]) with methodname and the
	 * parameters. The scan stops at the first match even if the call throws. invokeIsSuc becomes
	 * true only when the call returns; with no match it stays false and null is returned.
	 */
	private static Object invoke(String packagename, String classname, String methodname, Object... methodParams) {
		Object result = null;
		invokeIsSuc = false;
		for (int i = 0; i < mAllList.size(); i++) {
			final PgAction plugin = (PgAction) mAllList.get(i);
			if (!plugin.getPackageName().equals(packagename)) 
				continue;
			
			try {
				Class<?> clazz = Class.forName(classname,true,PluginLauncher.instance().startPlugin(plugin.getPackageName()).pluginClassLoader);
				Method method = clazz.getMethod("setParams", String.class, Object[].class);
				// Passing the Class object as the receiver works only when setParams is static;
				// methodParams fills the Object[] slot as one argument.
				result = method.invoke(clazz, methodname, methodParams);
				invokeIsSuc = true;
			} catch (Exception e) {
				Log.e(TAG, methodname + e.toString());
				e.printStackTrace();
			}
			break;
		}
		return result;
	}
	
	/**
	 * Builds a JSON array of "", this class's simple name, then each param in order. It is posted
	 * to initHandler with what left at 0, so the else branch there forwards it to the caller's
	 * handler.
	 */
	private static void sendMsg(Object ...params) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.put("");
		jsonArray.put(AdManager.class.getSimpleName());
		for(int i = 0; i < params.length; i++) {
			jsonArray.put(params[i]);
		}
		
		Log.i(TAG, "sendMsg jsonArray " + jsonArray.toString());
		if(initHandler != null) {
			Message msg = initHandler.obtainMessage();   
			msg.obj = jsonArray;   
			initHandler.sendMessage(msg);   
		}
	}
}
