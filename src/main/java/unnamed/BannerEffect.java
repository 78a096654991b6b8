/*
 * Draws a full-width coloured bar whose height is four pixels per size unit, for example 20 pixels
 * for size 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 横幅上方滑出的彩条
 */
public final class BannerEffect {

	public int slide;
	private int height;

	public BannerEffect(byte size) {
		height = size * 4;
	}

	public void draw(Graphics g, int x, int y, int style) {
		g.setColor(style == 0 ? 0xC8A050 : 0x3060C0);
		g.fillRect(x, y, 240, height);
		// From 0, slide reaches 100 after ten draws and then stays there.
		if (slide < 100)
			slide += 10;
	}
}
