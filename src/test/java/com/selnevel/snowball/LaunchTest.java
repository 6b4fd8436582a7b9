/*
 * Runs AppSplashActivity as the launcher starts it. The tests check the ad shown in its content
 * view, the hand-off to MainActivity with the launch extras, the upload of the splash's ad records
 * once MainActivity has started the modules, and the toast shown when the main activity's name is
 * missing from the meta-data. freshProcess resets static state by reflection before every test,
 * because statics keep their values from one test to the next in the same JVM. The tests wait on
 * the main looper with StartApp.runUntil.
 */
package com.selnevel.snowball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.elrerel.data.statistics.protocal.UploadDataManager;
import com.selnevel.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The path at which the stub server receives the data module's uploads.
	 */
	private static final String UPLOAD = "/lolipopdata/logger/logger.php";
	private final Application app = RuntimeEnvironment.getApplication();

	// a fresh process: the splash's wait for the ad starts unfinished, and the data module has no upload handler yet
	@Before
	public void freshProcess() throws Exception {
		// The field is static, so a true left by an earlier test would skip the wait for the ad.
		Field over = AppSplashActivity.class.getDeclaredField("adShowIsOver");
		over.setAccessible(true);
		over.set(null, false);
		Field handler = UploadDataManager.class.getDeclaredField("sHandler");
		handler.setAccessible(true);
		handler.set(null, null);
		// The pending records are cleared, so the upload count below holds only this test's
		// records.
		Field pending = UploadDataManager.class.getDeclaredField("sPending");
		pending.setAccessible(true);
		((List<?>) pending.get(null)).clear();
	}

	@Test
	public void splashShowsAdThenStartsMainWithExtras() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Both extras are set on the launch intent, so the checks below show the splash copies
		// them to MainActivity.
		launch.putExtra("userId", "u7").putExtra("monthly", (byte) 1);
		AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class, launch).setup().get();
		ViewGroup content = splash.findViewById(android.R.id.content);
		// The ad is one child added to the content view; the next wait ends when the splash starts
		// the next activity.
		StartApp.runUntil("the ad", () -> content.getChildCount() == 1, 10000);
		StartApp.runUntil("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);

		// The ad view has been removed by the time MainActivity is started.
		assertEquals(0, content.getChildCount());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("u7", next.getStringExtra("userId"));
		// The default of 0 makes sure that 1 came from the extra.
		assertEquals(1, next.getByteExtra("monthly", (byte) 0));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashAdRecordsAreUploadedOnceTheGameStartsTheModules() throws Exception {
		StubServer server = StubServer.start();
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Robolectric.buildActivity(AppSplashActivity.class, launch).setup();
			StartApp.runUntil("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);
			// Records made by the splash are held until MainActivity starts the modules.
			assertTrue(server.received(UPLOAD).isEmpty());
			// MainActivity is built from the intent the splash started and taken through its whole
			// lifecycle, which includes the start and the stop of the modules.
			Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop()
					.destroy();
			// Waits for exactly two uploads, one record each.
			StartApp.runUntil("the upload", () -> server.received(UPLOAD).size() == 2, 10000);

			List<String> records = new ArrayList<String>();
			for (String body : server.received(UPLOAD)) {
				JSONObject record = new JSONObject(body);
				records.add(record.getString("action") + " " + record.getString("decs"));
			}
			// each upload runs on a thread of its own, so the two may arrive in either order
			Collections.sort(records);
			// Sorting puts close before open, whichever upload arrived first.
			assertEquals(Arrays.asList("close appStart", "open appStart"), records);
		} finally {
			server.stop();
		}
	}

	@Test
	public void missingMainActivityNameShowsToast() throws Exception {
		// The meta-data is removed from the installed package info before the splash is built, so
		// the splash reads it without that key.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("Game_Main_Activity_Name");
		AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
		StartApp.runUntil("the toast", () -> ShadowToast.getLatestToast() != null, 10000);

		assertEquals("未添加Game_Main_Activity_Name", ShadowToast.getTextOfLatestToast());
		// Nothing is started and the splash does not finish, so the user is left on it.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}
}
