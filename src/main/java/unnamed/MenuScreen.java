/*
 * Lists the first member's skills with a cursor that wraps at both ends. Each skill is shown as
 * usable or not yet learned according to canEquip, and three keys close the list through
 * gameScreen.closeMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 招式一览(状态34): 领队成员的招式, 光标从gameScreen.menuTab开始
 */
public final class MenuScreen {

	private int tab;
	private short[] skills;
	private PartyMember member;

	public MenuScreen() {
		member = GameScreen.player.members[0];
		skills = member.getEquipIds();
		tab = GameState.gameScreen.menuTab;
	}

	public void update() {
		if (MainCanvas.isJustPressed(4096) || MainCanvas.isJustPressed(512)) {
			// With 3 skills, moving forward from 2 gives (2 + 1) % 3 = 0.
			tab = (tab + 1) % skills.length;
		} else if (MainCanvas.isJustPressed(2048) || MainCanvas.isJustPressed(8)) {
			// Adding the length first keeps the result non-negative; with 3 skills, moving back
			// from 0 gives (0 + 3 - 1) % 3 = 2.
			tab = (tab + skills.length - 1) % skills.length;
		} else if (MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(262144)
				|| MainCanvas.isJustPressed(524288)) {
			GameState.gameScreen.closeMenu();
		}
	}

	public void draw(Graphics g) {
		GameUtil.drawFrame(g, 0, 0, 240, 320, 0);
		g.setColor(0xffffff);
		g.drawString(member.memberName + " 招式", 120, 10, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < skills.length; i++) {
			g.setColor(i == tab ? 0xffff00 : 0xffffff);
			g.drawString(ResourceRegistry.getHeadName(skills[i]), 20, 40 + i * TextMetrics.lineHeight, 0);
			g.drawString(member.canEquip(skills[i]) ? "可以使用" : "尚未学会", 220, 40 + i * TextMetrics.lineHeight,
					Graphics.TOP | Graphics.RIGHT);
		}
		GameUtil.drawSoftKeys(g, null, "返回", 0);
	}

	public void release() {
		skills = null;
		member = null;
	}
}
