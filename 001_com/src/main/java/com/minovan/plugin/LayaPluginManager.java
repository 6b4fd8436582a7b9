/*
 * Drives start-up of the plugin host as a process-wide singleton, then passes activity lifecycle
 * and network events on to loaded plugins. Initialization starts PMService and makes two HTTP
 * requests in sequence: authorize for a token, then the product config. An MD5 refresh runs
 * alongside them. Each finished step ORs one bit into mInitOK and reports the partial mask to the
 * caller's callback until all three bits give CONFIG_INIT_OK. The plugin config comes from the
 * DBHelper cache when its stored version matches, and is fetched otherwise. Once initialized on
 * wifi, a one-time background download starts; it is stopped on disconnect and resumed on wifi.
 */
package com.minovan.plugin;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import com.minovan.iexternalinterface.ILoadingView;
import com.minovan.iexternalinterface.IPluginListener;
import com.minovan.util.INetStateReceiver;
import com.minovan.util.PMNetworkReceiver;
import com.minovan.util.PluginUtils;
import com.minovan.util.statistics.StatisticalEventMgr;
import com.selnevel.utils.Common;
import com.selnevel.utils.DBHelper;
import com.selnevel.utils.HttpUtils;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.LogUtil;
import com.selnevel.utils.StaticConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LayaPluginManager implements INetStateReceiver
{
	/**
	 * Shared by all instances: GetSelneVelPlugin puts plugins here, each lifecycle method walks
	 * the map, and destroy clears it.
	 */
	private static Map<String, ILifeCycle> 		mMapLifeCycle = new HashMap<String, ILifeCycle>();
	private static LayaPluginManager _instance = null; 
	/**
	 * The full mask is 7: bit 0 is the plugin config, bit 1 the product config and bit 2 the MD5
	 * refresh. The two error codes are negative (-2 and -1), so a callback can tell them apart
	 * from any partial mask from 0 to 7.
	 */
	public  static byte					CONFIG_INIT_OK				= 1 << 0 | 1 << 1 | 1 << 2; //初始化成功
	public  static byte					CONFIG_INIT_ERROR 			= -1 << 1; //初始化失败
	public  static byte					CONFIG_INIT_ERROR_NOINTERNET= -1 << 0; //无网初始化失败
	/**
	 * Maps a plugin name to the class name used for it; an empty string means the name has no
	 * class.
	 */
	private static Map<String, String> 			mPluginReflectClass = new HashMap<String, String>(); 
	
	private SelneVelPlugin 			mPlugin 			= null;
	/**
	 * The three handlers build this up bit by bit with |=; onDestroy is the only place that sets
	 * it back to 0.
	 */
	private byte 					mInitOK 			= 0; 	
	
	private int  					mSpID				= 0;
	private String 					mAccess_token 		= null;
	private Activity 				mActivity 			= null;
	private Service 				mService 			= null;
	private Intent  				mServiceIntent		= null;
	private BackgroundDownload 		mBackgroundDownload = null;
	/**
	 * Held between Initialization and the asynchronous handlers, which report each partial mask
	 * through it and drop it once the mask reaches CONFIG_INIT_OK.
	 */
	private ValueCallback<Byte> 	mInitCallback  		= null;//初始化回调用
	private List<INetStateListener> mNetListenerList 	= new ArrayList<INetStateListener>();
	private PMNetworkReceiver 		m_pNetWorkReceiver	= new PMNetworkReceiver();
	private JsConfig.LayaStoreConfig mConfig 			= null;
	private String 					TAG 				= "LayaPluginManager";
	/**
	 * Set just before the download thread starts, so BeginBackGroundDownload runs at most once;
	 * OnNetStateChange uses it to choose resume over begin.
	 */
	private boolean					mBackgroundDownloadStarted			= false;
	
	
	/**
	 * add plugin RefectClass name
	 */
	private LayaPluginManager()
	{
	  // Each new instance puts the same entries into the static map again, so recreating the
	  // manager after destroy leaves the table unchanged.
	  mPluginReflectClass.put("laya",				"com.minovan.instance.GameEngine");
	  mPluginReflectClass.put("layaStorePlugin",	"com.minovan.instance.GameEngine");
	  mPluginReflectClass.put("layaStorePlugin_64",	"com.minovan.instance.GameEngine");
	  mPluginReflectClass.put("layaPlugin",			"com.minovan.instance.GameEngine");
	  mPluginReflectClass.put("layaPlugin_64",		"com.minovan.instance.GameEngine");
	  mPluginReflectClass.put("layaAirPlugin",		"com.layaair.instance.GameEngine");
	  mPluginReflectClass.put("layaAirPlugin_64",	"com.layaair.instance.GameEngine");
	  mPluginReflectClass.put("layaEmbedStore",		"");
	  
	  mPluginReflectClass.put("layaAccess",			"com.selnevel.layastoreaccess.layastore.LayaStoreSDK");
	  mPluginReflectClass.put("layaPay",			"com.selnevel.layapay.LayaPayPackage");
	  
	  mPluginReflectClass.put("layaStoreSplash",	"");
	}

	/**
	 * Creates the instance lazily without locking. The field Handlers are built at that moment
	 * with the no-argument Handler constructor, which binds them to the calling thread's Looper,
	 * so the first call must come from a thread that has one.
	 */
	public static LayaPluginManager getInstance() 
	{
		if(_instance == null)
			_instance = new LayaPluginManager();
		return _instance;
	} 
	
	/**
	 * Returns null for a name not in the table, and an empty string for a name mapped to no class.
	 */
	public String getReflectClass(String pluginName)
	{
		return mPluginReflectClass.get(pluginName);
	}

	/**
	 * 插件初始化
	 * @param spid
	 * @param jsonStr
	 * @param activity
	 * @param initCallback
	 */
    public void Initialization(int spid, JSONObject jsonStr, Activity activity, ValueCallback<Byte> initCallback)
    {
        	// Statistics are set up and the open-game event is logged on every call, including a
        	// repeat call on a manager that is already initialized.
        	mSpID = spid;
        	StatisticalEventMgr.setActivity(activity);
        	StatisticalEventMgr.setSpId(""+spid);
        	if (jsonStr != null)
        	{
        		try 
        		{
					// A missing gameId is only printed; s_sGameId keeps its earlier value and is
					// still passed to the statistics call below.
					PluginProxy.s_sGameId = jsonStr.getString("gameId");
				}
        		catch (JSONException e) 
        		{
					e.printStackTrace();
				}
        	}
        	StatisticalEventMgr.getInstance().SetArgument("openGame", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
        	// A repeat call after full init reports the mask (7) at once and makes no requests;
        	// the new callback is not stored.
        	if(IsInitOK())
        	{
        		if (Common.DEBUG)
        		{
        			Log.e("GameCenter", ">>>>>>>>>>>>>reopenGame-----------------------");
        		}
        		initCallback.onReceiveValue(mInitOK);
        	}
        	else
        	{
        		StaticConfig.StaticConfigData _configData = StaticConfig.GetInstance().GetConfigData();
        		_configData.SPID = spid;
        		
        		// The intent is kept so destroy can stop this same service.
        		mServiceIntent = new Intent(activity, PMService.class);
        		mServiceIntent.setAction("PMService");
        		activity.startService(mServiceIntent);
        
        		mActivity = activity;
        		mBackgroundDownload = BackgroundDownload.getInstance();
        		mBackgroundDownload.setContext(activity);
        		
        		mInitCallback = initCallback;
        		
        		// Registered before the connectivity check, so destroy's removeReceiver still
        		// matches when start-up ends early with no network.
        		PMNetworkReceiver.addReceiver(this);
        		
        		int currentNet = PMNetworkReceiver.getConnectedType(activity);
        		// NET_NO and NET_UNKNOWN are both treated as no connection here. Start-up stops before
        		// any request is made.
        		if( currentNet == PMNetworkReceiver.NET_NO || currentNet == PMNetworkReceiver.NET_UNKNOWN )
        		{
        			mInitCallback.onReceiveValue(CONFIG_INIT_ERROR_NOINTERNET);
        			StatisticalEventMgr.getInstance().SetArgument("noNet", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
        			mInitCallback = null;
        			return;
        		}
        		
        		if(!IsInitOK())
        		{
        		    //先拿Acess_token
	        		String authorizeUrl = StaticConfig.GetInstance().GetConfigData().WEBAPI_URL + "/user/authorize";
	        		// This Handler gets the authorize reply, with what 1 carrying the body in obj.
	        		// On success it starts the product config request, whose reply goes to
	        		// handlerConfig. Any other what value, or a body without access_token, reports
	        		// CONFIG_INIT_ERROR (-2) and drops the callback.
	        		HttpUtils.GetJsonInThread(authorizeUrl, new Handler()
	        		{
			        		 public void handleMessage(Message msg)
			        	     {
								switch (msg.what)
			        		 	{
			        		 		case 1:
			        		 		{
			        		 			String jsonString = (String) msg.obj;
			        		 			try {
			        		 				//-------获取Access_token
											JSONObject obj = new JSONObject(jsonString);
											// The token is kept for the plugin config request that
											// handlerConfig may make later.
											mAccess_token  = obj.getString("access_token");
											
											//-------------获取配置文件
											String strConfigUrl = _configData.WEBAPI_URL + "/config/layaProductConfigInfo?sp=" + spid +
													  							   "&access_token=" + mAccess_token;
											HttpUtils.GetJsonInThread(strConfigUrl, handlerConfig);
											
										} catch (JSONException e) {
											e.printStackTrace();
											mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
											StatisticalEventMgr.getInstance().SetArgument("CfgErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
											mInitCallback=null;
										}
			        		 			
			        		 		}
			        		 		break;
			        		 		default:
			        		 		{
			        		 			mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
			        		 			StatisticalEventMgr.getInstance().SetArgument("CfgErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
			        		 			mInitCallback=null;
			        		 		}
			        		 		break;
			        		 	}
	        		 		 }
	        		});
	        		
	        		// The MD5 refresh starts right after the token request is queued and runs
	        		// apart from it; it sets bit 2 through handlerRefreshMd5, so init completes
	        		// only when both chains have reported.
	        		mBackgroundDownload.AddPluginName("layaStoreSplash");
	        		mBackgroundDownload.AddPluginName("layaStorePlugin");
	        		mBackgroundDownload.AddPluginName("layaAccess");
	        		mBackgroundDownload.AddPluginName("layaPay");
	        		mBackgroundDownload.RefreshFileMD5(handlerRefreshMd5);
        		}
        		else
        		{
        			// Reached only if the mask became complete between the two checks; it reports
        			// the mask and registers the service's network receiver.
        			mInitCallback.onReceiveValue(mInitOK);
        			registerNetReceiver();
        		}
        	}
    }

    private void registerNetReceiver()
    {
    	PMService.registerNetReceiver(m_pNetWorkReceiver);
    }
    
    private void unregisterNetReceiver()
    {
    	PMService.unregisterNetReceiver();
    }
    
     //初始化是否完成
     public boolean IsInitOK() 
     {
    	    // Partial masks such as 3 (both configs done, MD5 pending) and the negative error
    	    // codes all count as not initialized.
    	    return mInitOK == CONFIG_INIT_OK;
     }

     /**
      * 获取魔盒插件
      * @param pluginName 插件名
      * @param activity   所在Activity
      * @param view       加载界面
      * @param lis 	      插件监听
      * @return
      */
	public ISelneVelPlugin GetSelneVelPlugin(String pluginName, Activity activity, ILoadingView view, IPluginListener lis) 
	{
		if (!IsInitOK()) 
		{
			if (Common.DEBUG)
			{
				LogUtil.e(TAG, "GetSelneVelPlugin error 没有初始化！");
			}
			return null;
		} 
		else
		{
			// One SelneVelPlugin serves every plugin name: only the first name goes into the
			// lifecycle map, and each later call re-initializes the same object with the new
			// activity, view, listener and name.
			if (mPlugin == null) 
			{
				mPlugin = new SelneVelPlugin();
				mMapLifeCycle.put(pluginName, mPlugin);
			}
			mPlugin.initialize(activity, view, lis, pluginName);
			return mPlugin;
		}
	}
    
     public void StopBackgroundDownload(ValueCallback<Boolean> valueCallback)
     {
    	 // With no downloader yet, the callback receives true at once.
    	 if( mBackgroundDownload != null)
    	 {
    		 mBackgroundDownload.CancelBackgroundDownload(valueCallback);
    	 }
    	 else
    	 {
    		 if( valueCallback != null)
    		 {
    			 valueCallback.onReceiveValue(true);
    		 }
    	 }
     }
     
     public void ResumeBackgroundDownload()
     {
    	 // Resumes on a new thread, so the call returns before the downloader does any work.
    	 new Thread()
    	 {
    		 public void run()
    		 {
    			 if(mBackgroundDownload != null)
    			 {
    				 mBackgroundDownload.ResumeBackgroundDownload();
    			 }
    			 else
    			 {
    				 if (Common.DEBUG)
    				 { 
    					 Log.e("GameCenter", ">>>>>>>>>>>>>>>>>>>>>ResumeBackgroundDownload null");
    				 }
    			 }
    		 }
    	 }.start();
     }

    
    @SuppressWarnings("static-access")
	public void onPause() 
    {
    	for(Map.Entry<String, ILifeCycle> entryCycle : mMapLifeCycle.entrySet())  
    	{
    		ILifeCycle tmp = entryCycle.getValue();
    		if( tmp != null)
    			tmp.onPause();
    	}
    }

    public void onResume()
    {
    	for(Map.Entry<String, ILifeCycle> entryCycle : mMapLifeCycle.entrySet())  
    	{
    		ILifeCycle tmp = entryCycle.getValue();
    		if( tmp != null)
    			tmp.onResume();
    	}
    }

    public void onDestroy() 
    {
    	// The init mask is cleared first so IsInitOK() is false, and GetSelneVelPlugin() returns
    	// null, from here on.
    	mInitOK = 0; 
    	for(Map.Entry<String, ILifeCycle> entryCycle : mMapLifeCycle.entrySet())  
    	{
    		ILifeCycle tmp = entryCycle.getValue();
    		if( tmp != null)
    			tmp.onDestroy();
    	}
        destroy();
    }
    
    public void onExitGame()
    {
    	// Unlike onDestroy, this keeps the init mask, the service and the lifecycle map, so
    	// GetSelneVelPlugin keeps working without a new Initialization.
    	for(Map.Entry<String, ILifeCycle> entryCycle : mMapLifeCycle.entrySet())  
    	{
    		ILifeCycle tmp = entryCycle.getValue();
    		if( tmp != null)
    			tmp.onDestroy();
    	}
    	mNetListenerList.clear();
    }
    
    public void destroy()
    {
    	// The service is stopped only when Initialization got far enough to store the activity.
    	if(mActivity != null)
    		mActivity.stopService(mServiceIntent);
    	PMNetworkReceiver.removeReceiver(this);
    	mNetListenerList.clear();
    	BackgroundDownload.getInstance().destroy();
    	mMapLifeCycle.clear();
    	DBHelper.release();
    	StatisticalEventMgr.clean();
    	// Dropping the singleton makes the next getInstance build a new manager with mask 0; a
    	// caller that still holds this object keeps its old state.
    	_instance = null;
    	mInitCallback = null;
    	if (Common.DEBUG) 
    	{
			LogUtil.e("", "pluginManager stopService = " + mServiceIntent);
		}
    }
    
	public void onConfigurationChanged(Configuration newConfig) 
	{
		for(Map.Entry<String, ILifeCycle> entryCycle : mMapLifeCycle.entrySet())  
    	{
    		ILifeCycle tmp = entryCycle.getValue();
    		if( tmp != null)
    			tmp.onConfigurationChanged(newConfig);
    	}
	}
    
    public void invokeMethod(String method,Bundle param)
    {
		if(mPlugin != null) mPlugin.InvokeMethod(method, param);
    }
    
    public void onPluginKeyEvent(String keyEvent,int keyCode)
    {
    	if(mPlugin != null) mPlugin.onPluginKeyEvent(keyEvent, keyCode);
    }
    
    public void setHttpUrlConnectionProxy(String ip, String port)
    {
    	// Stored in static PluginUtils fields, so the values are shared across the whole process.
    	PluginUtils.s_httpUrlConnectProxyIP   = ip;
    	PluginUtils.s_httpUrlConnectProxyPort = port;
    }
    
    public void setHttpClientProxy(String ip, String port)
    {
    	PluginUtils.s_httpClientProxyIP   = ip;
    	PluginUtils.s_httpClientProxyPort = port;
    }
    

	/**
	 * Handles the plugin config fetch that handlerConfig starts when the cached version is missing
	 * or different: what 1 carries the body, what 0 a failed request.
	 */
	Handler handlerPluginConfig = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if (msg.what == 1) 
			{
				JsConfig.getInstance().loadPluginConfigByString((String) msg.obj);
				String configVersion = JsConfig.getInstance().getLayaStoreConfig().getPluginConfigVersion();
				// Only a version longer than two characters is cached; for example "1.0.2" is
				// stored and "v1" is not. The body is cached on its own below.
				if (configVersion != null && configVersion.length() > 2) 
				{
					DBHelper.getInstance(mActivity).addOrUpdateURLData("layaPluginConfigVersion",configVersion);
				}
				String pluginConfigInfo = (String) msg.obj;
				if (pluginConfigInfo != null && !"".equals(pluginConfigInfo)) 
				{
					DBHelper.getInstance(mActivity).addOrUpdateURLData("layaLocalPluginConfigInfo", pluginConfigInfo);
					// Sets bit 0. Bit 1 is already set by handlerConfig, so the mask is at least
					// 3, and it reaches 7 once the MD5 refresh has also reported.
					mInitOK |= 1 << 0;
					if (mInitCallback != null) 
					{
						mInitCallback.onReceiveValue(mInitOK);
						if( mInitOK == CONFIG_INIT_OK)
						{
							mInitCallback = null;
						}
					}
					// Called on each success; it does nothing until the mask is complete and the
					// device is on wifi.
					BeginBackGroundDownload();
				} 
				else 
				{
					// 获取不到配置文件
					if (mInitCallback != null) 
					{
						mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
					}
					StatisticalEventMgr.getInstance().SetArgument("PErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
				}
			} 
			else if (msg.what == 0) 
			{
				if(Common.DEBUG)
				{
					LogUtil.e("", "网络配置获取失败！");
				}
				if (mInitCallback != null) 
				{
					mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
					StatisticalEventMgr.getInstance().SetArgument("PErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
					if( mInitOK == CONFIG_INIT_OK)
					{
						mInitCallback = null;
					}
				}
			}
		}
	};
    
	/**
	 * Handles the product config reply that the authorize handler requested; a what value other
	 * than 1 or 0 is ignored.
	 */
	Handler handlerConfig = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			if (msg.what == 1) 
			{
				JsConfig.getInstance().parseLayaStoreConfig((String) msg.obj);
				mConfig = JsConfig.getInstance().getLayaStoreConfig();
				mInitOK |= 1 << 1;
				if (mInitCallback != null) 
				{
					mInitCallback.onReceiveValue(mInitOK);
					if( mInitOK == CONFIG_INIT_OK)
					{
						mInitCallback = null;
					}
				}
				
				// The service's network receiver is registered as soon as the product config
				// arrives, before the plugin config is settled.
				registerNetReceiver();
				
				String configVersion = JsConfig.getInstance().getLayaStoreConfig().getPluginConfigVersion();
				if (configVersion != null && !"".equals(configVersion)) 
				{
					String[] localPluginConfigVersion = DBHelper.getInstance(mActivity).getData("layaPluginConfigVersion");
					String[] localPluginConfig = DBHelper.getInstance(mActivity).getData("layaLocalPluginConfigInfo");
					// A network fetch is made when either cached entry is absent or the cached
					// version differs (ignoring case) from the server's; otherwise the cached body
					// is reused and no request is sent.
					if (localPluginConfigVersion == null|| localPluginConfig == null|| !localPluginConfigVersion[0].equalsIgnoreCase(configVersion)) 
					{
						// 获取插件版本信息
						StaticConfig.StaticConfigData _configData = StaticConfig.GetInstance().GetConfigData();

						String strPluginConfigUrl = _configData.WEBAPI_URL + "/config/layaProductPluginConfigInfo?sp="
														+ mSpID + "&v=" + configVersion+ "&access_token=" + mAccess_token;
						HttpUtils.GetJsonInThread(strPluginConfigUrl, handlerPluginConfig);
					} 
					else 
					{
						String localPluginInfo = localPluginConfig[0];
						JsConfig.getInstance().loadPluginConfigByString(localPluginInfo);
						mInitOK |= 1 << 0;
						if (mInitCallback != null)
						{
							mInitCallback.onReceiveValue(mInitOK);
							if( mInitOK == CONFIG_INIT_OK)
							{
								mInitCallback = null;
							}
						}
						BeginBackGroundDownload();
					}
				}
				else
				{
					// 获取不到配置文件
					if (mInitCallback != null) 
					{
						mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
						mInitCallback=null;
					}
					StatisticalEventMgr.getInstance().SetArgument("CfgErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
				}
			} 
			else if (msg.what == 0) 
			{
				if(Common.DEBUG)
				{
					LogUtil.e("", "网络配置获取失败！");
				}
				if(mInitCallback != null)
				{
					mInitCallback.onReceiveValue(CONFIG_INIT_ERROR);
					mInitCallback=null;
				}
				StatisticalEventMgr.getInstance().SetArgument("CfgErr", System.currentTimeMillis(), PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
			}
		}
	};
	
	private void BeginBackGroundDownload()
	{
		// This runs at most once per manager. It needs the full init mask and NET_WIFI,
		// so a later wifi event in OnNetStateChange can start it if init finished while off wifi.
		if(!mBackgroundDownloadStarted && IsInitOK())
		{
			int currentNet = PMNetworkReceiver.getConnectedType(mActivity);
			if( currentNet == PMNetworkReceiver.NET_WIFI )
			{
				mBackgroundDownloadStarted = true;
				// On a new thread, the queue is built from the wifi flags in the product config,
				// then BackDownload starts the queued items.
				new Thread()
				{
					public void run()
					{
						if (mConfig != null){
		    				
		    				if(mConfig.isWifi_BG_SplashJPG()){
		    					
		    					mBackgroundDownload.PushDownloadList("layaStoreSplash");
		    				}
		    				if(mConfig.isWifi_BG_LayaPlugin()){
		    					
		    					mBackgroundDownload.PushDownloadList("layaStorePlugin");
		    					mBackgroundDownload.PushDownloadList("layaPlugin");
		    				}
		    				if (mConfig.isWifi_BG_LayaPay())
		    				{
		    					//下载Laya支付资源
		    					mBackgroundDownload.PushDownloadList("layaAccess");
		    					mBackgroundDownload.PushDownloadList("layaPay");
		    				}
		    				if(mConfig.isWifi_BG_LayaStore()){
		    					
		    					mBackgroundDownload.PushDownloadList("layaEmbedStore");
		    				}
		    				mBackgroundDownload.BackDownload();
		    			}
					}
				}.start();
			}
		}
	}
	
	public void addNetStateListener(INetStateListener lis)
	{
		// Duplicates are ignored, so each listener is notified once per change.
		if( !mNetListenerList.contains(lis))
		{
			mNetListenerList.add(lis);
		}
	}
	
	public void removeNetStateListener(INetStateListener lis)
	{
		mNetListenerList.remove(lis);
	}
	
	@Override
	public void OnNetStateChange(int state) 
	{
		switch (state) 
		{
		case PMNetworkReceiver.NET_NO://网络断开
				// A null callback means nobody is told when the cancel completes.
				StopBackgroundDownload(null);
			break;
		case PMNetworkReceiver.NET_WIFI://wifi 可以后台下载，断网时取消的后台下载接着下
				if (mBackgroundDownloadStarted)
					ResumeBackgroundDownload();
				else
					BeginBackGroundDownload();
			break;
		default:
			break;
		}
		
		// Listeners are told about the change after this manager has stopped, started or resumed background
		// downloads.
		for (INetStateListener lis : mNetListenerList) 
		{
			// The loop iterates the list directly, so a listener must not add or remove listeners
			// from inside onNetStateChange.
			lis.onNetStateChange(state);
		}
	}
	
	Handler handlerRefreshMd5 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Sets bit 2 for any message from RefreshFileMD5, whatever its what value or content.
			mInitOK |= 1 << 2;
			if (mInitCallback != null) {
				mInitCallback.onReceiveValue(mInitOK);
				if( mInitOK == CONFIG_INIT_OK)
				{
					mInitCallback = null;
				}
			}
		}
	};
}
