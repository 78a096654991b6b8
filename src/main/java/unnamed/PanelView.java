/*
 * Draws a read-only panel from the player data, either the unlocked members with level and power
 * or the carried items with counts. Three keys close it through gameScreen.closePanel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 状态窗口的面板(状态37): mode 1 队伍成员, mode 0 携带的物品
 */
public final class PanelView {

	private byte mode;

	public PanelView(byte mode) {
		this.mode = mode;
	}

	public void update() {
		if (MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(262144)
				|| MainCanvas.isJustPressed(524288)) {
			GameState.gameScreen.closePanel();
		}
	}

	public void draw(Graphics g) {
		GameUtil.drawFrame(g, 20, 40, 200, 240, 0);
		g.setColor(0xffffff);
		// The title sits at y 50 and each listed entry moves down one line height, so hidden
		// members leave no gaps.
		int y = 50;
		if (mode == 1) {
			g.drawString("队伍", 120, y, Graphics.TOP | Graphics.HCENTER);
			PartyMember[] members = GameScreen.player.members;
			for (int i = 0; i < members.length; i++) {
				if (members[i].unlocked) {
					y += TextMetrics.lineHeight;
					g.drawString(members[i].memberName + " 等级" + members[i].level + " 战力" + members[i].power, 30, y, 0);
				}
			}
		} else {
			g.drawString("物品", 120, y, Graphics.TOP | Graphics.HCENTER);
			Vector list = GameScreen.player.equipList;
			for (int i = 0; i < list.size(); i++) {
				// Each list entry is a short array holding an id in [0] and a count in [1].
				short[] e = (short[]) list.elementAt(i);
				y += TextMetrics.lineHeight;
				g.drawString(ResourceRegistry.getEquipName(e[0]) + " x" + e[1], 30, y, 0);
			}
		}
	}

	/** 面板直接画队伍的数据, 没有自己的资源要释放 */
	public void release() {
	}
}
