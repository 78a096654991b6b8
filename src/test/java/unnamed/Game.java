package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and drives it with key presses. */
final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			Thread t = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
					"--resizableDevice", "240", "320", "brinetor.tgjm.cn.AppHost" }));
			t.setDaemon(true);
			t.start();
		}
		waitFor(() -> GameState.frameCount > 0, 20000);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void waitState(int state) {
		waitFor(() -> GameState.currentState == state, 20000);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A tap: seen by isJustPressed for one frame; long enough apart for a step to end. */
	static void press(int key) {
		GameState.canvas.keyPressed(key);
		sleep(100);
		GameState.canvas.keyReleased(key);
		sleep(300);
	}

	/** A key held over several frames, as isAnyKeyHeld needs. */
	static void hold(int key) {
		GameState.canvas.keyPressed(key);
		sleep(300);
		GameState.canvas.keyReleased(key);
		sleep(200);
	}

	/** Starts the MIDlet and goes through the logo, the sound prompt (sound off) and the intro. */
	static void toTitleMenu() {
		start();
		waitState(1);
		press(SOFT_RIGHT);
		waitState(2);
		hold(FIRE);
		waitState(3);
	}

	/** Waits until map id is shown and its wipe has opened. */
	static void waitMap(int id) {
		waitFor(() -> GameState.currentState == 10 && GameScreen.map.mapId == id
				&& (Boolean) field(GameState.gameScreen, "wipeIn") && (Boolean) field(GameState.gameScreen, "wipeDone"),
				20000);
		sleep(200);
	}

	/** From the title menu, entry 0: a new game on map 26. */
	static void newGame() {
		toTitleMenu();
		press(FIRE);
		waitMap(26);
	}

	/** A new game with the loop paused, for rules checked by direct calls. */
	static void newGamePaused() {
		newGame();
		GameState.paused = true;
		sleep(200);
	}

	/** A private field of the game's own objects, read as the screen would show it. */
	static Object field(Object target, String name) {
		try {
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
