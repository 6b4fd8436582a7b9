/*
 * Reports whether an Android key code is back, a D-pad key, enter, or a gamepad A/B/C/X/Y/Z
 * button.
 */
package com.elrerel.remote;

import android.view.KeyEvent;

public class KeyCodeChecker {
	
	public static boolean isSupportedKey(int keyCode) {
		// Starts true, and every listed case only breaks, so it stays true for them; any other
		// code, such as KEYCODE_MENU, falls to default and returns false.
		boolean isSupported=true;
		switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
        	case KeyEvent.KEYCODE_DPAD_DOWN:		
        	case KeyEvent.KEYCODE_DPAD_LEFT:			
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_BUTTON_A:
        	case KeyEvent.KEYCODE_BUTTON_B:
        	case KeyEvent.KEYCODE_BUTTON_C:
        	case KeyEvent.KEYCODE_BUTTON_X:
        	case KeyEvent.KEYCODE_BUTTON_Y:
        	case KeyEvent.KEYCODE_BUTTON_Z:
                break ;
            default :
                isSupported=false;
                break;
		}
		return isSupported;
	}
}
