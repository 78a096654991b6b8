/*
 * Shared static helpers for the 240x320 screen: drawing frames, outlined text and soft keys,
 * wrapping text, loading images without throwing, random numbers, and saving or loading one byte
 * record per named record store.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 通用工具: 绘制、文字换行、图片加载、随机数和RMS存储
 */
public final class GameUtil {

	private static final Random random = new Random();

	/** 用指定颜色填满240x320画面 */
	public static void fillScreen(int color, Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/** 带边框的底框 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0xC8A050);
		// The outer border is drawn one pixel inside the width and height so it stays within the
		// given rectangle, and the white inner line is inset by two.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xffffff);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** 描边文字 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
		// The outline colour is drawn at the four one-pixel offsets before the main text goes on
		// top.
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** 左右软键文字, null表示不显示 */
	public static void drawSoftKeys(Graphics g, String left, String right, int offset) {
		g.setClip(0, 0, 240, 320);
		if (left != null)
			g.drawString(left, 4, 318 - offset, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null)
			g.drawString(right, 236, 318 - offset, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h,
			int transform) {
		if (img != null)
			g.drawRegion(img, srcX, srcY, w, h, transform, x, y, 0);
	}

	/** 按宽度和换行符把文字分成多行 */
	public static String[] wrapText(Font font, String s, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A line breaks before a character that would push it past width. A non-empty check
			// lets one character wider than width still sit on its own line.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// A final empty line is dropped, but empty lines from consecutive newlines are kept.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 载入图片, 资源不存在时返回null */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** a到b之间(含两端)的随机数 */
	public static int randomRange(int a, int b) {
		// >>> 1 clears the sign bit so the remainder is never negative; randomRange(0, 3) gives 0,
		// 1, 2 or 3.
		return a + (random.nextInt() >>> 1) % (b - a + 1);
	}

	public static boolean rollChance(int percent) {
		// For example rollChance(30) is true for 30 of the 100 values 0 to 99.
		return randomRange(0, 99) < percent;
	}

	/**
	 * The store name is name followed by the slot number. The first save adds the record, which in
	 * a new store gets id 1, and later saves overwrite record 1.
	 */
	public static void saveBytes(byte[] data, String name, int slot) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name + slot, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			// The store is closed even if writing fails; the exception still reaches the caller.
			rs.closeRecordStore();
		}
	}

	/** 读取存档字节, 不存在时返回null */
	public static byte[] loadBytes(String name, int slot) {
		try {
			// Opening with false fails when the store does not exist, which gives null here.
			RecordStore rs = RecordStore.openRecordStore(name + slot, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
