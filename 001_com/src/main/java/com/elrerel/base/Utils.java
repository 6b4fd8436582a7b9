/*
 * Static helpers that read an asset bitmap, take the file part of a URL, and format IPv4 ints.
 * They also read big-endian numbers from byte arrays, parse separated integers, classify the
 * active network and test which activity is on top.
 */
package com.elrerel.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.util.List;

public class Utils {
	private final static String TAG = Utils.class.getName();

	// assets 中的图片，不存在时返回 null
	public static Bitmap getImageFromAssetsFile(Context ctx, String fileName) {
		Bitmap image = null;
		try {
			InputStream is = ctx.getAssets().open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			Logger.e(TAG, "getImageFromAssetsFile " + fileName + " " + e.toString());
		}
		return image;
	}

	// url 的最后一段
	public static String getFileName(String url) {
		// With no '/', lastIndexOf gives -1, so the whole string is returned; "a/b/" gives "".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// WifiInfo 的 ip（低字节在前）转成 a.b.c.d
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	// 以下均为大端
	public static short bytesToShort(byte[] b, int offset) {
		// & 0xFF stops sign extension: {0x12, 0x34} gives 4660, and {0xFF, 0xFE} gives -2 after
		// the cast to short.
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}

	public static int bytesToInt(byte[] b, int offset) {
		int value = 0;
		// Each step shifts the earlier bytes up by one byte; the array must hold offset + 4 bytes,
		// and offset + 8 for the long version.
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	public static long bytesToLong(byte[] b, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	// 前 len 个字节按无符号数输出，用于日志
	public static String byte2int2String(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(b[i] & 0xFF).append(' ');
		}
		return sb.toString();
	}

	// 0 无网络，1 wifi，2 以太网，3 其他网络
	public static int checkNet(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return 2;
		}
		return 3;
	}

	// "12:-5" -> {12, -5}
	public static int[] splitStringToint(String str, String sep) {
		// sep is a regular expression, and a part that is empty or not an integer after trim makes
		// parseInt throw NumberFormatException.
		String[] parts = str.split(sep);
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	public static boolean isTopActivity(Activity act, String className) {
		return isTop(act, className);
	}

	public static boolean isForeground(Context ctx, String className) {
		return isTop(ctx, className);
	}

	// 前台任务顶部 activity 的类名与 className（全名或 getLocalClassName 的短名）比较
	private static boolean isTop(Context ctx, String className) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first running task is examined.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		String top = tasks.get(0).topActivity.getClassName();
		// Short names match on a dot boundary: "ui.Main" matches "com.x.ui.Main", but "Main" does
		// not match "com.x.XMain".
		return top.equals(className) || top.endsWith("." + className);
	}
}
