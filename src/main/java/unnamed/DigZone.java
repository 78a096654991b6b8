/*
 * Reads a pixel rectangle and an item id from a stream, and reports that id for points inside the
 * rectangle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 可挖墙的区域: 像素矩形和挖到的物品编号
 */
public final class DigZone {

	private short left, top, width, height, id;

	public DigZone(DataInputStream dis) throws IOException {
		left = dis.readShort();
		top = dis.readShort();
		width = dis.readShort();
		height = dis.readShort();
		id = dis.readShort();
	}

	public short getId(int x, int y) {
		// The right and bottom edges are excluded; for example left 32 and width 16 match x from
		// 32 to 47.
		if (x >= left && y >= top && x < left + width && y < top + height)
			return id;
		return -1;
	}
}
