/*
 * Walks the status window (state 27) and each screen it opens, with the tests run in name order on
 * one game. `entry` opens the window only when it is not already open, then presses DOWN until the
 * cursor reaches the wanted entry. Entries lead to states: 1 to 13, 2 to 16, 4 to 34, 5 and 6 to
 * 37 with panel modes 1 and 0, and 7 to the system window 35. Entries 0, 4 and 6 stay locked until
 * the elder script raises progress to 14.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status window on the map and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {

	static GameScreen screen() {
		return GameState.gameScreen;
	}

	static String dialog() {
		return ((String[]) Game.field(screen(), "dialogLines"))[0];
	}

	/** Opens the status window and moves its cursor to entry. */
	static void entry(int entry) {
		// Skips opening when a test is already in the window, since pressing SOFT_LEFT again there
		// would not be needed.
		if (GameState.currentState != 27)
			Game.pressToState(Game.SOFT_LEFT, 27);
		while (screen().menuCursor != entry)
			Game.press(Game.DOWN);
	}

	@Test
	public void t1_theWindowWrapsClosesAndLocksEntriesUntilProgress() {
		Game.newGame();
		Game.pressToState(Game.SOFT_LEFT, 27);
		Game.press(Game.UP);
		// UP from entry 0 wraps to 8, and '8' moves down, wrapping back to 0.
		assertEquals(8, screen().menuCursor);
		Game.press('8');
		assertEquals(0, screen().menuCursor);
		for (int locked : new int[] { 0, 4, 6 }) {
			entry(locked);
			Game.press(Game.FIRE);
			assertEquals("功能尚未开启", dialog());
			Game.closeDialog();
		}
		Game.pressToState(Game.SOFT_RIGHT, 10);
		// The elder script raises `values[1]` to 14, after which entry 0 closes back to the map
		// instead of showing the locked message.
		GameState.eventRunner.runScript("elder");
		Game.closeDialog();
		Game.waitFor(() -> GameScreen.player.values[1] == 14);
		entry(0);
		Game.pressToState(Game.FIRE, 10);
	}

	@Test
	public void t2_equipViewSwitchesMembersAndOpensTheMenuOnAnUnusableSkill() {
		entry(1);
		Game.pressToState(Game.FIRE, 13);
		Game.press(Game.RIGHT);
		// LEFT and RIGHT switch the shown member between 0 and 1.
		assertEquals(1, Game.field(screen(), "memberIndex"));
		Game.press(Game.LEFT);
		assertEquals(0, Game.field(screen(), "memberIndex"));
		Game.press(Game.DOWN);
		// The first skill down is usable and keeps state 13. The next one is not, and opens the
		// menu (34) on tab 2.
		Game.press(Game.FIRE);
		assertEquals("a usable skill stays", 13, GameState.currentState);
		Game.press(Game.DOWN);
		Game.pressToState(Game.FIRE, 34);
		assertEquals(2, screen().menuTab);
		Game.pressToState(Game.SOFT_RIGHT, 6);
		Game.pressToState(Game.FIRE, 27);
	}

	@Test
	public void t3_equipmentChangeEquipsGearAndUsesGoods() {
		entry(2);
		Game.pressToState(Game.FIRE, 16);
		// Three FIREs equip gear 1 on the lead, emptying its count in the gear list.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("李靖更换装备", dialog());
		assertEquals(1, GameScreen.player.members[0].equipSlots[0]);
		assertEquals(0, GameScreen.player.getValue(1, 1));
		Game.closeDialog();
		for (int i = 0; i < 5; i++)
			Game.press(Game.DOWN);
		// Five steps down reach goods item 3. Using it lowers the count to 2 and raises the lead's
		// `stats[0]` by 20.
		int health = GameScreen.player.members[0].stats[0];
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(2, GameScreen.player.getValue(0, 3));
		assertEquals(health + 20, GameScreen.player.members[0].stats[0]);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.pressToState(Game.SOFT_RIGHT, 27);
	}

	@Test
	public void t4_storyNoteMenuAndPanels() {
		entry(3);
		// Entry 3 shows a banner over the map (state 10), and FIRE hides it.
		Game.press(Game.FIRE);
		Game.waitFor(() -> (Boolean) Game.field(screen(), "bannerVisible"));
		assertEquals(10, GameState.currentState);
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.field(screen(), "bannerVisible"));
		entry(4);
		Game.pressToState(Game.FIRE, 34);
		Game.pressToState(Game.FIRE, 6);
		Game.pressToState(Game.FIRE, 27);
		entry(5);
		Game.pressToState(Game.FIRE, 37);
		assertEquals(1, screen().panelMode);
		Game.pressToState(Game.FIRE, 27);
		entry(6);
		Game.pressToState(Game.FIRE, 37);
		assertEquals(0, screen().panelMode);
		Game.pressToState(Game.SOFT_RIGHT, 27);
	}

	@Test
	public void t5_systemWindowPagesAndTheReturnToTheTitle() {
		entry(7);
		Game.pressToState(Game.FIRE, 35);
		// The system window has entries 0 to 6: UP from 0 wraps to 6.
		Game.press(Game.UP);
		assertEquals(6, screen().menuCursor);
		Game.press(Game.DOWN);
		// Each pair is a system entry and the state it opens. FIRE from that page returns to the
		// window (35).
		int[][] pages = { { 3, 5 }, { 4, 6 }, { 5, 36 } };
		for (int[] page : pages) {
			while (screen().menuCursor != page[0])
				Game.press(Game.DOWN);
			Game.pressToState(Game.FIRE, page[1]);
			Game.pressToState(Game.FIRE, 35);
		}
		Game.press(Game.UP);
		assertEquals(6, screen().menuCursor);
		// Entry 6 asks twice before returning to the title (state 3), where the player data is
		// dropped.
		Game.press(Game.FIRE);
		assertEquals("该操作会失去尚未保存的进度", dialog());
		Game.closeDialog();
		assertEquals("是否返回？", dialog());
		Game.closeDialog();
		Game.waitState(3);
		assertTrue(GameScreen.player == null);
	}
}
