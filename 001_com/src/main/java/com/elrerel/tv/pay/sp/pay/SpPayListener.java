package com.elrerel.tv.pay.sp.pay;

/**
 * Reports the result of a payment, a cancelled one too.
 */
public interface SpPayListener {
	void onSuccess(String aOrderId);

	void onFailed(String aOrderId, String aDesc);

	void onCanceled(String aOrderId);
}
