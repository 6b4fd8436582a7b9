/*
 * Tests the TV-side WebSocket server by driving a real MainActivity under Robolectric and
 * connecting phones to it, either as a WebSocket client or as raw sockets that write their own
 * frames. Each test reads the JavaScript calls the app sends to its page, the QR popup's size and
 * the servers registered in SocketManager.users. A fresh Tv is built before each test, and its
 * close stops every registered server afterwards, so tests do not share ports. Frames use the
 * app's command layout of a command byte, a length byte, then data.
 */
package com.elrerel.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.elrerel.base.Configs;
import com.elrerel.main.ModulesManager;
import com.elrerel.socket.popup.ConnectionCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A phone connecting to the TV's server: handshake, connect state, QR code, several phones, bad frames. */
@RunWith(RobolectricTestRunner.class)
public class PhoneConnectTest {
	/**
	 * Rebuilt before each test; the Tv constructor clears the page list, so page checks only see
	 * this test's messages.
	 */
	Tv tv;

	@Before
	public void start() {
		tv = new Tv();
	}

	@After
	public void stop() {
		// Stops every server in SocketManager.users and empties the map, so the next test's Tv
		// starts with none.
		tv.close();
	}

	@Test
	public void connectCollapsesQrAndDisconnectReopensServer() {
		Phone phone = tv.phone();
		// Command 1 with data 1 reports a connection; the page then gets connectStatus with state
		// 1, the port 1820 and the phone's address.
		phone.command(1, 1);
		assertEquals("javascript:javascriptExecute([\"\",\"\",\"connectStatus\",[1,1820,\"127.0.0.1\"]])",
				tv.waitForPage("connectStatus"));
		ConnectionCallback qr = SocketManager.getContent(tv.act).getConnectionCallback();
		assertTrue(qr.isShowing());
		// A width of 1 while isShowing is true means the QR popup is collapsed, not closed, while
		// a phone is connected.
		assertEquals(1, qr.getWidth());
		SocketServer server = SocketManager.users.get(Tv.PORT).getSocketServer();

		// Command 1 with data 0 disconnects: the server closes this phone's connection and the
		// popup goes back to the full screen size.
		phone.command(1, 0);
		tv.waitForPage("connectStatus\",[0,1820");
		Tv.waitFor("phone closed", () -> phone.getConnection().isClosed());
		int[] screen = { tv.act.getResources().getDisplayMetrics().widthPixels,
				tv.act.getResources().getDisplayMetrics().heightPixels };
		assertEquals(screen[0] + "x" + screen[1], qr.getWidth() + "x" + qr.getHeight());
		// the next phone gets a new server on the port
		Phone next = tv.phone();
		// Identity is compared because the port still has a server after the disconnect; it must
		// be a new object.
		assertTrue(SocketManager.users.get(Tv.PORT).getSocketServer() != server);
		next.command(1, 1);
		// The page list keeps the first connect's message, so the second connect makes the count
		// of "[1,1820" messages reach two.
		tv.waitFor("connected again", () -> tv.page.stream().filter(s -> s.contains("[1,1820")).count() == 2);
	}

	@Test
	public void nextActivityInTheSameProcessTakesPhones() {
		// The first activity is destroyed without Tv.close, so its servers stay registered as in
		// one process; the next activity must still hand phones a server.
		tv.controller.pause().stop().destroy();
		tv = new Tv();
		Phone phone = tv.phone();
		phone.command(1, 0);
		tv.waitForPage("connectStatus\",[0,1820");
		Tv.waitFor("phone closed", () -> phone.getConnection().isClosed());
		// tv.phone returns only once a connection opens, so the port must accept a new phone after
		// the disconnect.
		tv.phone();
	}

	@Test
	public void qrCodeCarriesTheServerAddress() throws Exception {
		String url = ModulesManager.getWebUrl(tv.act);
		assertTrue(url, url.startsWith(Configs.clientUrl + "?"));
		Uri uri = Uri.parse(url);
		assertEquals("127.0.0.1", uri.getQueryParameter("serverIp"));
		assertEquals("1820", uri.getQueryParameter("port"));
		assertEquals(Build.BRAND + "-" + Build.MODEL, uri.getQueryParameter("deviceName"));
		assertTrue(uri.getQueryParameterNames().contains("macAddress"));
		assertEquals("1001", uri.getQueryParameter("version"));

		// Renders the url at 300 pixels; ZXing reads the ARGB pixels back, proving the code holds
		// exactly the url.
		Bitmap qr = ModulesManager.getQrBitmap(tv.act, 300);
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals(url, new QRCodeReader().decode(image).getText());

		// With no active network, getWebUrl gives an empty string, no bitmap is made and an alert
		// dialog shows the network message instead.
		Tv.setNetwork(tv.act, false);
		assertEquals("", ModulesManager.getWebUrl(tv.act));
		assertNull(ModulesManager.getQrBitmap(tv.act, 300));
		assertEquals("请检查您的网络连接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void severalPhonesEachOnTheirPort() throws Exception {
		int a;
		int b;
		// Binding port 0 lets the system choose two free ports; both sockets close at the end of
		// the block, before the app binds them.
		try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
			a = s1.getLocalPort();
			b = s2.getLocalPort();
		}
		// Turns multi-user control on with a name:port list, so each listed port gets its own
		// server and user name.
		ModulesManager.setParams("openManyPepoleControl", tv.act, 1, "a:" + a + ",b:" + b);
		Phone phoneA = tv.phone(a);
		Phone phoneB = tv.phone(b);
		// getUsers lists the larger of the two new ports first, then the smaller, then the default
		// port.
		assertEquals(Arrays.asList(Math.max(a, b), Math.min(a, b), Tv.PORT), SocketManager.getUsers());
		assertEquals("a", SocketManager.getUserName(a));
		phoneB.command(1, 1);
		tv.waitForPage("connectStatus\",[1," + b + ",\"127.0.0.1\"]");
		// turned on again with the same list: each port keeps its server, and so its phone
		SocketServer serverA = SocketManager.users.get(a).getSocketServer();
		// Applying the same list again keeps the port's existing server object, so a connected
		// phone is not dropped.
		ModulesManager.setParams("openManyPepoleControl", tv.act, 1, "a:" + a + ",b:" + b);
		assertTrue(SocketManager.users.get(a).getSocketServer() == serverA);

		// Turning it off with an empty list removes both extra users and closes their phones'
		// connections.
		ModulesManager.setParams("openManyPepoleControl", tv.act, 0, "");
		assertEquals(Arrays.asList(Tv.PORT), SocketManager.getUsers());
		Tv.waitFor("phones closed", () -> phoneA.getConnection().isClosed() && phoneB.getConnection().isClosed());
	}

	@Test
	public void unmaskedFrameDisconnects() throws Exception {
		try (Socket s = handshaken()) {
			// 0x82 is a final binary frame; the second byte 2 has the mask bit clear, and RFC 6455
			// makes a server fail a connection on an unmasked client frame.
			s.getOutputStream().write(new byte[] { (byte) 0x82, 2, 2, 0 });
			tv.waitForPage("connectStatus\",[0,1820");
			// -1 is end of stream: the server closed this socket, then opened a new server on the
			// port.
			assertEquals(-1, s.getInputStream().read());
			Tv.waitFor("server reopened", () -> SocketManager.users.get(Tv.PORT).getSocketServer() != null);
		}
	}

	@Test
	public void resetConnectionDisconnects() throws Exception {
		Socket s = handshaken();
		// A linger time of zero makes close send a TCP reset instead of a normal close.
		s.setSoLinger(true, 0);
		s.close();
		tv.waitForPage("connectStatus\",[0,1820");
		Tv.waitFor("server reopened", () -> SocketManager.users.get(Tv.PORT).getSocketServer() != null);
	}

	@Test
	public void frameSplitAcrossReadsArrivesWhole() throws Exception {
		try (Socket s = handshaken()) {
			// command 8 "ok", masked with a zero key, sent in two parts
			byte[] frame = { (byte) 0x82, (byte) 0x85, 0, 0, 0, 0, 8, 3, 2, 'o', 'k' };
			// 0x85 is the mask bit plus payload length 5 (8, 3, 2, 'o', 'k'); this first write
			// holds only the two header bytes and one mask byte, and the pause lets it arrive
			// before the rest, so the server has to join the parts.
			s.getOutputStream().write(frame, 0, 3);
			Thread.sleep(300);
			s.getOutputStream().write(frame, 3, frame.length - 3);
			assertTrue(tv.waitForPage("protocolData").endsWith("\"protocolData\",\"ok\"])"));
		}
	}

	/** A raw client on the TV's port after the opening handshake (RFC 6455's example key and its answer). */
	private Socket handshaken() throws Exception {
		// A one-element array lets the retrying lambda hand the socket out; connecting is retried
		// until the server listens.
		Socket[] socket = new Socket[1];
		Tv.waitFor("server", () -> {
			try {
				socket[0] = new Socket("127.0.0.1", Tv.PORT);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		Socket s = socket[0];
		OutputStream out = s.getOutputStream();
		out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
		InputStream in = s.getInputStream();
		StringBuilder answer = new StringBuilder();
		// Reads one byte at a time up to the blank line ending the HTTP headers, so no frame bytes
		// after it are consumed.
		while (!answer.toString().endsWith("\r\n\r\n")) {
			answer.append((char) in.read());
		}
		assertTrue(answer.toString(), answer.toString().startsWith("HTTP/1.1 101 "));
		assertTrue(answer.toString(), answer.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		return s;
	}

	@Test
	public void wrongLengthAndUnknownCommandAreDropped() {
		Phone phone = tv.phone();
		// The length byte says 5 but only 3 data bytes follow, so the frame is dropped.
		phone.send(new byte[] { 8, 5, 2, 'h', 'i' });
		// Command 9 is unknown and is dropped.
		phone.command(9, 0);
		// The data 2, 'o', 'k' reaches the page as "ok"; in this and the loop's probes the first
		// data byte equals the text's length.
		phone.command(8, 2, 'o', 'k');
		tv.waitForPage("protocolData");
		// Exactly one protocolData message shows that neither dropped frame reached the page.
		assertEquals(1, tv.page.stream().filter(s -> s.contains("protocolData")).count());
		assertTrue(tv.pageMessage("protocolData").endsWith("\"protocolData\",\"ok\"])"));
		// too short for their command: each is dropped, and the next command still arrives
		byte[][] tooShort = { { 8 }, { 1, 0 }, { 3, 2, 0, 7 }, { 5, 0 }, { 7, 1, 0 }, { 7, 1, 1 }, { 8, 0 } };
		for (int i = 0; i < tooShort.length; i++) {
			phone.send(tooShort[i]);
			// Each probe sends one character, '0' plus i; for i = 2 the bytes are 8, 2, 1, '2' and
			// the page must show "2".
			phone.command(8, 1, '0' + i);
			tv.waitForPage("\"protocolData\",\"" + i + "\"");
		}
		// No connectStatus at all: this phone never sent a connect, and no bad frame disconnected
		// it.
		assertNull(tv.pageMessage("connectStatus"));
		assertTrue(phone.getConnection().isOpen());
	}
}
