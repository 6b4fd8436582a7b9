package com.elrerel.tv.pay.sp.pay;

/**
 * Unlike PayCallback, this listener also reports a cancelled payment.
 */
public interface SpPayListener {
	void onSuccess(String aOrderId);

	void onFailed(String aOrderId, String aDesc);

	void onCanceled(String aOrderId);
}
