/*
 * Builds the splash and MainActivity from the manifest and checks the loading screen. It checks
 * the spinner, the background of its parent and the progress text that LoadingProgress writes.
 */
package com.selnevel.snowball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.elrerel.remote.webview.KeyBlockLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void activitiesBuildFromManifestAndMainShowsLoading() {
		// Only create() is run, so just the splash's construction and onCreate are tested.
		assertNotNull(Robolectric.buildActivity(AppSplashActivity.class).create().get());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the remote module wraps the game in its key-blocking overlay
		assertTrue(StartApp.layout(main, "gameLayout").getParent() instanceof KeyBlockLayout);
		View spinner = main.findViewById(R.id.rotate_loading);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		View loadingView = (View) spinner.getParent();
		assertNotNull(loadingView.getBackground());

		// 0.456f gives text ending in 45%, so the fraction is truncated, not rounded to 46%.
		main.LoadingProgress("layaAirPlugin", 0.456f);
		String text = ((TextView) main.findViewById(R.id.pluginLoadingText)).getText().toString();
		assertTrue(text, text.endsWith("45%"));
	}
}
