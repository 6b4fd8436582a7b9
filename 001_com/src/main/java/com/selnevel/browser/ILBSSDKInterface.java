/*
 * Declares an SDK entry point whose methods mirror Activity lifecycle events, each given the
 * Context, plus login and pay requests that take a data string and a callback for the outcome.
 */
package com.selnevel.browser;

import android.content.Context;
import android.content.Intent;

public interface ILBSSDKInterface {
	//初始化sdk
	void onCreate(Context context);
	void onDestroy(Context context);
	void onPause(Context context);
	void onResume(Context context);
	void onRestart(Context context);
	void onNewIntent(Context context,Intent intent);
	void onStop(Context context);
	void onActivityResult(Context context,int requestCode, int resultCode, Intent data);
	
	void login(Context context,String data,ILBSSDKCallback callback);
	
	void pay(Context context,String data,ILBSSDKCallback callback);
}
