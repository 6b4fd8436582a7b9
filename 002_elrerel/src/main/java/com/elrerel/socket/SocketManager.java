/*
 * Static coordinator for TCP listening servers keyed by port and for per-activity QR popups. init
 * stores the URL, default port and remote flag, registers a ConnectionInfo for that port and, when
 * remote control is allowed, starts a NetCheckTask thread. The task posts to mHandler, and the
 * handler, not the check thread, calls newAndOpenServer to bind and start a SocketServer. users
 * maps port to ConnectionInfo (nickname, connected name, server); contents holds one
 * ActivityHolder per started activity. The expected order is init, then start, then
 * attachedToWindow, with destroy last; setParams dispatches these calls by name.
 */
package com.elrerel.socket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.elrerel.base.Logger;
import com.elrerel.socket.qrcode.QrBitmapEncoder;
import com.elrerel.socket.qrcode.QrCodeHelper;
import com.elrerel.socket.sender.DataSender;
import com.elrerel.socket.state.ActivityHolder;
import com.elrerel.socket.state.ConnectionInfo;
import com.elrerel.socket.popup.ConnectionCallback;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocketManager {

	private static final String TAG = SocketManager.class.getName();

	/** 上下文 */
	public static Context mCtx = null;
	/** 遥控的手机端网页地址 */
	private static String phoneUrl = "";
	/** 监听的端口 */
	public static int socketPort = 1818;
	/**
	 * Raw list of ActivityHolder; stays null until init, so start, destroy and zoomQr return early
	 * before then.
	 */
	public static List contents = null; // 上下游token列表
	/**
	 * The default socketPort entry survives the close branch of openManyPepoleControl; other ports
	 * are added by that method or by newAndOpenServer.
	 */
	public static HashMap<Integer, ConnectionInfo> users = new HashMap<Integer, ConnectionInfo>(); // 所有监听的客户端列表
	/**
	 * Built from init's callback and handed to every SocketServer created afterwards, so the
	 * listeners report through it.
	 */
	private static Handler socketHandler = null;
	public static boolean phoneEnableRemote = true;

	/**
	 * Set when SocketMessageHandler shows the warning and cleared by DialogClickListener, so
	 * repeated failed checks don't stack dialogs while one is open.
	 */
	static boolean dialogIsShow = false;

	/**
	 * Receives NetCheckTask results: what 0 means no usable network, what 1 carries the port to
	 * open in arg1.
	 */
	public static Handler mHandler = new SocketMessageHandler();

	/**
	 * 页面继续触发
	 * 
	 * @param activity
	 *            上下文
	 */
	public static void attachedToWindow(Activity activity) {

		// Only works after start has registered this activity; otherwise it logs and shows
		// nothing.
		ActivityHolder content = getContent(activity);
		if (content == null) {
			Logger.e(TAG, "attachedToWindow content is null");
			return;
		}
		ConnectionCallback popup = content.getConnectionCallback();
		popup.showQr(phoneEnableRemote);
	}

	/**
	 * 关闭监听并回收
	 * 
	 * @param port
	 *            监听端口
	 */
	private static void closeServer(int port) {

		// Stops the server but keeps the ConnectionInfo in users, so a later newAndOpenServer on
		// this port builds a fresh server under the same name.
		ConnectionInfo connectionInfo = users.get(port);
		if (connectionInfo == null) {
			Logger.e(TAG, "port " + port + " is not find");
			return;
		}

		SocketServer socketServer = connectionInfo.getSocketServer();

		if (socketServer == null) {
			Logger.e(TAG, "socketServer is not open");

		} else {
			socketServer.stop();
			connectionInfo.setSocketServer(null);
			Logger.i(TAG, "close socketServer");

		}
	}

	/**
	 * 销毁
	 * 
	 * @param activity
	 *            上下文
	 */
	public static void destroy(Activity activity) {

		if (activity == null) {
			Logger.e(TAG, "Activity is null");
			return;
		}

		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		ActivityHolder content = getContent(activity);
		if (content == null) {
			Logger.e(TAG, "destroy content is null");
			return;
		}
		// Only the activity's holder is removed; servers in users keep running.
		contents.remove(content);

	}

	/**
	 * 获取token
	 * 
	 * @param activity
	 *            上下文
	 * @return token
	 */
	public static ActivityHolder getContent(Activity activity) {
		// Linear search comparing activities with equals; start never adds a second holder for the
		// same activity, so the first match is the only one.
		if (contents != null) {
			for (int i = 0; i < contents.size(); i++) {
				if (activity.equals(((ActivityHolder) contents.get(i)).getActivity())) {
					return (ActivityHolder) contents.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * 返回二维码bitmap
	 * 
	 * @param activity
	 *            上下文
	 * @param port
	 *            监听端口
	 * @return 二维码bitmap
	 */
	public static Bitmap getQrBitmap(Activity activity, int port) {
		// The URL handed to the encoder is always built with the default socketPort; the port
		// argument is passed to the encoder separately.
		return QrBitmapEncoder.createQrBitmap(activity, port,
				getWebUrl(activity));
	}

	/**
	 * 获取控制手机的Socket类
	 * 
	 * @param port
	 *            监听端口
	 * @return Socket类
	 */
	private static Socket getSocket(int port) {
		ConnectionInfo connectionInfo = users.get(port);
		if (connectionInfo == null) {
			Logger.e(TAG, "port " + port + " is not find");
			return null;
		}
		SocketServer socketServer = connectionInfo.getSocketServer();
		if (socketServer == null) {
			Logger.e(TAG, "socketServer is not open");
			return null;
		}

		// Returns whatever the server's listener reports as its client socket; callers treat null
		// as nothing to send to.
		return socketServer.listener.getClientSocket();
	}

	/**
	 * 通过端口号获取客户端昵称
	 * 
	 * @param port
	 *            监听端口
	 * @return 客户端昵称，找不到时为空字符串
	 */
	public static String getUserName(int port) {

		String name = "";
		Set set = users.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			int key = (Integer) entry.getKey();

			if (port == key) {
				name = ((ConnectionInfo) entry.getValue()).getName();
				break;
			}
		}
		return name;
	}

	/**
	 * 获取监听的列表
	 * 
	 * @return 监听的列表
	 */
	public static ArrayList getUsers() {
		// Collects every port in users and returns them largest first, e.g. {1818, 2000, 1900}
		// gives [2000, 1900, 1818]; the second sort alone decides the final order.
		ArrayList list = new ArrayList();

		Set set = users.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			int key = (Integer) entry.getKey();
			list.add(Integer.valueOf(key));

		}
		// 对list进行排序
		Collections.sort(list);
		// 对list进行反转顺序排序
		Collections.sort(list, new ReverseIntegerComparator());
		return list;
	}

	/**
	 * 获取监听的手机网址
	 * 
	 * @param activity
	 *            上下文
	 * @return 监听的手机网址
	 */
	public static String getWebUrl(Activity activity) {
		// Falls back to the URL stored by init; the next overload likewise falls back to the
		// default socketPort.
		return getWebUrl(activity, phoneUrl);
	}

	/**
	 * 获取监听的手机网址
	 * 
	 * @param activity
	 *            上下文
	 * @param url
	 *            监听的网址
	 * @return 监听的手机网址
	 */
	public static String getWebUrl(Activity activity, String url) {
		return getWebUrl(activity, url, socketPort);
	}

	/**
	 * 获取监听的手机网址
	 * 
	 * @param activity
	 *            上下文
	 * @param url
	 *            监听的网址
	 * @param port
	 *            监听端口
	 * @return 监听的手机网址
	 */
	public static String getWebUrl(Activity activity, String url, int port) {
		Logger.d(TAG, "port:" + port + " url:" + url);
		return QrCodeHelper.buildQrContent(activity, url, port, 1001);
	}

	/**
	 * 初始化
	 * 
	 * @param ctx
	 *            上下文
	 * @param phoneUrl
	 *            手机端网页地址
	 * @param socketPort
	 *            监听端口
	 * @param phoneEnableRemote
	 *            手机是否允许遥控端
	 * @param socketCallback
	 *            监听的Handler回调
	 */
	public static void init(Context ctx, String phoneUrl, int socketPort,
			boolean phoneEnableRemote, Handler.Callback socketCallback) {
		// socketHandler must be assigned before startNetCheck runs, because the server the check
		// leads to is created with it.
		mCtx = ctx;
		SocketManager.phoneUrl = phoneUrl;
		SocketManager.socketPort = socketPort;
		SocketManager.phoneEnableRemote = phoneEnableRemote;

		socketHandler = new Handler(socketCallback);

		// 创建默认连接信息
		// Registered before the network check starts, so newAndOpenServer finds this entry. A later
		// init (a new activity in the same process) keeps the entry and the server it holds.
		if (users.get(SocketManager.socketPort) == null) {
			users.put(SocketManager.socketPort, new ConnectionInfo());
		}

		if (SocketManager.phoneEnableRemote) {
			startNetCheck(ctx, SocketManager.socketPort); // 如果允许无线遥控端
		}

		// Created only once, so a repeated init keeps the activities already registered.
		if (contents == null) { // 初始化上下游token列表
			contents = new ArrayList();
			Logger.i(TAG, "new List<RemoteContent>");
		}

	}

	/**
	 * 创建并开启监听
	 * 
	 * @param port
	 *            监听端口
	 */
	static void newAndOpenServer(int port) {
		// Reached from SocketMessageHandler after a good network check; an existing server for the
		// port is reused and start is called on it again.
		ConnectionInfo connectionInfo = users.get(port);
		if (connectionInfo == null) {
			connectionInfo = new ConnectionInfo();
			users.put(port, connectionInfo);
		}
		SocketServer socketServer = connectionInfo.getSocketServer();

		if (socketServer == null) {
			socketServer = new SocketServer(port, socketHandler);
			connectionInfo.setSocketServer(socketServer);
			Logger.i(TAG, "new socketServer");
		}

		socketServer.start();
		Logger.i(TAG, "open socketServer");

	}

	/**
	 * 开启多人监听或关闭
	 * 
	 * @param activity
	 *            上下文
	 * @param moremode
	 *            多人模式 1为开启 0为关闭
	 * @param users
	 *            多人列表
	 */
	public static void openManyPepoleControl(Activity activity, int moremode,
			String users) {
		// users is parsed as comma-separated name:port pairs, e.g. "a:1900,b:2000" names ports
		// 1900 and 2000 and starts a network check for each; a malformed pair throws, ending the
		// loop there while earlier pairs stay registered.
		if (moremode == 1) {// 相互控制

			try {
				String[] pairs = users.split(",");
				for (int i = 0; i < pairs.length; i++) {
					String[] nameAndPort = pairs[i].split(":");
					String nickname = nameAndPort[0];
					int port = Integer.parseInt(nameAndPort[1]);
					Log.d(TAG, "setParams usersss " + nickname + ":" + port);

					// The field is qualified because the String parameter named users hides it.
					ConnectionInfo connectionInfo = SocketManager.users.containsKey(port)
							? SocketManager.users.get(port) : new ConnectionInfo();
					connectionInfo.setName(nickname);
					// Keeps the entry, and the server it holds, already held for this port.
					SocketManager.users.put(port, connectionInfo); // 记录监听信息
					startNetCheck(activity, port);
				}
			} catch (Exception e) {
				Logger.e(TAG, "openManyPepoleControl " + e.toString());
				e.printStackTrace();
			}

		} else { // 无多人连接
			// Removes every port except the default; closeServer only reads users, and removal
			// goes through the iterator, so the loop can keep iterating.
			Set set = SocketManager.users.entrySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				int key = (Integer) entry.getKey();
				if (key != socketPort) {
					closeServer(key);
					it.remove();
				}
			}
		}
	}

	/**
	 * Always sends to the client of the default socketPort.
	 */
	public static void sendData2Client(byte[] data) {
		Socket socket = getSocket(socketPort);
		if (socket != null) {

			new DataSender(socket, data).send();
		} else {
			Logger.e(TAG, "socket is null");
		}
	}

	public static void sendData2Client(Object... args) {

		Log.d(TAG, "sendData2Client port " + args[0] + " data " + args[1]);
		// args[0] is the port as a String and args[1] the String payload, e.g. ("2000", "hi")
		// sends "hi" to port 2000's client; a non-numeric port or a wrong type is caught, logged,
		// and nothing is sent.
		int targetPort = socketPort;
		try {
			targetPort = Integer.parseInt((String) args[0]);
			Socket socket = getSocket(targetPort);
			if (socket != null) {

				new DataSender(socket, (String) args[1]).send();
			} else {
				Logger.e(TAG, "socket is null");
			}
		} catch (Exception e) {
			Log.e(TAG, "get target port " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * 设置监听状态
	 * 
	 * @param activity
	 *            上下文
	 * @param isConnect
	 *            是否已经连接
	 * @param port
	 *            监听端口
	 * @param nickname
	 *            用户名
	 */
	public static void setIsConnect(Activity activity, boolean isConnect,
			int port, String nickname) {

		// A lost connection stops the server and starts a fresh network check at once, then the QR
		// is shown in state 2 below.
		if (!isConnect) { // 重连尝试
			closeServer(port);
			startNetCheck(activity, port);
		}

		ActivityHolder content = getContent(activity);
		if (content == null) {
			Logger.e(TAG, "setIsConnect content is null");
			return;
		}
		if (isConnect) {
			ConnectionInfo connectionInfo = users.get(port);
			if (connectionInfo == null) {
				Logger.e(TAG, "port " + port + " is not find");
				return;
			}

			// The first connection records its nickname; a later connection under a different
			// nickname restarts the server on that port, while the same nickname changes nothing.
			// Either way the QR goes to state 0.
			String connectedName = connectionInfo.getConnectedName();
			if (connectedName == null || connectedName.equals("")) {
				connectionInfo.setConnectedName(nickname);
			} else if (!connectedName.equals(nickname)) {
				closeServer(port);
				startNetCheck(activity, port);
			}
			zoomQr(content.getActivity(), 0, port);
		} else {
			if (!isConnect) {
				zoomQr(content.getActivity(), 2, port);
			}
		}

	}

	/**
	 * 外部设置
	 * 
	 * @param methodName
	 *            方法名
	 * @param args
	 *            参数
	 * @return 返回对象
	 */
	public static Object setParams(String methodName, Object... args) {
		try {

			// Arguments are cast by position, so wrong types or too few arguments throw, are
			// caught and logged, and give null. Only the getter names return a value; getWebUrl
			// with any other argument count also returns null.
			if (methodName.equals("init")) {
				init((Context) args[0], (String) args[1], (Integer) args[2],
						(Boolean) args[3], (Handler.Callback) args[4]);
			} else if (methodName.equals("start")) {
				start((Activity) args[0]);
			} else if (methodName.equals("attachedToWindow")) {
				attachedToWindow((Activity) args[0]);
			} else if (methodName.equals("destroy")) {
				destroy((Activity) args[0]);
			} else if (methodName.equals("sendData2Client")) {
				if (args[0] instanceof byte[]) {
					sendData2Client((byte[]) args[0]);
				} else {
					sendData2Client(args);
				}
			} else if (methodName.equals("openManyPepoleControl")) {
				openManyPepoleControl((Activity) args[0], (Integer) args[1],
						(String) args[2]);
			} else if (methodName.equals("getUsers")) {
				return getUsers();
			} else if (methodName.equals("getUserName")) {
				return getUserName((Integer) args[0]);
			} else if (methodName.equals("setIsConnect")) {
				setIsConnect((Activity) args[0], (Boolean) args[1],
						(Integer) args[2], (String) args[3]);
			} else if (methodName.equals("getWebUrl")) {
				if (args.length == 1) {
					return getWebUrl((Activity) args[0]);
				} else if (args.length == 2) {
					return getWebUrl((Activity) args[0], (String) args[1]);
				} else if (args.length == 3) {
					return getWebUrl((Activity) args[0], (String) args[1],
							(Integer) args[2]);
				}
			} else if (methodName.equals("getQrBitmap")) {
				return getQrBitmap((Activity) args[0], (Integer) args[1]);
			} else {
				Log.e(TAG, "setParams " + methodName + " is error");
			}
		} catch (Exception e) {
			Log.e(TAG, "setParams " + methodName + " " + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 添加上下游token
	 * 
	 * @param activity
	 *            上下文
	 */
	public static void start(Activity activity) {
		if (activity == null) {
			Logger.e(TAG, "Activity is null");
			return;
		} else {
			// mCtx is switched to the activity so the network warning in SocketMessageHandler is
			// built from it.
			mCtx = activity;
		}
		// start depends on init having created contents; called first, it registers nothing.
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}
		ActivityHolder content = getContent(activity);

		if (content == null) {
			content = new ActivityHolder();
			content.setActivity(activity);
			content.setConnectionCallback(new ConnectionCallback(activity));
			contents.add(content);
		}

	}


	/**
	 * 开启监听线程
	 * 
	 * @param ctx
	 *            上下文
	 * @param port
	 *            监听端口
	 */
	private static void startNetCheck(Context ctx, int port) {
		// Each check gets its own thread; its result returns only through mHandler.
		new Thread(new NetCheckTask(ctx, port)).start();
	}

	/**
	 * 放大二维码
	 * 
	 * @param activity
	 *            上下文
	 * @param qrState
	 *            二维码显示状态
	 * @param port
	 *            监听端口
	 */
	public static void zoomQr(Activity activity, int qrState, int port) {
		Logger.d(TAG, "zoomQr");

		if (activity == null) {
			Logger.e(TAG, "Activity is null");
			return;
		}

		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		ActivityHolder content = getContent(activity);
		if (content == null) {
			Logger.e(TAG, "zoomQr content is null");
			return;
		}

		ConnectionCallback popup = content.getConnectionCallback();
		// Shows the popup if it is hidden before applying the state; setIsConnect passes 0 after a
		// connection and 2 after a loss.
		if (!popup.isShowing()) {
			popup.showQr(phoneEnableRemote);
		}

		popup.updateQr(qrState, phoneEnableRemote, port);
	}
}
