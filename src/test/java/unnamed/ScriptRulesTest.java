/*
 * Runs small scripts by name through the event runner on a new game shared by the class. The tests
 * check that waiting holds a script, that a branch is taken only on the switch value, and that an
 * unknown name drops the running script. Switches 20 and 22 are how the scripts report back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The runner's rules, on map 26 of a new game. */
public class ScriptRulesTest {

	@BeforeClass
	public static void newGame() {
		Game.newGame();
	}

	@Test
	public void waitingStopsTheRunnerUntilItIsCleared() {
		// After two frames `t_wait` is still waiting and has not yet set switch 20; `waitFor` then
		// runs frames until the script sets it to 1.
		GameState.eventRunner.runScript("t_wait");
		Game.frames(2);
		assertTrue(GameState.eventRunner.waiting);
		assertEquals(0, GameState.eventRunner.switches[20]);
		Game.waitFor(() -> GameState.eventRunner.switches[20] == 1);
	}

	@Test
	public void ifJumpsOnlyWhenTheSwitchHoldsTheValue() {
		// `t_branch` ends with switch 22 at 2, which the test takes as the branch being followed.
		GameState.eventRunner.runScript("t_branch");
		Game.waitFor(() -> GameState.eventRunner.switches[22] != 0);
		assertEquals(2, GameState.eventRunner.switches[22]);
	}

	@Test
	public void anUnknownScriptRunsNothing() {
		// Resets switch 20 and starts `t_wait`, then replaces it with a name that has no script.
		// Waiting and lines are both cleared. After 15 frames the switch is still 0, so the first
		// script was dropped, not resumed.
		GameState.eventRunner.switches[20] = 0;
		GameState.eventRunner.runScript("t_wait");
		GameState.eventRunner.runScript("no_such_script");
		assertFalse(GameState.eventRunner.waiting);
		assertNull(GameState.eventRunner.lines);
		Game.frames(15);
		assertEquals(0, GameState.eventRunner.switches[20]);
	}
}
