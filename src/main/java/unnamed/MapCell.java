/*
 * One map cell: a square the size of a tile, cut from a tileset image at (col, row) and drawn with
 * its transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图格子: 图块图片tiles[image]中第(col, row)块, 带翻转
 */
public final class MapCell {

	private byte image, col, row, transform;

	public MapCell(byte image, byte col, byte row, byte transform) {
		this.image = image;
		this.col = col;
		this.row = row;
		this.transform = transform;
	}

	public void draw(Graphics g, int x, int y) {
		int ts = GameScreen.map.tileSize;
		Image img = GameScreen.map.tiles[image];
		// Source position is the tile index times tileSize; an image that failed to load is
		// skipped.
		if (img != null)
			g.drawRegion(img, col * ts, row * ts, ts, ts, transform, x, y, 0);
	}
}
