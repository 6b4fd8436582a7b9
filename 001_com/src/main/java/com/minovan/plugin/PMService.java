/*
 * Keeps one connectivity-change BroadcastReceiver registered against the running Service instance,
 * which is held in a static field. Callers pass the receiver to registerNetReceiver. If the
 * service has not been created yet, the receiver is stored and a flag tells onCreate to register
 * it, and onDestroy unregisters it.
 */
package com.minovan.plugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.selnevel.utils.Common;
import com.selnevel.utils.LogUtil;

/**
 * 管理Android系统组件
 */
public class PMService extends Service
{
	private static PMService mService = null; //服务引用
	private static boolean mNeedRegister = false;//是否需要等待服务启动才注册指定接收者

	/**
	 * 注册等待的接收者
	 */
	private static BroadcastReceiver m_pNetWorkReceiver;

	@Override
    public void onCreate() 
	{
		// The instance is published first so that the deferred registration below, and later
		// static calls, have a live Context.
		mService = this;
		if (mNeedRegister)
		{
			registerNetReceiver(m_pNetWorkReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
    public void onDestroy() 
	{
		unregisterNetReceiver();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        return START_NOT_STICKY;
    }
	
	public static void registerNetReceiver(BroadcastReceiver pNetWorkReceiver) 
	{
		// Before onCreate there is no instance, so the flag is set and the registerReceiver call
		// below throws on the null reference. That exception is caught and only logged, which
		// leaves the stored receiver for onCreate to register.
		if (null == mService)
		{
			mNeedRegister = true;
		}
		
		m_pNetWorkReceiver = pNetWorkReceiver;
		try 
		{
			IntentFilter pFilter = new IntentFilter();
			pFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mService.registerReceiver(pNetWorkReceiver, pFilter);

		} catch (Exception e) 
		{	
			if(Common.DEBUG) LogUtil.i("0", "registerReceiver error m_pNetWorkReveiver="+m_pNetWorkReceiver);
		}
	}
	
	public static void unregisterNetReceiver()
	{
		try
		{
			mService.unregisterReceiver(m_pNetWorkReceiver);
		}
		catch(Exception e)
		{
			if(Common.DEBUG) LogUtil.i("0", "unregisterReceiver error m_pNetWorkReveiver="+m_pNetWorkReceiver);
			e.printStackTrace();
		}
	}
}
