/*
 * Handles messages from the socket module, since ModulesManager passes it to the socket and input
 * method init calls, and routes each by msg.what. Messages go to the remote, socket or input
 * method classes via reflection, to the webview through ModulesManager.javascriptExecute, or to
 * the activity's Handler. The handler and activity are static, so a new instance replaces the
 * handler for all instances, and setActivity must run before the connect and remote-key messages
 * need an activity. handleMessage always returns false, so Android's Handler still runs its own
 * handleMessage after this callback.
 */
package com.elrerel.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.elrerel.base.Logger;
import com.elrerel.base.ReflectUtil;

import org.json.JSONArray;

public class SocketHandlerCallback implements Handler.Callback {

	public static final int COMMAND_BROADCAST = 0x00;
	public static final int COMMAND_CONNECT_TV = 0x01;
	public static final int COMMAND_PULSE_DATA = 0x02;
	public static final int COMMAND_REMOTE_DATA = 0x03;
	public static final int COMMAND_USER_DATA = 0x04;
	public static final int COMMAND_GAME_DATA = 0x05;
	public static final int COMMAND_SEND_INPUT_TEXT_TYPE = 0x06;
	public static final int COMMAND_TEXT_DATA = 0x07;
	public static final int COMMAND_CUSTOM_DATA = 0x08;
	public static final int COMMAND_REMOTE_MODEL = 0x0B;
	public static final int COMMAND_REMOTE_KEY = 0x0C;
	/**
	 * Resolves to 13, and COMMAND_REMOTE_TOUCH_SCREEN below to 14.
	 */
	public static final int COMMAND_REMOTE_HANDLES = COMMAND_REMOTE_KEY + 1;
	public static final int COMMAND_REMOTE_TOUCH_SCREEN = COMMAND_REMOTE_KEY + 2;

	// 设备ID
	public static final int DEVICEID_REMOTE = 1;
	/**
	 * Resolves to 11; key codes above KEY_VALUE_REMOTE_BACK are sent with this device id and the
	 * rest with 1.
	 */
	public static final int DEVICEID_HANDLES = DEVICEID_REMOTE + 10;

	// 遥控器类型
	public static final int REMOTE_MODEL_KEY = DEVICEID_REMOTE - 1;
	/**
	 * The remote models resolve to 0 for key, 1 for handles and 2 for touch screen, matching the
	 * int carried by COMMAND_REMOTE_MODEL.
	 */
	public static final int REMOTE_MODEL_HANDLES = DEVICEID_REMOTE - 1 + 1;
	public static final int REMOTE_MODEL_TOUCH_SCREEN = DEVICEID_REMOTE - 1 + 2;

	// 设备操作
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_MOVE = 1;
	/**
	 * Incoming up is 2 here, while KeyEvent.ACTION_UP is 1; the key branch converts before
	 * sending.
	 */
	public static final int ACTION_UP = 2;

	// 遥控器按键值
	public static final int KEY_VALUE_REMOTE_BACK = 6;
	private static final String TAG = SocketHandlerCallback.class.getName();
	private static Handler mHandler = null;
	private static Activity mAct = null;

	public SocketHandlerCallback(Handler handler) {
		mHandler = handler;
	}

	public void setActivity(Activity act) {
		if (act == null) {
			Log.e(TAG, "setActivity mAct is null");
		}
		mAct = act;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case COMMAND_CONNECT_TV:
			Bundle dataBundle = (Bundle) msg.obj;
			// A Bundle without a port gets the default -1, and the message is dropped.
			int localPort = dataBundle.getInt("port", -1);
			if (localPort == -1) {
				Log.e(TAG, "localPort is -1");
				break;
			}
			boolean connect = dataBundle.getBoolean("connect", false);
			String clientIpAdd = dataBundle.getString("clientIpAdd");
			if (mAct == null) {
				Log.e(TAG, "mAct is null");
			}
			else {
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_REMOTE, "setIsConnect", mAct, connect);
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_SOCKET, "setIsConnect", mAct, connect,
					localPort, clientIpAdd);
			// The webview receives [1 or 0 for connected, port, client IP] under the
			// "connectStatus" route.
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(connect ? 1 : 0);
			jsonArray.put(localPort);
			jsonArray.put(clientIpAdd);
			sendMsgToWeb("connectStatus", jsonArray);
			}
			break;
		case COMMAND_GAME_DATA:
			// Sends a copy because the Looper recycles the original message once this callback
			// returns.
			mHandler.sendMessage(Message.obtain(msg));
			break;
		case COMMAND_SEND_INPUT_TEXT_TYPE:
			// 转发数据给客户端
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_SOCKET, "sendData2Client",
					new Object[] { (byte[]) msg.obj });
			break;
		case COMMAND_TEXT_DATA:
			// arg1 selects the operation. A value of 0 types the String in obj, 1 sends delete or
			// enter by arg2, and 2 sets input enabled by arg2. Other values are ignored.
			if (msg.arg1 == 0) {
				String inputStr = (String) msg.obj;
				ReflectUtil.invoke(
						ModulesManager.DEX_LOADER_REMOTE,
						ModulesManager.CLASS_INPUT_METHOD, "inputText",
						inputStr);
			} else if (msg.arg1 == 1) {
				if (msg.arg2 == 0) {
					ReflectUtil.invoke(
							ModulesManager.DEX_LOADER_REMOTE,
							ModulesManager.CLASS_INPUT_METHOD,
							"sendDownUpKeyEvents", KeyEvent.KEYCODE_DEL);
				} else if (msg.arg2 == 1) {
					ReflectUtil.invoke(
							ModulesManager.DEX_LOADER_REMOTE,
							ModulesManager.CLASS_INPUT_METHOD,
							"sendDownUpKeyEvents", KeyEvent.KEYCODE_ENTER);
					// Enter finishes text entry, so input is disabled right after the key is sent.
					ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
							ModulesManager.CLASS_INPUT_METHOD,
							"setIsEnableInput", false);
				} else {
					Logger.e(TAG, "sendDownUpKeyEvents value is not 1 or 0");
				}
			} else if (msg.arg1 == 2) {
				if (msg.arg2 == 0) {
					ReflectUtil.invoke(
							ModulesManager.DEX_LOADER_REMOTE,
							ModulesManager.CLASS_INPUT_METHOD,
							"setIsEnableInput", false);
				} else if (msg.arg2 == 1) {
					ReflectUtil.invoke(
							ModulesManager.DEX_LOADER_REMOTE,
							ModulesManager.CLASS_INPUT_METHOD,
							"setIsEnableInput", true);
				} else {
					Logger.e(TAG, "setIsEnableInput value is not 1 or 0");
				}
			}
			break;
		case COMMAND_CUSTOM_DATA:
			sendMsgToWeb("protocolData", msg.obj);
			break;
		case COMMAND_REMOTE_MODEL:
			// obj must be an Integer; a null or other type throws here.
			int model = (Integer) msg.obj;
			if (model == REMOTE_MODEL_TOUCH_SCREEN) {
				// 触屏模式
				ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
						ModulesManager.CLASS_REMOTE, "showMouse", mAct);
			} else if (model == REMOTE_MODEL_KEY
					|| model == REMOTE_MODEL_HANDLES) {
				// 按键模式 手柄模式
				ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
						ModulesManager.CLASS_REMOTE, "dismissMouse", mAct);
			} else {
				Logger.e(TAG, "model is not in enum");
			}
			break;
		case COMMAND_REMOTE_HANDLES:
		case COMMAND_REMOTE_KEY:
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_REMOTE, "setMouseModel", mAct, false);
			int action = 0;
			// Maps the remote's key value in arg2 to key codes; entries of -1 are skipped.
			int[] keyArray = (int[]) ReflectUtil.invoke(
					ModulesManager.DEX_LOADER_REMOTE, ModulesManager.CLASS_REMOTE,
					"getKeyCode", new Object[] { msg.arg2 });
			int deviceId = 0;
			if (msg.arg1 == ACTION_DOWN) {
				action = ACTION_DOWN;
				for (int i = 0; i < keyArray.length; i++) {
					if (keyArray[i] != -1) {
						// For example, key code 4 goes out with device id 1 and key code 7 with
						// 11.
						deviceId = keyArray[i] > KEY_VALUE_REMOTE_BACK ? DEVICEID_HANDLES
								: DEVICEID_REMOTE;
						ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
								ModulesManager.CLASS_REMOTE, "sendKeyEvent", mAct,
								action, keyArray[i], deviceId,
								(Integer) msg.obj);
					}
				}
			} else if (msg.arg1 == ACTION_UP) {
				// The up loop reads only indexes 1 then 0, so keyArray needs at least two entries
				// and keys are released in reverse order of the down loop.
				action = KeyEvent.ACTION_UP;
				// 抬起时按相反顺序发送
				for (int i = 1; i > -1; i--) {
					if (keyArray[i] != -1) {
						deviceId = keyArray[i] > KEY_VALUE_REMOTE_BACK ? DEVICEID_HANDLES
								: DEVICEID_REMOTE;
						ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
								ModulesManager.CLASS_REMOTE, "sendKeyEvent", mAct,
								action, keyArray[i], deviceId,
								(Integer) msg.obj);
					}
				}
			} else {
				Logger.e(TAG, "action is not in enum");
			}
			// Runs for every key message; on an unknown arg1, action stays 0 and this still
			// receives it.
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_REMOTE, "controlKeyEvent", mAct, action,
					msg.arg2);
			break;
		case COMMAND_REMOTE_TOUCH_SCREEN:
			// 更改接收 webview鼠标发送过来的action和x,y坐标
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_REMOTE, "setMouseModel", mAct, false);
			ReflectUtil.invoke(ModulesManager.DEX_LOADER_REMOTE,
					ModulesManager.CLASS_REMOTE, "sendMouseEvent", mAct,
					msg.arg1, msg.obj);
			break;
		}
		// Returning false leaves the message for the Handler's own handleMessage as well.
		return false;
	}

	/**
	 * 封装发送消息给webview的接口
	 * 
	 * @param tag
	 *            路由
	 * @param data
	 *            发送给webview的数据
	 */
	private void sendMsgToWeb(String tag, Object data) {
		// Empty strings fill the first two slots, so the route sits at index 2 and the data at
		// index 3.
		JSONArray jsonArray = new JSONArray();
		jsonArray.put("");
		jsonArray.put("");
		jsonArray.put(tag);
		jsonArray.put(data);
		Log.d(TAG, "jsonArray " + jsonArray.toString());
		ModulesManager.javascriptExecute(jsonArray, 2);
	}
}
