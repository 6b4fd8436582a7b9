/*
 * Requests an order id from the billing server for one product purchase. prepareHttpRequestParams
 * builds the JSON request body from app, device, product and user details. parseHttpResult reads
 * the reply and reports the outcome through notifyHttpReqResult: 107 with the "content" object
 * when "codes.resultCode" is 10000, otherwise 108. The constructor only stores the values that the
 * later body-building call uses.
 */
package com.elrerel.tv.snowfight;

import android.content.Context;
import android.os.Build;

import com.elrerel.base.AppInfoUtils;
import com.elrerel.base.DeviceInfoUtils;
import com.elrerel.base.HttpBaseReq;
import com.elrerel.base.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderId extends HttpBaseReq { 
	private final static String TAG = GetOrderId.class.getName();
	private Context mCtx = null;
	private String userId = "";
	private String propName = "";
	private String propAmount = "";
	private int paytype = 1;

	  
	/**
	 * paytype must be a decimal integer string, for example "2" becomes 2; any other text makes
	 * Integer.parseInt throw NumberFormatException here.
	 */
	public GetOrderId(Context ctx, String userId,String propName,
			        String propAmount,String paytype) { 
		mCtx = ctx;
		this.userId = userId;
		this.propName = propName;
		this.propAmount = propAmount;
		this.paytype = Integer.parseInt(paytype);
	} 
 
	@Override
	public String getRequestMethod() {
		return "GetOrderId";
	}

	@Override
	public void parseHttpResult(boolean suc, String data) {
		if(suc){
			try {  
				JSONObject json = new JSONObject(data);
  				JSONObject head = json.getJSONObject("codes");
  				// org.json's getJSONObject throws JSONException when the key is missing instead of
  				// returning null, so a reply without "codes" or "content" ends in the catch block
  				// and then in result 108.
  				if (head != null) {
					int resultcode = head.getInt("resultCode");
					head.getString("resultDesc"); 
					// errorCode is stored before the success test, so a caller can read the
					// server's code even when 108 is reported.
					this.errorCode = resultcode; 
  					JSONObject body = json.getJSONObject("content");
  					if (resultcode == 10000 && body != null) { 
  						if (body != null) {
  							 notifyHttpReqResult(107, body);
  							 return;
  						}
  					}
  				}
			} catch (Exception e) {
				Logger.e(TAG, "exception :" + e.getMessage());
				e.printStackTrace();  
			} 
		}
		// Reached on a transport failure, on a result code other than 10000, or on any parse
		// exception.
		notifyHttpReqResult(108);
	}

	@Override
	public String prepareHttpRequestParams() { 
		String result = null;
		JSONObject json = new JSONObject();
		try { 
			json.put("version", "1001");
			json.put("protocol", "getOrderId");
			json.put("channelId", AppInfoUtils.getChannelId(mCtx)); 
			json.put("cpId", SnowFightPaySdkInterface.CP_ID);
			json.put("gameId", SnowFightPaySdkInterface.GAME_ID);
			json.put("appName", AppInfoUtils.getAppName(mCtx));
			json.put("packageName", AppInfoUtils.getPackageName(mCtx));
			json.put("appVersion", AppInfoUtils.getVersionName(mCtx));
			json.put("sysVersion", Build.VERSION.RELEASE);
			json.put("devType", Build.BRAND+"-"+Build.MODEL);
 			JSONObject productObj = new JSONObject();
			productObj.put("name", propName);
			productObj.put("amount", propAmount);
			// paytype is sent as a JSON number, while amount stays the caller's string.
			productObj.put("paytype", paytype);
			json.put("productInfo", productObj);   
			JSONObject userObj = new JSONObject();
			userObj.put("mac", DeviceInfoUtils.getMac());
			userObj.put("userId", userId);
			json.put("userInfo", userObj);  
			result = json.toString(); 
		} catch (JSONException e) { 
			e.printStackTrace();
		} 
		// This is null if building the JSON threw.
		return result;
	}
  
}
