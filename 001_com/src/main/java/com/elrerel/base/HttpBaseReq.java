/*
 * Runs one POST request per execute call on a new thread. The subclass builds the body,
 * encryptRequest turns it into bytes, and the reply goes to parseHttpResult on that same worker
 * thread. Subclasses report back through notifyHttpReqResult, which posts a Message to the Handler
 * given to execute, so the result arrives on that Handler's thread. The static proxy settings are
 * shared by every request and by every other caller of getHttpURLConnection.
 */
package com.elrerel.base;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 网络请求基类：在工作线程中 POST 请求内容，结果交给 parseHttpResult，
 * 子类用 notifyHttpReqResult 通知 execute 时传入的 handler。
 */
public abstract class HttpBaseReq {
	private final static String TAG = HttpBaseReq.class.getName();

	private static boolean isProxy = false;
	private static String proxy_ip = "";
	private static int proxy_port = 0;

	protected int errorCode;
	private Handler mHandler = null;

	public abstract String prepareHttpRequestParams();

	public abstract String getRequestMethod();

	public abstract void parseHttpResult(boolean succeeded, String body);

	// 默认不加密，原样发送
	public byte[] encryptRequest(String data) {
		return data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public void execute(final String url, Handler handler) {
		// Stored before the thread starts so that notifications sent from parseHttpResult find it;
		// a second execute on the same object replaces it.
		mHandler = handler;
		new Thread(new Runnable() {
			public void run() {
				request(url);
			}
		}).start();
	}

	private void request(String url) {
		boolean succeeded = false;
		String body = "";
		HttpURLConnection conn = null;
		try {
			byte[] data = encryptRequest(prepareHttpRequestParams());
			conn = getHttpURLConnection(url);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// Only 200 counts as success; other codes read the error stream so the body still
			// carries the server's reply.
			succeeded = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream is = succeeded ? conn.getInputStream() : conn.getErrorStream();
			// getErrorStream may return null when the server sent no body, and body then stays "".
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				is.close();
				body = bos.toString("UTF-8");
			}
		} catch (Exception e) {
			// Any failure, including one while building the body, still ends in exactly one
			// parseHttpResult call, with succeeded false.
			succeeded = false;
			Logger.e(TAG, getRequestMethod() + " " + url + " " + e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Logger.i(TAG, getRequestMethod() + " succeeded " + succeeded + " body " + body);
		parseHttpResult(succeeded, body);
	}

	protected void notifyHttpReqResult(int what) {
		notifyHttpReqResult(what, null);
	}

	protected void notifyHttpReqResult(int what, Object obj) {
		// Without a Handler the result is dropped.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(what, obj);
			mHandler.sendMessage(msg);
		}
	}

	public static void setIsProxy(boolean proxy) {
		isProxy = proxy;
	}

	public static void setProxy_ip(String ip) {
		proxy_ip = ip;
	}

	public static void setProxy_port(int port) {
		proxy_port = port;
	}

	// 设置了代理时经代理连接
	public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
		URL u = new URL(url);
		if (isProxy) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy_ip, proxy_port));
			return (HttpURLConnection) u.openConnection(proxy);
		}
		return (HttpURLConnection) u.openConnection();
	}
}
