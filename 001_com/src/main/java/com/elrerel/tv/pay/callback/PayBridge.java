/*
 * Reaches SpPaySdkInterface only through reflection, looking the class up by name on every call.
 * pay picks cyclePay or oncePay from the payType entry and passes on the caller's map with a
 * PayResultHandler, which later reports the outcome to the PayCallback. The static isPaying flag
 * makes pay ignore new requests until that handler, an invalid payType or an exception clears it.
 * The other methods each wrap one static call, log any failure and fall back to a default value.
 */
package com.elrerel.tv.pay.callback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elrerel.base.Logger;
import com.elrerel.tv.pay.sp.config.Constants;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;

// 通过反射调用 SpPaySdkInterface
public class PayBridge
{
	private static final String TAG = PayBridge.class.getName();	
	/**
	 * Package-private so PayResultHandler can clear it when a result arrives; pay sets it before
	 * any lookup.
	 */
	static boolean isPaying = false;
	private static DexClassLoader classLoader = null;
	private static long  payStartTime = 0;

	public static void showChannelSdkVer(Context context)
	{
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";
			Class<?> theclass = Class.forName(CLASS_NAME);
			Method method = theclass.getDeclaredMethod("getChannelSdkVer",Context.class);
			String ver = (String)method.invoke(theclass, context);
			Toast.makeText(context, ver, 0).show();
		} catch (Exception e) {
			Log.e(TAG, "getChannelSdkVer " + e.toString());
		}
	}

	public static void pay(Context aCtx, HashMap aInfo, final PayCallback aCallback)
	{
		// A call made while a payment is pending returns without invoking aCallback.
		if (isPaying) return;
		isPaying = true;
		payStartTime = System.currentTimeMillis();

		try { 				
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";		

			Class<?>  theclass = Class.forName(CLASS_NAME);

			// A missing payType gives null, which parseInt rejects; that exception, like a value
			// that is not a String, ends in the catch below and onFailed.
			int type =  Integer.parseInt((String)aInfo.get(Constants.TABEL_PAY_TYPE));
			Method method;

			if (type == 1)
			{
				Logger.d(TAG, "CYCLE_PAY_METHOD_NAME");
				method = theclass.getDeclaredMethod("cyclePay", Context.class, HashMap.class, Handler.class );
			}
			else if (type == 2)
			{
				Logger.d(TAG, "ONCE_PAY_METHOD_NAME");
				method = theclass.getDeclaredMethod("oncePay", Context.class, HashMap.class, Handler.class );
			}
			else
			{
				// Only 1 and 2 are accepted, and since no handler will run here the flag must be
				// cleared by hand. For payType "3" the callback gets an empty order id and "type
				// is error 3".
				aCallback.onFailed("", "type is error " + type);
				isPaying = false;
				return;
			}

			// The receiver argument is ignored for a static method. isPaying stays set after this
			// returns, until PayResultHandler gets result 0 or -1.
			method.invoke(theclass, aCtx, aInfo, new PayResultHandler(aCallback)); 

		} catch (Exception e) {
			Log.e(TAG, "pay " + e.toString());
			// Exceptions thrown inside the target arrive wrapped in InvocationTargetException, so
			// e.toString names the wrapper.
			aCallback.onFailed("", "pay " +  e.toString());
			e.printStackTrace();
			isPaying = false;
		}	
	}

	public static boolean isProxyEnv()
	{
		boolean ret = false;
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";

			Class<?> cls =  Class.forName(CLASS_NAME);
			ret = (Boolean)cls.getDeclaredMethod("checkIsProxyEnv",Context.class).invoke(cls);
		} catch (Exception e) {
			Log.e(TAG, "checkIsProxyEnv " +  e.toString());
		}
		return ret;
	}

	public static String getProxyHost()
	{
		String ret = "";
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";

			Class<?> cls =  Class.forName(CLASS_NAME);
			ret = (String)cls.getDeclaredMethod("getProxyHost",Context.class).invoke(cls);
		} catch (Exception e) {
			Log.e(TAG, "getProxyHost " + e.toString());
		}
		return ret;
	}


	public static void initSdk(Context context) {
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";
			Class<?> cls = Class.forName(CLASS_NAME);

			Method method = cls.getDeclaredMethod("init", Context.class);
			method.invoke(cls, context);
	
		} catch (Exception e) {
			Log.e(TAG, "init " + e.toString());
		}
	}

	public static int getProxyHttpPort()
	{
		// Callers get -1 when the lookup or the call fails.
		int ret = -1;
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";
			Class<?> cls =  Class.forName(CLASS_NAME);
			ret = (Integer)cls.getDeclaredMethod("getProxyHttpPort",Context.class).invoke(cls);
		} catch (Exception e) {
			Log.e(TAG, "getProxyHttpPort " + e.toString());
		}
		return ret;
	}


	public static void destroySdk(Context context) {
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";
			Class<?> cls =  Class.forName(CLASS_NAME);

			Method method = cls.getDeclaredMethod("destroy", Context.class);
			method.invoke(cls, context);
	
		} catch (Exception e) {
			Log.i(TAG, "destroy " + e.toString());
		}
	}

	public static String getUserId(Context context) {
		String userId = "";
		try {
			final String CLASS_NAME = "com.elrerel.tv.pay.sp.pay.SpPaySdkInterface";
			Class<?> cls = Class.forName(CLASS_NAME);
			userId = (String) (cls.getDeclaredMethod("getUserId", Context.class).invoke(cls, context));
	
		} catch (Exception e) {
			Log.e(TAG, "getUserId " + e.toString());
		}
		return userId;
	}
}
