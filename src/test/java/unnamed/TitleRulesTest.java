/*
 * Checks title-side screens one at a time on shared static game state: each test jumps into a
 * state with GameState.setState, drives it with keys, asserts on fields, then leaves and waits for
 * state 3, so every test starts from the menu the class setup reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title-side screens rest on. */
public class TitleRulesTest {

	@BeforeClass
	public static void toMenu() {
		Game.toTitleMenu();
	}

	@Test
	public void entryActionRunsBeforeTheStateChanges() {
		GameState.setState(5);
		// Reads 3, the state current before the switch, so the page's entry step ran while the old
		// state was still set.
		assertEquals("the page remembers where it was opened", 3, GameState.previousScreen);
		Game.press(Game.FIRE);
		Game.waitState(3);
	}

	@Test
	public void textPagesHoldTenLinesAndPagingStopsAtBothEnds() {
		GameState.setState(6);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 20; i++)
			text.append("行\n");
		GameState.menuScreen.showText(text.toString(), 3, null);
		// Twenty lines at ten per page fill two pages, and pageCount holds the last page's index,
		// 1; one more line starts a third page, giving 2.
		assertEquals(1, Game.field(GameState.menuScreen, "pageCount"));
		GameState.menuScreen.showText(text.append("行").toString(), 3, null);
		assertEquals(2, Game.field(GameState.menuScreen, "pageCount"));
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		// Three steps down from 0 stop at the last index, 2, and three presses of '2' stop at 0.
		assertEquals(2, Game.field(GameState.menuScreen, "pageIndex"));
		for (int i = 0; i < 3; i++)
			Game.press('2');
		assertEquals(0, Game.field(GameState.menuScreen, "pageIndex"));
		Game.press(Game.FIRE);
		Game.waitState(3);
	}

	@Test
	public void galleryWrapsAtBothEnds() {
		GameState.npcIndex = 0;
		GameState.panelFocus = 0;
		GameState.setState(36);
		Game.press(Game.LEFT);
		// Sixteen entries, 0 to 15: LEFT from 0 wraps to the end and '6' steps right, wrapping
		// back to 0.
		assertEquals(15, GameState.npcIndex);
		Game.press('6');
		assertEquals(0, GameState.npcIndex);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(3);
	}

	@Test
	public void soundSwitchStartsAndStopsTheMusic() {
		GameState.setState(5);
		Game.press(Game.LEFT);
		assertEquals(1, MainCanvas.backgroundEnabled);
		Game.press(Game.FIRE);
		Game.waitState(3);
		// Music only starts or stops once FIRE confirms the page.
		assertNotNull(MainCanvas.background);
		GameState.setState(5);
		Game.press('4');
		assertEquals(0, MainCanvas.backgroundEnabled);
		Game.press(Game.FIRE);
		Game.waitState(3);
		assertNull(MainCanvas.background);
	}
}
