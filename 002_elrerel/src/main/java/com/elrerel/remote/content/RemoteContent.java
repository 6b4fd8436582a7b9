/*
 * Mutable holder that ties one Activity to its cursor popup, key input popup and overlay.
 * RemoteManager.getContent hands it to the injector and overlay code, which read the Activity and
 * cursor from it.
 */
package com.elrerel.remote.content;

import android.app.Activity;

import com.elrerel.remote.RemoteOverlay;
import com.elrerel.remote.popup.KeyEventPopup;
import com.elrerel.remote.popup.MouseCursorPopup;

/** 保存Activity、光标、输入和覆盖窗口，提供get和set方法 */
public class RemoteContent	{
	private Activity activity=null;
	/**
	 * Starts null until setCursor runs; callers such as RemoteOverlay.handleKeyEvent call
	 * getCursor().isShowing() directly, so the cursor must be set first.
	 */
	private MouseCursorPopup cursor=null;
	private KeyEventPopup input=null;
	private RemoteOverlay overlay=null;
	
	public Activity getActivity(){
		return activity;
	}
	public void setActivity(Activity activity){
		this.activity=activity;
	}

	//setInput
	public void setInput(KeyEventPopup input){
		this.input=input;
	}
	/** 设置光标 */
	public void setCursor(MouseCursorPopup cursor){
		this.cursor=cursor;
	}
	
	public void setOverlay(RemoteOverlay overlay){
		this.overlay=overlay;
	}
	/** 获取光标 */
	public MouseCursorPopup getCursor(){
		return this.cursor;
	}
	/** 获取KeyEventPopup */
	public KeyEventPopup getInput(){
		return this.input;
	}
	/** 获取RemoteOverlay */
	public RemoteOverlay getOverlay(){
		return this.overlay;
	}
	
	}
