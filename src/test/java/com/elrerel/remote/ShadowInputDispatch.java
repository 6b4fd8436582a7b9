package com.elrerel.remote;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The device's input dispatcher, which Robolectric leaves out: an event the app injects
 * (Instrumentation.sendKeySync/sendPointerSync) reaches the focused window on the main thread, and
 * the injecting thread waits until it is handled. Registered in robolectric.properties.
 */
@Implements(InputManagerGlobal.class)
public class ShadowInputDispatch extends ShadowInputManagerGlobal {
	/** "action x:y" of each pointer event delivered */
	public static final List<String> pointers = new CopyOnWriteArrayList<String>();

	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) {
		FutureTask<Boolean> delivery = new FutureTask<Boolean>(() -> {
			if (event instanceof MotionEvent) {
				MotionEvent m = (MotionEvent) event;
				pointers.add(m.getActionMasked() + " " + (int) m.getX() + ":" + (int) m.getY());
			}
			return ShadowUiAutomation.injectInputEvent(event);
		});
		new Handler(Looper.getMainLooper()).post(delivery);
		try {
			return delivery.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return false;
		}
	}

	/** Pointer events come with the uid of the window's owner (Instrumentation.sendPointerSync). */
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
		return injectInputEvent(event, mode);
	}
}
