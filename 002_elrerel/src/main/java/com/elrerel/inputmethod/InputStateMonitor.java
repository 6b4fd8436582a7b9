/*
 * Polls the shared state in InputTextManager every 200 ms on its own thread and keeps the enable
 * flag in step with whether a positive input type and a connection are both present.
 */
package com.elrerel.inputmethod;

import android.util.Log;

final class InputStateMonitor implements Runnable {
	@Override
	public void run() {
		while (true) {
			// Disabling also clears the type and the connection, so both must be set again before
			// input resumes.
			if (InputTextManager.isEnableInput()
					&& (InputTextManager.textInputType <= 0 || InputTextManager.inputConnection == null)) {
				Log.d(InputTextManager.TAG, "1 textInputType :" + InputTextManager.textInputType);
				InputTextManager.setIsEnableInput(false);
				InputTextManager.textInputType = 0;
				InputTextManager.inputConnection = null;
			} else if (!InputTextManager.isEnableInput() && InputTextManager.textInputType > 0
					&& InputTextManager.inputConnection != null) {
				Log.d(InputTextManager.TAG, "2 textInputType :" + InputTextManager.textInputType);
				InputTextManager.sendReq2phone();
				InputTextManager.setIsEnableInput(true);
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				Log.e(InputTextManager.TAG, "init" + e.toString());
				e.printStackTrace();
			}
		}
	}
}
