/*
 * Shows a short text message in a rounded dark box as a non-focusable popup over the activity's
 * first content child. createContainer builds the box and its TextView during construction.
 * setMessage and getMessage write and read that TextView, and showCentered places the popup. The
 * context must be an Activity, since both the anchor lookup and getActivity cast it.
 */
package com.elrerel.remote.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrerel.base.DeviceInfoUtils;

public class MessagePopup extends PopupWindow {
	private static final String TAG = MessagePopup.class.getName();

	private Context context = null;
	private LinearLayout container = null;
	private TextView messageView = null;
	private View anchorView = null;

	/**
	 * Both dimensions are WRAP_CONTENT, so the popup sizes itself to the message text.
	 */
	private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	// 水平偏移量
	private int offsetX = 0;
	// 垂直偏移量
	private int offsetY = 0;

	public MessagePopup(Context context) {
		super(context);

		this.context = context;
		View contentView = ((Activity) context)
				.findViewById(android.R.id.content);
		anchorView = ((ViewGroup) contentView).getChildAt(0);

		container = createContainer(context);
		setContentView(container);
		setFocusable(false);
	}

	private LinearLayout createContainer(Context context) {
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setWidth(layoutParams.width);
		setHeight(layoutParams.height);

		// Stroke and fill use the same colour, so the 5-pixel border does not show as a separate
		// edge.
		int strokeColor = Color.parseColor("#2E3135");// 边框颜色
		int fillColor = Color.parseColor("#2E3135");// 内部填充颜色
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(100);
		// 画边框
		gd.setStroke(5, strokeColor);

		LinearLayout container = new LinearLayout(context);
		container.setBackgroundDrawable(gd);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		messageView = new TextView(context);
		messageView.setTextSize(16f);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(10, 5, 10, 5);

		// A FILL_PARENT width lets the centred text span the container's full width.
		container.addView(
				messageView,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		return container;
	}

	public Activity getActivity() {
		return (Activity) context;
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public String getMessage() {
		return messageView.getText().toString();
	}

	/**
	 * Gravity.CENTER centres the popup, then moves it by offsetX and by a third of px[1] from
	 * DeviceInfoUtils.getScreenPx; for example, a px[1] of 1080 moves it 360 pixels down.
	 */
	public void showCentered() {
		int[] px = DeviceInfoUtils.getScreenPx(context);
		showAtLocation(anchorView, Gravity.CENTER, offsetX,
				px[1] / 3);
	}
}
