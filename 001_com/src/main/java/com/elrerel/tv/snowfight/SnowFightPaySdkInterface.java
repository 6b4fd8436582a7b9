/*
 * Static front for the payment bridge, used by the game. init points HttpBaseReq at PayBridge's
 * proxy when PayBridge reports a proxy environment, and then starts the bridge SDK. pay shows a
 * spinner dialog that cannot be cancelled, hands the parameters to PayBridge.pay, and turns each
 * callback into a closed dialog plus a message to the caller's handler. The dialog is kept in one
 * static field that all calls share. destroy, getUserId and getChannelSdkVer forward straight to
 * PayBridge.
 */
package com.elrerel.tv.snowfight;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrerel.base.HttpBaseReq;
import com.elrerel.tv.pay.callback.PayBridge;
import com.elrerel.tv.pay.callback.PayCallback;

import java.util.HashMap;

public class SnowFightPaySdkInterface {
	private final static String TAG = SnowFightPaySdkInterface.class.getName();
	private static ProgressDialog mLoadingDialog = null;
	private static Context mCtx = null;
	/**
	 * GetOrderId sends these ids in each order request body.
	 */
	public static final String CP_ID = "10001";
	public static final String GAME_ID = "10001001";
 	
	private static final int PAYID1 = 1001;
	private static final int PAYID2 = 1002;
	private static final int PAYID3 = 1003;
	private static final int PAYID4 = 1004;
		
	private static final String[][] PAY_INFO = {
 			{"游戏畅玩", "1500", "1"},
			{"特殊皮肤使用1天", "100", "2"},
			{"特殊皮肤使用1周", "500", "2"},
			{"特殊皮肤使用1月", "1500", "2"}
			};
	private static int type = 1;
	private static String[] payinfo = new String[3];
	/**
	 * The proxy host and port are copied into HttpBaseReq before PayBridge.initSdk runs. Outside a
	 * proxy environment the HttpBaseReq settings are left as they were.
	 */
	public static void init(Context ctx){
		if(PayBridge.isProxyEnv()){
			HttpBaseReq.setIsProxy(true);
			HttpBaseReq.setProxy_ip(PayBridge.getProxyHost());
			HttpBaseReq.setProxy_port(PayBridge.getProxyHttpPort());
		}
 		PayBridge.initSdk(ctx);
	}
 
 	/**
 	 * handler must not be null. Its messages are delivered on the handler's own looper, whatever
 	 * thread PayBridge calls back on.
 	 */
 	public static void pay(Context ctx,HashMap params,final Handler handler){
		showLoadingDialog(ctx, "请求计费中，请稍后...");
		PayBridge.pay(ctx, params, new PayCallback() {
			
			@Override
			public void onSuccess(String paycode) {
 				closeLoadingDialog();
 				Message msg = handler.obtainMessage();
				// what is 0 only for success. Failure and cancel both post -1, so the receiver
				// cannot tell them apart, and neither the paycode nor errMsg is passed on.
				msg.what = 0;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailed(String paycode,String errMsg) {
 				  closeLoadingDialog();
				  Message msg = handler.obtainMessage();
				  msg.what = -1;
				  handler.sendMessage(msg);
 			  }

			@Override
			public void onCanceled(String paycode) {
 				closeLoadingDialog();
 				Message msg = handler.obtainMessage();
			    msg.what = -1;
			    handler.sendMessage(msg);
  			}
		});
	} 
	
	public static void destroy(Context ctx){
 		PayBridge.destroySdk(ctx);
	}
	
	public static String getUserId(Context ctx){
		return PayBridge.getUserId(ctx);
	}

	/**
	 * Get the channel SDK version info
	 */
	public static void getChannelSdkVer(Context ctx) {
  		PayBridge.showChannelSdkVer(ctx);
	}
	
	private static void showLoadingDialog(Context ctx,String message) {
		Log.d(TAG, "showLoadingDialog");
		// A new dialog is built only when none is showing. If one is already visible it is shown
		// again unchanged, so the new message text is not applied.
		if(mLoadingDialog==null || !mLoadingDialog.isShowing()){
			mLoadingDialog = new ProgressDialog(ctx);
	 		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 		mLoadingDialog.setMessage(message);
	 	    mLoadingDialog.closeOptionsMenu();
	 	    mLoadingDialog.setCancelable(false);
		} 
    	mLoadingDialog.show(); 
 		
		
	}

	/**
	 * Clearing the field after dismiss makes the next showLoadingDialog build a fresh dialog for
	 * its context.
	 */
	static void closeLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			Log.d(TAG, "closeLoadingProgressDialog");
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}
}
