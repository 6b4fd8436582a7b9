/*
 * Holds app-wide configuration parsed from JSON: a set of store settings and a map of plugin
 * entries keyed by plugin name. Both are kept in static fields, so every caller of getInstance
 * sees the same data. parseLayaStoreConfig fills the store settings from a JSON string.
 * loadPluginConfigJs reads a UTF-8 stream into one string and hands it to
 * loadPluginConfigByString, which adds plugin entries to the map. Until a parse succeeds, readers
 * see the default settings and an empty map, and parse errors are only printed, never reported to
 * the caller.
 */
package com.selnevel.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsConfig
{
	// 插件配置
	private static Map<String, PluginConfigInfo> s_mapPluginConfig = new HashMap<String, PluginConfigInfo>();
	private static LayaStoreConfig s_LayastoreConfig = new LayaStoreConfig();
	
	private static JsConfig _config;
	
	/**
	 * Builds the instance on the first call; since the data fields are static, every instance
	 * would read the same state anyway.
	 */
	public static JsConfig getInstance()
	{
		if (_config == null)
		{
			_config = new JsConfig();
		}
		return _config;
	}
	
	public LayaStoreConfig getLayaStoreConfig()
	{
		return s_LayastoreConfig;
	}
	
	/**
	 * 解析配置表的信息。
	 */
	@SuppressWarnings("unchecked")
	public void parseLayaStoreConfig(String info)
	{
		try
		{
			JSONObject jsonParser = new JSONObject(info);
			@SuppressWarnings("rawtypes")
			Iterator itKey = jsonParser.keys();
			while (itKey.hasNext())
			{
				String key = (String) itKey.next();

				JSONObject jsinfo = jsonParser.getJSONObject(key);

				// A flag is true only for the exact string "1"; "0", "true" or any other text
				// gives false.
				s_LayastoreConfig.setWifi_BG_LayaStore(jsinfo.getString(
						"wifi_bg_layastore").equals("1"));
				s_LayastoreConfig.setWifi_BG_LayaPlugin(jsinfo.getString(
						"wifi_bg_layaplugin").equals("1"));
				// The same wifi_bg_layasdk key is read twice, once for the pay setter and once for
				// the SDK setter.
				s_LayastoreConfig.setWifi_BG_LayaPay(jsinfo.getString(
						"wifi_bg_layasdk").equals("1"));
				// 增加Layasdk 参数控制
				s_LayastoreConfig.setWifi_BG_LayaSDK(jsinfo.getString(
						"wifi_bg_layasdk").equals("1"));

				s_LayastoreConfig.setWifi_BG_SplashJPG(jsinfo.getString(
						"wifi_bg_splashjpg").equals("1"));
				s_LayastoreConfig.setIsOpenDataStatistics(jsinfo.getString(
						"dataStatistics").equals("1"));
				// A non-numeric value throws NumberFormatException, which the catch below takes like
				// a missing key. Fields set before it stay changed.
				s_LayastoreConfig.setCellularCommitInterval(Integer
						.parseInt(jsinfo.getString("cellularCommitInterval")));
				s_LayastoreConfig.setCheckVersionInterval(Integer
						.parseInt(jsinfo.getString("checkVersionInterval")));
				s_LayastoreConfig.setPluginConfigVersion(jsinfo.getString("pluginConfigVersion"));
				// Unlike the fields above, a missing heartbeat interval does not throw; optInt
				// falls back to 0.
				s_LayastoreConfig.setHeartBeatStatisticsInterval(jsinfo.optInt("heartBeatStatisticsInterval", 0));
				
			}

		}
		catch (JSONException | NumberFormatException e)
		{
			// A missing key, non-object value or non-numeric interval stops parsing here, leaving
			// fields already set in place.
			e.printStackTrace();
		}

	}
	
	/**
	 * 加载插件配置表。
	 */
	public void loadPluginConfigJs(InputStream in)
	{
		String strJson = "";
		// On an IOException nothing is parsed and the plugin map is left as it was.
		try
		{
			InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Line breaks are dropped as lines are joined; JSON does not need them between
				// tokens.
				strJson = strJson + line;
			}
			// Closing the readers also closes the stream passed in.
			isr.close();
			br.close();

			if (Common.DEBUG)
				Log.e("", "&&&&&&&&strJson = " + strJson);

			loadPluginConfigByString(strJson);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 从json字符串中解析出插件配置表的信息。
	 */
	public void loadPluginConfigByString(String info)
	{
		try
		{
			JSONObject allJson = new JSONObject(info); // 转化为json对象 
			// The input must be an object with a layaStorePlugin array, e.g.
			// {"layaStorePlugin":[{"demo":{"package":"d.jar","zipurl":"z"}}]} adds one entry named
			// demo with InitJar d.jar and ZipUrl z.
			JSONArray jsonArray = allJson.getJSONArray("layaStorePlugin");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject temp = (JSONObject) jsonArray.get(i);
				Iterator<String> it = temp.keys();
				// Only one key per array element is read; any other keys in the same element are
				// ignored.
				if (it.hasNext())
				{
					String key = it.next();
					temp = temp.getJSONObject(key);

					PluginConfigInfo _cfg = new PluginConfigInfo();

					_cfg.setPluginName(key);
					_cfg.setInitJar(temp.getString("package"));
					_cfg.setZipUrl(temp.getString("zipurl"));
					
					// Entries put before a JSONException in a later element stay in the map.
					s_mapPluginConfig.put(key, _cfg);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}
	
	public PluginConfigInfo getPluginJsInfo(String plugName)
	{
		// Returns null for a name that no load has added.
		return s_mapPluginConfig.get(plugName);
	}
	
	public Map<String, PluginConfigInfo> getPluginConfigMap()
	{
		// Returns the live map, so changes made through it change what getPluginJsInfo returns.
		return s_mapPluginConfig;
	}
	
	/**
	 * One plugin entry: the JSON key as its name, the package value stored as InitJar, and the
	 * zipurl value.
	 */
	public static class PluginConfigInfo implements Serializable{
		public String PluginName;
		public String InitJar;
		public String ZipUrl;

		public String getZipUrl()
		{
			return ZipUrl;
		}

		public void setZipUrl(String zipUrl)
		{
			ZipUrl = zipUrl;
		}

		public String getPluginName()
		{
			return PluginName;
		}

		public void setPluginName(String pluginName)
		{
			PluginName = pluginName;
		}

		public String getInitJar()
		{
			return InitJar;
		}

		public void setInitJar(String initJar)
		{
			InitJar = initJar;
		}
	}
	
	/**
	 * Plain field holder pairing a file's name and URL with its MD5 and size.
	 */
	public static class FileMD5{
		public String FileName;
        public String MD5;
        public String FileUrl;
        public int FileSize;
	};
	
	/**
	 * The defaults below stay in effect for any field a parse did not reach; data statistics start
	 * enabled.
	 */
	public static class LayaStoreConfig implements Serializable
	{
		private boolean Wifi_BG_LayaStore = false;
		private boolean Wifi_BG_LayaPlugin = false;
		private boolean Wifi_BG_LayaSDK = false;
		private boolean Wifi_BG_SplashJPG = false;
		private boolean IsOpenDataStatistics = true;
		private int CellularCommitInterval = 10000;
		private int CheckVersionInterval = 1000000;
		private String PluginConfigVersion;
        private int heartBeatStatisticsInterval = 0;

		public boolean isWifi_BG_LayaSDK()
		{
			return Wifi_BG_LayaSDK;
		}

		public void setWifi_BG_LayaSDK(boolean wifi_BG_LayaSDK)
		{
			Wifi_BG_LayaSDK = wifi_BG_LayaSDK;
		}

		public boolean isWifi_BG_SplashJPG()
		{
			return Wifi_BG_SplashJPG;
		}

		public void setWifi_BG_SplashJPG(boolean wifi_BG_SplashJPG)
		{
			Wifi_BG_SplashJPG = wifi_BG_SplashJPG;
		}

		public boolean isOpenDataStatistics()
		{
			return IsOpenDataStatistics;
		}

		public void setIsOpenDataStatistics(boolean isOpenDataStatistics)
		{
			IsOpenDataStatistics = isOpenDataStatistics;
		}

		public int getCellularCommitInterval()
		{
			return CellularCommitInterval;
		}

		public void setCellularCommitInterval(int cellularCommitInterval)
		{
			CellularCommitInterval = cellularCommitInterval;
		}

		public int getCheckVersionInterval()
		{
			return CheckVersionInterval;
		}

		public void setCheckVersionInterval(int checkVersionInterval)
		{
			CheckVersionInterval = checkVersionInterval;
		}

		public String getPluginConfigVersion()
		{
			return PluginConfigVersion;
		}

		public void setPluginConfigVersion(String pluginConfigVersion)
		{
			PluginConfigVersion = pluginConfigVersion;
		}

		public boolean isWifi_BG_LayaStore()
		{
			return Wifi_BG_LayaStore;
		}

		public void setWifi_BG_LayaStore(boolean wifi_BG_LayaStore)
		{
			Wifi_BG_LayaStore = wifi_BG_LayaStore;
		}

		public boolean isWifi_BG_LayaPlugin()
		{
			return Wifi_BG_LayaPlugin;
		}

		public void setWifi_BG_LayaPlugin(boolean wifi_BG_LayaPlugin)
		{
			Wifi_BG_LayaPlugin = wifi_BG_LayaPlugin;
		}

		/**
		 * Pay has no field of its own: these accessors use Wifi_BG_LayaSDK, so the pay and SDK
		 * flags always read the same value.
		 */
		public boolean isWifi_BG_LayaPay()
		{
			return Wifi_BG_LayaSDK;
		}

		public void setWifi_BG_LayaPay(boolean wifi_BG_LayaPay)
		{
			Wifi_BG_LayaSDK = wifi_BG_LayaPay;
		}

        public void setHeartBeatStatisticsInterval(int interval) {
            this.heartBeatStatisticsInterval = interval;
        }

        public int getHeartBeatStatisticsInterval() {
            return this.heartBeatStatisticsInterval;
        }
	}

	/**
	 * Wraps a plugin map in a Serializable holder; serializing it works only if the map itself is
	 * serializable, as HashMap is.
	 */
	public static class SerializableMap implements Serializable
	{
		private Map<String, PluginConfigInfo> map;

		public Map<String, PluginConfigInfo> getMap()
		{
			return map;
		}

		public void setMap(Map<String, PluginConfigInfo> map)
		{
			this.map = map;
		}
	}
}
