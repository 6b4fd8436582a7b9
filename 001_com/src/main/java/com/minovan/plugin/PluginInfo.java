/*
 * Holds one plugin's name and init jar name, both read from the JsConfig entry looked up by name,
 * plus a size that the same package sets after construction.
 */
package com.minovan.plugin;

import com.selnevel.utils.JsConfig;

public class PluginInfo
{
	private String m_name; 	 //plugin name
	private String m_initJarName;  //init jar file name
	/**
	 * Stays 0 until setSize is called, because the constructor does not fill it.
	 */
	private long m_size;	 // plugin size

	public PluginInfo(String pluginName)
	{
		JsConfig.PluginConfigInfo _cfg = JsConfig.getInstance().getPluginJsInfo(pluginName);
		init(_cfg.PluginName, _cfg.InitJar);
	}
	private void init(String pluginName, String initJarName)
	{
		this.m_name = pluginName;
		this.m_initJarName= initJarName;
	}
	
	String getInitJarName()
	{
		return m_initJarName;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public long getSize()
	{
		return m_size;
	}
	
	void setSize(long size)
	{
		m_size = size;
	}	
}
