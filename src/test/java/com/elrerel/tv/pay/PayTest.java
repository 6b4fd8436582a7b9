package com.elrerel.tv.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrerel.pay.paysdk_ott_dangbei.ChannelPay;
import com.elrerel.tv.pay.callback.PayBridge;
import com.elrerel.tv.pay.sp.config.Constants;
import com.elrerel.tv.snowfight.GetOrderId;
import com.elrerel.tv.snowfight.SnowFightPaySdkInterface;
import com.minovan.plugin.LayaPluginManager;
import com.minovan.plugin.PluginProxy;
import com.selnevel.snowball.MainActivity;
import com.selnevel.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's Pay and Login through PluginProxy, PluginSDK and the pay SDK to the order server and billing. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // payRefusals first: its empty field is the process's first payment
public class PayTest {
	private static final String ORDER = "/order/get.php";
	private StubServer server;
	private ActivityController<MainActivity> main;
	private PluginProxy proxy;

	// MainActivity started as the splash starts it, until it has handed PluginSDK to the plugin's PluginProxy
	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Intent intent = new Intent().putExtra("userId", "tv-user-1").putExtra("monthly", (byte) 1);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		runUntil(() -> field(main.get(), "mPlugin") != null);
		proxy = (PluginProxy) field(field(main.get(), "mPlugin"), "m_pluginProxy");
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		LayaPluginManager.getInstance().onDestroy();
		server.stop();
		ChannelPay.setPaidForTest(false);
	}

	@Test
	public void paysOnceAndCycleThroughOrderServerAndBilling() throws Exception {
		for (String type : new String[] { "2", "1" }) {
			for (boolean paid : new boolean[] { false, true }) {
				ChannelPay.setPaidForTest(paid);
				Dialog before = ShadowDialog.getLatestDialog();
				int asked = server.received(ORDER).size();
				String[] billed = ChannelPay.getLastPay();

				assertEquals(paid ? 0 : -1, pay(type, "特殊皮肤使用1天"));
				JSONObject req = new JSONObject(server.received(ORDER).get(asked));
				assertEquals("cp7", req.getString("cpId"));
				assertEquals(Integer.parseInt(type), req.getJSONObject("productInfo").getInt("paytype"));
				// billing called with a new order id, the name and the amount
				String[] now = ChannelPay.getLastPay();
				assertArrayEquals(new String[] { now[0], "特殊皮肤使用1天", "100" }, now);
				assertTrue(!now[0].isEmpty() && (billed == null || !billed[0].equals(now[0])));
				// the loading dialog was shown for this payment and is closed
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(loading instanceof ProgressDialog && loading != before && !loading.isShowing());
			}
		}
	}

	@Test
	public void payRefusalsReportFailure() throws Exception {
		String[] billed = ChannelPay.getLastPay();
		// an empty field, before any payment: refused by the SDK's own check, not by an exception PayBridge catches
		assertEquals(-1, pay("2", ""));
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(PayBridge.class.getName()))
			assertFalse(log.msg, log.msg.startsWith("pay "));
		// type is error 3
		assertEquals(-1, pay("3", "p"));
		assertTrue(server.received(ORDER).isEmpty());

		// the order server failing: its proxy points at a closed port
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		assertEquals(-1, pay("2", "p"));
		System.setProperty("http.proxyPort", "" + server.getPort());
		assertSame(billed, ChannelPay.getLastPay());

		// a second payment while one is pending is ignored: one answer, one order
		List<JSONObject> answers = new ArrayList<JSONObject>();
		proxy.Pay(json("2", "p"), answers::add);
		proxy.Pay(json("1", "q"), answers::add);
		runUntil(() -> !answers.isEmpty());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertEquals(1, server.received(ORDER).size());
		assertEquals("p", ChannelPay.getLastPay()[1]);
	}

	@Test
	public void loginAnswersLaunchersUserId() throws Exception {
		List<JSONObject> answers = new ArrayList<JSONObject>();
		proxy.Login(new JSONObject(), answers::add);
		runUntil(() -> !answers.isEmpty());
		assertEquals(0, answers.get(0).getInt("result"));
		assertEquals("tv-user-1", answers.get(0).getString("userId"));
		assertEquals("tv-user-1", SnowFightPaySdkInterface.getUserId(main.get()));
	}

	@Test
	public void getOrderIdAnswers107Or108() throws Exception {
		List<Message> ok = new ArrayList<Message>(), other = new ArrayList<Message>();
		new GetOrderId(main.get(), "u", "p", "100", "2").execute(Constants.GET_ORDERID_URL, collect(ok));
		runUntil(() -> !ok.isEmpty());

		// a reply with another result code, from a server of the test's own
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			byte[] body = "{\"codes\":{\"resultCode\":10001,\"resultDesc\":\"no\"},\"content\":{}}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		refusing.start();
		System.setProperty("http.proxyPort", "" + refusing.getAddress().getPort());
		try {
			new GetOrderId(main.get(), "u", "p", "100", "2").execute(Constants.GET_ORDERID_URL, collect(other));
			runUntil(() -> !other.isEmpty());
		} finally {
			refusing.stop(0);
		}
		// by now a 108 after the 107 would have arrived
		assertEquals(1, ok.size());
		assertEquals(107, ok.get(0).what);
		assertFalse(((JSONObject) ok.get(0).obj).getString("orderId").isEmpty());
		assertEquals(1, other.size());
		assertEquals(108, other.get(0).what);
	}

	// the game's Pay through PluginProxy; the game's answer
	private int pay(String type, String propName) throws Exception {
		List<JSONObject> answers = new ArrayList<JSONObject>();
		proxy.Pay(json(type, propName), answers::add);
		runUntil(() -> !answers.isEmpty());
		return answers.get(0).getInt("result");
	}

	private static JSONObject json(String type, String propName) throws Exception {
		return new JSONObject().put("payType", type).put("cpId", "cp7").put("gameId", "g1")
				.put("propName", propName).put("propAmount", "100");
	}

	private static Handler collect(List<Message> into) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				into.add(Message.obtain(msg));
			}
		};
	}

	private static Object field(Object obj, String name) {
		try {
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// serves the main looper, its clock running ahead, until done; fails after 20 s
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
