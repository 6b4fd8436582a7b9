/*
 * Defines result callbacks for SDK calls, with status codes 0 for success, -1 for failure and -2
 * for cancel.
 */
package com.selnevel.browser;

public interface ILBSSDKCallback {
	class SDK_STATUS{
		public static int STATUS_SUCCESS = 0;//成功
		public static int STATUS_FAILED = -1;//失败
		public static int STATUS_CANCEL = -2;//取消
	}
	//成功
	void onSuccess(String result);
	
	//失败
	void onFailed(String result);
	
	//用户取消
	void onCancel(String result);	
}
