/*
 * Holds the game's global state and runs the frame loop. setState runs the entry action of the new
 * state and switches scenes. run repeatedly latches keys, calls update for the current screen,
 * renders and sleeps to keep a fixed frame time, until the state becomes 9.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import brinetor.tgjm.cn.AppHost;

/**
 * 游戏全局状态和主循环
 */
public final class GameState implements Runnable {

	public static int currentState, previousState, previousScreen;
	public static GameScreen gameScreen;
	public static GameScreens menuScreen;
	public static BattleScreen battleScreen;
	public static MainCanvas canvas;
	public static EventRunner eventRunner;
	public static CharacterSprite background;
	public static Image waveImage;
	public static boolean paused, drawing, useScreens;
	public static int pauseKey;
	public static long frameCount;
	public static int cursorX, loadMode, encounterId, repelSteps, menuIndex, npcIndex, panelFocus, startStage;
	public static int chanceBase = 30;
	public static boolean repelActive, pendingFlag, pendingReturn, unlockEnabled, unlockChanged;
	public static boolean requestBattle, requestMenu, requestShop, requestEquip, requestInfo, requestHome,
			requestTown, requestItem, requestSave, requestLoad, inMenu, menuRequested;
	/**
	 * One byte per unlockable entry; a new game replaces it with a fresh array of the same length.
	 */
	public static byte[] unlocked = new byte[30];

	/**
	 * Target frame length in milliseconds.
	 */
	private static final int FRAME_TIME = 66;

	/**
	 * 切换状态: 先执行新状态的进入动作, 再设置状态, 最后切换音乐
	 */
	public static void setState(int s) {
		// The entry action runs before currentState is assigned, so init methods still see the
		// previous state.
		switch (s) {
		case 0:
		case 30:
			menuScreen.initSplash();
			break;
		case 2:
			menuScreen.initGameResources();
			break;
		case 3:
			menuScreen.initMenu();
			break;
		case 4:
			menuScreen.initAbout();
			break;
		case 5:
			menuScreen.initOptions();
			break;
		case 6:
			menuScreen.initHelp();
			break;
		case 36:
			menuScreen.initCharacter();
			break;
		case 9:
			// The loop in run also stops once currentState becomes 9.
			AppHost.midlet.notifyDestroyed();
			break;
		case 12:
		case 32:
			// Both loading states reset cursorX, but only state 32 starts a thread here, the
			// battle loader, which itself calls setState(21).
			cursorX = 0;
			MainCanvas.loadingSprite = new Sprite(100);
			MainCanvas.loadingLines = GameUtil.wrapText(TextMetrics.font, "正在载入，请稍候……", 220);
			if (s == 32)
				new LoadingThread(1).start();
			break;
		case 13:
			gameScreen.openEquipScreen();
			break;
		case 16:
			gameScreen.openShop();
			break;
		case 18:
			gameScreen.openStoreScreen(true);
			break;
		case 19:
			gameScreen.openStoreScreen(false);
			break;
		case 27:
			gameScreen.openStatusWindow();
			break;
		case 34:
			gameScreen.openMenu();
			break;
		case 35:
			gameScreen.openItemWindow();
			break;
		case 37:
			gameScreen.openPanel();
			break;
		case 38:
			gameScreen.openInfoWindow();
			break;
		// battleScreen must already be set, which LoadingThread does before entering this state.
		case 21:
			battleScreen.start();
			break;
		}
		currentState = s;
		MainCanvas.switchScene(s);
	}

	/** 在浅色面板上画数字 */
	public static void drawValue(Graphics g, int value, int x, int y) {
		g.setColor(0x462808);
		g.drawString(Integer.toString(value), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 城镇地图(设置townId的地图)是安全地图 */
	public static boolean isSafeMap(int mapId) {
		return mapId >= 1 && mapId <= 6;
	}

	private static void update() {
		// While paused nothing updates; pauseKey 1 resumes, clears keys so the press does not
		// carry into the game, and re-runs the scene switch.
		if (paused) {
			if (pauseKey == 1) {
				paused = false;
				pauseKey = 0;
				MainCanvas.resetKeys();
				MainCanvas.switchScene(currentState);
			}
			return;
		}
		// Title and menu states go to menuScreen, state 21 to the battle, and every other state to
		// the game screen when it exists.
		switch (currentState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 36:
		case 40:
			menuScreen.update();
			break;
		case 21:
			battleScreen.update();
			break;
		default:
			if (gameScreen != null)
				gameScreen.update();
			break;
		}
		// In the loading states cursorX grows by 4 per frame, and LoadingThread adds 20 at each
		// step.
		if (currentState == 12 || currentState == 32 || currentState == 33)
			cursorX += 4;
	}

	public void run() {
		while (currentState != 9) {
			long start = System.currentTimeMillis();
			MainCanvas.latchKeys();
			try {
				// An exception in one frame's update is printed and the loop keeps running;
				// rendering is outside this catch.
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas.renderFrame();
			canvas.flushGraphics();
			frameCount++;
			// The sleep fills the rest of the 66 ms frame but is never shorter than 5 ms; for
			// example 50 ms of work gives a 16 ms sleep, and 70 ms gives 5 ms.
			long left = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
			}
		}
	}
}
