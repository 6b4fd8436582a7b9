/*
 * Runs off the calling thread to check the network type, then reports to SocketManager's handler,
 * which either warns the user or opens a server on the carried port.
 */
package com.elrerel.socket;

import android.content.Context;
import android.os.Message;

import com.elrerel.base.Utils;

final class NetCheckTask implements Runnable {

	NetCheckTask(Context context, int port) {
		checkCtx = context;
		checkPort = port;
	}

	Context checkCtx;

	int checkPort;

	@Override
	public void run() {

		int networkType = Utils.checkNet(checkCtx);

		// 只有网络类型为 1 或 2 时才开启监听，否则提示检查网络
		if (networkType != 1
				&& networkType != 2) {

			// Any network type other than 1 or 2 only produces the warning message; no server is
			// opened.
			SocketManager.mHandler.sendEmptyMessage(0);
		} else {
			Message message = SocketManager.mHandler.obtainMessage();
			message.what = 1;
			message.arg1 = checkPort;
			SocketManager.mHandler.sendMessage(message);
		}
	}
}
