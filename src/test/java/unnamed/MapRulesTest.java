/*
 * Checks the map rules on one game started paused and shared by every test in the class. The tests
 * cover what loading map 26 left in the map, the block grid and the entity list. They cover how
 * spawning, removing and moving objects write and restore `blockIds`. They cover how
 * `followTarget` holds the scroll inside the map, and how `sortEntities` orders the entity list.
 * All the tests read and change the same static `GameScreen` state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the map rests on, checked on map 26 of a new game with the loop paused. */
public class MapRulesTest {

	/**
	 * Runs once for the whole class, so each test starts from whatever the earlier tests left in
	 * the shared map, player and entity list.
	 */
	@BeforeClass
	public static void newGame() {
		Game.newGamePaused();
	}

	@Test
	public void loadMapReadsCellsBlocksTriggersAndEvents() {
		TileMap map = GameScreen.map;
		assertEquals("昆仑山", map.mapName);
		assertEquals(30, map.mapWidth);
		assertEquals(16, map.tileSize);
		assertEquals(30, map.blockCols);
		// `blockIds` is indexed row first. The tree found at tile x 20, y 20 blocks
		// `blockIds[20][20]`, and a spawn at x 15, y 3 writes `blockIds[3][15]`.
		assertEquals(1, map.blockIds[5][10]);
		assertEquals(0, map.blockIds[8][10]);
		assertEquals(1, map.blockIds[14][20]);
		// Loading this map leaves exactly one floating text and one top text.
		assertEquals(1, GameScreen.floatTexts.size());
		assertEquals(1, GameScreen.topTexts.size());
		boolean tree = false;
		// Scans for the scene object with id 35; it passes only if that object stands on tile (20,
		// 20).
		for (int i = 0; i < GameScreen.entities.size(); i++) {
			Object e = GameScreen.entities.elementAt(i);
			if (e instanceof SceneObject && ((SceneObject) e).id == 35)
				tree = ((SceneObject) e).getTileX() == 20 && ((SceneObject) e).getTileY() == 20;
		}
		assertTrue("the warp record placed its object", tree);
		assertEquals("and blocks its tile", 1, map.blockIds[20][20]);
	}

	@Test
	public void unblockingPutsTheSavedBlockIdsBack() {
		TileMap map = GameScreen.map;
		// Seeds a non-zero id so the test can tell "restored the saved value" (5) from "cleared to
		// 0".
		map.blockIds[3][15] = 5;
		// Arguments read as id, tile x, tile y. Object 64 goes on column 15, row 3, and object 65
		// goes on column 16 of the same row.
		GameState.gameScreen.spawnEntity(64, 15, 3, 0, "");
		GameState.gameScreen.spawnEntity(65, 16, 3, 0, "");
		assertEquals(1, map.blockIds[3][15]);
		// Removing 64 puts back the 5 that was under it, not 0.
		GameState.gameScreen.removeEntity(64);
		assertEquals(5, map.blockIds[3][15]);
		// Moving 65 from column 16 to 17 frees its old tile to 0 and blocks the new one.
		GameState.gameScreen.moveEntity(65, 17, 3, 4);
		assertEquals(0, map.blockIds[3][16]);
		assertEquals(1, map.blockIds[3][17]);
	}

	@Test
	public void followTargetKeepsTheViewInsideTheMap() {
		TileMap map = GameScreen.map;
		PlayerData p = GameScreen.player;
		// The player is shared, so its pixel position is kept here and put back on the last line.
		int x = p.posX, y = p.posY;
		p.setPosition(8, 8);
		p.facing = 2;
		// Repeated calls let the scroll settle at its limit, however far a single call moves it.
		for (int i = 0; i < 40; i++)
			map.followTarget(p);
		// Near the top-left corner the horizontal scroll stops at 0 and never goes negative.
		assertEquals(0, map.scrollX);
		p.setPosition(map.mapPixelWidth - 8, map.mapPixelHeight - 8);
		p.facing = 3;
		for (int i = 0; i < 40; i++)
			map.followTarget(p);
		assertEquals(map.mapPixelWidth - 240, map.scrollX);
		p.facing = 1;
		for (int i = 0; i < 40; i++)
			map.followTarget(p);
		assertEquals(map.mapPixelHeight - 320, map.scrollY);
		p.setPosition(x, y);
	}

	@Test
	public void sortEntitiesOrdersByDepthAndPutsHiddenOnesLast() {
		// Empties the shared list so only the three objects built here are sorted.
		GameScreen.entities.removeAllElements();
		// The third argument is the tile row. `high` sits on row 2 and `low` on row 20, so the
		// expected order is `high` then `low`. `hidden` is on row 1, which would put it first by
		// depth, but it must go last because it is invisible.
		SceneObject low = SceneObject.create(60, 5, 20, 0, "");
		SceneObject high = SceneObject.create(60, 5, 2, 0, "");
		SceneObject hidden = SceneObject.create(60, 5, 1, 0, "");
		hidden.visible = false;
		GameScreen.entities.addElement(hidden);
		GameScreen.entities.addElement(low);
		GameScreen.entities.addElement(high);
		GameState.gameScreen.sortEntities();
		assertSame(high, GameScreen.entities.elementAt(0));
		assertSame(low, GameScreen.entities.elementAt(1));
		assertSame(hidden, GameScreen.entities.elementAt(2));
	}
}
