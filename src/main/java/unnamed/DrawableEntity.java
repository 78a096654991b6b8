/*
 * Base type for things drawn in y order each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可绘制的实体; y是绘制顺序的键(纵向位置)
 */
public abstract class DrawableEntity {

	public int y;

	public abstract void update();

	public abstract void draw(Graphics g);
}
