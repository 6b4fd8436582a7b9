/*
 * Keeps one RemoteContent per activity, holding its mouse cursor popup, its key-event popup and an
 * overlay, and exposes static operations that look up that entry and act on it. init creates the
 * list, onCreate builds the shared overlay and start adds the entry, so the other calls find
 * anything only after that sequence. Showing, moving and hiding the mouse pass through
 * controlToast, which shows a short centered message when the cursor changes state. Key and mouse
 * injection go to InputInjector, and setParams dispatches the operations by name.
 */
package com.elrerel.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elrerel.base.Logger;
import com.elrerel.remote.content.RemoteContent;
import com.elrerel.remote.popup.KeyEventPopup;
import com.elrerel.remote.popup.MessagePopup;
import com.elrerel.remote.popup.MouseCursorPopup;

import java.util.ArrayList;
import java.util.List;

public class RemoteManager {
	private static final String TAG = RemoteManager.class.getName();
	/**
	 * The activity most recently passed to start.
	 */
	public static Activity mAct = null;
	/**
	 * Raw list of RemoteContent entries, one per activity; null until init runs, and every lookup
	 * returns null while it is.
	 */
	public static List contents = null;
	public static boolean isHtmlControlMousePoint = false;
	public static boolean keyEventIsShow = false;
	public static boolean enableSendMsgToJs = false;
	public static boolean handleControlMouseMove = true;
	public static boolean isHoldKeyEventToWeb = false;

	/**
	 * Last overlay built by onCreate; start hands it to each new entry, so entries created before
	 * a later onCreate keep the older overlay.
	 */
	private static RemoteOverlay sharedOverlay = null;
	/**
	 * Reused while it belongs to the same activity and replaced when a call comes from another
	 * one.
	 */
	static MessagePopup toastPopup = null;
	static Handler toastHandler = new ToastDismissHandler();

	public static void attachedToWindow(Activity ac) {
		// Only looks the entry up; the result is discarded.
		getContent(ac);
	}

	/**
	 * Does nothing unless keyEventIsShow is set; a missing entry is only logged.
	 */
	public static void controlKeyEvent(Activity ac, int action, int keyCode) {
		if (keyEventIsShow) {
			RemoteContent content = getContent(ac);
			if (content == null) {
				Logger.e(TAG, "content is null");
			} else {
				KeyEventPopup input = content.getInput();
				input.showKeyEvent(action, keyCode);
			}
		}
	}

	private static void controlToast(Activity ac, MouseCursorPopup cursor, boolean isShow) {
		String message = "虚拟鼠标操控模式关闭";
		if (isShow)
			message = "虚拟鼠标操控模式启动成功";
		// Returns early when the cursor is already in the requested state, so the message appears
		// only on a change; callers therefore run this before they show, move or dismiss the
		// cursor.
		if (isShow && cursor.isShowing() || !isShow && !cursor.isShowing())
			return;
		if (toastPopup == null) {
			toastPopup = new MessagePopup(ac);
		} else if (toastPopup.getActivity() != ac) {
			toastPopup = new MessagePopup(ac);
		}

		// A message that is already visible only has its text swapped, so no second dismiss task
		// starts.
		if (toastPopup.isShowing()) {
			if (!toastPopup.getMessage().equals(message)) {
				toastPopup.setMessage(message);
			}
		} else {
			toastPopup.setMessage(message);
			toastPopup.showCentered();
			// A new ToastDismissTask thread is started for each fresh display.
			new Thread(new ToastDismissTask(ac)).start();
		}
	}

	public static void destroy(Activity ac) {
		if (ac == null) {
			Logger.e(TAG, "destroy Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			// Removes only the list entry; the overlay it referenced is the shared one and stays
			// in sharedOverlay.
			contents.remove(content);
		}
	}

	public static void dismissMouse(Activity ac) {
		if (ac == null) {
			Logger.e(TAG, "dismissMouse Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			MouseCursorPopup cursor = content.getCursor();
			// Passes false while the cursor is still visible, so the hide message shows before the
			// dismiss.
			controlToast(ac, cursor, false);
			cursor.dismiss();
		}
	}

	public static boolean dispatchKeyEvent(Activity ac, KeyEvent event) {
		// Returns false, leaving the event unhandled, when mouse handling is off, the activity is
		// null, no list exists or no entry matches; otherwise the overlay decides.
		if (!handleControlMouseMove) {
			return false;
		}
		if (ac == null) {
			Logger.e(TAG, "dispatchKeyEvent Activity is null");
			return false;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return false;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			RemoteOverlay overlay = content.getOverlay();
			return overlay.handleKeyEvent(ac, event);
		}
		return false;
	}

	public static RemoteContent getContent(Activity ac) {
		if (null != contents) {
			for (int i = 0; i < contents.size(); i++) {
				// Linear search by equals that returns the first match; ac must be non-null once
				// the list exists, or equals throws.
				if (ac.equals(((RemoteContent) contents.get(i)).getActivity())) {
					return ((RemoteContent) contents.get(i));
				}
			}
		}
		return null;
	}

	public static int[] getKeyCode(int keyCode) {
		return KeyCodeMapper.mapKeyCodes(keyCode);
	}

	public static String getModulesVersion() {
		return "1.0.0";
	}

	public static String holdKeyEventAndSendAndroidKeyEvent(Context context, KeyEvent event, String deviceName) {
		Logger.i(TAG, "start dispatchKeyEvent：" + event.getKeyCode());
		String msg = "";
		if (KeyCodeChecker.isSupportedKey(event.getKeyCode())) {
			// For example, action 0, key code 19 and device "tv" give
			// javascript:KeyActionForKeyDown(0,19,"tv"). An unsupported key shows an error toast
			// and returns an empty string.
			msg = "javascript:KeyActionForKeyDown(" + event.getAction() + "," + event.getKeyCode() + ",\"" + deviceName
					+ "\")";
		} else {
			Toast.makeText(context, "发送按键键值错误", Toast.LENGTH_SHORT).show();
		}
		return msg;
	}

	public static void init(Context context, boolean isLayout) {
		// The list is created only once, so repeated init calls keep the existing entries, but
		// each call overwrites handleControlMouseMove.
		if (contents == null) {
			contents = new ArrayList();
			Logger.i(TAG, "new List<RemoteContent>");
		}
		setHandleControlMouseMove(isLayout);
	}

	public static boolean isEnableSendMsgToJs() {
		return enableSendMsgToJs;
	}

	public static boolean isHandleControlMouseMove() {
		return handleControlMouseMove;
	}

	public static boolean isHoldKeyEventToWeb() {
		return isHoldKeyEventToWeb;
	}

	public static boolean isHtmlControlMouse() {
		return isHtmlControlMousePoint;
	}

	public static boolean isKeyEventIsShow() {
		return keyEventIsShow;
	}

	public static boolean isMouseModel(Activity ac) {
		// Reports false when mouse handling is off or no entry exists, and otherwise the mouse
		// mode of the overlay.
		if (!handleControlMouseMove) {
			return false;
		}
		if (ac == null) {
			Logger.e(TAG, "isMouseModel Activity is null");
			return false;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return false;
		}
		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			RemoteOverlay overlay = content.getOverlay();
			return overlay.isMouseMode();
		}
		return false;
	}

	public static void moveMouse(Activity ac, int x, int y) {
		if (ac == null) {
			Logger.e(TAG, "moveMouse Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}
		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			MouseCursorPopup cursor = content.getCursor();
			// Passing true shows the message if the cursor was hidden, before the position is set.
			controlToast(ac, cursor, true);
			cursor.setCursorPosition(x, y);
		}
	}

	public static void onCreate(Activity ac, int layoutId) {
		// An entry that start created before any onCreate holds a null overlay.
		sharedOverlay = new RemoteOverlay();
		sharedOverlay.showLayout(ac, layoutId);
	}

	public static void onCreate(Activity ac, View contentView) {
		sharedOverlay = new RemoteOverlay();
		sharedOverlay.showView(ac, contentView);
	}

	public static void sendKeyEvent(Activity ac, int action, int keyCode, int deviceId, int scanCode) {
		// Passes the values straight to InputInjector with no entry lookup, so it works without
		// init or start.
		InputInjector.injectKey(ac, action, keyCode, deviceId, scanCode);
	}

	public static void sendMouseEvent(Activity ac, int action, String pos) {
		// Action codes 0 to 5 select click, scroll, wheel, move, drag and release; any other code
		// is logged and ignored.
		switch (action) {
		case 0:
			InputInjector.clickMouse(ac, pos);
			break;
		case 1:
			InputInjector.scrollMouse(ac, pos);
			break;
		case 2:
			InputInjector.wheelMouse(ac, pos);
			break;
		case 3:
			InputInjector.moveMouse(ac, pos);
			break;
		case 4:
			InputInjector.dragMouse(ac, pos);
			break;
		case 5:
			InputInjector.releaseMouse(ac, pos);
			break;
		default:
			Logger.e(TAG, "action is not in enum");
		}
	}

	public static void setEnableSendMsgToJs(boolean enableSendMsgToJs) {
		RemoteManager.enableSendMsgToJs = enableSendMsgToJs;
	}

	public static void setHandleControlMouseMove(boolean b) {
		handleControlMouseMove = b;
	}

	public static void setIsConnect(Activity ac, boolean isConnect) {
		if (ac == null) {
			Logger.e(TAG, "setIsConnect Activity is null");
			return;
		}
		// getContent returns null when the list is absent, so no separate check is made here; only
		// a disconnect hides a visible cursor, and connecting changes nothing.
		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else if (!isConnect && content.getCursor().isShowing()) {
			content.getCursor().dismiss();
		}
	}

	public static void setIsHoldKeyEventToWeb(boolean isHoldKeyEventToWeb) {
		RemoteManager.isHoldKeyEventToWeb = isHoldKeyEventToWeb;
	}

	public static void setIsHtmlControlMousePoint(boolean b) {
		isHtmlControlMousePoint = b;
	}

	public static void setKeyEventIsShow(boolean b) {
		keyEventIsShow = b;
	}

	public static void setMouseModel(Activity ac, boolean b) {
		if (ac == null) {
			Logger.e(TAG, "setMouseModel Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			RemoteOverlay overlay = content.getOverlay();
			overlay.setMouseMode(b);
			overlay.notifyStateChanged(b);
		}
	}

	public static Object setParams(String methodName, Object... params) {
		// Query methods return boxed values and all others return null; any cast or index error is
		// logged with the method name.
		try {
			if (methodName.equals("getModulesVersion"))
				return getModulesVersion();
			else if (methodName.equals("onCreate")) {
				// The onCreate overload is chosen by the runtime type of the second argument, and
				// any other type does nothing.
				if (params[1] instanceof View) {
					onCreate((Activity) params[0], (View) params[1]);
				} else if (params[1] instanceof Integer) {
					onCreate((Activity) params[0], (int) params[1]);
				}
			} else if (methodName.equals("isEnableSendMsgToJs"))
				return isEnableSendMsgToJs();
			else if (methodName.equals("setIsHtmlControlMousePoint"))
				setIsHtmlControlMousePoint((boolean) params[0]);
			else if (methodName.equals("setKeyEventIsShow"))
				setKeyEventIsShow((boolean) params[0]);
			else if (methodName.equals("setIsHoldKeyEventToWeb"))
				setIsHoldKeyEventToWeb((boolean) params[0]);
			else if (methodName.equals("isHoldKeyEventToWeb"))
				return isHoldKeyEventToWeb();
			else if (methodName.equals("dispatchKeyEvent"))
				return dispatchKeyEvent((Activity) params[0], (KeyEvent) params[1]);
			else if (methodName.equals("isMouseModel"))
				return isMouseModel((Activity) params[0]);
			else if (methodName.equals("init"))
				init((Context) params[0], (boolean) params[1]);
			else if (methodName.equals("start"))
				start((Activity) params[0]);
			else if (methodName.equals("attachedToWindow"))
				attachedToWindow((Activity) params[0]);
			else if (methodName.equals("destroy"))
				destroy((Activity) params[0]);
			else if (methodName.equals("setIsConnect"))
				setIsConnect((Activity) params[0], (boolean) params[1]);
			else if (methodName.equals("holdKeyEventAndSendAndroidKeyEvent"))
				return holdKeyEventAndSendAndroidKeyEvent((Context) params[0], (KeyEvent) params[1], (String) params[2]);
			else if (methodName.equals("showMouse")) {
				// showMouse picks its overload by argument count, one or three, and other counts
				// do nothing.
				if (params.length == 1)
					showMouse((Activity) params[0]);
				else if (params.length == 3)
					showMouse((Activity) params[0], (int) params[1], (int) params[2]);
			} else if (methodName.equals("dismissMouse"))
				dismissMouse((Activity) params[0]);
			else if (methodName.equals("moveMouse"))
				moveMouse((Activity) params[0], (int) params[1], (int) params[2]);
			else if (methodName.equals("controlKeyEvent"))
				controlKeyEvent((Activity) params[0], (int) params[1], (int) params[2]);
			else if (methodName.equals("sendKeyEvent"))
				sendKeyEvent((Activity) params[0], (int) params[1], (int) params[2], (int) params[3], (int) params[4]);
			else if (methodName.equals("sendMouseEvent"))
				sendMouseEvent((Activity) params[0], (int) params[1], (String) params[2]);
			else if (methodName.equals("setMouseModel"))
				setMouseModel((Activity) params[0], (boolean) params[1]);
			else if (methodName.equals("getKeyCode"))
				return getKeyCode((int) params[0]);
			else
				Log.e(TAG, "setParams " + methodName + " is error");
		} catch (Exception e) {
			Log.e(TAG, "setParams " + methodName + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	public static void showMouse(Activity ac) {
		if (ac == null) {
			Logger.e(TAG, "showMouse Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			MouseCursorPopup cursor = content.getCursor();
			// The message is shown before the cursor, so the state check still sees the cursor
			// hidden.
			controlToast(ac, cursor, true);
			cursor.showCursor();
		}
	}

	/**
	 * Same as showMouse(Activity), except that the cursor is placed at x and y.
	 */
	public static void showMouse(Activity ac, int x, int y) {
		if (ac == null) {
			Logger.e(TAG, "showMouse Activity is null");
			return;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		if (content == null) {
			Logger.e(TAG, "content is null");
		} else {
			MouseCursorPopup cursor = content.getCursor();
			controlToast(ac, cursor, true);
			cursor.showCursorAt(x, y);
		}
	}

	public static void start(Activity ac) {
		if (ac == null) {
			Logger.e(TAG, "start Activity is null");
			return;
		} else {
			// mAct is recorded even when the list is missing and no entry gets created.
			mAct = ac;
		}
		if (contents == null) {
			Logger.e(TAG, "List<RemoteContent> is null");
			return;
		}

		RemoteContent content = getContent(ac);
		// An entry is built only once per activity, with new popups and the overlay current at
		// this call.
		if (content == null) {
			content = new RemoteContent();
			content.setActivity(ac);
			content.setCursor(new MouseCursorPopup(ac));
			content.setInput(new KeyEventPopup(ac));
			content.setOverlay(sharedOverlay);
			contents.add(content);
		}

	}
}
