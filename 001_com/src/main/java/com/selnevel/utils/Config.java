/*
 * Shared constants: a log tag and an adjustable minimum launcher loading time.
 */
package com.selnevel.utils;

public class Config {
	public static final String TAG = "LayaBrowserService";
	
	public static int LauncherLoadingMinTime  = 2000;
	
}
