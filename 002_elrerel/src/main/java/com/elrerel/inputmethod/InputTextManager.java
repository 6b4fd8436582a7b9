/*
 * Holds static input-method state that InputStateMonitor shares: the current input type, the
 * editor connection, an enable flag and the length of the last committed text. init stores the
 * callback handler and starts the monitor thread. The monitor enables input and sends the type
 * request once a positive type and a connection both exist. inputText and sendDownUpKeyEvents act
 * only while remote input, the enable flag and a positive type all hold, and setParams reaches the
 * methods by name.
 */
package com.elrerel.inputmethod;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class InputTextManager {
	static final String TAG = InputTextManager.class.getName();
	public static boolean phoneEnableRemote = true;
	/**
	 * Created only in init, and sendReq2phone dereferences it, so init must run before a type and
	 * a connection are set.
	 */
	private static Handler socketHandler = null;

	static int textInputType = 0;
	static InputConnection inputConnection = null;
	private static final int COMMAND_SEND_INPUT_TEXT_TYPE = 6;
	private static boolean isEnableInput = false;

	/**
	 * Length of the text last written by inputText, deleted before the next write.
	 */
	private static int textLen = 0;

	public static void init(boolean phoneEnableRemote, Handler.Callback socketHandlerCallBack) {
		InputTextManager.phoneEnableRemote = phoneEnableRemote;
		socketHandler = new Handler(socketHandlerCallBack);
		// Each call starts another monitor thread.
		new Thread(new InputStateMonitor()).start();
	}

	public static void inputText(String text) {
		if (phoneEnableRemote) {
			if (isEnableInput()) {
				if (inputConnection != null) {
					if (textInputType > 0) {
						// Deletes textLen characters before the cursor and then commits the new
						// text, so each call replaces the previous one: when the last call
						// committed "ab", a call with "abc" removes two characters and inserts
						// "abc".
						inputConnection.deleteSurroundingText(textLen, 0);
						textLen = text.length();
						inputConnection.commitText(text, 1);// 在光标出插入一段字符，光标停在其后
					}
				}
			}
		}
	}

	static boolean isEnableInput() {
		return isEnableInput;
	}

	public static void sendDownUpKeyEvents(int keyEventCode) {
		if (phoneEnableRemote) {
			if (isEnableInput()) {
				if (inputConnection != null) {
					if (textInputType > 0) {
						// Down and up share this event time. The up event gets a fresh down time.
						long eventTime = SystemClock.uptimeMillis();
						inputConnection.sendKeyEvent(
								new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
										KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
						inputConnection.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP,
								keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
					}
				}
			}
		}
	}

	static void sendReq2phone() {
		if (phoneEnableRemote) {
			byte[] request = new byte[3];
			request[0] = COMMAND_SEND_INPUT_TEXT_TYPE;
			request[1] = 1;
			// The request is [6, 1, type]; the cast keeps only the low eight bits of the type.
			request[2] = (byte) textInputType;
			Message msg = socketHandler.obtainMessage();
			msg.what = COMMAND_SEND_INPUT_TEXT_TYPE;
			msg.obj = request;
			socketHandler.sendMessage(msg);
			// Also removes the last committed text from the new field; this needs a non-null
			// connection, which the monitor checks before it calls here.
			inputConnection.deleteSurroundingText(textLen, 0);
		}
	}

	public static void setInputConnection(InputConnection inputConnection) {
		Log.d(TAG, "setInputConnection");
		InputTextManager.inputConnection = inputConnection;
	}

	public static void setIsEnableInput(boolean isEnableInput) {
		InputTextManager.isEnableInput = isEnableInput;

	}

	public static Object setParams(String methodName, Object... params) {
		// Arguments are cast by position; a wrong type or too few entries is caught and logged,
		// and the result is always null.
		try {
			if (methodName.equals("init"))
				init((boolean) params[0], (Handler.Callback) params[1]);
			else if (methodName.equals("setTextLen"))
				setTextLen((int) params[0]);
			else if (methodName.equals("setTextInputType"))
				setTextInputType((int) params[0]);
			else if (methodName.equals("setInputConnection"))
				setInputConnection((InputConnection) params[0]);
			else if (methodName.equals("setIsEnableInput"))
				setIsEnableInput((boolean) params[0]);
			else if (methodName.equals("inputText"))
				inputText((String) params[0]);
			else if (methodName.equals("sendDownUpKeyEvents"))
				sendDownUpKeyEvents((int) params[0]);
			else
				Log.e(TAG, "setParams " + methodName + " is error");
		} catch (Exception e) {
			Log.e(TAG, "setParams " + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	public static void setTextInputType(int textInputType) {
		// Logs the previous value, because the field is assigned after this line.
		Log.d(TAG, "setTextInputType textInputType:" + InputTextManager.textInputType);
		InputTextManager.textInputType = textInputType;
	}

	public static void setTextLen(int textLen) {
		Log.d(TAG, "textLen:" + textLen);
		InputTextManager.textLen = textLen;
	}

}
