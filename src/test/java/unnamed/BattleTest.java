/*
 * Drives the real game by key presses with sound on: one encounter won on map 26, digging, a repel
 * step count on map 1, and a boss battle that is lost. All four tests share one running game and
 * run in name order, each starting where the previous left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Encounters on the map, the battle's two ends, and digging; with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static String music() {
		// The playing track's private name field, or null when nothing plays.
		return MainCanvas.background == null ? null : (String) Game.field(MainCanvas.background, "name");
	}

	/** Walks up and down until a battle starts. */
	static void walkIntoABattle() {
		// Alternating up and down for at most 80 steps while on the map (state 10), then a battle
		// (state 21) is required.
		for (int i = 0; i < 80 && GameState.currentState == 10; i++)
			Game.press(i % 2 == 0 ? Game.UP : Game.DOWN);
		Game.waitState(21);
	}

	static int[] hp() {
		return (int[]) Game.field(GameState.battleScreen, "hp");
	}

	@Test
	public void t1_aStepMeetsAnEnemyAndWinningPays() {
		Game.start();
		Game.waitState(1);
		// SOFT_LEFT at the sound prompt turns sound on, unlike Game.toTitleMenu.
		Game.pressToState(Game.SOFT_LEFT, 2);
		Game.pressToState(Game.FIRE, 3);
		Game.press(Game.FIRE, () -> GameState.currentState != 3);
		Game.waitMap(26);
		assertEquals("kunlun", music());
		// Runs the "hunter" script directly and closes its dialog before walking.
		GameState.eventRunner.runScript("hunter");
		Game.closeDialog();
		walkIntoABattle();
		assertEquals("fight", music());
		int x = GameScreen.player.tileX(), y = GameScreen.player.tileY(), money = GameScreen.player.values[0];
		Game.press(Game.FIRE);
		assertTrue("the enemy strikes back", hp()[0] < 100);
		while ((Integer) Game.field(GameState.battleScreen, "result") == 0)
			Game.press(Game.FIRE);
		assertEquals(1, Game.field(GameState.battleScreen, "result"));
		Game.pressToState(Game.FIRE, 10);
		assertNull(GameState.battleScreen);
		assertEquals("kunlun", music());
		// After the battle the hero stands on the same tile and has more money.
		assertEquals(x, GameScreen.player.tileX());
		assertEquals(y, GameScreen.player.tileY());
		assertTrue(GameScreen.player.values[0] > money);
	}

	@Test
	public void t2_digging() {
		// Places the hero on tile (20, 16) facing up, then fires until a dialog opens, at most 30
		// presses.
		GameScreen.player.place(20, 16, 0);
		int found = GameScreen.player.getValue(0, 4);
		for (int i = 0; i < 30 && !(Boolean) Game.field(GameState.gameScreen, "dialogVisible"); i++)
			Game.press(Game.FIRE);
		assertEquals("挖到了人参", ((String[]) Game.field(GameState.gameScreen, "dialogLines"))[0]);
		// The find adds one of id 4 to the type-0 list.
		assertEquals(found + 1, GameScreen.player.getValue(0, 4));
		Game.closeDialog();
	}

	@Test
	public void t3_aSpellKeepsTheTownQuietForFortySteps() {
		GameState.eventRunner.runScript("door26");
		Game.waitMap(1);
		GameState.chanceBase = 115;
		GameScreen.player.addItem(0, 6, 1);
		new EquipInfo((short) 6).equipTo(GameScreen.player.members[0]);
		// With repelSteps at 37, four steps must leave the map state unchanged and repelActive
		// false; a battle is then walked into and won.
		GameState.repelSteps = 37;
		for (int i = 0; i < 4; i++)
			Game.press(i % 2 == 0 ? Game.UP : Game.DOWN);
		assertEquals(10, GameState.currentState);
		assertEquals(false, GameState.repelActive);
		walkIntoABattle();
		while ((Integer) Game.field(GameState.battleScreen, "result") == 0)
			Game.press(Game.FIRE);
		Game.pressToState(Game.FIRE, 10);
	}

	@Test
	public void t4_progress30MeetsTheBossAndLosingEndsAtTheTitle() {
		// Progress 30 makes the next encounter the boss (id 22, "boss" music). Firing until result
		// 2 loses it, and confirm leads to state 3.
		GameScreen.player.values[1] = 30;
		walkIntoABattle();
		assertEquals(22, GameState.encounterId);
		assertEquals("boss", music());
		while ((Integer) Game.field(GameState.battleScreen, "result") == 0)
			Game.press(Game.FIRE);
		assertEquals(2, Game.field(GameState.battleScreen, "result"));
		Game.pressToState(Game.FIRE, 3);
	}
}
