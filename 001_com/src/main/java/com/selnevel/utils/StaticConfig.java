/*
 * Loads a store type and a set of service addresses from an INI file bundled at
 * /assets/LayaStaticConfig.ini, read when the singleton is first built. The private IniReader
 * splits the file into a global set of keys and named sections. parseIni copies the global keys it
 * needs into a StaticConfigData object that GetConfigData returns, and calling it again with
 * another stream overwrites those fields.
 */
package com.selnevel.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class StaticConfig
{
	private static StaticConfig msStaticConfig = null;
	private Context mContext = null;
	private StaticConfigData mData = new StaticConfigData();// 存放所有的uri地址
	private boolean mInitOK = false;

	private StaticConfig()
	{
		// getResourceAsStream finds the file on the class path rather than through a Context, so
		// it works before Init is called.
		parseIni(getClass().getResourceAsStream("/assets/LayaStaticConfig.ini"));
	}

	static public StaticConfig GetInstance()
	{
		if (msStaticConfig == null)
		{
			msStaticConfig = new StaticConfig();
		}
		return msStaticConfig;
	}

	public void Init(Context ctx)
	{
		mContext = ctx;
	}

	public StaticConfigData GetConfigData()
	{
		return mData;
	}

	public boolean parseIni(InputStream pInputStream)
	{
		try
		{
			IniReader iniReader = new IniReader(pInputStream);
			// A null section means the keys placed before any [section] header; keys inside a
			// section are not seen by these lookups.
			String storeType = iniReader.getValue(null, "storeType");

			// A missing storeType gives 0; a value such as "2" gives 2.
			mData.STORETYPE = storeType != null ? Integer.parseInt(storeType) : 0;
			
			// Each missing key leaves its field null.
			mData.WEBAPI_URL = iniReader.getValue(null, "webapi_url");
			mData.WEBAPI_DEVELOP_URL = iniReader.getValue(null, "webapi_develop_url");
			mData.WEBVIEW_REG_URL  = iniReader.getValue(null, "webview_reg_url");
			mData.WEBVIEW_PAY_URL = iniReader.getValue(null, "webview_pay_url");
			mData.WEBVIEW_PAYOK_URL = iniReader.getValue(null, "webview_payok_url");
			
			mData.PAY_HOST = iniReader.getValue(null, "pay_host");
			mData.PAY_NOTIFY_URL = iniReader.getValue(null, "pay_notify_url");
			mData.PAY_GETCHARGE_URL = iniReader.getValue(null, "pay_getcharge_url");
						
			mData.WEBSTATISTICS = iniReader.getValue(null, "webStatistics");
			mData.CHECK_VERSION_URL = iniReader.getValue(null, "check_version_url");
			mData.DOWNLOAD_APK = iniReader.getValue(null, "download_apk");

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// An IOException can only come from reading in the IniReader constructor, so on false
			// no field has been changed.
			return false;
		}
	}

	public static class StaticConfigData
	{
		public int STORETYPE;
		public String WEBAPI_URL;
		public String WEBAPI_DEVELOP_URL;
		public String WEBVIEW_REG_URL;
		public String WEBVIEW_PAY_URL;
		public String WEBVIEW_PAYOK_URL;
		public String PAY_HOST;
		public String PAY_NOTIFY_URL;
		public String PAY_GETCHARGE_URL;
		public String WEBSTATISTICS;
		/**
		 * parseIni sets neither MD5 field nor SPID; they keep null and 0 from construction.
		 */
		public String NATIVEPLUGIN_JARMD5;
		public String NATIVEPLUGIN_SOMD5;
		public String CHECK_VERSION_URL;
		public String DOWNLOAD_APK;
		public int SPID;

		public StaticConfigData()
		{
			NATIVEPLUGIN_JARMD5 = null;
			NATIVEPLUGIN_SOMD5 = null;
		}
	}

	private class IniReader
	{
		protected HashMap<String, Properties> sections = new HashMap<String, Properties>();
		private transient String currentSection;
		private transient Properties current;
		private transient Properties gSection = new Properties();

		public IniReader(InputStream in) throws IOException
		{
			// With no charset given, InputStreamReader decodes with the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			read(reader);
			reader.close();
		}

		protected void read(BufferedReader reader) throws IOException
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				parseLine(line);
			}
		}

		protected void parseLine(String line)
		{
			// Lines that are neither a header nor contain '=', such as blank lines, are skipped.
			line = line.trim();

			// A trimmed line wholly in brackets, such as "[net]", starts section "net"; a repeated
			// section name replaces the earlier section's properties.
			if (line.matches("\\[.*\\]"))
			{
				currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
				current = new Properties();
				sections.put(currentSection, current);
			}
			else if (line.matches(".*=.*"))
			{
				// Keys before the first header go to the global set. Once a header is seen,
				// current is never null again, so later keys never reach the global set.
				if (current == null)
					current = gSection;
				if (current != null)
				{
					// Splits at the first '=' only, so "a=b=c" stores key "a" with value "b=c".
					// Spaces around '=' are kept, so "a = b" stores key "a " with value " b".
					int i = line.indexOf('=');
					String name = line.substring(0, i);
					String value = line.substring(i + 1);
					current.setProperty(name, value);
				}
			}
		}

		public String getValue(String section, String name)
		{
			Properties p = gSection;
			if (section != null)
				p = sections.get(section);

			// Returns null for an unknown section or a missing key.
			return p == null ? null : p.getProperty(name);
		}
	}
}
