/*
 * Background loop that posts ten fade steps to the popup's handler, 300 ms apart, then a what 0
 * message that dismisses the popup; arg1 falls from 255 (timer 3000) to 229 (2700) and down to 25
 * (300).
 */
package com.elrerel.remote.popup;

import android.os.Message;

class FadeRunnable implements Runnable {
    final KeyEventPopup popup;
    FadeRunnable(KeyEventPopup popup)
    {
        this.popup = popup;
    }
    public void run(){
        int ALPHA_TIME = 300;
        long timer = 3000;
        while(timer > 0){
            Message msg = popup.fadeHandler.obtainMessage();
            msg.what = 1;
            msg.arg1 = (int) (timer*255/3000);
            popup.fadeHandler.sendMessage(msg);
            timer -= ALPHA_TIME;
            try {
                // Sleeping blocks the calling thread, which is why KeyEventPopup runs this on a
                // new Thread rather than the UI thread.
                Thread.sleep(ALPHA_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        popup.fadeHandler.sendEmptyMessage(0);
    }
}
