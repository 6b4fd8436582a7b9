package com.elrerel.socket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/** A phone's page: a WebSocket client (RFC 6455, masked frames as a browser sends) keeping what the TV sends. */
public class Phone extends WebSocketClient {
	public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	/** Set once the connection opened or failed. */
	public volatile boolean answered = false;

	public Phone(String host, int port) {
		super(URI.create("ws://" + host + ":" + port + "/"), new Draft_17());
	}

	/** One command frame: command, length, data. */
	public void command(int command, int... data) {
		byte[] frame = new byte[data.length + 2];
		frame[0] = (byte) command;
		frame[1] = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			frame[i + 2] = (byte) data[i];
		}
		send(frame);
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		byte[] b = new byte[bytes.remaining()];
		bytes.get(b);
		received.add(b);
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		answered = true;
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		answered = true;
	}

	@Override
	public void onError(Exception ex) {
		answered = true;
	}
}
