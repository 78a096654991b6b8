/*
 * Checks spawn tables, dig zones, the progress-based encounter cases and battle damage and endings
 * by direct calls while the game loop is paused. Tests run in name order and share one running
 * game: t1 pauses it, t2 relies on that, and t3 unpauses at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Spawn tables, dig zones, the progress cases and the battle's damage and ends, with the loop paused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

	static DataInputStream data(int... shorts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		for (int i = 0; i < shorts.length; i++) {
			// With exactly six values the fifth is written as a byte, giving the four shorts, byte
			// and short that an EnemySpawn reads; the five-value DigZone input stays all shorts.
			if (i == 4 && shorts.length == 6)
				dos.writeByte(shorts[i]);
			else
				dos.writeShort(shorts[i]);
		}
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	static void act(BattleScreen b, int command) throws Exception {
		// Sets the private cursor to the command index and calls the private act(), as picking
		// that command would.
		java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("cursor");
		f.setAccessible(true);
		f.setInt(b, command);
		Method m = BattleScreen.class.getDeclaredMethod("act");
		m.setAccessible(true);
		m.invoke(b);
	}

	@Test
	public void t1_spawnTablesAndDigZonesHoldTheirRectangles() throws Exception {
		Game.newGamePaused();
		EnemySpawn spawn = new EnemySpawn(data(1, 1, 2, 2, 1, 5));
		assertEquals(5, spawn.roll(2, 2));
		assertEquals(-1, spawn.roll(3, 1));
		assertEquals(-1, spawn.roll(0, 1));
		DigZone zone = new DigZone(data(32, 32, 16, 16, 9));
		// The zone starting at 32 with 16 covers x = 47 but not 48.
		assertEquals(9, zone.getId(47, 32));
		assertEquals(-1, zone.getId(48, 32));
		// Story flag 10 is still clear here, so no zone answers.
		assertEquals("no digging before flag 10", -1, GameScreen.map.findDigZone(330, 230));
	}

	@Test
	public void t2_progressSixMeetsNoneAndThirtyTheBoss() throws Exception {
		GameScreen.player.flags[10] = 1;
		// chanceBase 115 with progress 6 must leave the game on the map (state 10), while progress
		// 5 must pick encounter 1 or 2.
		GameState.chanceBase = 115;
		GameScreen.player.values[1] = 6;
		GameScreen.map.checkEnemySpawn();
		assertEquals(10, GameState.currentState);
		GameScreen.player.values[1] = 5;
		GameState.encounterId = 0;
		GameScreen.map.checkEnemySpawn();
		assertTrue(GameState.encounterId == 1 || GameState.encounterId == 2);
		GameScreen.player.values[1] = 30;
		GameScreen.map.checkEnemySpawn();
		// Progress 30 selects encounter 22 and, once the battle opens (state 21), a boss.
		assertEquals(22, GameState.encounterId);
		Game.waitState(21);
		assertTrue(GameState.battleScreen.isBoss);
	}

	@Test
	public void t3_damageDefenceAndTheBattlesEnds() throws Exception {
		BattleScreen b = new BattleScreen(1);
		b.start();
		int[] hp = (int[]) Game.field(b, "hp");
		act(b, 0);
		int enemy = (Integer) Game.field(b, "enemyHp");
		// Enemy HP 30 must drop by 18 to 21 from one attack, and the counterblow must cost 8 to 11
		// of 100.
		assertTrue("strength and level", enemy <= 30 - 18 && enemy >= 30 - 21);
		assertTrue("the enemy answers", hp[0] <= 100 - 8 && hp[0] >= 100 - 11);
		int before = hp[0];
		act(b, 1);
		// Command 1 (defend) must take only 4 to 5.
		assertTrue("defending halves it", before - hp[0] >= 4 && before - hp[0] <= 5);
		int money = GameScreen.player.values[0];
		act(b, 0);
		assertEquals(1, Game.field(b, "result"));
		// Winning gives result 1 and adds 20 money; confirm then returns to the map.
		assertEquals(money + 20, GameScreen.player.values[0]);
		GameState.battleScreen = b;
		MainCanvas.justPressedKeys = 32768;
		b.update();
		assertEquals(10, GameState.currentState);

		b = new BattleScreen(2);
		b.start();
		((int[]) Game.field(b, "hp"))[0] = 1;
		act(b, 1);
		assertEquals(2, Game.field(b, "result"));
		GameState.battleScreen = b;
		MainCanvas.justPressedKeys = 32768;
		b.update();
		assertEquals(31, GameState.currentState);
		GameState.paused = false;
		Game.waitState(3);
	}
}
