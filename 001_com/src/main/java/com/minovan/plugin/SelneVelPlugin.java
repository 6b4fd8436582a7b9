/*
 * Passes the host's plugin calls to a PluginProxy and a LayaShowModule, both built by initialize,
 * and also listens for download events. initialize must run first: most methods do nothing while
 * the proxy is null, but Start, InvokeMethod and onNoEnoughSpace use their objects without a
 * check. Lifecycle calls go to the proxy, with onDestroy calling exit, and each download result
 * asks the plugin manager to resume background downloading.
 */
package com.minovan.plugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.minovan.download.IDownloadSessionListener;
import com.minovan.iexternalinterface.ILoadingView;
import com.minovan.iexternalinterface.IPluginListener;
import com.minovan.ilayaplugin.IPluginEditBoxListener;
import com.selnevel.ibridge.IExternalRuntimeProxy;

public class SelneVelPlugin implements ISelneVelPlugin, IDownloadSessionListener, ILifeCycle{
	private PluginProxy m_pluginProxy = null;
	private LayaShowModule m_showModule = null;
	
	/**
	 * Builds the show module from the activity, loading view, listener and name, then hands it and
	 * this object to the proxy. It always returns true.
	 */
	public boolean initialize(Activity _activity,ILoadingView _view,IPluginListener lis,String pluginName)
	{
		m_showModule = new LayaShowModule(_activity,_view,lis,pluginName);
		m_pluginProxy = new PluginProxy(_activity,m_showModule,this);
		return true;
	}
	
	@Override
	public void SetFullScreen(boolean isFull) {
		if (m_pluginProxy != null)
			m_pluginProxy.setFullScreen(isFull);
	}

	@Override
	public void SetScreenOrientation(String _orientation) {
		if (m_pluginProxy != null)
			m_pluginProxy.setScreenOrientation(_orientation);
	}
	
	@Override
	public void SetOption(String key, String value) {
		if(m_pluginProxy != null)
			m_pluginProxy.setOption(key, value);
	}


    @Override
    public void onDownloadProgress(String pluginName, float percent) {

    }

    @Override
    public void onDownloadResult(String pluginName, int status) {
        // Whatever the status, a finished download asks the manager to resume the background
        // queue.
        LayaPluginManager.getInstance().ResumeBackgroundDownload();
    }

    @Override
    public void onNoEnoughSpace() {
        // Reaches the host's listener through the show module, so initialize must have run.
        m_showModule.getPluginListener().onNoEnoughSpace();
    }

    @Override
	public void SetExternalPorxy(IExternalRuntimeProxy _proxy)
	{
		if (m_pluginProxy != null)
		{
			m_pluginProxy.SetExternalRuntimeProxy(_proxy);
		}
	}
    
    @Override
	public void Start(String pluginName)
	{       
		// No null check, so this must follow initialize.
		m_pluginProxy.start(pluginName);
    }

    
    @Override
	public void onPause()
	{
        if (m_pluginProxy != null)
            m_pluginProxy.onPause();
    }
    
    @Override
	public void onResume() 
	{
    	if(m_pluginProxy != null)
    		m_pluginProxy.onResume();
    }
    
    @Override
	public void onDestroy() 
	{
    	// Destroying the host ends the proxy through exit. The show module is left untouched.
    	if(m_pluginProxy != null)
    		m_pluginProxy.exit();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		if(m_pluginProxy != null)
    		m_pluginProxy.onConfigurationChanged(newConfig);
	}

	@Override
	public void HideResourceLoadingView() {
		if (m_showModule != null) {
			// The loading view is hidden through the show module, not through the proxy.
			m_showModule.onHideLoadingView();
		}
	}

	@Override
	public void setPluginEditBoxListener(IPluginEditBoxListener listener){
		if(m_pluginProxy != null)
			m_pluginProxy.setPluginEditBoxListener(listener);
	}

	@Override
	public void onDownloadStart(String productName) {

	}

	@Override
	public void onDownloadProgress(String productName, long curSize, long totalSize) {

	}

	@Override
	public void onPause(String productName) {

	}

	@Override
	public void InvokeMethod(String method, Bundle param) {
		// No null check, so this must follow initialize, like Start.
		m_pluginProxy.invokeMethod(method, param);
	}

	@Override
	public void onPluginKeyEvent(String eventName, int keyCode) {
		if(m_pluginProxy != null)
			m_pluginProxy.onPluginKeyEvent(eventName, keyCode);
	}
}
