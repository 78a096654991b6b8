/*
 * Runs event scripts one command at a time. runScript loads a script and resets the position;
 * step, called repeatedly, runs commands until one sets waiting or the script ends. Commands call
 * into the game screen, player data and GameState; switches holds values scripts can set and test.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * 脚本: /script/<name> 是UTF-8文本, 每行一条命令, 参数用空格分开, 最后的文字参数可以带空格,
 * 文字中的 \n 表示换行. 等待的命令设置waiting, 结束等待的代码会把它清掉.
 */
public final class EventRunner {

	public static final int SWITCH_COUNT = 64;
	public boolean waiting;
	/** 脚本开关和剧情旗标: [9] 选项菜单的结果, [10] 允许遇敌和挖墙, [11] 不为0时隐藏地图 */
	public int[] switches = new int[SWITCH_COUNT];
	/** 正在执行的脚本, 没有时为null */
	String[] lines;
	private int pc;
	private String[] args;

	/**
	 * Any error while reading, including a missing resource, leaves lines null, so step then does
	 * nothing.
	 */
	public void runScript(String name) {
		lines = null;
		pc = 0;
		waiting = false;
		try {
			InputStream is = getClass().getResourceAsStream("/script/" + name);
			byte[] data = new byte[is.available()];
			new DataInputStream(is).readFully(data);
			is.close();
			lines = split(new String(data, "UTF-8"), '\n');
		} catch (Exception e) {
			System.out.println("no script " + name);
		}
	}

	/**
	 * Each part is trimmed, and consecutive separators give empty parts; for example "a  b" split
	 * on space gives "a", "" and "b".
	 */
	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == c) {
				String part = s.substring(start, i).trim();
				v.addElement(part);
				start = i + 1;
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/** 执行命令直到某条命令等待或脚本结束 */
	public void step() {
		// Blank lines and lines starting with # are skipped; reaching the end sets lines to null.
		while (lines != null && !waiting) {
			if (pc >= lines.length) {
				lines = null;
				return;
			}
			String line = lines[pc++];
			if (line.length() > 0 && line.charAt(0) != '#')
				execute(line);
		}
	}

	/**
	 * A non-numeric argument throws NumberFormatException, which is not caught in this class.
	 */
	private int num(int i) {
		return Integer.parseInt(args[i]);
	}

	/** 第i个参数起的全部文字 */
	private String text(int i) {
		StringBuffer sb = new StringBuffer();
		for (int j = i; j < args.length; j++) {
			if (j > i)
				sb.append(' ');
			sb.append(args[j]);
		}
		String s = sb.toString();
		int k;
		while ((k = s.indexOf("\\n")) >= 0)
			s = s.substring(0, k) + '\n' + s.substring(k + 2);
		return s;
	}

	/**
	 * Matches the whole trimmed line "label <name>" and continues after it; an unknown label ends
	 * the script.
	 */
	private void jump(String label) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("label " + label)) {
				pc = i + 1;
				return;
			}
		}
		lines = null;
	}

	private void execute(String line) {
		GameScreen gs = GameState.gameScreen;
		PlayerData player = GameScreen.player;
		args = split(line, ' ');
		String c = args[0];
		// Label lines only mark jump targets, so running one does nothing.
		if (c.equals("label")) {
		} else if (c.equals("if")) {
			// For "if 3 1 done": when switches[3] equals 1, execution jumps to label done.
			if (switches[num(1)] == num(2))
				jump(args[3]);
		} else if (c.equals("ifmap")) {
			if (GameScreen.map.mapId == num(1))
				jump(args[2]);
		} else if (c.equals("set")) {
			switches[num(1)] = num(2);
		} else if (c.equals("end")) {
			lines = null;
		} else if (c.equals("value")) {
			player.values[num(1)] = num(2);
		} else if (c.equals("item")) {
			player.addItem(num(1), num(2), num(3));
		} else if (c.equals("join")) {
			player.members[num(1)].unlocked = true;
		} else if (c.equals("note")) {
			StoryLog.message = text(1);
		} else if (c.equals("dialog")) {
			// The first argument is passed to showDialog, and a value of 0 makes the script
			// continue without waiting.
			gs.showDialog(text(2), num(1));
			waiting = num(1) != 0;
		} else if (c.equals("banner")) {
			gs.showBanner(text(4), num(1), num(2), num(3) == 1);
			waiting = true;
		} else if (c.equals("hidebanner")) {
			gs.hideBanner();
		} else if (c.equals("scene")) {
			// The current state is passed along with the scene before the state changes to 14.
			gs.startScene(text(3), GameState.currentState, num(1), args[2]);
			GameState.setState(14);
			waiting = true;
		} else if (c.equals("credits")) {
			gs.startCredits(text(1), GameState.currentState);
			GameState.setState(15);
			waiting = true;
		} else if (c.equals("choice")) {
			gs.showChoiceMenu(args[1], text(2));
			waiting = true;
		} else if (c.equals("camera")) {
			gs.moveCamera(num(1), num(2), num(3));
			waiting = true;
		} else if (c.equals("shake")) {
			gs.startShake();
			waiting = true;
		} else if (c.equals("overlay")) {
			gs.showOverlay(num(1), num(2), num(3), num(4), num(5));
			waiting = true;
		} else if (c.equals("letterbox")) {
			GameScreen.setLetterbox(num(1));
		} else if (c.equals("delay")) {
			gs.setDelayFrames(num(1));
			waiting = true;
		} else if (c.equals("spawn")) {
			gs.spawnEntity(num(1), num(2), num(3), num(4), text(5));
		} else if (c.equals("add")) {
			GameScreen.addEntity(num(1), num(2), num(3), num(4), text(5));
		} else if (c.equals("action")) {
			// Sets moveActive as well as waiting.
			gs.activateEntity(num(1), num(2));
			gs.moveActive = true;
			waiting = true;
		} else if (c.equals("state")) {
			gs.setEntityState(num(1), num(2));
		} else if (c.equals("remove")) {
			gs.removeEntity(num(1));
		} else if (c.equals("select")) {
			GameScreen.selectEntity(num(1));
		} else if (c.equals("move")) {
			// Sets cutsceneActive as well as waiting.
			gs.moveEntity(num(1), num(2), num(3), num(4));
			gs.cutsceneActive = true;
			waiting = true;
		} else if (c.equals("teleport")) {
			gs.teleportEntity(num(1), num(2), num(3));
		} else if (c.equals("text")) {
			gs.setEntityText(num(1), text(2));
		} else if (c.equals("look")) {
			gs.setPartyMember(num(1), num(2));
		} else if (c.equals("effect")) {
			GameScreen.applyPlayerEffect(num(1), num(2), num(3));
		} else if (c.equals("nudge")) {
			GameScreen.nudgeMarkers(num(1));
		} else if (c.equals("markers")) {
			GameScreen.resetMarkers(num(1) == 1);
		} else if (c.equals("clearhud")) {
			GameScreen.clearHudItems();
		} else if (c.equals("savestate")) {
			GameScreen.saveState();
		} else if (c.equals("savebox")) {
			gs.showSaveBox();
		} else if (c.equals("sprite")) {
			GameScreen.ensureSprite(num(1));
		} else if (c.equals("disposesprites")) {
			GameScreen.disposeSprites();
		} else if (c.equals("warp")) {
			// Passes six numeric arguments to startBattle and does not wait.
			gs.startBattle(num(1), num(2), num(3), num(4), num(5), num(6));
		} else if (c.equals("shop")) {
			gs.shopListMode = num(1);
			GameState.setState(38);
			waiting = true;
		} else if (c.equals("phase")) {
			gs.scenePhase = num(1);
		} else if (c.equals("sceneimage")) {
			gs.sceneImage = GameUtil.loadImage(args[1]);
		} else if (c.equals("stars")) {
			gs.showStars = num(1) == 1;
		} else if (c.equals("profile")) {
			GameState.npcIndex = num(1);
			GameState.panelFocus = 1;
			GameState.setState(36);
			waiting = true;
		} else {
			System.out.println("unknown command " + line);
		}
	}
}
