/*
 * Reads an encounter rectangle in tiles plus a list of enemy ids, and picks one of them at random
 * for tiles inside it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 遇敌区域: 瓦片矩形和可能遇到的敌人编号
 */
public final class EnemySpawn {

	private short left, top, width, height;
	private short[] enemies;

	public EnemySpawn(DataInputStream dis) throws IOException {
		left = dis.readShort();
		top = dis.readShort();
		width = dis.readShort();
		height = dis.readShort();
		// The list length comes from a single byte before the ids.
		enemies = new short[dis.readByte()];
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = dis.readShort();
	}

	/** 瓦片在区域内时随机挑一个敌人, 否则-1 */
	public int roll(int tileX, int tileY) {
		if (tileX < left || tileY < top || tileX >= left + width || tileY >= top + height || enemies.length == 0)
			return -1;
		// Each id has the same chance; with ids {5, 9} randomRange(0, 1) chooses between them.
		return enemies[GameUtil.randomRange(0, enemies.length - 1)];
	}
}
