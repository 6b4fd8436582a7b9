/*
 * Hands OrderTask pay type 1, which reaches GetOrderId as the string "1".
 */
package com.elrerel.pay.paysdk_ott_dangbei.order;

import android.content.Context;

// 周期扣费订单：成功 101，失败 102
public class CycleOrderTask extends OrderTask {

	public CycleOrderTask(Context ctx, PayInfo info) {
		super(ctx, info, 1, 101, 102);
	}
}
