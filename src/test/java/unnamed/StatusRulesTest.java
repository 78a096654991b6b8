/*
 * Checks the party, goods, gear and shop rules on one paused new game shared by the class.
 * Equipping, using goods and building shop lists are called directly; `call` invokes private
 * `GameScreen` methods by reflection. The expected arrays pin down which wares each shop mode
 * offers at a given progress in `values[1]`.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party, goods, gear and shop rules, on a new game's party with the loop paused. */
public class StatusRulesTest {

	@BeforeClass
	public static void newGame() {
		Game.newGamePaused();
	}

	/**
	 * Looks up a private `GameScreen` method by name and parameter types and runs it on the
	 * current screen.
	 */
	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(GameState.gameScreen, args);
	}

	@Test
	public void checkEquipRefusesAndEquips() {
		PartyMember lead = GameScreen.player.members[0];
		// Return codes seen here: 1 other member's gear, 2 level too low, 4 strength too low, 5
		// not owned, 0 equipped.
		assertEquals("another member's gear", 1, lead.checkEquip((short) 5));
		assertEquals("level 5 needed", 2, lead.checkEquip((short) 8));
		assertEquals("strength 50 needed", 4, lead.checkEquip((short) 12));
		assertEquals("not owned", 5, lead.checkEquip((short) 33));
		assertEquals(0, lead.checkEquip((short) 1));
		// Equipping gear 1 moves it from the gear list into slot 0, so its count drops to 0.
		assertEquals(1, lead.equipSlots[0]);
		assertEquals(0, GameScreen.player.getValue(1, 1));
		GameScreen.player.addItem(1, 25, 1);
		// Equipping 25 in the same slot returns gear 1 to the list, bringing its count back to 1.
		assertEquals(0, lead.checkEquip((short) 25));
		assertEquals(25, lead.equipSlots[0]);
		assertEquals("the old gear goes back to the list", 1, GameScreen.player.getValue(1, 1));
	}

	@Test
	public void goodsRaiseAStatAndAreUsedUp() {
		PartyMember lead = GameScreen.player.members[0];
		int strength = lead.stats[4];
		GameScreen.player.addItem(0, 5, 1);
		// Applying goods 5 to the lead raises `stats[4]` by 2 and uses up the one item added.
		new EquipInfo((short) 5).equipTo(lead);
		assertEquals(strength + 2, lead.stats[4]);
		assertEquals(0, GameScreen.player.getValue(0, 5));
	}

	@Test
	public void shopsFilterTheirWaresByProgress() throws Exception {
		Class<?>[] none = {};
		GameScreen screen = GameState.gameScreen;
		screen.shopListMode = 0;
		// `values[1]` is the progress the lists are filtered on. Mode 0 at 0 offers seven wares;
		// at 22, ware 2 joins at the front (the list stays in id order); at 33 only 62 remains.
		GameScreen.player.values[1] = 0;
		call("buildShopItemList", none);
		assertArrayEquals(new short[] { 3, 4, 5, 6, 10, 11, 45 }, (short[]) Game.field(screen, "shopItemIds"));
		GameScreen.player.values[1] = 22;
		call("buildShopItemList", none);
		assertArrayEquals(new short[] { 2, 3, 4, 5, 6, 10, 11, 45 }, (short[]) Game.field(screen, "shopItemIds"));
		GameScreen.player.values[1] = 33;
		call("buildShopItemList", none);
		assertArrayEquals(new short[] { 62 }, (short[]) Game.field(screen, "shopItemIds"));
		screen.shopListMode = 1;
		GameScreen.player.values[1] = 0;
		call("buildShopItemList", none);
		// Mode 1 at progress 0 offers five wares, and at 22 ware 25 is added at the end.
		assertArrayEquals(new short[] { 1, 2, 5, 8, 12 }, (short[]) Game.field(screen, "shopItemIds"));
		GameScreen.player.values[1] = 22;
		call("buildShopItemList", none);
		assertArrayEquals(new short[] { 1, 2, 5, 8, 12, 25 }, (short[]) Game.field(screen, "shopItemIds"));
		// Progress is reset so the other tests see the new game's value.
		GameScreen.player.values[1] = 0;
	}

	@Test
	public void nextPartyIndexSkipsLockedMembers() throws Exception {
		Class<?>[] types = { int.class, boolean.class };
		// With member 2 unlocked and member 1 locked, forward from 0 skips to 2, and forward from
		// 2 wraps to 0. Backward from 0 also reaches 2 by wrapping.
		GameScreen.player.members[2].unlocked = true;
		assertEquals(2, call("nextPartyIndex", types, 0, true));
		assertEquals(0, call("nextPartyIndex", types, 2, true));
		assertEquals(2, call("nextPartyIndex", types, 0, false));
		GameScreen.player.members[2].unlocked = false;
		// With every other member locked the search comes back to the lead, 0.
		assertEquals("alone, the lead comes back", 0, call("nextPartyIndex", types, 0, true));
	}
}
