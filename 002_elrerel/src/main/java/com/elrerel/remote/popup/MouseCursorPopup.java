/*
 * Draws a mouse cursor image in a non-focusable, unclipped popup and moves it over the activity's
 * first content child in response to touch positions. The constructor loads the normal and pressed
 * bitmaps and builds the view, then reads the screen size to centre the cursor and pick a move
 * multiplier. moveCursorScaled and moveCursorFixed turn the change between successive touch points
 * into a cursor move, relying on lastTouchX and lastTouchY, which setLastTouch should seed at the
 * start of a gesture. Every position change goes through setCursorPosition, while showPressed and
 * showReleased swap the bitmap.
 */
package com.elrerel.remote.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elrerel.base.Logger;
import com.elrerel.base.Utils;

/**
 * 类名：MouseCursorPopup<br>
 * 功能：鼠标移动<br>
 */
public class MouseCursorPopup extends PopupWindow {
	private static final String TAG = MouseCursorPopup.class.getName();

	/**
	 * These are static, so each constructor's initScreenMetrics changes them for every instance;
	 * screens wider than 4096 keep whatever values were set before.
	 */
	private static int moveScale = 3;
	private static int cursorSize = 60;

	private Context context = null;

	private View anchorView = null;

	/**
	 * Built at field initialisation, before initScreenMetrics runs, so the popup size uses the
	 * cursorSize current at that moment (60 for the first instance) rather than the value picked
	 * for this screen.
	 */
	private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			cursorSize, cursorSize);

	private Bitmap normalBitmap = null;
	private Bitmap pressedBitmap = null;

	private ImageView cursorView = null;

	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * These start at the screen centre, for example 960, 540 on a 1920 x 1080 display.
	 */
	private int cursorX = 0;
	private int cursorY = 0;

	private int lastTouchX = 0;
	private int lastTouchY = 0;

    /*
     * 摘要 构造函数<br>
     * 
     * 参数 context<br>
     */
	public MouseCursorPopup(Context context) {
		super(context);
		this.context = context;
		View contentView = ((Activity) context)
				.findViewById(android.R.id.content);
		this.anchorView = ((ViewGroup) contentView).getChildAt(0);

		normalBitmap = Utils.getImageFromAssetsFile(context,
				"mouse/mouse_normal.png");
		pressedBitmap = Utils.getImageFromAssetsFile(context,
				"mouse/mouse_pressed.png");

		View view = createCursorView(context);
		setContentView(view);
		setFocusable(false);
		// Lets the popup extend past the window edges when the cursor is near the screen border.
		setClippingEnabled(false);

		// Runs after createCursorView, so the ImageView also uses the cursorSize value from before
		// this call.
		initScreenMetrics(context);
	}

	/*
	 * 摘要 初始化参数<br>
	 * 
	 * 参数 context<br>
	 * 
	 * 返回值 null<br>
	 */
	private void initScreenMetrics(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		cursorX = (displayMetrics.widthPixels) / 2;
		cursorY = (displayMetrics.heightPixels) / 2;

		// For example, a 1920-pixel-wide screen falls in the second band, giving moveScale 5 and
		// cursorSize 120.
		if (screenWidth <= 1280) {
			moveScale = 3;
			cursorSize = 80;
		} else if (screenWidth > 1280 && screenWidth <= 2048) {
			moveScale = 5;
			cursorSize = 120;
		} else if (screenWidth > 2048 && screenWidth <= 3072) {
			moveScale = 8;
			cursorSize = 180;
		} else if (screenWidth > 3072 && screenWidth <= 4096) {
			moveScale = 10;
			cursorSize = 240;
		}
	}

    /*
     * 摘要 创建视图<br>
     * 
     * 参数 context<br>
     * 
     * 返回值 光标视图<br>
     */
	private View createCursorView(Context context) {
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setWidth(layoutParams.width);
		setHeight(layoutParams.height);

		LinearLayout container = new LinearLayout(context);
		cursorView = new ImageView(context);
		cursorView.setImageBitmap(normalBitmap);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				cursorSize, cursorSize);
		container.addView(cursorView, layoutParams);
		return container;
	}

    /**
     * 设置鼠标光标位置
     *
     * @param x
     *            光标X轴坐标
     * @param y
     *            光标Y轴坐标
     */
	public void setCursorPosition(int x, int y) {
		cursorX = x;
		cursorY = y;
		// Moves the popup only if it is already showing, since PopupWindow.update does nothing
		// otherwise; showCursor or showCursorAt must be called first.
		update(cursorX, cursorY, layoutParams.width, layoutParams.height);
	}

    /**
     * 获取光标当前位置
     *
     * @return 返回一个长度为2的int数组,里面包含当前光标的位置. int[0] 为x轴坐标,int[1]为Y轴坐标
     */
	public int[] getCursorPosition() {
		// A new array is built on each call.
		int point[] = new int[2];
		point[0] = cursorX;
		point[1] = cursorY;
		return point;
	}

    /*
	 * 摘要 显示鼠标<br>
	 * 
	 * 参数 空<br>
	 * 
	 * 返回值 null<br>
	 */
	public void showCursor() {
		showAtLocation(anchorView, Gravity.NO_GRAVITY, cursorX, cursorY);
	}

	/**
	 * 显示鼠标<br>
	 * 
	 * @param x
	 *            光标X轴坐标
	 * @param y
	 *            光标Y轴坐标
	 * 
	 */
	public void showCursorAt(int x, int y) {
		cursorX = x;
		cursorY = y;
		showAtLocation(anchorView, Gravity.NO_GRAVITY, cursorX, cursorY);
	}

    /*
     * 摘要 显示点击鼠标<br>
     * 
     * 参数 空<br>
     * 
     * 返回值 null<br>
     */
	public void showPressed() {
		Logger.i(TAG, "clickDown");
		cursorView.setImageBitmap(pressedBitmap);
		// The no-argument update re-lays out the popup so the new bitmap is shown.
		update();
	}

	/**
	 * 设置上次触摸点的坐标
	 * <p>
	 * DEC: 必须调用这个函数，如果逻辑需要计算点击移动
	 * 
	 * @param x
	 *            x轴坐标
	 * @param y
	 *            y轴坐标
	 */
	public void setLastTouch(int x, int y) {
		lastTouchX = x;
		lastTouchY = y;
	}

	/**
	 * 屏幕触摸移动鼠标
	 */
	public void moveCursorScaled(int x, int y) {
		// 下一次移动时的mCurrent x point
		int mPointX = 0;

		// 下一次移动时的mCurrent y point
		int mPointY = 0;

		// 激活点的宽
		int mwidth = 0;

		// 激活点的长
		int mheight = 0;

		// 相邻两次点击事件地X偏移
		int lenX = x - lastTouchX;

		// 相邻两次点击事件地Y偏移
		int lenY = y - lastTouchY;

		Logger.i(TAG, "lenX:" + lenX + " and lenY:" + lenY);

		// 保存最近一次的点击位置
		lastTouchX = x;
		lastTouchY = y;

		// 位置坐标用偏移值去计算
		mPointX = cursorX + lenX * moveScale;
		// From cursor 960, 540 with a last touch of 100, 100 and a new touch of 110, 95 at scale
		// 5, the new point is 1010, 515; a result past the edge, such as 1950 on a 1920 screen, is
		// set 10 pixels inside, to 1910, and a negative one becomes 0.
		if (mPointX < 0)
			mPointX = 0;
		else if (mPointX >= screenWidth)
			mPointX = screenWidth - 10;

		mPointY = cursorY + lenY * moveScale;
		if (mPointY < 0)
			mPointY = 0;
		else if (mPointY >= screenHeight)
			mPointY = screenHeight - 10;
		Logger.i(TAG, "mPointX:" + mPointX + " and mPointX:" + mPointY);

		// mwidth and mheight are only logged; the popup keeps its fixed size.
		mwidth = (cursorSize) < (screenWidth - mPointX) ? (cursorSize)
				: (screenWidth - mPointX);
		mheight = (cursorSize) < (screenHeight - mPointY) ? (cursorSize)
				: (screenHeight - mPointY);
		Logger.i(TAG, "mwidth:" + mwidth + " and mheight:" + mheight);

		setCursorPosition(mPointX, mPointY);
	}
	
	/**
	 * 按当前位置刷新鼠标
	 */
	public void refreshCursor(int x, int y) {
		// Ignores x and y and reapplies the stored position.
		setCursorPosition(cursorX, cursorY);
	}

	/**
	 * 屏幕点击移动鼠标
	 */
	public void moveCursorFixed(int x, int y) {
		// 下一次移动时的mCurrent x point
		int mPointX = 0;

		// 下一次移动时的mCurrent y point
		int mPointY = 0;

		// 激活点的宽
		int mwidth = 0;

		// 激活点的长
		int mheight = 0;

		// 相邻两次点击事件地X偏移
		int lenX = x - lastTouchX;

		// 相邻两次点击事件地Y偏移
		int lenY = y - lastTouchY;

		Logger.i(TAG, "clickMove");
		Logger.i(TAG, "lenX:" + lenX + " and lenY:" + lenY);

		// 保存最近一次的点击位置
		lastTouchX = x;
		lastTouchY = y;

		// 设置固定的偏移
		int move = 5;

		// 位置坐标用偏移值去计算
		mPointX = cursorX + lenX * move;
		// Same as moveCursorScaled except that the multiplier is always 5 whatever the screen
		// width, so a touch delta of (-4, 2) moves the cursor by (-20, 10).
		if (mPointX < 0)
			mPointX = 0;
		else if (mPointX >= screenWidth)
			mPointX = screenWidth - 10;

		mPointY = cursorY + lenY * move;
		if (mPointY < 0)
			mPointY = 0;
		else if (mPointY >= screenHeight)
			mPointY = screenHeight - 10;
		Logger.i(TAG, "mPointX:" + mPointX + " and mPointX:" + mPointY);

		// As in moveCursorScaled, these values are only logged.
		mwidth = (cursorSize) < (screenWidth - mPointX) ? (cursorSize)
				: (screenWidth - mPointX);
		mheight = (cursorSize) < (screenHeight - mPointY) ? (cursorSize)
				: (screenHeight - mPointY);
		Logger.i(TAG, "mwidth:" + mwidth + " and mheight:" + mheight);

		setCursorPosition(mPointX, mPointY);
	}

    /*
     * 摘要 释放鼠标动作<br>
     * 
     * 返回值 null<br>
     */
	public void showReleased(int x, int y) {
		Logger.i(TAG, "clickUp");

		// x and y are ignored; restoring the normal bitmap and calling setCursorPosition redraws
		// the cursor where it was.
		cursorView.setImageBitmap(normalBitmap);
		setCursorPosition(cursorX, cursorY);
	}
}
