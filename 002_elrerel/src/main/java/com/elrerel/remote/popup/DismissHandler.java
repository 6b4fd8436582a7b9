/*
 * Dismisses its KeyEventPopup when a message with what 0 arrives, as FadeRunnable sends after
 * fading; other what values, such as the fade steps, do nothing.
 */
package com.elrerel.remote.popup;

import android.os.Handler;
import android.os.Message;

class DismissHandler extends Handler {
    final KeyEventPopup popup;

    DismissHandler(KeyEventPopup popup) {
        this.popup = popup;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                popup.dismiss();
            default:
                break;
        }
    }
}
