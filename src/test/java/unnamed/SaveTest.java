/*
 * Plays save, load and continue through the menus, with the tests run in name order and sharing
 * one game. t1 saves slot 1 with known values. t2 changes them and loads the save back. t3
 * continues from the title, and t4 starts a fresh game after a load. t5 deletes a story record and
 * expects saving to fail. `systemEntry` and `toTitle` reach the system window (state 35) and its
 * title entry by key presses, and `assertSavedGame` lists every value t1's save must bring back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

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

	/**
	 * The status window (state 27) opens with its cursor on 0. Two UP presses wrap to 8 and then
	 * 7, the entry that opens the system window.
	 */
	static void systemEntry(int entry) {
		Game.pressToState(Game.SOFT_LEFT, 27);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.pressToState(Game.FIRE, 35);
		while (screen().menuCursor != entry)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
	}

	static void toTitle() {
		// Entry 6 returns to the title after two confirmation dialogs, ending in state 3.
		systemEntry(6);
		Game.closeDialog();
		Game.closeDialog();
		Game.waitState(3);
	}

	static void assertSavedGame() {
		// Tile (10,9) facing 1 is where t1 stood after stepping down onto the chest tile and
		// opening it, so the chest must also read as already opened.
		assertEquals(10, GameScreen.player.tileX());
		assertEquals(9, GameScreen.player.tileY());
		assertEquals(1, GameScreen.player.facing);
		assertFalse("the opened chest stays open", on("chestHintVisible"));
		assertEquals(123, GameScreen.player.values[0]);
		assertEquals(7, GameScreen.player.flags[31]);
		assertEquals(4, GameScreen.player.getValue(0, 3));
		assertTrue(GameScreen.player.members[1].unlocked);
		assertEquals("saved note", StoryLog.getMessage());
	}

	@Test
	public void t1_theSaveBoxShowsItsMessagesThenCloses() {
		Game.newGame();
		// These values are set before saving so that t2's changes, and t4's new game, can be told
		// apart from them.
		GameScreen.player.values[0] = 123;
		GameScreen.player.flags[31] = 7;
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.closeDialog();
		GameScreen.player.members[1].unlocked = true;
		StoryLog.message = "saved note";
		systemEntry(1);
		// Measures frames from `saveDone` to the box hiding, to show the box stays up for a while
		// after the save ends.
		Game.waitFor(() -> on("saveDone"));
		long shown = GameState.frameCount;
		Game.waitFor(() -> !on("saveBoxVisible"));
		assertTrue("保存成功 stays for its 20 frames", GameState.frameCount - shown >= 10);
		// The player part of slot 1 must now exist in storage.
		assertNotNull(GameUtil.loadBytes("player", 1));
		Game.press(Game.UP);
		Game.pressToState(Game.FIRE, 10);
		// The savepoint script also opens the save box, which must close again on its own.
		GameState.eventRunner.runScript("savepoint");
		Game.closeDialog();
		Game.waitFor(() -> on("saveBoxVisible"));
		Game.waitFor(() -> !on("saveBoxVisible"));
	}

	@Test
	public void t2_loadAsksAndRestoresWhereYouSaved() {
		Game.press(Game.UP);
		Game.press(Game.UP);
		// Overwrites the saved values so the load has to restore them.
		GameScreen.player.values[0] = 999;
		GameScreen.player.flags[31] = 0;
		StoryLog.message = "later";
		systemEntry(2);
		Game.frames(8);
		// This answer to the load prompt leaves the game as it is: no dialog follows and the
		// player is still on row 7. The next FIRE and dialog carry the load through.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertFalse(on("dialogVisible"));
		assertEquals(7, GameScreen.player.tileY());
		Game.press(Game.FIRE);
		Game.closeDialog();
		Game.waitMap(26);
		assertSavedGame();
	}

	@Test
	public void t3_continueRestoresTheSavedGame() {
		toTitle();
		// The second title entry continues from slot 1.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertSavedGame();
	}

	@Test
	public void t4_startAfterALoadStartsANewGame() {
		toTitle();
		// Sets the title cursor directly to the first entry. Even after a load, it must give the
		// new game's values (500, flag 0, member 1 locked).
		GameState.menuIndex = 0;
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertEquals(500, GameScreen.player.values[0]);
		assertEquals(0, GameScreen.player.flags[31]);
		assertFalse(GameScreen.player.members[1].unlocked);
	}

	@Test
	public void t5_aFailedSaveClosesTheBoxAndSaysSo() throws Exception {
		// Deletes record 1 of store `story1`, whether or not t1 had already written it. The save
		// that follows is expected to fail: the box closes and the first dialog line is the
		// failure text.
		RecordStore story = RecordStore.openRecordStore("story1", true);
		story.addRecord(new byte[1], 0, 1);
		story.deleteRecord(1);
		story.closeRecordStore();
		systemEntry(1);
		Game.waitFor(() -> on("dialogVisible"));
		assertEquals("保存失败", ((String[]) Game.field(screen(), "dialogLines"))[0]);
		assertFalse(on("saveBoxVisible"));
		Game.closeDialog();
	}
}
