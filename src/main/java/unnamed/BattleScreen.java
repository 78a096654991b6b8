/*
 * Runs a turn-based fight: the constructor finds the enemy record and copies each unlocked
 * member's HP into a local array, start resets turn, cursor and result, and update reads keys each
 * frame. Members act in order through act; once all standing members have acted, enemyTurn hits
 * one of them and play returns to the first member still standing. result is 0 while fighting, 1
 * on victory and 2 on defeat, and the next confirm key then leaves the battle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗(状态21): 已加入的成员依次从命令菜单行动, 敌人反击. 敌人数据来自 /data/enemies
 */
public final class BattleScreen {

	private static final String[] COMMANDS = { "攻击", "防御" };
	public boolean isBoss;
	private String enemyName, message;
	private int enemyHp, enemyAttack, reward;
	private Sprite enemySprite;
	private PartyMember[] fighters;
	private int[] hp;
	private boolean[] defending;
	private int turn, cursor, result;

	/**
	 * Each record in /data/enemies is id, name, HP, attack, reward, boss flag and sprite number.
	 * The scan stops at the matching id; with no match the last record's values stay and
	 * enemySprite stays null.
	 */
	public BattleScreen(int enemyId) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/enemies"));
			int n = dis.readShort();
			for (int i = 0; i < n; i++) {
				int id = dis.readShort();
				enemyName = dis.readUTF();
				enemyHp = dis.readInt();
				enemyAttack = dis.readInt();
				reward = dis.readInt();
				isBoss = dis.readBoolean();
				int sprite = dis.readShort();
				if (id == enemyId) {
					enemySprite = new Sprite(sprite);
					break;
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// fighters holds only the unlocked members, in member order, sized by getPartySize.
		PartyMember[] members = GameScreen.player.members;
		fighters = new PartyMember[GameScreen.player.getPartySize()];
		for (int i = 0, j = 0; i < members.length; i++)
			if (members[i].unlocked)
				fighters[j++] = members[i];
		hp = new int[fighters.length];
		defending = new boolean[fighters.length];
		// Battle HP is a copy, so damage taken here does not change the members' stats.
		for (int i = 0; i < fighters.length; i++)
			hp[i] = fighters[i].stats[StatLookup.statIndex(0)];
	}

	public void start() {
		turn = 0;
		cursor = 0;
		result = 0;
		message = enemyName + "出现了";
	}

	private int stat(int i, int k) {
		return fighters[i].stats[StatLookup.statIndex(k)];
	}

	public void update() {
		if (enemySprite != null)
			enemySprite.update(-1);
		// After the fight ends, only the confirm key is handled: it frees the music and the
		// battle, then goes to state 10 on a win or state 31 on a loss.
		if (result != 0) {
			if (MainCanvas.isJustPressed(32768)) {
				MainCanvas.disposeBackground();
				GameState.battleScreen = null;
				GameState.setState(result == 1 ? 10 : 31);
			}
			return;
		}
		// Any of these keys toggles between the two commands, since there are only two.
		if (MainCanvas.isJustPressed(2048) || MainCanvas.isJustPressed(4096) || MainCanvas.isJustPressed(8)
				|| MainCanvas.isJustPressed(512)) {
			cursor = 1 - cursor;
		} else if (MainCanvas.isJustPressed(32768)) {
			act();
		}
	}

	private void act() {
		// Defending is recorded per member and lasts until that member acts again.
		defending[turn] = cursor == 1;
		if (cursor == 0) {
			// Damage is the stat looked up with key 4, plus twice the level, plus 0 to 3, at least
			// 1; for example stat 5 and level 3 give 11 to 14.
			int damage = Math.max(1, stat(turn, 4) + fighters[turn].level * 2 + GameUtil.randomRange(0, 3));
			enemyHp -= damage;
			message = fighters[turn].memberName + "攻击, 造成" + damage + "点伤害";
			if (enemyHp <= 0) {
				result = 1;
				GameScreen.player.values[0] += reward;
				message = "战斗胜利, 获得" + reward + "金钱";
				return;
			}
		} else {
			message = fighters[turn].memberName + "防御";
		}
		// Moves to the next member with HP above 0; running past the last one triggers the enemy's
		// attack.
		do {
			turn++;
		} while (turn < fighters.length && hp[turn] <= 0);
		if (turn >= fighters.length)
			enemyTurn();
		cursor = 0;
	}

	/** 敌人攻击一名还站着的成员 */
	private void enemyTurn() {
		int target;
		do {
			target = GameUtil.randomRange(0, fighters.length - 1);
		} while (hp[target] <= 0);
		// Defence (stat key 6) is subtracted from the enemy's attack, plus 0 to 3, at least 1; for
		// example attack 10 and defence 4 give 6 to 9, and a defending target takes half, 3 or 4.
		int damage = Math.max(1, enemyAttack - stat(target, 6) + GameUtil.randomRange(0, 3));
		if (defending[target])
			damage = Math.max(1, damage / 2);
		hp[target] -= damage;
		message = enemyName + "攻击" + fighters[target].memberName + ", 造成" + damage + "点伤害";
		// The next round starts at the first member still standing; if none is left, the battle is
		// lost.
		turn = 0;
		while (turn < fighters.length && hp[turn] <= 0)
			turn++;
		if (turn >= fighters.length) {
			result = 2;
			message = "全军覆没";
		}
	}

	public void paint(Graphics g) {
		GameUtil.fillScreen(0x202040, g);
		if (enemySprite != null)
			enemySprite.draw(g, 120, 90);
		g.setColor(0xffffff);
		g.drawString(enemyName + " HP " + Math.max(0, enemyHp), 120, 150, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < fighters.length; i++) {
			// The member whose turn it is shows in yellow, but only while the fight is running.
			g.setColor(i == turn && result == 0 ? 0xffff00 : 0xffffff);
			g.drawString(fighters[i].memberName + " HP " + Math.max(0, hp[i]), 10, 180 + i * TextMetrics.lineHeight, 0);
		}
		if (result == 0) {
			for (int i = 0; i < COMMANDS.length; i++) {
				g.setColor(i == cursor ? 0xffff00 : 0xffffff);
				g.drawString(COMMANDS[i], 180, 180 + i * TextMetrics.lineHeight, 0);
			}
		}
		GameUtil.drawFrame(g, 0, 270, 240, 50, 0);
		g.setColor(0xffffff);
		g.drawString(message, 8, 280, 0);
	}
}
