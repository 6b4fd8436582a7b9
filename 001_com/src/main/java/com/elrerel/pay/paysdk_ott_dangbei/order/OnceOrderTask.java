/*
 * Hands OrderTask pay type 2, which reaches GetOrderId as the string "2".
 */
package com.elrerel.pay.paysdk_ott_dangbei.order;

import android.content.Context;

// 按次扣费订单：成功 103，失败 104
public class OnceOrderTask extends OrderTask {

	public OnceOrderTask(Context ctx, PayInfo info) {
		super(ctx, info, 2, 103, 104);
	}
}
