package com.elrerel.remote;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.elrerel.base.Logger;
import com.elrerel.base.Utils;
import com.elrerel.remote.content.RemoteContent;
import com.elrerel.remote.popup.MouseCursorPopup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
*实现键盘、鼠标注入功能
*/
public class InputInjector {

    private static final String TAG = InputInjector.class.getName();
    private static final ExecutorService eventSender = Executors.newSingleThreadExecutor();

    public static void injectKey(final Activity a, final int action,
            final int keyCode, final int deviceId, final int scanCode) {
		RemoteContent content=RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
		}

        // Down time and event time are both "now", with repeat and meta state at 0. The event is
        // still built and sent when content is null.
        long downEventTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        final KeyEvent keyEvent = new KeyEvent(downEventTime, eventTime,
                action, keyCode, 0, 0, deviceId, scanCode, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);

        // Instrumentation's sync send may not run on the main thread, so it goes to one sender
        // thread, which keeps the keys in the order they were sent.
        eventSender.execute(new KeyEventSender(keyEvent));

    }
	/*
	移动鼠标
	@param a 当前弹出类所在Activity
	@param pos 鼠标所在位置，格式：“x:y”
	*/
    public static void moveMouse(final Activity a, final String pos) {
		RemoteContent content=RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		int[] point = Utils.splitStringToint(pos, ":");
        MouseCursorPopup cursor=content.getCursor();
        cursor.setLastTouch(point[0], point[1]);
        // The event uses the cursor's position after the update, not the raw values from pos.
        point = cursor.getCursorPosition();
        dispatchPointerTouch(content.getActivity(), MotionEvent.ACTION_HOVER_ENTER, 0, point[0], point[1]);
    }
	/*
	发送触屏事件
	@param a 当前弹出类所在Activity
	@param action 动作
	@param buttons 按键值（鼠标时用）
	@param x,y 点击位置
	*/
    private static void dispatchPointerTouch(final Activity a,final int action,int buttons, int x, int y) {
        // Builds a one-pointer mouse-tool event. If a is the top activity, hover actions go to
        // dispatchGenericMotionEvent and the rest to dispatchTouchEvent. Otherwise the event is
        // injected through Instrumentation on a new thread.
        long downEventTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();

		float xf=x;
		float yf=y;

		// The arrays hold two slots, but pointerCount is 1, so only index 0 is read.
		PointerProperties[] pointers = new PointerProperties[2];
		PointerCoords[] pointerCoords = new PointerCoords[2];

		PointerProperties point = new PointerProperties();
		point.id = 0;
		point.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		pointers[0] = point;

		PointerCoords coords = new PointerCoords();
		coords.x = xf;
		coords.y = yf;
		coords.pressure = 1;
		coords.size = 1;
		pointerCoords[0] = coords;

		Logger.i(TAG,"__one PointTouch__"+xf+"___"+yf+"___");


		// Construct the event.
		MotionEvent event = MotionEvent.obtain(
				downEventTime,     // downTime
				eventTime, // eventTime
				action,     // action code
				1,              // pointerCount
				pointers,       // pointer[] properties
				pointerCoords,  // pointer[] coords
				0,              // metaState
				buttons,              // buttonState
				1,              // xPrecision
				1,              // yPrecision
				3,              // deviceId
				0,              // edgeFlags
				InputDevice.SOURCE_TOUCHSCREEN, // source
				0);             // flags

        if(a != null && Utils.isTopActivity(a,a.getClass().getName())){
			if(event.getAction()==MotionEvent.ACTION_HOVER_MOVE
				||event.getAction()==MotionEvent.ACTION_HOVER_ENTER
				||event.getAction()==MotionEvent.ACTION_HOVER_EXIT){
				a.dispatchGenericMotionEvent(event);
			}else{
				a.dispatchTouchEvent(event);
			}
        }else{
			// The sender gets its own copy, since this one is recycled below. It goes to the same
			// sender thread as the keys, so events arrive in the order they were sent.
			eventSender.execute(new PointerEventSender(MotionEvent.obtain(event)));
        }
		event.recycle();

	}
	/*
	鼠标悬停移动
	@param a 当前弹出类所在Activity
	@param pos 鼠标位置，格式：“dx:dy”
	*/
    public static void dragMouse(final Activity a, String pos) {
		RemoteContent content = RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		// Here pos is taken as an offset for the cursor, and the event goes to the position the
		// cursor ends up at.
		int[] point = Utils.splitStringToint(pos, ":");
        MouseCursorPopup cursor=content.getCursor();
        cursor.moveCursorScaled(point[0], point[1]);
        point = cursor.getCursorPosition();
        dispatchPointerTouch(content.getActivity(), MotionEvent.ACTION_HOVER_MOVE, 0, point[0], point[1]);
        
	}
	/*
	鼠标悬停退出
	@param a 当前弹出类所在Activity
	@param pos 鼠标位置，格式：“dx:dy”
	*/
    public static void releaseMouse(final Activity a, String pos) {
		RemoteContent content = RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		int[] point = Utils.splitStringToint(pos, ":");

		MouseCursorPopup cursor=content.getCursor();
        cursor.refreshCursor(point[0], point[1]);
		point = cursor.getCursorPosition();
        // Hover exit carries BUTTON_PRIMARY as its button state, unlike enter and move.
        dispatchPointerTouch(content.getActivity(), MotionEvent.ACTION_HOVER_EXIT, MotionEvent.BUTTON_PRIMARY, point[0], point[1]);
        
	}
	/*
	单击鼠标左键
	@param a 当前弹出类所在Activity
	@param pos 鼠标位置，格式：“dx:dy”
	*/
    public static void clickMouse(final Activity a, String pos) {
		RemoteContent content = RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		// pos is not read here. The press lands wherever the cursor is now.
		Activity activity = content.getActivity();
		MouseCursorPopup cursor=content.getCursor();
        cursor.showPressed();
		int[] point = cursor.getCursorPosition();
		//鼠标按键按下
        dispatchPointerTouch(activity, MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY, point[0], point[1]);
        
	}
	/*
	按住鼠标左键移动
	@param a 当前弹出类所在Activity
	@param pos 鼠标位置，格式：“dx:dy”
	*/
    public static void scrollMouse(final Activity a, final String pos) {
		RemoteContent content = RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		Activity activity=content.getActivity();
		int[] point = Utils.splitStringToint(pos, ":");
		MouseCursorPopup cursor=content.getCursor();
        // Moves by a fixed offset and sends ACTION_MOVE with the primary button held, continuing
        // the press from clickMouse.
        cursor.moveCursorFixed(point[0], point[1]);
        point = cursor.getCursorPosition();
        dispatchPointerTouch(activity, MotionEvent.ACTION_MOVE, MotionEvent.BUTTON_PRIMARY, point[0], point[1]);
        
	}
	/*
	释放鼠标左键
	@param a 当前弹出类所在Activity
	@param pos 鼠标位置，格式：“dx:dy”
	*/
    public static void wheelMouse(final Activity a, String pos){
		RemoteContent content = RemoteManager.getContent(a);
		if(content==null){
			Logger.e(TAG,"content is null");
			return;
		}
		Activity activity=content.getActivity();

		int[] point = Utils.splitStringToint(pos, ":");
		MouseCursorPopup cursor=content.getCursor();
        // Sends ACTION_UP with no buttons, ending the press that clickMouse started.
        cursor.showReleased(point[0], point[1]);
        point = cursor.getCursorPosition();
		//鼠标按键释放
        dispatchPointerTouch(activity, MotionEvent.ACTION_UP, 0, point[0], point[1]);

	}
}
