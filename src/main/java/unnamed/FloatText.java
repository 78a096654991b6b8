/*
 * Map decorations cut from a tileset image. add puts each one in one of two shared lists, and draw
 * places it relative to the map scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图装饰: 图块图片中的一块, 按worldY插在实体之间绘制; cmd 1 的装饰总在最上层(topTexts)
 */
public final class FloatText {

	public int worldY, layer;
	private int x, y, image, srcX, srcY, width, height;

	public static void add(int cmd, int x, int y, int image, int col, int row, int index, int width, int height) {
		FloatText t = new FloatText();
		t.x = x;
		t.y = y;
		t.image = image;
		// Source coordinates are in tiles; for example with tileSize 16, col 3 gives srcX 48.
		t.srcX = col * GameScreen.map.tileSize;
		t.srcY = row * GameScreen.map.tileSize;
		t.width = width;
		t.height = height;
		// The sort key is the bottom edge, so the decoration layers with entities by where it
		// meets the ground.
		t.worldY = y + height;
		if (cmd == 1)
			GameScreen.topTexts.addElement(t);
		else
			GameScreen.floatTexts.addElement(t);
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(g, GameScreen.map.tiles[image], x - GameScreen.map.scrollX,
				y - GameScreen.map.scrollY + MainCanvas.screenOffset, srcX, srcY, width, height, 0);
	}
}
