/*
 * Handles NetCheckTask results on the thread whose looper it was created with: what 0 shows a
 * network warning built from SocketManager.mCtx, and what 1 opens a server on arg1.
 */
package com.elrerel.socket;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

final class SocketMessageHandler extends Handler {
	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 0:
			
			// The shared flag suppresses a second warning while one is still open.
			if (!SocketManager.dialogIsShow) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SocketManager.mCtx);
				builder.setMessage("请检查您的网络连接");
				builder.setPositiveButton("确认",
						new DialogClickListener());
				builder.create().show();
				SocketManager.dialogIsShow = true;
			}
			break;
		case 1:
			int port = message.arg1;
			SocketManager.newAndOpenServer(port);
			break;
		}

	}
}
