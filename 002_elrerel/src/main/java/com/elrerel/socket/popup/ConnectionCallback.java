/*
 * Shows a popup over the hosting activity with a QR bitmap and two white hint lines on a
 * translucent black background. updateQr switches the popup between three display states: 0
 * collapses it to 1x1 at offset 0,0; 1 shows it at 150x150 with offsets equal to the screen size;
 * 2 makes it full screen, focusable and dismissed by a click. sizeParams holds the current width
 * and height, and setOffset, resize and buildContent all read or write it. The constructor must
 * get an Activity, because it finds the anchor view and the QR bitmap is fetched through that
 * Activity.
 */
package com.elrerel.socket.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrerel.base.DeviceInfoUtils;
import com.elrerel.base.Logger;
import com.elrerel.base.uitools.LayoutUtils;
import com.elrerel.socket.SocketManager;
import com.elrerel.socket.state.ConnectionInfo;

import java.util.Map;

public class ConnectionCallback extends PopupWindow
{
    private static final String TAG = ConnectionCallback.class.getName();
    
    private Context context = null;
    private LinearLayout contentLayout = null;
    private LinearLayout innerLayout = null;
    private ImageView qrImage = null;
    private TextView hintView = null;
    private LayoutUtils layoutUtils = null;
    /**
     * Starts at 1x1 so the popup takes up almost no space until a state change resizes it;
     * setOffset reuses these values so that moving the window does not change its size.
     */
    private ViewGroup.LayoutParams sizeParams = new ViewGroup.LayoutParams(1, 1);
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Last state applied by updateQr (0, 1 or 2), written only there.
     */
    private int state = 0;
    
    /**
     * First child of the activity's content view, passed to showAtLocation as the parent token.
     */
    private View anchorView;
    
    public ConnectionCallback(Context context)
    {
        super(context);
        this.context = context;
        // Throws ClassCastException if the context is not an Activity.
        ViewGroup group = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        anchorView = group.getChildAt(0);
        layoutUtils = new LayoutUtils(context);
        // buildContent also sets the popup's background and initial 1x1 size, and it fills
        // innerLayout, qrImage and hintView, which updateQr later uses.
        contentLayout = buildContent(context);
        setContentView(contentLayout);
        // Starts unfocusable so that key events keep going to the activity; only state 2 makes the
        // popup take focus.
        setFocusable(false);
    }
    
    private LinearLayout buildContent(Context context)
    {
        
        // ARGB colour: black with alpha 0xcc (204 of 255), so about 80% opaque.
        setBackgroundDrawable(new ColorDrawable(0xcc000000));
        setWidth(sizeParams.width);
        setHeight(sizeParams.height);
        
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setBackgroundColor(0xcc000000);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));///设置布局
        
        innerLayout = new LinearLayout(context);
        innerLayout.setBackgroundColor(0xcc000000);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setGravity(Gravity.CENTER);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));///设置布局
        
        qrImage = new ImageView(context);
        innerLayout.addView(qrImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));// 在布局中增加图片元素
        
        // Scales a 40 px base size by the layout multiple, for example multiple 2 gives 20 px; the
        // unit is COMPLEX_UNIT_PX, so no further density scaling applies.
        float textSize = 40.0F / layoutUtils.multiple;
        
        TextView textView1 = new TextView(context);
        textView1.setText("手机断开请重新扫码连接");
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView1.setTextColor(Color.WHITE);
        textView1.setBackgroundColor(0xcc000000);
        textView1.setGravity(Gravity.CENTER);
        innerLayout.addView(textView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));// 在布局中增加文本元素
        
        hintView = new TextView(context);
        hintView.setText("按【返回】键可开启手机助手二维码");
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        hintView.setTextColor(Color.WHITE);
        hintView.setBackgroundColor(0xcc000000);
        hintView.setGravity(Gravity.CENTER);
        innerLayout.addView(hintView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));// 在布局中增加文本元素
        rootLayout.addView(innerLayout);
        return rootLayout;
        
    }
    
    /**
     * Set the layout offset ie the position relative to parent
     */
    public void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Moves the window while keeping the size from the last resize.
        update(this.offsetX, this.offsetY, sizeParams.width, sizeParams.height);
    }
    
    /**
     * A connection state change occurred
     * @param toState new state
     * @param isActive whether the change should be applied
     * @param port port of the user the change belongs to
     */
    public void updateQr(int toState, boolean isActive, int port)
    {
        // An inactive change is ignored and leaves state and window untouched.
        if (!isActive)
            return;
        if (toState == 0)
        {
            this.state = 0;
            setFocusable(false);
            setOffset(0, 0);
            // Shrinks to 1x1 instead of dismissing, so the window stays shown and can be enlarged
            // again.
            resize(1, 1);
            
        }
        else if (toState == 1)
        {
            Logger.i(TAG, "state == 1");
            this.state = 1;
            // QR side length is 650 divided by the layout multiple, for example 650 px at multiple
            // 1 or 325 px at multiple 2.
            Bitmap qrWifi = SocketManager.getQrBitmap((Activity) context, (int) (650.0F / layoutUtils.multiple));
            // If no bitmap is returned, state is still recorded as 1, but the window keeps its
            // previous image, position and size.
            if (qrWifi != null)
            {
                qrImage.setImageBitmap(qrWifi);
                setFocusable(false);
                int[] screenSize = DeviceInfoUtils.getScreenPx(context);
                
                setOffset(screenSize[0], screenSize[1]);
                resize(150, 150);
            }
            
        }
        else if (toState == 2)
        {
            Logger.i(TAG, "state == 2");
            
            ConnectionInfo info = null;
            // Scans the user map for the entry whose key unboxes to port; keys in a Map are
            // unique, so at most one entry matches.
            for (Map.Entry<Integer, ConnectionInfo> entry : SocketManager.users.entrySet())
            {
                if (entry.getKey() == port)
                {
                    info = entry.getValue();
                }
            }
            
            if (info != null && !info.getName().equals(""))
            {
            }
            
            Bitmap qrAction = SocketManager.getQrBitmap((Activity) context, (int) (650.0F / layoutUtils.multiple));
            if (qrAction != null)
            {
                qrImage.setImageBitmap(qrAction);
                // Only this state lets the popup take focus. innerLayout then asks for focus and
                // closes the popup on a click, through DismissListener.
                setFocusable(true);
                
                innerLayout.setFocusable(true);
                innerLayout.requestFocus();
                innerLayout.setOnClickListener(new DismissListener(this));
                setOffset(0, 0);
                int[] screenSize = DeviceInfoUtils.getScreenPx(context);
                
                // Covers the whole screen, measured in pixels, from offset 0,0.
                resize(screenSize[0], screenSize[1]);
            }
        }
        
    }
    
    public void showQr(boolean isActive)
    {
        Logger.d(TAG, "show");
        if (!isActive)
            return;
        int[] screenSize = DeviceInfoUtils.getScreenPx(context);
        // With Gravity.CENTER, the x and y values are offsets from the centre of the screen, here
        // equal to the full screen width and height.
        showAtLocation(anchorView, Gravity.CENTER, screenSize[0], screenSize[1]);
    }
    
    public void resize(int width, int height)
    {
        sizeParams.width = width;
        sizeParams.height = height;
        // update(width, height) keeps the current position, unlike setOffset, which passes
        // explicit coordinates.
        update(sizeParams.width, sizeParams.height);
    }
    
}
