/*
 * Receives the outcome of one PayBridge.pay request, keyed by order id.
 */
package com.elrerel.tv.pay.callback;

public interface PayCallback {
	void onSuccess(String aOrderId);
	void onFailed(String aOrderId, String aDesc);
	void onCanceled(String aOrderId);
}
