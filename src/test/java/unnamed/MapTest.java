/*
 * Plays a new game on map 26 by key presses, with the tests run in name order. Each test starts
 * where the previous one left the player: t1 starts the game, t2 walks into a wall, t3 talks, t4
 * opens a chest, and t5 goes through the door to the town and back. `at` checks the player's tile
 * after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on map 26: walking, talking, a chest and the doors to the town and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	static PlayerData player() {
		return GameScreen.player;
	}

	/**
	 * The "x" and "y" labels show which axis failed.
	 */
	static void at(int x, int y) {
		assertEquals("x", x, player().tileX());
		assertEquals("y", y, player().tileY());
	}

	@Test
	public void t1_newGameShowsMap26AtTheSavedPosition() {
		// Only t1 starts a game; every later test depends on the position this one checks.
		Game.newGame();
		assertEquals(26, GameScreen.map.mapId);
		at(10, 8);
		assertEquals(2, player().facing);
		// `Game.field` reads the private `starTimer` by reflection. The test only needs the value
		// to change within five frames.
		int timer = (Integer) Game.field(GameState.gameScreen, "starTimer");
		Game.frames(5);
		assertTrue("stars move", (Integer) Game.field(GameState.gameScreen, "starTimer") != timer);
	}

	@Test
	public void t2_stepsMoveAndWallsStop() {
		// UP moves from (10,8) to (10,7), and '2' moves up again to (10,6). The third UP is
		// blocked and only turns the player to facing 0. DOWN and '8' then take two steps back
		// down to (10,8).
		Game.press(Game.UP);
		at(10, 7);
		Game.press('2');
		at(10, 6);
		Game.press(Game.UP);
		at(10, 6);
		assertEquals(0, player().facing);
		assertTrue(GameScreen.map.scrollY >= 0 && GameScreen.map.scrollX >= 0);
		Game.press(Game.DOWN);
		Game.press('8');
		at(10, 8);
	}

	@Test
	public void t3_talkingRunsTheDialog() {
		// The first RIGHT steps to (11,8). The second is blocked, and FIRE while facing that way
		// opens a dialog that holds the event runner until it is closed.
		Game.press(Game.RIGHT);
		at(11, 8);
		Game.press(Game.RIGHT);
		at(11, 8);
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.field(GameState.gameScreen, "dialogVisible"));
		assertTrue(GameState.eventRunner.waiting);
		Game.closeDialog();
		assertFalse((Boolean) Game.field(GameState.gameScreen, "dialogVisible"));
		assertFalse(GameState.eventRunner.waiting);
	}

	@Test
	public void t4_aChestOpensOnce() {
		// LEFT and DOWN lead to (10,9), where the chest hint shows.
		Game.press(Game.LEFT);
		Game.press(Game.DOWN);
		at(10, 9);
		assertTrue(GameState.gameScreen.chestHintVisible);
		// Counts item 3 of list 0 before and after the chest. The first FIRE adds one. A second
		// FIRE after the dialog adds nothing and the hint is gone, so the chest gives once.
		int goods = player().getValue(0, 3);
		Game.press(Game.FIRE);
		assertEquals(goods + 1, player().getValue(0, 3));
		Game.closeDialog();
		Game.press(Game.FIRE);
		assertFalse(GameState.gameScreen.chestHintVisible);
		assertEquals(goods + 1, player().getValue(0, 3));
	}

	@Test
	public void t5_doorsLeadToTheTownAndBack() {
		// UP returns to row 8, and the door lies within four LEFT steps. The party arrives on map
		// 1 at (6,33) with town 1 recorded and its title timer set (not -1).
		Game.press(Game.UP);
		for (int i = 0; i < 4; i++)
			Game.press(Game.LEFT);
		Game.waitMap(1);
		assertEquals(1, GameScreen.townId);
		assertTrue("the town's name shows", (Long) Game.field(GameState.gameScreen, "mapTitleTime") != -1L);
		at(6, 33);
		// Three DOWN steps from the town arrival reach the way back, which lands on map 26 at
		// (7,8).
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		Game.waitMap(26);
		at(7, 8);
	}
}
