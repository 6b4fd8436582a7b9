/*
 * Gathers device and user details and builds launcher shortcuts. The user token is kept in the
 * DBHelper cache table under the key "user_token". getDeviceId tries a cached id, then the IMEI,
 * IMSI, SIM serial and Wi-Fi MAC in that order. It returns the first non-empty one with a prefix
 * that names where it came from. The other methods fetch an icon over the network, build the
 * shortcut intent and broadcast it to the launcher, and check whether the process runs as 64-bit
 * by reading its own memory map.
 */
package com.selnevel.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

public class Common {
	
	// 调试开关
	public static boolean DEBUG = true;
	
	/**
	 * DBHelper.getData returns {cacheData, createTime} when a row exists and null otherwise, so
	 * the length check turns a missing row into an empty string and only the stored value is
	 * handed back.
	 */
	public static String getUserToken(Context pContext) {
		String[] data = DBHelper.getInstance(pContext).getData("user_token");
		if(data==null||data.length!=2)
			return "";
		return data[0];
	}
	
	/**
	 * Inserts the row the first time and overwrites it after that; each write also refreshes the
	 * row's createTime.
	 */
	public static void writeUserToken(Context pContext,String pToken) {
		DBHelper.getInstance(pContext).addOrUpdateURLData("user_token", pToken);
	}
	
	/**
	 * 获取手机的设备id(缓存、IMEI、IMSI、SIM序列号、mac地址，按顺序取第一个可用的)
	 */
	
	public static String getDeviceId(Context pContext) {
		// Stays empty when every source gives nothing, or when any step throws, so callers must
		// handle "" as well as a real id.
		String strDeviceIds = "";
		
		try {
			//获取didCache
			SharedPreferences deviceIdCacheSP = pContext.getSharedPreferences("deviceIdCache", Context.MODE_PRIVATE);
			
			ArrayList<String> deviceIdList = new ArrayList<String>();    //存放所有设备ID
			// Every value in the "deviceIdCache" preferences file is collected, and the first one
			// in the map's iteration order is used. A stored value that is not a String throws
			// ClassCastException, and the outer catch then turns that into an empty result.
			Map<String, ?> data = deviceIdCacheSP.getAll();            //获取保存的参数
			for (Map.Entry<String, ?> entry : data.entrySet()) {            //Map循环拿出数据
				deviceIdList.add((String)entry.getValue());              //Map内的数据
			}
			
			String didCache = "";
			if (deviceIdList.size() > 0) {                       //如果设备ID容器内有数据，获取第一个数据
				didCache = deviceIdList.get(0);       
			}
			
			// Each source adds its own tag in front of the value, so ids from different sources
			// cannot collide. For example, a cached value "abc" becomes "didCacheabc" and an IMEI
			// "123" becomes "imei123".
			if (!didCache.equals("")) {
				StringBuilder sb = new StringBuilder();
				sb.append("didCache");
				sb.append(didCache);
				strDeviceIds = sb.toString();
				return strDeviceIds;
				}
			
			//imei
			//获取设备ID
			String imei = Common.getImei(pContext);
			// The telephony getters can return null rather than throw, so null and empty are both
			// treated as "try the next source".
			if (imei != null && imei.length() != 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("imei");
				sb.append(imei);
				strDeviceIds = sb.toString();
				return strDeviceIds;
			}
			
			//imsi
			String imsi = Common.getImsi(pContext);
			if (imsi != null && imsi.length() != 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("imsi");
				sb.append(imsi);
				strDeviceIds = sb.toString();
				return strDeviceIds;
			}
			
			//sn
			String sn = Common.getSim(pContext);
			if (sn != null && sn.length() != 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("sn");
				sb.append(sn);
				strDeviceIds = sb.toString();
				return strDeviceIds;
			}
			
			//mac
			
			String macWifi = Common.getMac(pContext);
			if (macWifi != null && macWifi.length() != 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("wifi");
				sb.append(macWifi);
				strDeviceIds = sb.toString();
				return strDeviceIds;
			}
			
		} catch (Exception e) {
		}

		// Reached when all five sources are empty, or after an exception has skipped the remaining
		// lookups.
		return strDeviceIds;
	}

//获取设备sim 序列号
	public static String getSim(Context pContext) {
		String id = "";
		// A missing permission or service raises an exception that is swallowed here, and the
		// result is then "". If the platform call returns null, null is passed through, which
		// getDeviceId checks for.
		try {
			TelephonyManager mTm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);    //获取TelePhoneyManager实例：用于管理通话相关业务
			id = mTm.getSimSerialNumber();
		} catch (Exception e) {
		}

		return id;
	}
	
//	获取设备IMEI码
	public static String getImei(Context pContext) {
		String id = "";
		// Same pattern as getSim: the result is "" on exception and may be null when the platform
		// has no value.
		try {
			TelephonyManager mTm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);    //获取TelePhoneyManager实例：用于管理通话相关业务
			id = mTm.getDeviceId();
		} catch (Exception e) {
		}

		return id;
	}

	//获取设备MAC码
	public static String getMac(Context pContext) {
		String id = "";
		try {
			// The MAC is read from the current Wi-Fi connection info; on failure the result is "",
			// and it may also be null, as with the telephony getters.
			WifiManager wifi = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);   //通过getSystemService（）方法获得WifiManager实例
			WifiInfo wifiinfo = wifi.getConnectionInfo();                     //获取WiFi信息实例
			id = wifiinfo.getMacAddress();
		} catch (Exception e) {
		}

		return id;
	}
	
	//获取设备IMSI码
	public static String getImsi(Context pContext) {
		String id = "";
		// Same pattern as getImei, reading the subscriber id of the SIM.
		try {
			TelephonyManager mTm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);    //获取TelePhoneyManager实例：用于管理通话相关业务
			id = mTm.getSubscriberId() ;
		} catch (Exception e) {
		}

		return id;
	}
	
	/**
	 * Builds the intent that the shortcut will start. The target component is set explicitly, and
	 * FLAG_ACTIVITY_NEW_TASK is needed because the launcher starts it from outside any task of
	 * this app.
	 */
	public static Intent getShortCutIntent(String pStartIntent,
			String pPackageName, String pStartClassName, String pOrientation,
			String pStartPlugin, String pUrl, boolean pIsFullScreen) {

		Intent shortcutIntent = new Intent(pStartIntent);
		shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shortcutIntent.setComponent(new ComponentName(pPackageName,
				pStartClassName));
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.putExtra("Orientation", pOrientation);
		shortcutIntent.putExtra("StartPlugin", pStartPlugin);

		StringBuilder sbOption = new StringBuilder();
		// The URL is packed into the "Option" extra as "gameUrl,<url>;". For example, pUrl "abc"
		// gives "gameUrl,abc;".
		sbOption.append("gameUrl,"); // gameUrl前缀
		sbOption.append(pUrl);
		sbOption.append(";");
		shortcutIntent.putExtra("Option", sbOption.toString());
		shortcutIntent.putExtra("IsFullScreen", pIsFullScreen);
		return shortcutIntent;
	}

	/**
	 * Returns null when opening or reading the connection throws an IOException, or when
	 * BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap getImgFromNet(String pUrl) {
		Bitmap bmp = null;
		try {
			URL appIcon = new URL(pUrl);
			URLConnection conn = appIcon.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Asks the launcher to create the shortcut by broadcasting the legacy INSTALL_SHORTCUT action,
	 * with the name, the launch intent and the icon bitmap as extras.
	 */
	public static void addShortcutFromNet(Context ctx, String pShortCutName,
			Intent shortcutIntent, Bitmap pBitmap) {
		// 创建快捷方式使用到的action
		Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的名字
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, pShortCutName);
		// 快捷方式是否重复 true表示重复
		addShortcut.putExtra("duplicate", false);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, pBitmap);
		ctx.sendBroadcast(addShortcut);
	}
	
	/**
	 * An instance method, so it needs a Common object. It reads the whole of /proc/self/maps into
	 * one string and returns false if the file is absent or cannot be read.
	 */
	public  boolean is64bitRuntime() {
		boolean is64bitRuntime = false;
		
		File tmpFile = new File("/proc/self/maps");
		String strTmp = "";
		if (tmpFile.isFile()) {
			try {
				FileInputStream fin = new FileInputStream(tmpFile);
				if (fin != null) {
					InputStreamReader isr = new InputStreamReader(fin);
					BufferedReader buffreader = new BufferedReader(isr);
					String line = "";
					while ((line = buffreader.readLine()) != null) {
						strTmp += line + "\n";
					}
					fin.close();
				}
			} catch (FileNotFoundException e) {
				if (DEBUG) {
					Log.d("TestFile", "The File doesn't not exist.");
				}
				return is64bitRuntime;
			} catch (IOException e) {
				if (DEBUG) {
					Log.d("TestFile", e.getMessage());
				}
				return is64bitRuntime;
			}
		}
		
		// The maps list the dynamic linker loaded into this process, and the 64-bit linker path
		// appears only when the process itself is 64-bit.
		if(strTmp.contains("/system/bin/linker64")) {
			is64bitRuntime = true;
		} 

		return is64bitRuntime;
	}
}
