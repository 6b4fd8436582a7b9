/*
 * LinearLayout that, while its flag is set, swallows every key event so that none reach its
 * children.
 */
package com.elrerel.remote.webview;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class KeyBlockLayout extends LinearLayout {

	private boolean keyBlocked = false;
	
	public KeyBlockLayout(Context context) {
		super(context);
	}
	
	public void setKeyBlocked(boolean keyBlocked)
	{
		this.keyBlocked = keyBlocked;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When blocked, this returns keyBlocked, which is true, marking the event as consumed
		// without dispatching it.
		if(!this.keyBlocked)
			return super.dispatchKeyEvent(event);
		else
			return this.keyBlocked;
	}


	
}
