/*
 * Shared text metrics: one medium system font, its line height and character width, and a shake
 * table.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 文字度量: 字体、行高、字宽和震动偏移表
 */
public final class TextMetrics {

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int lineHeight = font.getHeight() + 2;
	/**
	 * Width is measured on a wide CJK character.
	 */
	public static final int charWidth = font.charWidth('国');
	public static final int[] shakeOffsets = { 0, 2, -2, 3, -3, 2, -2, 1 };
}
