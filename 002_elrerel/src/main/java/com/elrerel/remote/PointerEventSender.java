/*
 * Runnable that holds one motion event and injects it through Instrumentation's synchronous
 * pointer send.
 */
package com.elrerel.remote;

import android.app.Instrumentation;
import android.view.MotionEvent;

final class PointerEventSender implements Runnable {
	final MotionEvent event;
    PointerEventSender (MotionEvent e){
        event = e;
    }
	public void run(){
        new Instrumentation().sendPointerSync(event);
	}
}
