/*
 * Plays an animation strip loaded from /sprite/<id>, where square frames lie side by side: frame
 * side = image height and frameCount = width / height. A missing image draws nothing and counts as
 * finished at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画: /sprite/<id> 是一条由正方形帧横向排列的图片
 */
public final class Sprite {

	private Image image;
	private int size, frameCount;
	/** 本次播放已经过的帧数, 置0重新播放 */
	public int elapsed;

	public Sprite(int id) {
		image = GameUtil.loadImage(new StringBuffer("/sprite/").append(id).toString());
		if (image != null) {
			size = image.getHeight();
			frameCount = image.getWidth() / size;
		}
	}

	/**
	 * 推进一帧: -1循环播放, 其他值只播放一次
	 */
	public void update(int mode) {
		if (mode == -1)
			elapsed = (elapsed + 1) % (frameCount > 0 ? frameCount : 1);
		else if (elapsed < frameCount)
			elapsed++;
	}

	public boolean isFinished() {
		return elapsed >= frameCount;
	}

	public void draw(Graphics g, int x, int y) {
		if (image == null)
			return;
		// After a one-shot play elapsed equals frameCount, so this clamps to the last frame. With
		// 4 frames of 24 px, frame 2 starts at x = 48.
		int frame = elapsed < frameCount ? elapsed : frameCount - 1;
		g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void release() {
		image = null;
	}
}
