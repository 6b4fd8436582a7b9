/*
 * Receives a payment outcome; each callback gets the order id, and a failure also gets an error
 * message.
 */
package com.elrerel.tv.snowfight;

public interface SnowFightPayListener {
	public void onSuccess(String orderId); 
	public void onFailed(String orderId,String errMsg); 
	public void onCanceled(String orderId);
}
