/*
 * On creation, resets the shared enabled flag to false and schedules a ConnectionChecker built
 * with this service to run once, one second later, through a handler on the service's thread.
 */
package com.elrerel.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class RemoteService extends Service {

	static final String TAG = RemoteService.class.getName();
	static boolean enabled = false;
	Handler handler = new Handler();
	Runnable delayedTask = new ConnectionChecker(this);

	public static void setEnabled(boolean v) {
		enabled = v;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setEnabled(false);
		handler.postDelayed(delayedTask, 1000L);
	}
}
