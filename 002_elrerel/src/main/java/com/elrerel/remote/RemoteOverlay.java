/*
 * Puts an Activity's content inside a KeyBlockLayout and turns remote keys into mouse actions
 * while mouseMode is on. showLayout or showView creates that overlay and makes it the content
 * view. notifyStateChanged passes each mode change to the overlay and the web view client,
 * skipping whichever is null. handleKeyEvent first brings mouseMode in line with whether the
 * cursor popup is showing. It then handles MENU, center/enter, the arrows and BACK through
 * numbered RemoteManager.sendMouseEvent types.
 */
package com.elrerel.remote;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.base.DeviceInfoUtils;
import com.elrerel.base.Logger;
import com.elrerel.remote.content.RemoteContent;
import com.elrerel.remote.webview.KeyAwareWebViewClient;
import com.elrerel.remote.webview.KeyBlockLayout;

/*
*实现遥控覆盖窗口
*/
public class RemoteOverlay {

    private static final String TAG = RemoteOverlay.class.getName();
    private KeyBlockLayout overlay = null;
    /**
     * Arrow presses since the last arrow release or mode resync; it sets the step length, so
     * holding an arrow speeds the cursor up.
     */
    private int pressCount = 0;
    private boolean mouseMode = false;
    /**
     * Last cursor step sent; each arrow press sets one axis and zeroes the other.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private KeyAwareWebViewClient webViewClient = null;

    //加载layout布局遥控窗口
    protected void showLayout(Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);

        overlay = new KeyBlockLayout(context);
        overlay.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((Activity) context).setContentView(overlay);
    }
    //加载view布局严控窗口
    protected void showView(Context context, View view) {
		overlay = new KeyBlockLayout(context);
		DeviceInfoUtils.getScreenPx(context);
		// The activity may have added the view to its content already; it moves into the overlay.
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);

		overlay.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((Activity) context).setContentView(overlay);
	}
    protected void setMouseMode(boolean mode) {
        mouseMode = mode;
    }

    protected boolean isMouseMode() {
        return mouseMode;
    }

    protected boolean handleKeyEvent(Activity a, KeyEvent event) {
        int keyCode = event.getKeyCode();
		Logger.e(TAG,"keyCode: " + keyCode);
		RemoteContent content=RemoteManager.getContent(a);
		//判断键盘指针状态
		if(content!=null){
			boolean isShowing=content.getCursor().isShowing();
			if (isShowing && !mouseMode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					pressCount = 0;
					setMouseMode(true);
					notifyStateChanged(true);
				}
			} else if (!isShowing && mouseMode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					pressCount = 0;
					setMouseMode(false);
					notifyStateChanged(false);
				}
			}
		}
		//MENU键
		if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_MENU) {
            // MENU flips the mode and shows or hides the cursor to match, but it returns false, so
            // the key is not consumed.
            mouseMode = !mouseMode;
            notifyStateChanged(mouseMode);
			if(mouseMode){
				RemoteManager.showMouse(a);
			}else{
				RemoteManager.dismissMouse(a);
			}
        }
        //点击事件
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A press in mouse mode unblocks keys, then sends type 0 with no position; the
                // release sends type 2 with "0:0" and blocks keys again.
                if (mouseMode) {
                    notifyStateChanged(false);
                    RemoteManager.sendMouseEvent(a, 0, null);

                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mouseMode) {
                    RemoteManager.sendMouseEvent(a, 2, "0:0");
                    notifyStateChanged(true);

                    return true;
                }
            }
        } else if (keyCode >= KeyEvent.KEYCODE_DPAD_UP
                && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The range test covers exactly the four D-pad arrows, because KEYCODE_DPAD_UP through
            // KEYCODE_DPAD_RIGHT are 19 to 22.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(mouseMode){
                    // The flag is cleared on each arrow press and set again only when HTML drives
                    // the pointer; in that case the press is consumed and no native move is sent.
                    RemoteManager.enableSendMsgToJs = false;
					//html画面时交给后台处理
					if(RemoteManager.isHtmlControlMousePoint){
						RemoteManager.enableSendMsgToJs=true;
						return true;
					}

                    RemoteManager.sendMouseEvent(a, 3, "0:0");
                    
                    // The step is pressCount*2+10 along the arrow's axis, negative for left and
                    // up. Holding right sends "10:0", then "12:0", then "14:0" as type 4, each
                    // after a type 3.
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        offsetX = 0 - (pressCount * 2 + 10);
                        offsetY = 0;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        offsetX = 0 + pressCount * 2 + 10;
                        offsetY = 0;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        offsetX = 0;
                        offsetY = 0 - (pressCount * 2 + 10);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        offsetX = 0;
                        offsetY = 0 + pressCount * 2 + 10;
                        break;
                    }
                    //move mouse
                    String pos=offsetX + ":" + offsetY;
                    RemoteManager.sendMouseEvent(a, 4, pos);

                    pressCount++;
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mouseMode) {
                    // Release restarts the acceleration and sends type 5.
                    pressCount = 0;
                    RemoteManager.sendMouseEvent(a, 5, "0:0");
                    
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK down leaves mouse mode and unblocks keys; because BACK is never consumed, it
            // goes on to normal handling. Its up restores mouse mode if the cursor is still
            // showing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mouseMode) {
                    setMouseMode(false);
                    notifyStateChanged(false);
                }
			}else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (content != null && content.getCursor().isShowing()) {
					setMouseMode(true);
					notifyStateChanged(true);
                }
            }
        }
        // Any key whose branch ran with mouse mode off ends here unconsumed.
        return false;
    }

    protected void notifyStateChanged(boolean mode) {
        if (webViewClient != null)
            webViewClient.setOverrideKeyEvents(mode);
        if (overlay != null)
            overlay.setKeyBlocked(mode);
    }

}
