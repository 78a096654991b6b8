/*
 * Shows a centred window image from /ui, cached in a shared table by number. For menu window ids
 * it also draws a blinking cursor rectangle on the row given by gameScreen.menuCursor, and update
 * advances the blink counter.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 窗口: /ui/<id> 的图片, 居中放置. 菜单窗口的选项每行24像素, 光标行是gameScreen.menuCursor
 */
public final class CharacterSprite {

	/** 共用图片; 3 是购买、出售、使用、装备的文字 */
	public static Hashtable imageCache = new Hashtable();
	public int x, y, height;
	private Image image;
	private int firstRow = -1, frame;

	public CharacterSprite(byte id) {
		image = cached(id);
		// Image 3 is loaded into the cache with every window, even when this window does not use
		// it.
		cached(3);
		if (image != null) {
			height = image.getHeight();
			// Centres on the 240x320 screen; for example an image 200 wide gives x = (240 - 200)
			// >> 1 = 20.
			x = (240 - image.getWidth()) >> 1;
			y = (320 - height) >> 1;
		}
		// Only these ids get a cursor; firstRow is the pixel offset of the first option row, and
		// -1 means no cursor.
		switch (id) {
		case 8:
		case 13:
			firstRow = 16;
			break;
		case 16:
			firstRow = 24;
			break;
		case 18:
			firstRow = 12;
			break;
		}
	}

	private static Image cached(int id) {
		Integer key = new Integer(id);
		Image img = (Image) imageCache.get(key);
		if (img == null) {
			img = GameUtil.loadImage(new StringBuffer("/ui/").append(id).toString());
			// A failed load is not cached, so it is tried again on the next request.
			if (img != null)
				imageCache.put(key, img);
		}
		return img;
	}

	public void draw(Graphics g) {
		draw(g, x, y, 0, 0);
		if (firstRow >= 0) {
			int row = y + firstRow + 24 * GameState.gameScreen.menuCursor;
			// frame & 4 changes every four updates, so the colour swaps every four frames.
			g.setColor((frame & 4) == 0 ? 0xffff00 : 0xff9900);
			g.drawRect(x + 4, row, image.getWidth() - 9, 23);
		}
	}

	/**
	 * variant is ignored; the whole image is drawn with the given transform after resetting the
	 * clip to the screen.
	 */
	public void draw(Graphics g, int x, int y, int variant, int transform) {
		g.setClip(0, 0, 240, 320);
		if (image != null)
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
	}

	/** 光标变色 */
	public void update() {
		frame++;
	}

	public void release() {
		// Only this window's reference is dropped; the shared cache still holds the image.
		image = null;
	}
}
