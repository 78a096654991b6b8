/*
 * Calls the shop, unlock, town-travel and tip-page code directly on a new game shared by the
 * class. Private members are reached by reflection: `set` writes a private int field of
 * `GameScreen`, and `isTileFree` is invoked by name. Each test returns the game to the map (state
 * 10) so the next one starts there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Prices and quantities, map unlocking, town travel and the tip pages' flags. */
public class ShopRulesTest {

	@BeforeClass
	public static void newGame() {
		Game.newGame();
	}

	static void set(String name, int value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(GameState.gameScreen, value);
	}

	@Test
	public void quantitiesStayBetweenOneAndTheLimitAndPricesFollowTheList() throws Exception {
		GameScreen screen = GameState.gameScreen;
		// Sets `previousState` to 10 so that backing out of the buy screen (18) returns to the
		// map.
		screen.shopListMode = 1;
		GameState.previousState = 10;
		GameState.setState(18);
		Game.press(Game.FIRE);
		assertEquals(50, screen.unitPrice);
		// LEFT at quantity 1 keeps 1. From 98, two RIGHT presses stop at 99, so the quantity stays
		// within 1..99.
		Game.press(Game.LEFT);
		assertEquals(1, screen.quantity);
		set("quantity", 98);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(99, screen.quantity);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(10);
		GameState.previousState = 10;
		GameState.setState(19);
		Game.press(Game.FIRE);
		// In the sell screen (19) the first entry's price is 20. RIGHT cannot raise the quantity
		// past the single item owned.
		assertEquals("the sell price", 20, screen.unitPrice);
		Game.press(Game.RIGHT);
		assertEquals("no more than is owned", 1, screen.quantity);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(10);
		PlayerData p = GameScreen.player;
		Vector goods = p.equipList, gear = p.itemList;
		// Swaps in empty lists so the sell screen has nothing to pick: FIRE leaves `subPage` at 0.
		// The real lists are put back before leaving.
		p.equipList = new Vector();
		p.itemList = new Vector();
		GameState.previousState = 10;
		GameState.setState(19);
		Game.press(Game.FIRE);
		assertEquals("an empty list has nothing to pick", 0, Game.field(screen, "subPage"));
		p.equipList = goods;
		p.itemList = gear;
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(10);
	}

	@Test
	public void isTileFreeUnlocksOnlyNewMapsOnAWarpOutsideTheBarredProgress() throws Exception {
		// `isTileFree` is static, hence `invoke(null, ...)`. With unlocking on, map 14 locked and
		// map 13 unlocked, only (14,5) and (15,7) give true. (14,7), (15,8) and the already
		// unlocked (13,5) give false, and with unlocking off even (14,5) gives false.
		Method m = GameScreen.class.getDeclaredMethod("isTileFree", int.class, int.class);
		m.setAccessible(true);
		GameState.unlockEnabled = true;
		GameState.unlocked[14] = 0;
		GameState.unlocked[13] = 1;
		assertEquals(true, m.invoke(null, 14, 5));
		assertEquals(false, m.invoke(null, 14, 7));
		assertEquals(true, m.invoke(null, 15, 7));
		assertEquals(false, m.invoke(null, 15, 8));
		assertEquals("already unlocked", false, m.invoke(null, 13, 5));
		GameState.unlockEnabled = false;
		assertEquals(false, m.invoke(null, 14, 5));
	}

	@Test
	public void enterTownCostsOneTravelGoodsAndNeedsATown() throws Exception {
		// With no town recorded (`townId` 0), `enterTown` keeps the count of item 2 in list 0 at 2
		// and shows a dialog instead.
		GameScreen.townId = 0;
		GameState.setState(16);
		GameState.gameScreen.enterTown();
		assertEquals(2, GameScreen.player.getValue(0, 2));
		Game.closeDialog();
		GameScreen.townId = 1;
		GameState.paused = true;
		Game.frames(2);
		// With town 1 recorded, one item 2 is spent. `savedState` becomes map 1, scroll (32, 400),
		// tile (6,33), facing 0, and the state goes straight to the map (10).
		GameState.gameScreen.enterTown();
		assertEquals(1, GameScreen.player.getValue(0, 2));
		assertArrayEquals(new int[] { 1, 32, 400, 6, 33, 0 }, GameScreen.savedState);
		assertEquals(10, GameState.currentState);
		GameState.paused = false;
		Game.waitMap(1);
	}

	@Test
	public void eachTipPageClearsTheFlagThatAskedForIt() {
		GameState.paused = true;
		Game.frames(2);
		// Indexed by page id, with null where a page has no request flag. Each `openScreen(id,
		// 10)` must clear its flag, enter state 6 and record 10 as the screen to return to.
		String[] flags = { "requestItem", null, "requestSave", "pendingReturn", "requestBattle", "requestInfo", null,
				"unlockChanged", "requestLoad", "requestShop", "requestEquip", "requestHome", "requestTown" };
		for (int id = 0; id < flags.length; id++) {
			if (flags[id] == null)
				continue;
			try {
				Field f = GameState.class.getField(flags[id]);
				f.setBoolean(null, true);
				GameState.menuScreen.openScreen(id, 10);
				assertFalse(flags[id], f.getBoolean(null));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			assertEquals(6, GameState.currentState);
			assertEquals(10, GameState.previousScreen);
		}
		// Page 4 also clears `requestMenu`, in addition to `requestBattle`.
		GameState.requestMenu = true;
		GameState.menuScreen.openScreen(4, 10);
		assertFalse(GameState.requestMenu);
		GameState.paused = false;
		Game.press(Game.FIRE);
		Game.waitState(10);
	}
}
