/*
 * Does loading work off the frame loop thread. A game load prepares the player, clears the entity
 * and decoration lists, loads the map from savedState, places the player and flags a transition. A
 * battle load builds the BattleScreen and enters state 21. cursorX grows by 20 at each step.
 */
package unnamed;

/**
 * 载入线程. kind 0 按GameState.loadMode载入游戏(0 新游戏, 1 读档, -1 传送到savedState),
 * kind 1 载入战斗
 */
public final class LoadingThread extends Thread {

	/** 新游戏的位置: GameScreen.savedState的初值 */
	private static final int[] NEW_GAME = GameScreen.savedState;
	private int kind;

	public LoadingThread(int kind) {
		this.kind = kind;
	}

	public void run() {
		try {
			if (kind == 0)
				loadGame();
			else
				loadBattle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGame() throws Exception {
		if (GameState.gameScreen == null)
			GameState.gameScreen = new GameScreen();
		GameState.cursorX += 20;
		// If any part of restoring the save fails, loading falls back to a new game.
		if (GameState.loadMode == 1) {
			try {
				TileMap.restoreMap(1);
				GameScreen.player = new PlayerData(1);
				StoryLog.restore(1);
			} catch (Exception e) {
				GameState.loadMode = 0;
			}
		}
		if (GameState.loadMode == 0) {
			GameScreen.savedState = NEW_GAME;
			GameScreen.townId = 0;
			GameScreen.player = new PlayerData();
			StoryLog.message = "";
			// A new array of the same length clears all unlock bytes.
			GameState.unlocked = new byte[GameState.unlocked.length];
		}
		GameState.cursorX += 20;
		// 新地图的音乐在进入地图时开始
		MainCanvas.disposeBackground();
		GameScreen.entities.removeAllElements();
		GameScreen.floatTexts.removeAllElements();
		GameScreen.topTexts.removeAllElements();
		GameScreen.effects.removeAllElements();
		if (GameScreen.map == null)
			GameScreen.map = new TileMap();
		// savedState holds map id, scroll x and y, and the three values passed to place.
		int[] s = GameScreen.savedState;
		GameScreen.map.loadMap(s[0]);
		GameState.cursorX += 20;
		GameScreen.map.scrollX = s[1];
		GameScreen.map.scrollY = s[2];
		GameScreen.player.place(s[3], s[4], s[5]);
		// The player is added after the list is cleared, and transitionPending is set only after
		// everything is in place.
		GameScreen.entities.addElement(GameScreen.player);
		GameState.gameScreen.transitionPending = true;
	}

	private void loadBattle() {
		// The battle must exist before setState(21), which calls battleScreen.start.
		GameState.battleScreen = new BattleScreen(GameState.encounterId);
		GameState.cursorX += 20;
		GameState.setState(21);
	}
}
