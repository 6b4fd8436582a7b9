/*
 * Reads the app's own package data: label, package name, version name and manifest meta-data.
 * setParams lets callers pick a getter by string. Most getters catch failures, log them and return
 * "", but getVersionName returns null instead. The channel id is the SPACE_CHANNEL_ID meta-data
 * value, and getChannelIdElements splits it on underscores for code that reads its parts by index.
 */
package com.elrerel.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

// APP信息模块

public class AppInfoUtils {
	private static final String TAG = AppInfoUtils.class.getName();
	
	/**
	 * For "getChannelId", one argument reads SPACE_CHANNEL_ID and two arguments read the meta-data
	 * key given second. Any other count leaves the result null.
	 */
	public static Object setParams(String type, Object... arg) {
		Object result = null;
		try {
		    if(type.equals("getAppName")) {
				result = getAppName((Context)arg[0]);
			}
		    else if(type.equals("getPackageName")) {
		        result = getPackageName((Context)arg[0]);
		    }
		    else if(type.equals("getVersionName")) {
				result = getVersionName((Context)arg[0]);
			}
		    else if(type.equals("getChannelId")) {
		    	if(arg.length == 1)
		    		result = getChannelId((Context)arg[0]);
		    	else if(arg.length == 2)
		    		result = getMetaData((Context)arg[0], (String)arg[1]);
		    }
		    else {
				Logger.e(TAG, "setParams " + type + " is error");
			}
		} catch (Exception e) {
			Logger.e(TAG, "setParams " + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Only NameNotFoundException is caught, so an exception raised while reading metaData reaches
	 * the caller. A missing key makes getString return null, not "".
	 */
	public static String getMetadataValue(Context ctx, String dataKey) {
        String value = "";  
        try {  
            value = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),  
                    PackageManager.GET_META_DATA).metaData.getString(dataKey);  
        } catch (PackageManager.NameNotFoundException e) {  
        	Logger.e(TAG, "getMetadataValue " + e.toString());
            e.printStackTrace();
        }  
        return value;  
    }
	
	public static String getAppName(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		// loadLabel resolves the label from a string resource when the manifest gives one.
		return ctx.getApplicationInfo().loadLabel(pm).toString();
    }
	
	public static String getPackageName(Context ctx) {
		String packageName = "";
		try {
			packageName = ctx.getPackageName();
		} catch (Exception e) {
			Logger.e(TAG, "getPackageName " + e.toString());
			e.printStackTrace();
		}
		return packageName;
	}

	public static String getVersionName(Context ctx) {
		String pkName = "";
		// Starts as null, so any failure below returns null rather than "".
		String versionName = null;
		try {
			// 获取当前包名
			pkName = ctx.getPackageName();
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(pkName,
					0);
			// 获取当前的版本名
			versionName = pinfo.versionName;
		} catch (Exception e) {
			Logger.e(TAG, "getVersionName " + e.toString());
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getMetaData(Context ctx, String key) {
		String value = "";
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()  
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA); 
			// The "" default covers a missing key; a manifest with no meta-data at all throws here
			// and is caught, also giving "".
			value = appInfo.metaData.getString(key, "");
		} catch (Exception e) {
			Logger.e(TAG, "getChannelId " + e.toString());
			e.printStackTrace();
		}
		return value;
	}
	
	public static String getChannelId(Context ctx) {
		String channelId = "";
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()  
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA); 
			channelId = appInfo.metaData.getString("SPACE_CHANNEL_ID", "");
		} catch (Exception e) {
			Logger.e(TAG, "getChannelId " + e.toString());
			e.printStackTrace();
		}
		return channelId;
	}
	
	public static String[] getChannelIdElements(Context ctx) {
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()  
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			String channelId = appInfo.metaData.getString("SPACE_CHANNEL_ID", "");
			Logger.d(TAG, "channelId " + channelId);
			
			if(channelId != null && !channelId.equals("")) {
				// For example "a_b_c_d" yields four elements; an empty value or any failure
				// returns null.
				return channelId.split("_");
			}
		} catch (Exception e) {
			Logger.e(TAG, "getChannelIdElements " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
