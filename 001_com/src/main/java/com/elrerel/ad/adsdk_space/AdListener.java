/*
 * Callback contract for ad events: open and close results, errors with code and message, init
 * result, and key presses.
 */
package com.elrerel.ad.adsdk_space;

public interface AdListener {
	public void onAdOpened(boolean isSuccess);//启动广告回调 
	public void onAdCloseed(boolean isSuccess);//关闭广告回调 
	public void onAdError(int errorCode, String errorMsg);//广告错误回调 
	public void onInit(boolean isSuccess);//初始化回调 
	public void onAdKeyPressed(String key);//按键消息回调 
}
