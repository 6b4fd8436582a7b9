/*
 * Runs a game plugin for a host screen: start loads it on a background thread through a
 * PluginPlayer, and a message with what 100 hands the loaded IPlugin back to this handler, where
 * startGameEngine configures and shows it only if the loader's so directory holds a .so file.
 * Options set before that point are buffered and replayed into the plugin once, before its init.
 * Lifecycle, key and configuration events are then forwarded to the plugin, which calls back
 * through the IPluginRuntimeProxy methods for cache paths, stopping, and platform actions that are
 * posted to the main thread and passed to an external proxy. Static helpers check and delete
 * per-game caches in external storage and in the app cache directory.
 */
package com.minovan.plugin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;

import com.minovan.download.IDownloadSessionListener;
import com.minovan.ilayaplugin.IPlugin;
import com.minovan.ilayaplugin.IPluginEditBoxListener;
import com.minovan.ilayaplugin.IPluginRuntimeProxy;
import com.minovan.util.ILayaShowModule;
import com.minovan.util.statistics.StatisticalEventMgr;
import com.selnevel.ibridge.IExternalRuntimeProxy;
import com.selnevel.utils.Common;
import com.selnevel.utils.FileUtils;
import com.selnevel.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * As a Handler built with the no-argument constructor, each instance handles its messages on the
 * looper of the thread that constructed it.
 */
public class PluginProxy extends Handler implements IPluginRuntimeProxy {
	private static String Tag = "PluginProxy";
	private Context m_context = null;
	private ILayaShowModule m_showModule = null;
	/**
	 * Time of the last start call, used for the one-second repeat guard in start.
	 */
	private long mCallStartTime = 0;
	private View m_View = null;
	private PluginPlayer m_pluginPlayer = null;
	private String m_SoPath = null;
	private IPlugin m_GamePlugin = null;
	private boolean isGameRunning = false;
	private boolean isPause = false;
	/**
	 * Created on the first setOption and cleared once its entries reach the plugin.
	 */
	private HashMap<String,String> m_OptionHashMap = null;
	private int m_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private Boolean m_isFullScreen = true;
	private IExternalRuntimeProxy mExternalProxy;
	/**
	 * Static, so the game URL and id set through setOption are shared by every instance and
	 * survive later ones.
	 */
	public static String s_sGameUrl;
	public static String s_sGameId;
	private IDownloadSessionListener mDownloadLis;
	private String m_pluginName;
	private IPluginEditBoxListener mPluginEditBoxListener;
	
	// Replaced by the context's cache directory in the constructor
	private static String _layaSystemCache = "/data/data/com.demo.laya/files/game_cache/";
	/**
	 * Created lazily by runOnUiThread and shared by all instances.
	 */
	private static Handler mHandlerOnUi = null;
	/**
	 * Computed once when the class loads.
	 */
	private static final String mGameCacheDirInSdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "game_cache/";
	
	public String GetPluginName()
	{
		return m_pluginName;
	}

	/**
	 * Returns true only for a directory with at least one entry; the external-storage copy is
	 * checked before the app cache copy. Example: name "g" and dir "res" look first in
	 * game_cache/g/res under external storage.
	 */
	public static boolean cacheExist(String name,String dir) {
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.cacheExist name="+name+"  dir=" +dir);
		boolean _exist = false;
		File f = new File(mGameCacheDirInSdcard+name+File.separator+dir);
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null && files.length != 0) {
				_exist = true;
				if (Common.DEBUG)
					LogUtil.d(Tag, "PluginProxy.cacheExist cache in sdcard");
				return _exist;
			}
			
		}
		f = new File(_layaSystemCache+name+File.separator+dir);
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null && files.length != 0) {
				_exist = true;
				if (Common.DEBUG)
					LogUtil.d(Tag, "PluginProxy.cacheExist cache in data");
				return _exist;
			}
		}
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.cacheExist return "+_exist);
		return _exist;
	}
	
	public static void deleteAllCache() {
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.deleteAllCache");
		FileUtils.delAllFile(mGameCacheDirInSdcard);
		FileUtils.delAllFile(_layaSystemCache);
	}
	
	/**
	 * Clears the same name/dir subtree in both cache roots.
	 */
	public static void deleteCache(String name,String dir) {
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.deleteCache engine name="+name+"  dir=" +dir);
		FileUtils.delAllFile(mGameCacheDirInSdcard+name+File.separator+dir);
		FileUtils.delAllFile(_layaSystemCache+name+File.separator+dir);
	}
	
	public PluginProxy(Context _context,ILayaShowModule showModule,IDownloadSessionListener _lis) {
		m_context = _context;
		m_showModule = showModule;
		mDownloadLis = _lis;
		// Overwrites the static root, so static helpers called before any instance is built use
		// the initial path.
		_layaSystemCache = _context.getCacheDir().getAbsolutePath()+File.separator;
		
	}

	public void start(final String _pluginName) {
		long now = System.currentTimeMillis();
		// A call within 1000 ms of the previous one is ignored but still refreshes the timestamp,
		// so calls at 0, 800 and 1900 ms start, skip, then start again (1900 - 800 = 1100).
		if (now - mCallStartTime <= 1000)
		{
			if (Common.DEBUG)
				LogUtil.d(Tag, "PluginProxy.start: double click button");
			mCallStartTime = now;
			return;
		}
		mCallStartTime = now;
		m_pluginName = _pluginName;
		// Each accepted start creates a fresh loader, replacing any earlier one in the field.
		m_pluginPlayer = new PluginPlayer(m_context,this,m_showModule,mDownloadLis);
		new Thread(new Runnable() {
            public void run() {
            	// exit may have come first and released the loader
            	PluginPlayer pluginPlayer = m_pluginPlayer;
            	if (pluginPlayer != null)
            		pluginPlayer.LoadGamePlugin(_pluginName);
            }
        }).start();
		// Set before loading finishes, so isGameRunning reports true while the plugin is still
		// loading.
		isGameRunning = true;
	}

	public void SetExternalRuntimeProxy(IExternalRuntimeProxy _proxy)
	{
		mExternalProxy = _proxy;
	}
	
	public void setPluginEditBoxListener(IPluginEditBoxListener listener) {
		mPluginEditBoxListener = listener;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			m_GamePlugin = (IPlugin) msg.obj;
			startGameEngine();
			break;
		}
	}

	public void exit() {
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.exit");
		onStop();
	}
	public boolean isGameRunning()
	{
		return isGameRunning;
	}
	/**
	 * Order: clear state, release the loader, stop the plugin, then hide its view; the plugin
	 * reference is dropped even if any of these throws.
	 */
	private void onStop() {
		if (Common.DEBUG)
			LogUtil.d(Tag, "PluginProxy.onStop");
		try {
			isGameRunning = false;
			m_View = null;
			if(m_pluginPlayer!=null)
			{
				m_pluginPlayer.exit();
				m_pluginPlayer = null;
			}
			if (m_GamePlugin != null) {
				m_GamePlugin.game_plugin_onStop();
			}
			onHideCustomView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_GamePlugin = null;
	}
	
	private void onHideCustomView() {
		// Runs directly on the main thread, otherwise posts so the show module is always called
		// there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
            onHideCustomViewImpl();
        } else {
	        runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		onHideCustomViewImpl();
	        	}
	        });
        }
	}

	private void onHideCustomViewImpl() {
		m_showModule.onHidePluginView();
	}
	
	private void runOnUiThread(Runnable runnable) {
        if (mHandlerOnUi == null) {
            mHandlerOnUi = new Handler(Looper.getMainLooper());
        }
        mHandlerOnUi.post(runnable);
    }
	
	public void onPause() {
		if (Common.DEBUG)
		LogUtil.d(Tag, "PluginProxy.onPause");
		// isPause is set only when a plugin received the pause, so onResume resumes only after
		// such a pause.
		if (m_GamePlugin != null) {
			m_GamePlugin.game_plugin_onPause();
			isPause = true;
		}
	}

	public void onResume() {
		if (Common.DEBUG)
		LogUtil.d(Tag, "PluginProxy.onResume");
		if (m_GamePlugin != null&&isPause) {
			m_GamePlugin.game_plugin_onResume();
			isPause = false;
		}
		
	}
	
	public void invokeMethod(String cmd, Bundle args)
	{
		m_GamePlugin.game_plugin_invoke_method(cmd, args);
	}
	
	public void onPluginKeyEvent(String event, int keyCode) {
		if (m_GamePlugin != null) {
			m_GamePlugin.game_plugin_onKeyEvent(event, keyCode);
		}
	}
	
	/**
	 * Returns -1 when no plugin is loaded, 1 when the plugin consumed the key, 0 otherwise.
	 */
	public int intercept_key(int keyCode) {
		if (m_GamePlugin==null)
		{
			return -1;
		}
		return m_GamePlugin.game_plugin_intercept_key(keyCode)?1:0;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (m_GamePlugin != null)
			m_GamePlugin.game_plugin_configonChanged(newConfig);
	}

	/**
	 * A repeated key replaces its earlier value; only values set before the engine starts reach
	 * the plugin.
	 */
	public void setOption(String key, String value)
	{
		if (Common.DEBUG)
		LogUtil.d(Tag, "PluginProxy.setOption key=" + key+"  value="+value);
		if ("gameUrl".equals(key)) {
			s_sGameUrl = value;
		}
		else if ("gameId".equals(key)) {
			s_sGameId = value;
		}
		if (m_OptionHashMap==null) {
			m_OptionHashMap = new HashMap<String,String>();
		}
		m_OptionHashMap.put(key, value);
	}
	
	public void setFullScreen(boolean isFull)
	{
		m_isFullScreen = isFull;
	}
	
	public void setScreenOrientation(String _orientation)
	{
		if (Common.DEBUG)
		LogUtil.d(Tag, "PluginProxy.setScreenOrientation");
		// Any string other than "portrait" (matched case-sensitively) leaves landscape in place.
		m_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if(_orientation.equals("portrait")){
			m_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		else if(_orientation.equals("landscape")){
			m_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}
	
	/**
	 * Queues the message for handleMessage on this handler's looper thread.
	 */
	public void dispatchMessage(int what,Object obj)
	{
		Message message = obtainMessage(what);
		message.obj = obj;
		sendMessage(message);
	}
	
	private void startGameEngine() {
		try {
			String sopath = m_pluginPlayer.getSoPath();
			m_SoPath = sopath;
			// A directory path of at least two characters is required, and it must list some file
			// whose name contains ".so"; otherwise the plugin is neither initialized nor shown.
			// Any exception is printed and startup is abandoned.
			if (sopath != null && sopath.length() >= 2) {
				File soFileDirectory = new File(sopath);
				boolean haveSo = false;
				if (soFileDirectory.isDirectory()) {
					File[] list = soFileDirectory.listFiles();
					for (int i = 0; i < list.length; i++) {
						if (list[i].getName().contains(".so")) {
							haveSo = true;
							break;
						}
					}
				}
				if (haveSo) {
					// The plugin gets its runtime proxy and buffered options before init, and its
					// edit-box listener and view after it.
					m_GamePlugin.game_plugin_set_runtime_proxy(this);
					if(m_OptionHashMap!=null){
						Iterator<Map.Entry<String,String>> iterator = m_OptionHashMap.entrySet().iterator();
						while(iterator.hasNext()){       
						    Map.Entry<String, String> entry = iterator.next();
						    m_GamePlugin.game_plugin_set_option(entry.getKey(),entry.getValue());
						}
						// Cleared so these options are not replayed into a later plugin.
						m_OptionHashMap.clear();
					}
					m_GamePlugin.game_plugin_init();
					m_GamePlugin.game_plugin_set_editbox_listener(mPluginEditBoxListener);
					m_View = m_GamePlugin.game_plugin_get_view();
					onShowCustomView();
					// The loader is released once the engine is running, so a later onStop skips
					// its exit call; the so path stays in m_SoPath.
					m_pluginPlayer = null;
					// Records the game-open event with the current time and the static game id.
					StatisticalEventMgr.getInstance().SetArgument("StartGESUS", System.currentTimeMillis(),s_sGameId,StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
				}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onShowCustomView() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
            onShowCustomViewImpl();
        } else {
	        runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		onShowCustomViewImpl();
	        	}
	        });
        } 
	}
	
	private void onShowCustomViewImpl() {
		m_showModule.onShowPluginView(m_View,m_ScreenOrientation,m_isFullScreen,m_GamePlugin);
	}
	
	@Override
	public Object laya_get_value(String key) {
		if (Common.DEBUG)
		LogUtil.d(Tag, "laya_get_value key=" + key);
		
		String result = null;
		
		// SoPath and LibDir stay null until startGameEngine has run; unmatched keys return null.
		if (key.equalsIgnoreCase("SoPath") || key.equalsIgnoreCase("LibDir")) {
			result = m_SoPath;
		}
		else if (key.equalsIgnoreCase("CacheDirInSdcard")) {//key相同忽略大小写即可
			// Per-plugin subdirectory, e.g. plugin "g" gives game_cache/g/ under external storage.
			result = mGameCacheDirInSdcard+m_pluginName+File.separator;
		}
		else if (key.equalsIgnoreCase("CacheDir")) {
			result = _layaSystemCache+m_pluginName+File.separator;
		}
		
		return result;
	}

	@Override
	public boolean laya_set_value(String key, Object value) {
		// No values are accepted; every key returns false.
		return false;
	}

	@Override
	public void laya_stop_game_engine() {
		if (Common.DEBUG)
			LogUtil.d(Tag, "laya_stop_game_engine");
				onStop();
	}

	@Override
	public Object laya_invoke_Method(String method, Bundle param) {
		return null;
	}

	@Override
	public void Login(JSONObject jsonObj, ValueCallback<JSONObject>  callback) {
		if (Common.DEBUG)
			LogUtil.e("LayaPluginManager_Proxy","Login = "+jsonObj.toString() + " mExternalProxy = "+mExternalProxy); 
		// With no external proxy set the request is dropped and the callback is never invoked; the
		// same holds for each platform call below.
		if(mExternalProxy!=null)
		{
			// Posted to the main thread; the callback is handed on unchanged for the external
			// proxy to answer.
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.Login(m_context,jsonObj,callback);
	        	}
	        });
		}
		
	}

	@Override
	public void Pay(JSONObject jsonObj, ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.Pay(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void PushIcon(JSONObject jsonObj, ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.PushIcon(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void Share(JSONObject jsonObj, ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.Share(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void OpenBBS(JSONObject jsonObj, ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.OpenBBS(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void GetFriendsList(JSONObject jsonObj,
			ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.GetFriendsList(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void SendMessageToPlatform(JSONObject jsonObj,
			ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread with the host context.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.SendMessageToPlatform(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

	@Override
	public void Logout(JSONObject jsonObj, ValueCallback<JSONObject> callback) {
		// Forwarded on the main thread; this does not stop the game engine.
		if(mExternalProxy!=null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		mExternalProxy.Logout(m_context,jsonObj,callback);
	        	}
	        });
		}
	}

}
