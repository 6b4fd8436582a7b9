/*
 * Answers a client's WebSocket opening request on a raw socket stream. handshake reads the header
 * lines through readLine, keeps the Sec-WebSocket-Key value and writes the 101 response with the
 * derived accept value. It must be called once, before any frame is read, because it consumes the
 * request from the same InputStream the frame reader uses.
 */
package com.elrerel.socket.handshake;

import android.util.Base64;

import com.elrerel.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * RFC 6455 服务端握手。请求头按字节读到空行为止，后面的帧留在流里。
 */
public class WebSocketHandshake {
	private static final String TAG = WebSocketHandshake.class.getName();
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private InputStream in;
	private OutputStream out;

	public WebSocketHandshake(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void handshake() throws IOException, NoSuchAlgorithmException {
		String key = null;
		String line;
		// The loop also stops if the stream ends before the blank line. The header name is matched
		// ignoring case and surrounding spaces, and a later Sec-WebSocket-Key line overrides an
		// earlier one.
		while ((line = readLine()) != null && !line.equals("")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
				key = line.substring(colon + 1).trim();
			}
		}
		if (key == null) {
			throw new IOException("no Sec-WebSocket-Key");
		}
		Logger.d(TAG, "Sec-WebSocket-Key " + key);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// The accept value is the Base64 of the SHA-1 of the key joined with the fixed RFC 6455
		// GUID. NO_WRAP keeps the result on one header line.
		String accept = Base64.encodeToString(sha1.digest((key + GUID).getBytes("UTF-8")), Base64.NO_WRAP);
		String response = "HTTP/1.1 101 Switching Protocols\r\n"
				+ "Upgrade: websocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n";
		out.write(response.getBytes("UTF-8"));
		out.flush();
	}

	// 读一行（不含 \r\n），流结束时返回 null
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				String s = line.toString("UTF-8");
				// At most one trailing \r is stripped, so lines ending in a bare \n are accepted
				// too.
				return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
			}
			line.write(b);
		}
		return null;
	}
}
