/*
 * Each test runs one script by name and answers its dialogs, menus, banners and scenes by key
 * presses. Private `GameScreen` fields are read with `Game.field`. Tests run in name order: t1
 * starts the game, and t5's door leaves the party in the town where t6 and t7 run. `done` joins
 * each test back to the map before the next one begins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripts that the map's people run, one job each, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	static GameScreen screen() {
		return GameState.gameScreen;
	}

	static boolean on(String field) {
		return (Boolean) Game.field(screen(), field);
	}

	/** The script has run to its end and the map shows. */
	static void done() {
		// All three conditions must hold together, so a script that has merely paused between
		// commands does not count as finished.
		Game.waitFor(() -> GameState.eventRunner.lines == null && !GameState.eventRunner.waiting
				&& GameState.currentState == 10);
	}

	@Test
	public void t1_dialogsCloseAndTheScriptGoesOnAfterEach() {
		Game.newGame();
		// The `dialogs` script shows dialog type 1, then type 2. Type 2 is a yes/no, since LEFT
		// turns `dialogYesSelected` off. After the answer it shows type 3, then type 1 again, and
		// the runner waits on that last one.
		GameState.eventRunner.runScript("dialogs");
		Game.waitFor(() -> on("dialogVisible"));
		assertEquals(1, Game.field(screen(), "dialogType"));
		Game.closeDialog();
		Game.waitFor(() -> (Integer) Game.field(screen(), "dialogType") == 2);
		// `press(key, condition)` repeats the key until the condition holds.
		Game.press(Game.LEFT, () -> !on("dialogYesSelected"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> (Integer) Game.field(screen(), "dialogType") == 3);
		Game.waitFor(() -> (Integer) Game.field(screen(), "dialogType") == 1);
		assertTrue(GameState.eventRunner.waiting);
		Game.closeDialog();
		done();
		assertFalse(on("dialogVisible"));
	}

	@Test
	public void t2_theScriptBranchesOnTheChoice() {
		// DOWN then FIRE picks the second menu entry. The runner stores 2 in switch 9 at once, and
		// the following dialog line depends on that value.
		GameState.eventRunner.runScript("choice");
		Game.waitFor(() -> on("menuVisible"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(2, GameState.eventRunner.switches[9]);
		Game.waitFor(() -> on("dialogVisible"));
		assertEquals("你选择了洛阳。", ((String[]) Game.field(screen(), "dialogLines"))[0]);
		Game.closeDialog();
		done();
	}

	@Test
	public void t3_bannerPagesAndHideBanner() {
		// One FIRE advances the banner's `lineIndex` to 2. The loop keeps pressing while the first
		// banner's opening line starts with the same character, which pages through it to the next
		// banner.
		GameState.eventRunner.runScript("banner");
		Game.waitFor(() -> on("bannerVisible"));
		Game.press(Game.FIRE);
		assertEquals(2, Game.field(screen(), "lineIndex"));
		while (Game.field(screen(), "bannerLines") != null && ((String[]) Game.field(screen(), "bannerLines"))[0]
				.startsWith("隋"))
			Game.press(Game.FIRE);
		Game.waitFor(() -> on("bannerVisible") && Game.field(screen(), "bannerLines") != null);
		// The second banner ignores FIRE and stays until the script's hide command removes it
		// before its dialog.
		Game.press(Game.FIRE);
		assertTrue("not dismissable: it stays", on("bannerVisible"));
		Game.waitFor(() -> on("dialogVisible"));
		assertFalse("hideBanner ended it", on("bannerVisible"));
		Game.closeDialog();
		done();
	}

	@Test
	public void t4_scenesAndCreditsReturnToTheMap() {
		// The scene state (14) plays type 0 until `sceneProgress` reaches `sceneEnd`. FIRE moves
		// to type 1, a wipe runs until done, FIRE clears it, and type 2 leads to state 15.
		GameState.eventRunner.runScript("scenes");
		Game.waitState(14);
		assertEquals(0, Game.field(screen(), "sceneType"));
		Game.waitFor(() -> (Integer) Game.field(screen(), "sceneProgress") >= (Integer) Game.field(screen(),
				"sceneEnd"));
		Game.press(Game.FIRE, () -> (Integer) Game.field(screen(), "sceneType") == 1);
		Game.waitFor(() -> on("wipeDone"));
		Game.press(Game.FIRE, () -> !on("wipeDone"));
		Game.waitFor(() -> (Integer) Game.field(screen(), "sceneType") == 2);
		Game.waitState(15);
		// Wall-clock time from state 15 to the map must exceed 2000 ms, a check on real time
		// rather than frame count.
		long start = System.currentTimeMillis();
		done();
		assertTrue(System.currentTimeMillis() - start > 2000);
	}

	@Test
	public void t5_cameraShakeOverlayLetterboxDelayPhasesAndStars() {
		// `door26` takes the party to map 1. The player is placed at (12,31) facing 0, and FIRE
		// there starts the sequence checked below.
		GameState.eventRunner.runScript("door26");
		Game.waitMap(1);
		GameScreen.player.place(12, 31, 0);
		Game.press(Game.FIRE);
		Game.waitFor(() -> on("shaking"));
		Game.waitFor(() -> on("overlayVisible"));
		// While the overlay shows, the screen offset is 60. It returns to 0 once a key ends the
		// overlay.
		assertEquals(60, MainCanvas.screenOffset);
		Game.frames(15);
		assertTrue("loops until a key", on("overlayVisible"));
		Game.press(Game.FIRE, () -> !on("overlayVisible"));
		Game.waitFor(() -> MainCanvas.screenOffset == 0);
		Game.waitFor(() -> screen().scenePhase == 2);
		Game.waitFor(() -> screen().scenePhase == 3);
		Game.waitFor(() -> screen().showStars);
		done();
		// After the script ends, the stars and the phase are reset. One DOWN step from row 31
		// reaching row 32 shows the map accepts keys again.
		assertFalse(screen().showStars);
		assertEquals(0, screen().scenePhase);
		Game.press(Game.DOWN);
		assertEquals("the map takes keys again", 32, GameScreen.player.tileY());
	}

	@Test
	public void t6_objectCommandsInTheTown() {
		// The `objects` script raises the lead's `stats[4]` by 2 and clears block [32][13]. It
		// also leaves `savedState[0]`, the map id, at 1.
		int strength = GameScreen.player.members[0].stats[4];
		GameState.eventRunner.runScript("objects");
		Game.waitFor(() -> GameState.gameScreen.cutsceneActive);
		done();
		Game.frames(5);
		assertEquals(strength + 2, GameScreen.player.members[0].stats[4]);
		assertEquals(0, GameScreen.map.blockIds[32][13]);
		assertNull(GameScreen.spriteDialogBox);
		assertEquals(1, GameScreen.savedState[0]);
		assertEquals(0, GameScreen.player.state);
		assertTrue(GameScreen.player.selected);
		// Counts scene objects with id 65 or more; exactly one must remain.
		int objects = 0;
		for (int i = 0; i < GameScreen.entities.size(); i++)
			if (GameScreen.entities.elementAt(i) instanceof SceneObject
					&& ((SceneObject) GameScreen.entities.elementAt(i)).id >= 65)
				objects++;
		assertEquals("the effect played once and went; the marker stays", 1, objects);
	}

	@Test
	public void t7_aProfilePageOpenedByAScript() {
		// The `profile` script opens state 36 with focus 1, and RIGHT moves `npcIndex` to 1.
		GameState.eventRunner.runScript("profile");
		Game.waitState(36);
		assertEquals(1, GameState.panelFocus);
		Game.press(Game.RIGHT);
		assertEquals(1, GameState.npcIndex);
		Game.press(Game.FIRE);
		Game.closeDialog();
		done();
	}

	@Test
	public void t8_H30RunsOnceWithTheHairpin() {
		// The test starts no script itself. Setting `values[1]` to 30 and adding item 10 of list 0
		// is enough to raise a dialog and move `values[1]` to 31.
		GameScreen.player.values[1] = 30;
		GameScreen.player.addItem(0, 10, 1);
		Game.waitFor(() -> on("dialogVisible"));
		assertEquals(31, GameScreen.player.values[1]);
		Game.closeDialog();
		done();
		assertEquals("金钗已经找到，启程前往长安。", StoryLog.getMessage());
	}
}
