/*
 * Binds a ServerSocket to a port and hands it to a SocketConnection that reports through the given
 * handler; start and stop drive that listener. If binding fails, both fields are null, start only
 * logs, and stop does nothing.
 */
package com.elrerel.socket;

import android.os.Handler;
import android.util.Log;

import com.elrerel.base.Logger;
import com.elrerel.socket.server.SocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class SocketServer {

	private static final String TAG = SocketServer.class.getName();
	private ServerSocket serverSocket = null;
	public SocketConnection listener = null;

	public SocketServer(int port, Handler handler) {

		try {

			serverSocket = new ServerSocket();
			// Must be set before bind; it lets the port be bound again soon after a previous
			// server on it closed.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port));

			listener = new SocketConnection(handler, serverSocket);
		} catch (IOException e) {
			// Closes the half-built socket so a failed bind leaves nothing open.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException closeError) {
				}
			}
			serverSocket = null;
			listener = null;
			Logger.e(TAG, "SocketServer " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * 开启监听
	 */
	public void start() {
		if (listener != null) {
			listener.start();
		} else {
			Log.e(TAG, "mRecieveTvHelperData is null");
		}
	}

	/**
	 * 停止监听
	 */
	public void stop() {
		Logger.i(TAG, "stop SocketServer");
		if (listener != null) {
			listener.stop();
			listener = null;
		}

		// Closing the ServerSocket after stopping the listener releases the port for the next
		// server bound to it.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}
	}

}
