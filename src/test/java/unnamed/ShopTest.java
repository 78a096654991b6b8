/*
 * Plays shops, town travel, an unlockable map and its tip page by key presses, with the tests run
 * in name order on one game. t1 starts the game and enters the town. t2 uses goods left from t1's
 * town to travel back. t3 expects the tip page only on the first visit. `buy` and `dialog` wrap
 * the key sequence of one purchase and the wait for its message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shops, town travel, an unlockable map and the tip pages, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	static GameScreen screen() {
		return GameState.gameScreen;
	}

	/**
	 * Waits for a dialog and returns its first line.
	 */
	static String dialog() {
		Game.waitFor(() -> (Boolean) Game.field(screen(), "dialogVisible"));
		return ((String[]) Game.field(screen(), "dialogLines"))[0];
	}

	/**
	 * `downs` moves the cursor to a ware, FIRE picks it, `rights` raises the quantity, and two
	 * FIREs confirm.
	 */
	static void buy(int downs, int rights) {
		for (int i = 0; i < downs; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		for (int i = 0; i < rights; i++)
			Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
	}

	@Test
	public void t1_buySellTalkAndLeave() {
		Game.newGame();
		GameState.eventRunner.runScript("door26");
		Game.waitMap(1);
		PlayerData p = GameScreen.player;
		GameState.eventRunner.runScript("shop1");
		Game.waitState(38);
		Game.pressToState(Game.FIRE, 18);
		// Buying from the first ware lowers `values[0]` from the new game's 500 to 440, and item
		// 3's count reaches 6.
		buy(0, 2);
		assertEquals("购买成功", dialog());
		assertEquals(440, p.values[0]);
		assertEquals(6, p.getValue(0, 3));
		Game.closeDialog();
		// The sixth ware at quantity two costs more than the 440 left, so the purchase is refused
		// and the money is unchanged. A tip page (state 6) follows before the shop screen returns.
		buy(5, 1);
		assertEquals("金钱不足", dialog());
		assertEquals(440, p.values[0]);
		Game.closeDialog();
		Game.waitState(6);
		Game.pressToState(Game.FIRE, 18);
		assertFalse(GameState.requestInfo);
		Game.press(Game.SOFT_RIGHT);
		assertEquals("店主：欢迎再来。", dialog());
		Game.closeDialog();
		GameState.eventRunner.runScript("shop1");
		Game.waitState(38);
		// Picks selling (19). Selling the one gear item 1 adds 20 (440 to 460) and leaves none.
		Game.press(Game.DOWN);
		Game.pressToState(Game.FIRE, 19);
		buy(0, 1);
		assertEquals(460, p.values[0]);
		assertEquals(0, p.getValue(1, 1));
		Game.press(Game.SOFT_RIGHT);
		Game.closeDialog();
		GameState.eventRunner.runScript("shop2");
		Game.waitState(38);
		// In `shop2` the third entry answers with a line of talk. UP then FIRE picks the entry
		// that answers with the farewell line.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("铁匠：好兵器配英雄。", dialog());
		Game.closeDialog();
		GameState.eventRunner.runScript("shop2");
		Game.waitState(38);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("铁匠：慢走。", dialog());
		Game.closeDialog();
	}

	@Test
	public void t2_travelGoodsTakeThePartyToTheRecordedTown() {
		GameState.eventRunner.runScript("door1");
		Game.waitMap(26);
		// Status window entry 2 opens the equipment screen (16). The loop steps down past one row
		// per item in `itemList` to reach the travel goods, and three FIREs use one. The party
		// arrives in town at (6,33) with one item 2 left.
		Game.pressToState(Game.SOFT_LEFT, 27);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.pressToState(Game.FIRE, 16);
		for (int i = 0; i < GameScreen.player.itemList.size(); i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitMap(1);
		assertEquals(6, GameScreen.player.tileX());
		assertEquals(33, GameScreen.player.tileY());
		assertEquals(1, GameScreen.player.getValue(0, 2));
	}

	@Test
	public void t3_anUnlockableMapShowsItsTipOnce() {
		// The first visit to map 7 unlocks it and shows its tip page (state 6), and leaving the
		// tip clears `unlockChanged`. On the second visit the game is still on the map (state 10)
		// eight frames later, so no tip appeared.
		GameState.eventRunner.runScript("doortomb");
		Game.waitState(6);
		assertEquals(7, GameScreen.map.mapId);
		assertEquals(1, GameState.unlocked[7]);
		Game.pressToState(Game.FIRE, 10);
		assertFalse(GameState.unlockChanged);
		GameState.eventRunner.runScript("door7");
		Game.waitMap(1);
		GameState.eventRunner.runScript("doortomb");
		Game.waitMap(7);
		Game.frames(8);
		assertEquals(10, GameState.currentState);
	}
}
