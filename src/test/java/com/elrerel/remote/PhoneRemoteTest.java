/*
 * Connects a simulated phone to a TV activity and checks each remote feature end to end. The
 * features are key commands becoming window key events, the on-screen pad, mouse mode with its
 * cursor and pointer events, the TV remote's MENU toggle, text typed into a registered input
 * connection, and custom data forwarded to the page. Key events are seen through a Window.Callback
 * proxy installed in start. Most checks wait with Tv.waitFor because the phone's commands are
 * handled asynchronously.
 */
package com.elrerel.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.widget.RelativeLayout;

import com.elrerel.base.ReflectUtil;
import com.elrerel.base.uitools.LayoutUtils;
import com.elrerel.main.ModulesManager;
import com.elrerel.remote.content.RemoteContent;
import com.elrerel.remote.popup.MouseCursorPopup;
import com.elrerel.socket.Phone;
import com.elrerel.socket.Tv;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a connected phone does on the TV: keys, mouse, text and data. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRemoteTest {
	Tv tv;
	Phone phone;
	RemoteContent remote;
	/** "action code" of each key the activity's window gets */
	final List<String> keys = new CopyOnWriteArrayList<String>();

	@Before
	public void start() {
		tv = new Tv();
		Window.Callback activity = tv.act.getWindow().getCallback();
		// The proxy records each dispatchKeyEvent as "action keyCode" and forwards every call to
		// the activity's own callback, so the activity still handles the keys it gets.
		tv.act.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Window.Callback.class }, (p, m, args) -> {
					if (m.getName().equals("dispatchKeyEvent")) {
						KeyEvent k = (KeyEvent) args[0];
						keys.add(k.getAction() + " " + k.getKeyCode());
					}
					return m.invoke(activity, args);
				}));
		remote = RemoteManager.getContent(tv.act);
		phone = tv.phone();
		// Command 1, then a wait until the page gets connectStatus, so each test begins with the
		// phone connected.
		phone.command(1, 1);
		tv.waitForPage("connectStatus");
	}

	@After
	public void stop() {
		// RemoteManager keeps this setting statically, so it is turned off again to keep a test
		// that shows the pad from affecting the next one.
		RemoteManager.setParams("setKeyEventIsShow", false);
		tv.close();
	}

	/** command 3: action, key, x(4), y(4) */
	void key(int action, int key) {
		phone.command(3, action, key, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	@Test
	public void keysAreInjectedAndShownOnThePad() {
		// Key 0 pressed turns the cursor on, which sets up the check below that key 7 turns it off
		// again.
		key(0, 0);
		Tv.waitFor("cursor", () -> remote.getCursor().isShowing());
		// the page turns the key pad on
		RemoteManager.setParams("setKeyEventIsShow", true);
		// With the pad enabled, key 7 down and then up inject four events: DPAD_UP (19) and
		// DPAD_LEFT (21) down, then 21 and 19 up. Afterwards the cursor is hidden and mouse mode
		// is off.
		key(0, 7);
		key(2, 7);
		Tv.waitFor("4 keys", () -> keys.size() == 4);
		assertEquals("[0 19, 0 21, 1 21, 1 19]", keys.toString());
		assertFalse(remote.getCursor().isShowing());
		assertFalse(RemoteManager.isMouseModel(tv.act));

		// Key 1 gives one DPAD_UP down event and shows the pad with a single lit child. That
		// child's left margin is 194 divided by LayoutUtils.multiple, truncated to int.
		key(0, 1);
		Tv.waitFor("up key", () -> keys.size() == 5);
		assertEquals("0 19", keys.get(4));
		assertTrue(remote.getInput().isShowing());
		// the UP key's place on the pad is lit
		RelativeLayout pad = (RelativeLayout) remote.getInput().getContentView();
		assertEquals(1, pad.getChildCount());
		RelativeLayout.LayoutParams lit = (RelativeLayout.LayoutParams) pad.getChildAt(0).getLayoutParams();
		assertEquals((int) (194 / LayoutUtils.multiple), lit.leftMargin);
		// Action 2 releases key 1, and the pad closes.
		key(2, 1);
		Tv.waitFor("pad closes", () -> !remote.getInput().isShowing());
	}

	@Test
	public void keyOver14InjectsNothing() {
		// Key 15 is ignored and key 6 maps to BACK (4), so exactly one event arrives, which shows
		// that 15 injected nothing.
		key(0, 15);
		key(0, 6);
		Tv.waitFor("back key", () -> keys.size() == 1);
		assertEquals("[0 4]", keys.toString());
	}

	@Test
	public void touchModeSendsPointerEventsAtTheCursor() {
		List<String> events = new ArrayList<String>();
		ViewGroup content = tv.act.findViewById(android.R.id.content);
		// the view under the cursor (the loading layout over the whole screen) gets the pointer events
		View top = content.getChildAt(content.getChildCount() - 1);
		// One listener records both touch and hover events as "action x:y", with the coordinates
		// truncated to int.
		View.OnTouchListener recorder = (v, e) -> events.add(e.getActionMasked() + " " + (int) e.getX() + ":" + (int) e.getY());
		top.setOnTouchListener(recorder);
		top.setOnHoverListener(recorder::onTouch);
		MouseCursorPopup cursor = remote.getCursor();
		int[] at = cursor.getCursorPosition();

		// Action 3 with x 50 and y 50 starts mouse mode. The view gets one hover event, the cursor
		// shows, and the success toast is shown on this activity.
		phone.command(3, 3, 0, 0, 0, 0, 50, 0, 0, 0, 50);
		Tv.waitFor("hover", () -> events.size() == 1);
		assertTrue(cursor.isShowing());
		assertTrue(RemoteManager.toastPopup.getActivity() == tv.act);
		assertEquals("虚拟鼠标操控模式启动成功", RemoteManager.toastPopup.getMessage());
		// drag 10 to the right (the cursor moves by 10 times the screen's scale), press, move, release, leave
		for (int action : new int[] { 4, 0, 1, 2, 5 }) {
			// x is now 60 against the 50 before. Actions 4, 0, 1, 2, 5 give hover move, down,
			// move, up and hover exit, all at the moved cursor, while the hover enter stays at the
			// start position.
			phone.command(3, action, 0, 0, 0, 0, 60, 0, 0, 0, 50);
		}
		Tv.waitFor("pointer events", () -> events.size() == 6);
		int[] to = cursor.getCursorPosition();
		assertTrue(to[0] > at[0]);
		String p = " " + to[0] + ":" + to[1];
		assertEquals(Arrays.asList(MotionEvent.ACTION_HOVER_ENTER + " " + at[0] + ":" + at[1], MotionEvent.ACTION_HOVER_MOVE + p,
				MotionEvent.ACTION_DOWN + p, MotionEvent.ACTION_MOVE + p, MotionEvent.ACTION_UP + p, MotionEvent.ACTION_HOVER_EXIT + p), events);
	}

	@Test
	public void touchModeUnderAnotherActivityInjectsThePointerEvents() throws Exception {
		// another of the app's activities is on top: the events go through the input dispatcher
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(tv.act, "com.selnevel.snowball.AppSplashActivity");
		// Only the top activity's component is set on the faked task list.
		shadowOf((ActivityManager) tv.act.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		MouseCursorPopup cursor = remote.getCursor();
		int[] at = cursor.getCursorPosition();
		ShadowInputDispatch.pointers.clear();

		phone.command(3, 3, 0, 0, 0, 0, 50, 0, 0, 0, 50);
		phone.command(3, 4, 0, 0, 0, 0, 60, 0, 0, 0, 50);
		// both reach the TV before it handles either
		Thread.sleep(500);
		// The two injected events are compared as a set, because their delivery order may vary.
		Tv.waitFor("hover and move", () -> ShadowInputDispatch.pointers.size() == 2);
		int[] to = cursor.getCursorPosition();
		assertEquals(new HashSet<String>(Arrays.asList(MotionEvent.ACTION_HOVER_ENTER + " " + at[0] + ":" + at[1],
				MotionEvent.ACTION_HOVER_MOVE + " " + to[0] + ":" + to[1])), new HashSet<String>(ShadowInputDispatch.pointers));
	}

	@Test
	public void tvRemoteMenuTogglesMouseMode() {
		MouseCursorPopup cursor = remote.getCursor();
		// The MENU key shows the cursor. D-pad RIGHT down and up are both consumed (dispatch
		// returns true) and move the cursor right. A second MENU hides the cursor and leaves mouse
		// mode.
		tv.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(cursor.isShowing());
		int x = cursor.getCursorPosition()[0];
		assertTrue(tv.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertTrue(tv.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertTrue(cursor.getCursorPosition()[0] > x);
		tv.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(cursor.isShowing());
		assertFalse(RemoteManager.isMouseModel(tv.act));
	}

	@Test
	public void textGoesToTheEditor() {
		// an editor with its own text, "!" after the cursor, registers its connection
		BaseInputConnection editor = new BaseInputConnection(tv.act.findViewById(android.R.id.content), true);
		editor.getEditable().append("!");
		Selection.setSelection(editor.getEditable(), 0);
		// Registering the connection and a text input type makes the TV send the phone command 6
		// with the bytes 1, 1.
		ReflectUtil.invoke("remote", ModulesManager.CLASS_INPUT_METHOD, "setInputConnection", editor);
		ReflectUtil.invoke("remote", ModulesManager.CLASS_INPUT_METHOD, "setTextInputType", InputType.TYPE_CLASS_TEXT);
		Tv.waitFor("input type", () -> !phone.received.isEmpty());
		assertArrayEquals(new byte[] { 6, 1, 1 }, phone.received.peek());

		// "héllo" in utf-8
		phone.command(7, 0, 6, 'h', 0xc3, 0xa9, 'l', 'l', 'o');
		Tv.waitFor("text", () -> editor.getEditable().toString().equals("héllo!"));
		phone.command(7, 0, 2, 'a', 'b');
		Tv.waitFor("text replaced", () -> editor.getEditable().toString().equals("ab!"));

		// Subcommand 1 with 0 sends DEL (67) down and up, and with 1 sends ENTER (66). The
		// received queue is cleared between them so that the repeated input-type request can be
		// told apart.
		phone.command(7, 1, 0);
		Tv.waitFor("DEL", () -> keys.size() == 2);
		phone.received.clear();
		phone.command(7, 1, 1);
		Tv.waitFor("ENTER", () -> keys.size() == 4);
		assertEquals("[0 67, 1 67, 0 66, 1 66]", keys.toString());
		// input went off after ENTER: with the editor still there the phone is asked again
		Tv.waitFor("input type again", () -> !phone.received.isEmpty());
		assertArrayEquals(new byte[] { 6, 1, 1 }, phone.received.peek());

		// Unregisters the editor so the next test starts with no input connection registered.
		ReflectUtil.invoke("remote", ModulesManager.CLASS_INPUT_METHOD, "setInputConnection", (Object) null);
	}

	@Test
	public void customDataGoesToThePage() {
		// Command 8, a length byte of 2, then "hi". The page gets protocolData with the text as
		// the last argument.
		phone.command(8, 2, 'h', 'i');
		assertEquals("javascript:javascriptExecute([\"\",\"\",\"protocolData\",\"hi\"])", tv.waitForPage("protocolData"));
	}
}
