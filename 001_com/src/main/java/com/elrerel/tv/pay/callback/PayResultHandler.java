/*
 * Turns results posted by SpPaySdkInterface.sendResult into PayCallback calls, and clears
 * PayBridge.isPaying for codes 0 and -1.
 */
package com.elrerel.tv.pay.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class PayResultHandler extends Handler {

		final PayCallback callback;

		PayResultHandler(PayCallback aCallback)
		{
			callback = aCallback;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = (Bundle) msg.obj;
			switch (msg.what)
			{
			case 0:
				callback.onSuccess(bundle.getString("order"));
				PayBridge.isPaying = false;
				break;		
			case -1:
				callback.onFailed(bundle.getString("order"), bundle.getString("decs") );				
				PayBridge.isPaying = false;
				break;
			// Any other code is ignored and leaves PayBridge.isPaying set.
			default:
				break;	
			}
		}		
}
