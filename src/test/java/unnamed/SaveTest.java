package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving, loading and continuing, as a player does them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	static GameScreen screen() {
		return GameState.gameScreen;
	}

	static boolean on(String field) {
		return (Boolean) Game.field(screen(), field);
	}

	static void systemEntry(int entry) {
		Game.press(Game.SOFT_LEFT);
		Game.waitState(27);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(35);
		while (screen().menuCursor != entry)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
	}

	static void toTitle() {
		systemEntry(6);
		Game.sleep(500);
		Game.press(Game.FIRE);
		Game.sleep(500);
		Game.press(Game.FIRE);
		Game.waitState(3);
	}

	static void assertSavedGame() {
		assertEquals(10, GameScreen.player.tileX());
		assertEquals(8, GameScreen.player.tileY());
		assertEquals(2, GameScreen.player.facing);
		assertEquals(123, GameScreen.player.values[0]);
		assertEquals(7, GameScreen.player.flags[31]);
		assertEquals(4, GameScreen.player.getValue(0, 3));
		assertTrue(GameScreen.player.members[1].unlocked);
		assertEquals("saved note", StoryLog.getMessage());
	}

	@Test
	public void t1_theSaveBoxShowsItsMessagesThenCloses() {
		Game.newGame();
		GameScreen.player.values[0] = 123;
		GameScreen.player.flags[31] = 7;
		GameScreen.player.addItem(0, 3, 1);
		GameScreen.player.members[1].unlocked = true;
		StoryLog.message = "saved note";
		systemEntry(1);
		Game.waitFor(() -> on("saveBoxVisible"), 2000);
		Game.waitFor(() -> on("saveDone"), 2000);
		long shown = System.currentTimeMillis();
		Game.waitFor(() -> !on("saveBoxVisible"), 5000);
		assertTrue("保存成功 stays for its 20 frames", System.currentTimeMillis() - shown > 20 * 50);
		assertNotNull(GameUtil.loadBytes("player", 1));
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(10);
		GameState.eventRunner.runScript("savepoint");
		Game.sleep(500);
		Game.press(Game.FIRE);
		Game.waitFor(() -> on("saveBoxVisible"), 2000);
		Game.waitFor(() -> !on("saveBoxVisible"), 5000);
	}

	@Test
	public void t2_loadAsksAndRestoresWhereYouSaved() {
		Game.press(Game.UP);
		Game.press(Game.UP);
		GameScreen.player.values[0] = 999;
		GameScreen.player.flags[31] = 0;
		StoryLog.message = "later";
		systemEntry(2);
		Game.sleep(500);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertFalse(on("dialogVisible"));
		assertEquals(6, GameScreen.player.tileY());
		Game.press(Game.FIRE);
		Game.sleep(500);
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertSavedGame();
	}

	@Test
	public void t3_continueRestoresTheSavedGame() {
		toTitle();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertSavedGame();
	}

	@Test
	public void t4_startAfterALoadStartsANewGame() {
		toTitle();
		GameState.menuIndex = 0;
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertEquals(500, GameScreen.player.values[0]);
		assertEquals(0, GameScreen.player.flags[31]);
		assertFalse(GameScreen.player.members[1].unlocked);
	}
}
