package com.minovan.plugin;

import android.os.Bundle;

import com.minovan.ilayaplugin.IPluginEditBoxListener;
import com.selnevel.ibridge.IExternalRuntimeProxy;

/**
 * Host-facing control of the selnevel runtime: display options, runtime proxy, start, method calls
 * and key events for a plugin.
 */
public interface ISelneVelPlugin {
    public void SetFullScreen(boolean isFull);
    public void SetScreenOrientation(String _orientation);
    public void SetOption(String key, String value);

    /**
     * 		设置外部运行时代理.
     */
    public void SetExternalPorxy(IExternalRuntimeProxy _proxy);

    /**
     * 		启动指定插件的 selnevel 运行环境.
     */
    public void Start(String pluginName);
	
	/**
	 * 		隐藏加载页面 
	 */
	public void HideResourceLoadingView(); 
	
	public void setPluginEditBoxListener(IPluginEditBoxListener listener);

	public void InvokeMethod(String method, Bundle param);
	
	public void onPluginKeyEvent(String eventName, int keyCode);
}
