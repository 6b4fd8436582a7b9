// Stand-in for the Dangbei channel's billing SDK (ChannelPay of the pay plugin). It charges nothing
// and answers unpaid (what -1); only a test's own call to setPaidForTest(true) makes it answer paid (what 0).
package com.elrerel.pay.paysdk_ott_dangbei;

import android.content.Context;
import android.os.Handler;

public class ChannelPay {
	private static boolean paid = false;
	private static String[] lastPay = null;

	// for tests only
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	// for tests only: the order id, name and amount of the last pay call
	public static String[] getLastPay() {
		return lastPay;
	}

	public static void pay(Context ctx, String orderId, String propName, String propAmount, Handler handler) {
		lastPay = new String[] { orderId, propName, propAmount };
		handler.sendEmptyMessage(paid ? 0 : -1);
	}
}
