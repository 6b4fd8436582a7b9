package com.selnevel.config;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * App settings from the key=value file /assets/config.ini on the class path.
 */
public class config {
	private static config mInstance = null;
	private Properties mProps = new Properties();

	private config() {
		try {
			InputStream in = getClass().getResourceAsStream("/assets/config.ini");
			mProps.load(in);
			in.close();
		} catch (Exception e) {
			Log.e("config", "read config.ini " + e.toString());
		}
	}

	public static config GetInstance() {
		if (mInstance == null) {
			mInstance = new config();
		}
		return mInstance;
	}

	// null when the key is absent
	public String getConfig(String key) {
		return mProps.getProperty(key);
	}

	public int getPluginManagerSpid() {
		String spid = getConfig("spid");
		return spid != null ? Integer.parseInt(spid.trim()) : 0;
	}

	// the game url handed to the engine as gameUrl
	public String getHallUrl() {
		return getConfig("hallUrl");
	}

	public String getHttpUrlConnectProxyIP() {
		return getConfig("httpUrlConnectProxyIP");
	}

	public String getHttpUrlConnectProxyPort() {
		return getConfig("httpUrlConnectProxyPort");
	}

	public String getHttpClientProxyIP() {
		return getConfig("httpClientProxyIP");
	}

	public String getHttpClientProxyPort() {
		return getConfig("httpClientProxyPort");
	}
}
