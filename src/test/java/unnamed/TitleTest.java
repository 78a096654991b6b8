/*
 * Walks the title side in player order on one running MIDlet, so each test starts where the
 * previous one left off and the fixed name order is required: splash and sound prompt, intro, menu
 * pages, gallery, pause and exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title-side jobs, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@Test
	public void t1_logoThenSoundPromptTurnsSoundOn() {
		Game.start();
		Game.waitState(0);
		assertNotNull(GameState.menuScreen.splashImage);
		Game.waitState(1);
		// SOFT_LEFT at the prompt turns sound on and moves to the intro, state 2.
		Game.pressToState(Game.SOFT_LEFT, 2);
		assertEquals(1, MainCanvas.backgroundEnabled);
		assertNotNull("menu music", MainCanvas.background);
	}

	@Test
	public void t2_introPlaysItsStagesThenAnyKeyOpensTheMenu() {
		Game.waitFor(() -> (Integer) Game.field(GameState.menuScreen, "stage") >= 1);
		Game.pressToState(Game.FIRE, 3);
	}

	@Test
	public void t3_menuWrapsAndOpensItsPages() {
		GameState.menuIndex = 0;
		Game.press(Game.UP);
		// The menu has seven entries, 0 to 6: UP wraps from 0 to 6, and '8' steps down like DOWN.
		assertEquals(6, GameState.menuIndex);
		Game.press(Game.DOWN);
		assertEquals(0, GameState.menuIndex);
		Game.press('8');
		Game.press('8');
		assertEquals(2, GameState.menuIndex);
		// Entry 2 opens the sound page, 5, where RIGHT turns sound off; entry 3 then opens a text
		// page, 6, and entry 5 opens state 4.
		Game.pressToState(Game.FIRE, 5);
		Game.press(Game.RIGHT);
		assertEquals(0, MainCanvas.backgroundEnabled);
		Game.pressToState(Game.FIRE, 3);
		Game.press(Game.DOWN);
		Game.pressToState(Game.FIRE, 6);
		Game.press(Game.DOWN);
		assertEquals(1, Game.field(GameState.menuScreen, "pageIndex"));
		Game.pressToState(Game.FIRE, 3);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.pressToState(Game.FIRE, 4);
		Game.pressToState(Game.FIRE, 3);
	}

	@Test
	public void t4_galleryBrowsesAndScrolls() {
		GameState.menuIndex = 4;
		Game.pressToState(Game.FIRE, 36);
		Game.press(Game.RIGHT);
		assertEquals(1, GameState.npcIndex);
		assertEquals("秦琼", Game.field(GameState.menuScreen, "npcName"));
		int y = (Integer) Game.field(GameState.menuScreen, "textY");
		Game.frames(5);
		// textY falls over five frames, so the text moves up.
		assertTrue("long text scrolls", (Integer) Game.field(GameState.menuScreen, "textY") < y);
		Game.pressToState(Game.FIRE, 3);
	}

	@Test
	public void t5_hidingPausesAndFiveResumes() {
		GameState.canvas.hideNotify();
		assertTrue(GameState.paused);
		long frame = GameState.frameCount;
		Game.press(Game.DOWN);
		// While hidden the menu ignores DOWN and stays on entry 4, yet frameCount keeps rising.
		assertEquals(4, GameState.menuIndex);
		assertTrue("frames go on", GameState.frameCount > frame);
		Game.press('5');
		Game.waitFor(() -> !GameState.paused);
	}

	@Test
	public void t6_exitEndsTheMidlet() {
		GameState.menuIndex = 6;
		GameState.canvas.keyPressed(Game.FIRE);
		Game.waitState(9);
		long frame = GameState.frameCount;
		Game.sleep(300);
		// Allows one frame already under way when state 9 was reached; more means the loop still
		// runs.
		assertFalse("the loop stopped", GameState.frameCount > frame + 1);
	}
}
