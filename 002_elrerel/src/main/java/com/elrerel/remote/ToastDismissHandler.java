/*
 * On any message, dismisses RemoteManager's shared toast popup, but only while the Activity
 * carried in the message is in the foreground.
 */
package com.elrerel.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elrerel.base.Utils;

final class ToastDismissHandler extends Handler{

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
        // msg.obj must be an Activity; it supplies the class name and also serves as the Context.
        String currentActivityName = ((Activity) msg.obj).getLocalClassName();
		boolean isTop = Utils.isForeground((Context) msg.obj, currentActivityName);
        if(RemoteManager.toastPopup != null && isTop)
			RemoteManager.toastPopup.dismiss();
    }
	
}
