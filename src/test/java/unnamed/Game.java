package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and drives it with key presses. */
final class Game {

	/**
	 * Key codes as the canvas receives them; digit keys are passed as their chars, as MapTest
	 * does.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started;

	/**
	 * The MIDlet starts once per JVM; later calls only wait for a frame, so all test classes share
	 * one running game.
	 */
	static synchronized void start() {
		if (!started) {
			started = true;
			// Daemon thread, so the emulator never keeps the JVM alive; record stores live in
			// memory, so each run starts with no save.
			Thread t = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
					"--resizableDevice", "240", "320", "brinetor.tgjm.cn.AppHost" }));
			t.setDaemon(true);
			t.start();
		}
		waitFor(() -> GameState.frameCount > 0);
	}

	/** Waits up to 20 s for the game to show condition. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test instead of hanging when the condition never comes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void waitState(int state) {
		waitFor(() -> GameState.currentState == state);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game loop has run n more frames, however fast the machine is. */
	static void frames(int n) {
		// Counted in frames, not time, so a slow machine cannot make a press miss its frames.
		long end = GameState.frameCount + n;
		waitFor(() -> GameState.frameCount >= end);
	}

	/** A tap: down until a frame has read it (isJustPressed, isHeld, isAnyKeyHeld), up until a step has ended. */
	static void press(int key) {
		GameState.canvas.keyPressed(key);
		// Held two frames so a frame reads it as pressed and held; released for five so the step
		// it began ends before the next press.
		frames(2);
		GameState.canvas.keyReleased(key);
		frames(5);
	}

	/** Taps key again while the game does not yet show the change that the press must cause. */
	static void press(int key, BooleanSupplier change) {
		// The press runs inside the wait, so the key is re-tapped each poll until the change shows
		// or 20 s pass.
		waitFor(() -> {
			press(key);
			return change.getAsBoolean();
		});
	}

	static void pressToState(int key, int state) {
		press(key, () -> GameState.currentState == state);
	}

	/** Waits for a dialog, then fires until it closes or the next one takes its place. */
	static void closeDialog() {
		waitFor(() -> (Boolean) field(GameState.gameScreen, "dialogVisible"));
		Object lines = field(GameState.gameScreen, "dialogLines");
		press(FIRE, () -> !(Boolean) field(GameState.gameScreen, "dialogVisible")
				|| field(GameState.gameScreen, "dialogLines") != lines);
	}

	/** Starts the MIDlet and goes through the logo, the sound prompt (sound off) and the intro. */
	static void toTitleMenu() {
		start();
		waitState(1);
		pressToState(SOFT_RIGHT, 2);
		pressToState(FIRE, 3);
	}

	/** Waits until map id is shown and its wipe has opened. */
	static void waitMap(int id) {
		waitFor(() -> GameState.currentState == 10 && GameScreen.map.mapId == id
				&& (Boolean) field(GameState.gameScreen, "wipeIn") && (Boolean) field(GameState.gameScreen, "wipeDone"));
		// Three frames of margin after the wipe opens, before the caller presses.
		frames(3);
	}

	/** From the title menu, entry 0: a new game on map 26. */
	static void newGame() {
		toTitleMenu();
		press(FIRE, () -> GameState.currentState != 3);
		waitMap(26);
	}

	/** A new game with the loop paused, for rules checked by direct calls. */
	static void newGamePaused() {
		newGame();
		// Paused so direct calls do not race the loop; two frames let the loop pass the flag.
		GameState.paused = true;
		frames(2);
	}

	/** A private field of the game's own objects, read as the screen would show it. */
	static Object field(Object target, String name) {
		try {
			// Only fields declared on the target's own class are found, not inherited ones.
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
