package com.selnevel.snowball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// a fresh process: the splash's wait for the ad starts unfinished
	@Before
	public void freshProcess() throws Exception {
		Field over = AppSplashActivity.class.getDeclaredField("adShowIsOver");
		over.setAccessible(true);
		over.set(null, false);
	}

	@Test
	public void splashShowsAdThenStartsMainWithExtras() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.putExtra("userId", "u7").putExtra("monthly", (byte) 1);
		AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class, launch).setup().get();
		ViewGroup content = splash.findViewById(android.R.id.content);
		StartApp.runUntil("the ad", () -> content.getChildCount() == 1, 10000);
		StartApp.runUntil("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);

		assertEquals(0, content.getChildCount());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("u7", next.getStringExtra("userId"));
		assertEquals(1, next.getByteExtra("monthly", (byte) 0));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingMainActivityNameShowsToast() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("Game_Main_Activity_Name");
		AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
		StartApp.runUntil("the toast", () -> ShadowToast.getLatestToast() != null, 10000);

		assertEquals("未添加Game_Main_Activity_Name", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}
}
