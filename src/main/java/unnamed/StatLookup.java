/*
 * Maps stat number k to its index in a member's stats array, loading the table from /data/stats on
 * first use.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 属性k在成员stats数组中的位置, 来自 /data/stats
 */
public final class StatLookup {

	private static byte[] table;

	public static int statIndex(int k) {
		if (table == null) {
			try {
				DataInputStream dis = new DataInputStream(StatLookup.class.getResourceAsStream("/data/stats"));
				table = new byte[dis.readByte()];
				dis.readFully(table);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// k must be below the table length read from the resource.
		return table[k];
	}
}
