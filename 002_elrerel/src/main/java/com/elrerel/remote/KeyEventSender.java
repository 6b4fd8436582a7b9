/*
 * Runnable that injects one prepared key event through Instrumentation's synchronous key send.
 */
package com.elrerel.remote;

import android.app.Instrumentation;
import android.view.KeyEvent;

final class KeyEventSender implements Runnable {
	final KeyEvent event;
    KeyEventSender (KeyEvent e){
        event = e;
    }

	public void run(){
        new Instrumentation().sendKeySync(event);
	}
}
