package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 窗口: /ui/<id> 的图片, 居中放置
 */
public final class CharacterSprite {

	public static Hashtable imageCache = new Hashtable();
	public int x, y, height;
	private Image image;

	public CharacterSprite(byte id) {
		Integer key = new Integer(id);
		image = (Image) imageCache.get(key);
		if (image == null) {
			image = GameUtil.loadImage(new StringBuffer("/ui/").append(id).toString());
			if (image != null)
				imageCache.put(key, image);
		}
		if (image != null) {
			height = image.getHeight();
			x = (240 - image.getWidth()) >> 1;
			y = (320 - height) >> 1;
		}
	}

	public void draw(Graphics g) {
		draw(g, x, y, 0, 0);
	}

	public void draw(Graphics g, int x, int y, int variant, int transform) {
		g.setClip(0, 0, 240, 320);
		if (image != null)
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
	}

	/** 窗口是静态图片, 每帧没有要推进的内容 */
	public void update() {
	}

	public void release() {
		image = null;
	}
}
