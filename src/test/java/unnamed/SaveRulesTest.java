/*
 * Round-trips each saved part through slot 4 and loads from a slot that holds nothing. Tests run
 * in name order. t1 makes the game the rest use and pauses the loop, so the later tests call save
 * and restore methods directly with no frames running in between.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save round trips of each part, and loading where there is no save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {

	@Test
	public void t1_continueWithNoSaveStartsANewGame() {
		// On the title menu, DOWN then FIRE picks the second entry. With no save present it starts
		// a new game: tile x 10 and `values[0]` at 500.
		Game.toTitleMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitMap(26);
		assertEquals(10, GameScreen.player.tileX());
		assertEquals(500, GameScreen.player.values[0]);
		GameState.paused = true;
	}

	@Test
	public void t2_restoreMapWithNoSlotThrows() {
		try {
			// Slot 7 is never written, so `restoreMap` must throw; `fail()` is reached only if it
			// returns.
			TileMap.restoreMap(7);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void t3_thePlayerRoundTrips() throws Exception {
		PlayerData p = GameScreen.player;
		// Changes every part of the player's data (values, flags, skip flag, gear, members and
		// their slots) before saving. Then `new PlayerData(4)` reads slot 4 into a separate object
		// that is compared part by part.
		p.values[1] = 9;
		p.flags[12] = 3;
		p.hasSkip = true;
		p.addItem(1, 25, 2);
		p.members[2].unlocked = true;
		p.members[0].level = 6;
		p.members[0].equipSlots[1] = 2;
		p.saveData(4);
		PlayerData q = new PlayerData(4);
		assertArrayEquals(p.values, q.values);
		assertArrayEquals(p.flags, q.flags);
		assertEquals(true, q.hasSkip);
		assertEquals(2, q.getValue(1, 25));
		// Also compares untouched data (item 2 of list 0, member 1's name), so the save carries
		// what was not edited as well.
		assertEquals(p.getValue(0, 2), q.getValue(0, 2));
		assertEquals(true, q.members[2].unlocked);
		assertEquals(6, q.members[0].level);
		assertEquals(2, q.members[0].equipSlots[1]);
		assertEquals(p.members[1].memberName, q.members[1].memberName);
	}

	@Test
	public void t4_theMapAndTheStoryRoundTrip() throws Exception {
		GameScreen.map.scrollX = 40;
		GameScreen.townId = 3;
		// The town id, message and unlock entry are changed after saving so that restoring must
		// bring back the saved 3, "note" and 1.
		GameScreen.map.saveMap(4);
		StoryLog.message = "note";
		GameState.unlocked[7] = 1;
		StoryLog.save(4);
		GameScreen.townId = 0;
		StoryLog.message = "";
		GameState.unlocked[7] = 0;
		TileMap.restoreMap(4);
		StoryLog.restore(4);
		// `restoreMap` fills `savedState` in this order: map id 26, scroll x 40, scroll y, tile x,
		// tile y, facing.
		assertArrayEquals(new int[] { 26, 40, GameScreen.map.scrollY, GameScreen.player.tileX(),
				GameScreen.player.tileY(), GameScreen.player.facing }, GameScreen.savedState);
		assertEquals(3, GameScreen.townId);
		assertEquals("note", StoryLog.getMessage());
		assertEquals(1, GameState.unlocked[7]);
	}
}
