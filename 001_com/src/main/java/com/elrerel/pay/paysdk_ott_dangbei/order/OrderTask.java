/*
 * Extends GetOrderId's request body with cpId, gameId and the productInfo extras from PayInfo. A
 * 107 success first saves the order ids into PayInfo and then becomes the subclass's success code;
 * every other code becomes its failure code.
 */
package com.elrerel.pay.paysdk_ott_dangbei.order;

import android.content.Context;

import com.elrerel.pay.paysdk_ott_dangbei.user.UserInfo;
import com.elrerel.tv.snowfight.GetOrderId;

import org.json.JSONException;
import org.json.JSONObject;

// 向服务器申请订单号，周期和按次共用：GetOrderId 的请求，带上游戏自己的 cpId、gameId
abstract class OrderTask extends GetOrderId {
	private PayInfo info = null;
	private int sucWhat;
	private int failWhat;

	OrderTask(Context ctx, PayInfo info, int paytype, int sucWhat, int failWhat) {
		super(ctx, UserInfo.getUserId(ctx), info.getPropName(), info.getPropAmount(), String.valueOf(paytype));
		this.info = info;
		this.sucWhat = sucWhat;
		this.failWhat = failWhat;
	}

	@Override
	public String prepareHttpRequestParams() {
		try {
			// Expects the parent body to be a JSON object that holds a productInfo object;
			// otherwise a JSONException makes this return null.
			JSONObject json = new JSONObject(super.prepareHttpRequestParams());
			json.put("cpId", info.getCpId());
			json.put("gameId", info.getGameId());
			// org.json drops a key that is put with a null value, so an unset cpExData or
			// notifyUrl is left out.
			json.getJSONObject("productInfo").put("cpExData", info.getCpExData()).put("notifyUrl", info.getNotifyUrl());
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// GetOrderId 成功时带着回复的 content 发 107，失败发 108
	@Override
	protected void notifyHttpReqResult(int what, Object obj) {
		if (what == 107) {
			JSONObject body = (JSONObject) obj;
			// optString gives "" for a missing id.
			info.setOrderId(body.optString("orderId"));
			info.setServerOrderId(body.optString("serverOrderId"));
			super.notifyHttpReqResult(sucWhat, body);
		} else {
			super.notifyHttpReqResult(failWhat, obj);
		}
	}
}
