/*
 * Forwards the host's plugin display callbacks to the app. Showing and hiding the plugin view go
 * to IPluginListener. Loading start, progress and finish go to ILoadingView, tagged with the
 * plugin name given at construction.
 */
package com.minovan.plugin;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.minovan.iexternalinterface.ILoadingView;
import com.minovan.iexternalinterface.IPluginListener;
import com.minovan.util.ILayaShowModule;

public class LayaShowModule implements ILayaShowModule {

	private ProgressBar m_progressBar;
	private ILoadingView m_loadingView = null;
	private IPluginListener mLis = null;
	private String mPluginName = "";
	private View 	m_gameView = null;
	private Activity m_mainActivity;
    public LayaShowModule(Activity _activity,ILoadingView _view,IPluginListener lis,String pluginName){
    	
    	m_mainActivity = _activity;
    	m_loadingView  = _view;
    	mLis		   = lis;
    	mPluginName    = pluginName;
    }
    
    public IPluginListener getPluginListener(){
    	
    	return mLis;
    }
	
	public void setActivity(Activity _activity) {
		
		m_mainActivity = _activity;		 
	}

	public void setLoadingView(ILoadingView view) {
		m_loadingView = view;

	}

	@Override
	public void onShowPluginView(View _view, int screenOrientation,boolean isFullScreen,Object gamePlugin) {
  
		// The orientation, full-screen and other display arguments are not used. The listener must
		// be non-null here and in onHidePluginView, unlike the loading view, which is
		// null-checked.
		mLis.Plugin_Start(gamePlugin,_view);
	}

	@Override
	public void onHidePluginView() {
		
		mLis.Plugin_Finish();
	}

	@Override
	public void onShowLoadingView() {
		
		if( m_loadingView != null)
		  m_loadingView.LoadingStart(mPluginName);
	
	}

	@Override
	public void onHideLoadingView() {
		
		if( m_loadingView != null)
		m_loadingView.LoadingFinish(mPluginName);
		
	}

	@Override
	public void onLoadingProgress(float pro) {
		if( m_loadingView != null)
		m_loadingView.LoadingProgress(mPluginName,pro);
		
	}
	
	public void onShowResourceLoadingView() {	
	}

	public void onHideResourceLoadingView() {
	}
	
	/**
	 * Clears FLAG_FULLSCREEN by writing back the changed attributes, then clears
	 * FLAG_LAYOUT_NO_LIMITS; the activity set by the constructor or setActivity must be non-null.
	 */
	public void quitFullScreen() {
		final WindowManager.LayoutParams attrs = m_mainActivity.getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_mainActivity.getWindow().setAttributes(attrs);
		m_mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
