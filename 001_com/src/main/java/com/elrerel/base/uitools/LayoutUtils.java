package com.elrerel.base.uitools;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout by a 1920 px wide design: design sizes are divided by multiple.
 */
public class LayoutUtils {
	public static float multiple = 1.0f;

	public LayoutUtils(Context context) {
		multiple = 1920f / context.getResources().getDisplayMetrics().widthPixels;
	}

	// rect 为设计图上 {left, top, right, bottom}，相对容器 containerRect 的左上角
	public void setViewLayout(View view, int[] containerRect, int[] rect) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) ((rect[2] - rect[0]) / multiple), (int) ((rect[3] - rect[1]) / multiple));
		lp.leftMargin = (int) (rect[0] / multiple);
		lp.topMargin = (int) (rect[1] / multiple);
		view.setLayoutParams(lp);
	}
}
