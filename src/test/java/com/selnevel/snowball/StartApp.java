package com.selnevel.snowball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.socket.Tv;
import com.layaair.instance.GameEngine;
import com.selnevel.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start (README): launches the app as Android does, under Robolectric, against the stub server, prints
 * the app's log, writes a screenshot of MainActivity to target/screenshot-main.png, keeps the app running
 * for the seconds given, then stops it. The app's data dir is kept in target/app-data between starts.
 * Not a test (surefire's default includes don't match it); the tests use its helpers.
 */
public class StartApp {
	static final File SAVED_DATA = new File("target/app-data");
	static final File SCREENSHOT = new File("target/screenshot-main.png");

	public static void main(String[] args) {
		System.setProperty("startapp.seconds", args.length > 0 ? args[0] : "30");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Run.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
	public static class Run {
		@Test
		public void start() throws Exception {
			long seconds = Long.parseLong(System.getProperty("startapp.seconds"));
			ShadowLog.stream = new PrintStream(System.out, true, "UTF-8");
			Application app = RuntimeEnvironment.getApplication();
			// Robolectric gives the app a fresh data dir in a temp dir it deletes at exit: keep it in target/
			copy(SAVED_DATA.toPath(), app.getDataDir().toPath());
			StubServer server = StubServer.start();
			say("stub server on 127.0.0.1:" + server.getPort() + ", the JVM's HTTP proxy");
			onWifi();
			freeSpace(app.getDataDir().getUsableSpace());

			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			launch.putExtra("userId", "tv-user-1").putExtra("monthly", (byte) 1);
			say("launching " + launch.getComponent().getClassName() + " of " + app.getClass().getName());
			ActivityController<? extends Activity> splash = Robolectric.buildActivity(activity(launch), launch).setup();
			serve(() -> shadowOf(app).peekNextStartedActivity() != null, 60000);
			Intent next = shadowOf(app).getNextStartedActivity();
			say("starting " + next.getComponent().getClassName() + " " + next.getExtras());
			ActivityController<? extends Activity> main = Robolectric.buildActivity(activity(next), next).setup();
			splash.pause().stop().destroy();
			serve(() -> gameShown(main.get()), 60000);
			if (!gameShown(main.get()))
				throw new AssertionError("the game did not start");
			say("game view shown, loading layout hidden");

			View decor = main.get().getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			say("screenshot " + SCREENSHOT.getAbsolutePath());

			say("running " + seconds + " s; a phone client can connect to port 1820");
			serve(() -> false, seconds * 1000);
			main.pause().stop().destroy();
			server.stop();
			deleteAll(SAVED_DATA.toPath());
			copy(app.getDataDir().toPath(), SAVED_DATA.toPath());
			say("stopped; app data kept in " + SAVED_DATA);
		}
	}

	/** Puts the device on wifi. */
	public static void onWifi() {
		Tv.setNetwork(RuntimeEnvironment.getApplication(), true);
	}

	/** The free space StatFs reports for the app's data dir. */
	public static void freeSpace(long bytes) {
		int blocks = (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), blocks, blocks, blocks);
	}

	/** The engine's view is in MainActivity's gameLayout, shown, and the loading layout is hidden. */
	public static boolean gameShown(Activity main) {
		GameEngine engine = GameEngine.getLast();
		View view = engine == null ? null : engine.game_plugin_get_view();
		View gameLayout = layout(main, "gameLayout");
		return view != null && view.getParent() == gameLayout && gameLayout.getVisibility() == View.VISIBLE
				&& layout(main, "mLoadingLayout").getVisibility() == View.GONE;
	}

	/** MainActivity's gameLayout or mLoadingLayout. */
	public static View layout(Activity main, String name) {
		try {
			Field f = MainActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (View) f.get(main);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Serves the main looper, its clock 10 times faster than real time, until done; fails after timeoutMs. */
	public static void runUntil(String what, BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	// serves the main looper in real time until done or ms have passed
	private static void serve(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void say(String msg) {
		System.out.println("[start] " + msg);
	}

	private static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(dest);
				else
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void deleteAll(Path dir) throws Exception {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}
}
