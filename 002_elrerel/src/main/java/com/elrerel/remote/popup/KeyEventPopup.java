/*
 * Shows a transparent popup with a controller pad image over the activity's first content child,
 * and overlays one highlight image for the key just reported. showKeyEvent maps the key code
 * through selectImage to an asset path and an index into layoutRects. It then rebuilds the
 * overlay, shows the popup at a fixed scaled position and starts a FadeRunnable thread, whose
 * final message makes DismissHandler dismiss the popup. imagePath and imageIndex are state shared
 * by selectImage and showKeyEvent, and they keep their last values between calls. The context must
 * be an Activity.
 */
package com.elrerel.remote.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.elrerel.base.Logger;
import com.elrerel.base.Utils;
import com.elrerel.base.uitools.LayoutUtils;

public class KeyEventPopup extends PopupWindow {
	private static final String TAG = KeyEventPopup.class.getName();


    // Highlight rects, indexed by imageIndex
    private static final int[][] layoutRects = {
            // Container rect coordinate
            {490, 243, 0, 0},

            {194,   0, 296,   70},  //UP: 1
            {194, 174, 296,  243},  //DOWN: 2
            {123,  71, 193,  173},  //LEFT: 3
            {297,  71, 367,  173},  //RIGHT: 4

            {194,  75, 292,  169},  //OK: 5

            {0,  980, 1920, 1020},  //Invisible: 6

            {409, 143, 490,  224},  //A: 7
            {409,  40, 490,  121},  //B: 8
            {0, 143, 81, 224},      //X: 9
            {0, 40, 81, 121}        //Y: 10
    };

    private Context context = null;
	private View anchorView = null;

    private View keyLayout = null;

	/**
	 * Set by selectImage; an unknown key code leaves the previous key's values in place, so the
	 * last highlight is shown again.
	 */
	String imagePath = "";
	int imageIndex = 0;
	/**
	 * One runnable instance is shared; each showKeyEvent call wraps it in a new Thread, so several
	 * fade loops can post to fadeHandler at once and the first to finish dismisses the popup.
	 */
	Runnable fadeRunnable = new FadeRunnable(this);
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread
	 * constructing the popup, and the fade threads' messages are handled on that thread.
	 */
	Handler fadeHandler = new DismissHandler(this);
	
	public KeyEventPopup(Context context) {
		super(context);
		this.context = context; 
		
		// Casts context to Activity and anchors on the first child of the content frame;
		// showAtLocation later uses this view's window.
		View contentView  = ((Activity)context).findViewById(android.R.id.content);
		anchorView = ((ViewGroup)contentView).getChildAt(0);
		
		View view = createContentView(context);
		setContentView(view);
		
		setFocusable(false);
	}

	private View createContentView(Context context){
		LayoutUtils mLayout = new LayoutUtils(context);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The 490 x 243 size equals the container rect in layoutRects[0], divided by
		// LayoutUtils.multiple.
		setWidth((int) (490f/LayoutUtils.multiple));
		setHeight((int) (243f/LayoutUtils.multiple));
		
		keyLayout = new RelativeLayout(context);
		
		Bitmap bitmap = Utils.getImageFromAssetsFile(context,"keyevent/bg_caokong.png");
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		keyLayout.setBackgroundDrawable(drawable);
		
		return keyLayout;
	}

    private void selectImage(int keyCode) {
        // maps the remote key code to its highlight image and rect index
        switch (keyCode) {
            // Key codes and rect indexes differ in order: code 4 gives down (index 2), code 2
            // gives left (3) and code 3 gives right (4).
            case 1:
                imagePath = "keyevent/bg_up.png";
                imageIndex = 1;
                break;
            case 4:
                imagePath = "keyevent/bg_down.png";
                imageIndex = 2;
                break;
            case 2:
                imagePath = "keyevent/bg_left.png";
                imageIndex = 3;
                break;
            case 3:
                imagePath = "keyevent/bg_right.png";
                imageIndex = 4;
                break;
            case 5:
                imagePath = "keyevent/bg_OK.png";
                imageIndex = 5;
                break;
            case 6:
                // invisible tooltip
                imagePath = "";
                // The empty path makes showKeyEvent log an error and skip showing, so the rect at
                // index 6 is never applied there.
                imageIndex = 6;
                break;
            case 11:
                imagePath = "keyevent/bg_A.png";
                imageIndex = 7;
                break;
            case 12:
                imagePath = "keyevent/bg_B.png";
                imageIndex = 8;
                break;
            case 13:
                imagePath = "keyevent/bg_X.png";
                imageIndex = 9;
                break;
            case 14:
                imagePath = "keyevent/bg_Y.png";
                imageIndex = 10;
                break;
            default:
                break;
        }
	}
	
	/* if you want show keycode for keyboard,please call function is below */
	public void showKeyEvent(int action, int keycode)
	{
		Logger.d(TAG, "action :" + action + " keycode :" + keycode);	
		// Only action 0 redraws and shows the popup; any other action just starts another fade
		// thread, which ends by dismissing the popup.
		if(action == 0)
		{              
            selectImage(keycode);

			// Fails for key code 6, and for any call made before a known key code has been seen,
			// since imagePath starts empty.
			if(imagePath != null && !imagePath.equals("") && imageIndex > 0) {
				Logger.d(TAG, "bitmapPath :" + imagePath);

				((RelativeLayout)keyLayout).removeAllViews();
				Bitmap bitmap = Utils.getImageFromAssetsFile(context,imagePath);
				ImageView iv = new ImageView(context);
				iv.setImageBitmap(bitmap);
				((RelativeLayout)keyLayout).addView(iv);
				LayoutUtils mLayout = new LayoutUtils(context);
				// Passes the container rect and the key's rect; for example, key code 5 uses {194,
				// 75, 292, 169} inside {490, 243, 0, 0}.
				mLayout.setViewLayout(iv, layoutRects[0], layoutRects[imageIndex]);
		
				// Fades the whole key layout from opacity 1 to 0.1.
				final AlphaAnimation animation = new AlphaAnimation(1, 0.1f);
				keyLayout.setAnimation(animation);
				animation.start();
				
				// Both offsets are scaled in the same way as the size, giving 715 and 837 when
				// multiple is 1.
				showAtLocation(anchorView, Gravity.NO_GRAVITY, (int) (715f/LayoutUtils.multiple), (int) (837f/LayoutUtils.multiple));

				new Thread(fadeRunnable).start();
			} else {
				Logger.e(TAG, "bitmapPath is error");
			}		   		
		} else {
			new Thread(fadeRunnable).start();
		}
	}
}
