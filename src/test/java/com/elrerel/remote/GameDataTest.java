/*
 * Starts a full TV side and waits up to 20 s for the game to show. It then sends game data as a
 * phone command and waits until the engine's last instance has recorded an onGameData call with
 * that text.
 */
package com.elrerel.remote;

import static org.junit.Assert.assertTrue;


import com.elrerel.socket.Phone;
import com.elrerel.socket.Tv;
import com.layaair.instance.GameEngine;
import com.minovan.plugin.LayaPluginManager;
import com.selnevel.snowball.StartApp;
import com.selnevel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Game data from the phone reaches the running game. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	StubServer server;
	Tv tv;

	@Before
	public void start() throws Exception {
		// a fresh process, its servers, and room for the engine plugin
		LayaPluginManager.getInstance().destroy();
		server = StubServer.start();
		// Gives the app's data dir 1 << 18 (262144) for each of the three block counts, so the
		// engine plugin has room to install.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), 1 << 18, 1 << 18, 1 << 18);
		tv = new Tv();
	}

	@After
	public void stop() {
		tv.close();
		server.stop();
	}

	@Test
	public void gameDataGoesToTheRunningGame() {
		Tv.waitFor("the game", 20000, () -> StartApp.gameShown(tv.act));
		Phone phone = tv.phone();
		// Command 5, a length byte of 5, then the bytes of "score". The TV hands the text to the
		// game as onGameData.
		phone.command(5, 5, 's', 'c', 'o', 'r', 'e');
		Tv.waitFor("game data", () -> GameEngine.getLast().calls.contains("onGameData score"));
	}
}
