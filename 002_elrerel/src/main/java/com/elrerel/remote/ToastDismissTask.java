/*
 * Sleeps for SHOW_TIME ms and then sends the activity to toastHandler. Running it on the main
 * thread would freeze that thread for two seconds. An interrupt only ends the wait early, and the
 * message is still sent.
 */
package com.elrerel.remote;

import android.app.Activity;
import android.os.Message;

// 提示显示一会儿后通知 toastHandler 关闭它
final class ToastDismissTask implements Runnable {
	private static final long SHOW_TIME = 2000;
	private final Activity act;

	ToastDismissTask(Activity act) {
		this.act = act;
	}

	public void run() {
		try {
			Thread.sleep(SHOW_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Message msg = RemoteManager.toastHandler.obtainMessage();
		msg.obj = act;
		RemoteManager.toastHandler.sendMessage(msg);
	}
}
