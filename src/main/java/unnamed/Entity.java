/*
 * Map characters and objects that keep their pixel position in posX/posY and play an action
 * animation from the sprite table shared on the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的角色和物体. 位置是posX/posY(像素), y(排序键)和x随之更新: y = posY, x = posX
 */
public abstract class Entity extends DrawableEntity {

	public boolean visible = true, selected;
	public int state, prevState, facing, posX, posY, x;

	protected void setPosition(int px, int py) {
		posX = px;
		posY = py;
		y = py;
		x = px;
	}

	/** 开始画布动作表中当前的动作(/sprite/<序号>) */
	public void activate() {
		// The 400-slot table is created on first use, and each slot is loaded only when first
		// needed; resetting elapsed restarts the animation from its beginning.
		MainCanvas c = GameState.canvas;
		if (c.sprites == null)
			c.sprites = new Sprite[400];
		if (c.sprites[c.spriteIndex] == null)
			c.sprites[c.spriteIndex] = new Sprite(c.spriteIndex);
		c.sprites[c.spriteIndex].elapsed = 0;
		prevState = state;
	}

	/** 正在做动作(actionState)时画出动作动画, 返回是否画了 */
	protected boolean drawAction(Graphics g, int actionState) {
		MainCanvas c = GameState.canvas;
		if (state != actionState || c.sprites == null || c.sprites[c.spriteIndex] == null)
			return false;
		// Map position becomes screen position by subtracting the map scroll and adding the canvas
		// screen offset.
		c.sprites[c.spriteIndex].draw(g, posX - GameScreen.map.scrollX,
				posY - GameScreen.map.scrollY + MainCanvas.screenOffset);
		return true;
	}
}
