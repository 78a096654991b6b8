/*
 * Turns raw key events into per-frame bit masks and draws each frame by choosing a screen object
 * from GameState.currentState, then adds a pause overlay and a grey fill outside the 240x320 area.
 * keyPressed and keyReleased update the live masks whenever events arrive. latchKeys copies them
 * into the masks that isJustPressed and isHeld read, so a frame should latch once before it tests
 * keys. switchScene and createBackground build the static background only while none exists, so
 * disposeBackground must run before a different one can be set; hideNotify and
 * TileMap.checkEnemySpawn both call it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MainCanvas
 * <p>
 * 游戏画面和输入处理类, 负责: 1. 键盘输入事件捕获 2. 渲染协调 3. 背景资源管理
 */
public final class MainCanvas extends GameCanvas {

	/**
	 * heldKeys and pressedKeys change as events arrive, while currentKeys and justPressedKeys are
	 * the copies taken by latchKeys, so tests on them stay fixed for the rest of a frame.
	 */
	public static int heldKeys, pressedKeys, releasedKeys, currentKeys, justPressedKeys;
	public static Graphics screenGraphics;
	public static Background background;
	/**
	 * backgroundEnabled must be above zero for any background to be built; screenOffset moves
	 * TileMap drawing down and shrinks its vertical scroll range.
	 */
	public static int backgroundEnabled = 0, screenOffset = 0;
	/**
	 * While true, TileMap.draw returns without drawing anything.
	 */
	public static boolean suspended = false;
	public Sprite[] sprites;
	public int spriteIndex;

	public static Sprite loadingSprite;
	public static String[] loadingLines;

	public MainCanvas() {
		// Passing false keeps key events flowing to keyPressed and keyReleased; the Graphics taken
		// below is shared by renderFrame and hideNotify.
		super(false);
		setFullScreenMode(true);
		screenGraphics = getGraphics();
	}

	/**
	 * 检查指定按键是否刚被按下(单次触发)
	 * 
	 * @param key 按键掩码
	 * @return true表示本帧刚按下该键
	 */
	public static final boolean isJustPressed(int key) {
		return ((justPressedKeys & key) != 0);
	}

	/**
	 * 检查指定按键是否正在被按住(持续状态)
	 * 
	 * @param key 按键掩码
	 * @return true表示该键正在被持续按住
	 */
	public static final boolean isHeld(int key) {
		return ((currentKeys & key) != 0);
	}

	/**
	 * 检查是否有任何按键被按住
	 * 
	 * @return true表示至少有一个按键正被按住
	 */
	public static final boolean isAnyKeyHeld() {
		// Reads the live mask, not the latched one, so the answer can change within a frame.
		return (heldKeys != 0);
	}

	/**
	 * 重置所有按键状态
	 * 清除按下、释放和当前状态缓存
	 */
	public static final void resetKeys() {
		heldKeys = pressedKeys = releasedKeys = currentKeys = justPressedKeys = 0;
	}

	/**
	 * 锁存当前按键状态
	 * 将pressedKeys拷贝到justPressedKeys, heldKeys拷贝到currentKeys
	 * 并清空pressedKeys和releasedKeys缓存, 用于每帧开始时调用
	 */
	public static final void latchKeys() {
		// pressedKeys is cleared only here, so a key pressed and released between two latches
		// still shows in justPressedKeys.
		justPressedKeys = pressedKeys;
		currentKeys = heldKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	// 将按键码转换为按键掩码
	private static int keyToMask(int key) {
		// Negative codes are folded to positive, so -1 and 1 give the same mask.
		if (key < 0)
			key = -key;
		int mask = 0;
		if (key == 35) {
			mask = 131072;
		} else if (key == 42) {
			mask = 65536;
		} else if (key == 53) {
			mask = 32768;
		} else if (key >= '0' && key <= '9') {
			// Each digit gets its own bit above bit 0: '3' (51) gives 1 << 4 = 16 and '9' gives
			// 1024. '5' never reaches this branch because 53 is matched first, and it shares its
			// mask with code 5.
			mask = 1 << key - '0' + 1;
		} else if (key == 5) {
			mask = 32768;
		} else if (key == 6) {
			mask = 262144;
		} else if (key == 7) {
			mask = 524288;
		} else if (key == 1) {
			mask = 2048;
		} else if (key == 2) {
			mask = 4096;
		} else if (key == 3) {
			mask = 8192;
		} else if (key == 4) {
			mask = 16384;
		}
		// Unknown codes return 0, so they leave every key mask unchanged.
		return mask;
	}

	/**
	 * 创建地图背景 根据当前地图ID选择合适的背景类型: - city: 城市背景 - grass: 草地背景 - under: 地下背景 - world: 世界地图
	 * - kunlun: 昆仑背景 - sand: 沙漠背景
	 */
	public static void createBackground() {
		if (backgroundEnabled > 0 && background == null) {
			switch (GameScreen.map.mapId) {
			case 4:
			case 13:
			case 14:
			case 15:
			case 16:
				background = new Background("grass");
				break;
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 218:
			case 219:
			case 618:
			case 619:
				background = new Background("city");
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 28:
				background = new Background("under");
				break;
			case 17:
				background = new Background("world");
				break;
			case 26:
			case 27:
				background = new Background("kunlun");
				break;
			case 29:
				background = new Background("sand");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 释放背景资源 当切换场景需要释放背景时调用
	 */
	public static void disposeBackground() {
		if (background != null) {
			// The field is cleared after release and dispose so that switchScene and
			// createBackground can build a new background.
			background.release();
			background.dispose();
			background = null;
		}
	}

	/**
	 * 键盘按下事件处理 如果游戏暂停中且按下5键, 记录继续请求
	 */
	public final void keyPressed(int key) {
		if (GameState.paused) {
			// While paused, only the first '5' press is consumed to set pauseKey and is not
			// recorded as a game key; other keys are still recorded.
			if (key == 53 && GameState.pauseKey == 0) {
				GameState.pauseKey = 1;
				return;
			}
		}

		int mask = keyToMask(key); // 游戏按键处理
		pressedKeys |= mask;
		heldKeys |= mask;
	}

	/**
	 * 键盘释放事件处理
	 * 更新对应按键的释放和持续状态
	 */
	public final void keyReleased(int key) {
		int mask = keyToMask(key);
		releasedKeys |= mask;
		heldKeys &= ~mask;
	}

	/**
	 * 主渲染函数
	 * 流程: 1. 设置画布字体并清屏 2.
	 * 根据useScreens标志选择Screen渲染或按当前游戏状态绘制对应画面 3. 绘制暂停提示
	 * 4. 填充屏幕外区域
	 */
	public final synchronized void renderFrame() {

		GameState.drawing = false;
		screenGraphics.setFont(TextMetrics.font);
		GameUtil.fillScreen(0, screenGraphics); // 清屏
		// An exception from a screen's paint is printed and swallowed, so the pause overlay and
		// margin fill still run.
		try {
			// With useScreens set, menuScreen paints every state except 39; states missing from
			// the switch below show only the cleared screen.
			if (GameState.useScreens && GameState.currentState != 39) {
				GameState.menuScreen.paint(screenGraphics);
			} else {
				switch (GameState.currentState) {
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
				case 16:
				case 18:
				case 19:
				case 20:
				case 22:
				case 30:
				case 31:
				case 27:
				case 23:
				case 24:
				case 34:
				case 35:
				case 37:
				case 38:
				case 39:
					if (GameState.gameScreen != null)
						GameState.gameScreen.draw(screenGraphics);
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 36:
				case 40:
					if (GameState.menuScreen != null)
						GameState.menuScreen.paint(screenGraphics);
					break;
				case 21:
					if (GameState.battleScreen != null)
						GameState.battleScreen.paint(screenGraphics);
					break;
				case 12:
				case 32:
				case 33:
					drawLoading(screenGraphics);
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		GameState.drawing = true;

		if (GameState.paused) {
			String pausedText = "游戏暂停中";
			String resumeText = "按5键继续";
			GameUtil.drawFrame(screenGraphics, 31, 132, 178, 56, 0x000000);
			// Text is centred within 240 pixels: a 100-pixel string starts at (240 - 100) >> 1 =
			// 70.
			GameUtil.drawText(screenGraphics, pausedText, (240 - TextMetrics.font.stringWidth(pausedText)) >> 1, 137, 0x000000, 0xffffff,
					0x421501);
			GameUtil.drawText(screenGraphics, resumeText, (240 - TextMetrics.font.stringWidth(resumeText)) >> 1, 137 + TextMetrics.lineHeight, 0x000000,
					0xffffff, 0x421501);
		}
		screenGraphics.setClip(0, 0, getWidth(), getHeight()); // 清除剪辑矩形, 确保下次绘制基于完整屏幕
		screenGraphics.setColor(0xaaaaaa);
		// These fills cover anything below y 320 and right of x 240 on a larger display; on a
		// 240x320 display both have zero size.
		screenGraphics.fillRect(0, 320, getWidth(), getHeight() - 320);
		screenGraphics.fillRect(240, 0, getWidth() - 240, 320);
	}

	/**
	 * 绘制过场画面: 进度线、沿进度线移动的图标和文字行
	 * 当state为12、32或33时由renderFrame调用
	 */
	private static void drawLoading(Graphics g) {
		// loadingSprite and loadingLines must be set before states 12, 32 or 33 are drawn.
		g.setColor(0xffffff);
		// The line width and sprite position wrap every 240 pixels: cursorX 250 draws a 10-pixel
		// line with the sprite at x 10.
		g.fillRect(0, 280, GameState.cursorX % 240, 1);
		loadingSprite.draw(g, GameState.cursorX % 240, 270);

		for (int i = 0; i < loadingLines.length; i++) {
			g.drawString(loadingLines[i], 10, 50 + i * TextMetrics.lineHeight, 0);
		}
	}

	/**
	 * 场景切换
	 * 根据新的游戏状态加载相应的背景资源
	 */
	public static void switchScene(int scene) {
		// Nothing is loaded while a background is held, so callers must dispose the old one first;
		// scene 21 also needs battleScreen to be set.
		if (backgroundEnabled > 0 && background == null) {

			switch (scene) {
			case 37:
			case 35:
			case 34:
			case 10:
			case 13:
			case 16:
			case 27:
				createBackground();
				// Maps that createBackground does not list have no music.
				if (background != null) {
					background.load();
				}
				break;
			case 2:
			case 3:
				background = new Background("menu");
				background.load();
				break;
			case 21:
				if (GameState.battleScreen.isBoss) {
					background = new Background("boss");
				} else {
					background = new Background("fight");
				}
				background.load();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 当应用暂停时调用 如果不使用Screen系统, 释放背景并显示暂停画面
	 */
	public final void hideNotify() {
		// Drops the background and raises the pause flag with pauseKey cleared, so keyPressed will
		// catch the next '5'. It then draws and flushes one frame at once, which puts the overlay
		// on screen.
		if (!GameState.useScreens) {
			disposeBackground();
			GameState.paused = true;
			GameState.pauseKey = 0;
			renderFrame();
			flushGraphics();
		}
	}

	/**
	 * 当应用恢复时调用, 不做处理
	 */
	public final void showNotify() {
	}

}
