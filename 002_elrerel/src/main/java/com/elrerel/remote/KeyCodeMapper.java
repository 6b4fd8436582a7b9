/*
 * Turns a numbered remote key into at most two Android key codes: 1 to 6 give one D-pad or back
 * key, 7 to 10 give diagonals as two D-pad keys, and 11 to 14 give gamepad A, B, X or Y.
 */
package com.elrerel.remote;

import android.view.KeyEvent;

public class KeyCodeMapper {
	
	/** 将遥控按键值映射为一个或两个Android按键值，未使用的位置为-1 */
	public static int[] mapKeyCodes(int keyCode){
    	// Both slots start at -1, so a one-key code leaves slot 1 at -1 and any code outside 1 to
    	// 14, such as 0, returns {-1,-1}.
    	int []maps = new int[]{-1,-1};
        switch ( keyCode ){
            case 1:
                maps[0] = KeyEvent.KEYCODE_DPAD_UP;
                break ;
            case 2:
                maps[0] = KeyEvent.KEYCODE_DPAD_LEFT;
                break ;
            case 3:
                maps[0] = KeyEvent.KEYCODE_DPAD_RIGHT;
                break ;
            case 4:
                maps[0] = KeyEvent.KEYCODE_DPAD_DOWN;
                break ;
            case 5:
                maps[0] = KeyEvent.KEYCODE_DPAD_CENTER;
                break ;
            case 6 :
                maps[0] = KeyEvent.KEYCODE_BACK;
                break ;
            case 7 :
                maps[0] = KeyEvent.KEYCODE_DPAD_UP;
                maps[1] = KeyEvent.KEYCODE_DPAD_LEFT;
                break ;
            case 8 :
                maps[0] = KeyEvent.KEYCODE_DPAD_LEFT;
                maps[1] = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            // Each diagonal pairs two arrows in a fixed order; for example, 9 yields
            // {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT}.
            case 9 :
                maps[0] = KeyEvent.KEYCODE_DPAD_DOWN;
                maps[1] = KeyEvent.KEYCODE_DPAD_RIGHT;
                break ;
            case 10 :
                maps[0] = KeyEvent.KEYCODE_DPAD_RIGHT;
                maps[1] = KeyEvent.KEYCODE_DPAD_UP;
                break ;
            case 11 :
                maps[0] = KeyEvent.KEYCODE_BUTTON_A;
                break ;
            case 12 :
                maps[0] = KeyEvent.KEYCODE_BUTTON_B;
                break ;
            case 13 :
                maps[0] = KeyEvent.KEYCODE_BUTTON_X;
                break ;
            case 14 :
                maps[0] = KeyEvent.KEYCODE_BUTTON_Y;
            default :
                break;
        }
        return maps;
    }
}
