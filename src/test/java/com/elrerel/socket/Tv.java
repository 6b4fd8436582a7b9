package com.elrerel.socket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elrerel.base.Configs;
import com.elrerel.main.ModulesManager;
import com.elrerel.socket.state.ConnectionInfo;
import com.elrerel.tvstore.TvStoreManager;
import com.selnevel.snowball.MainActivity;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app's MainActivity started on a TV on wifi (address 127.0.0.1), with the page it talks to. */
public class Tv {
	public static final int PORT = Configs.TV_RECEIVE_MSG_PORT;
	public final ActivityController<MainActivity> controller;
	public final MainActivity act;
	public final List<String> page = TvStoreManager.mAwTestContainerView.getAwContents().javascriptUrls;

	public Tv() {
		page.clear();
		controller = Robolectric.buildActivity(MainActivity.class);
		act = controller.get();
		setNetwork(act, true);
		// as on a device, the running tasks are the app's own, MainActivity on top
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(act, MainActivity.class);
		shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// the user is in the app: its window has the focus
		controller.setup().windowFocusChanged(true);
	}

	public static void setNetwork(Context ctx, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper until cond holds (5 s at most). */
	public static void waitFor(String what, BooleanSupplier cond) {
		waitFor(what, 5000, cond);
	}

	public static void waitFor(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	public String waitForPage(String part) {
		waitFor("page message " + part, () -> pageMessage(part) != null);
		return pageMessage(part);
	}

	public String pageMessage(String part) {
		for (String s : page) {
			if (s.contains(part)) {
				return s;
			}
		}
		return null;
	}

	/** A phone that scanned the QR code: connects to serverIp:port of the url once the server listens. */
	public Phone phone() {
		return phone(PORT);
	}

	public Phone phone(int port) {
		Uri url = Uri.parse(ModulesManager.getWebUrl(act));
		String host = url.getQueryParameter("serverIp");
		Phone[] phone = new Phone[1];
		waitFor("server on " + port, () -> {
			if (phone[0] == null || phone[0].answered && !phone[0].getConnection().isOpen()) {
				phone[0] = new Phone(host, port);
				phone[0].connect();
			}
			return phone[0].getConnection().isOpen();
		});
		return phone[0];
	}

	/** Destroys the activity and closes the servers. */
	public void close() {
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		closeServers();
	}

	/** Closes the servers the app opened, as the end of its process would. */
	private static void closeServers() {
		for (ConnectionInfo info : SocketManager.users.values()) {
			if (info.getSocketServer() != null) {
				info.getSocketServer().stop();
			}
		}
		SocketManager.users.clear();
	}
}
