/*
 * Loads the item data resource once at class init into three id-keyed tables: move names, goods
 * and gear. It also loads a list of slot names. Lookups reload after clear() has nulled the
 * tables. The resource order is slot names, moves, goods, then gear. A read error is printed and
 * leaves the tables filled only up to the point of failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 物品数据表 /data/items: 装备栏名称, 招式名称, 物品(goods)和装备(gear)
 */
public final class ResourceRegistry {

	/** 物品编号 */
	public static short[] itemIds;
	/** 装备编号 */
	public static short[] gearIds;
	/** 每个装备栏的名称 */
	public static String[] statNames;
	private static Hashtable skills, goods, gear;

	static {
		load();
	}

	private static void load() {
		skills = new Hashtable();
		goods = new Hashtable();
		gear = new Hashtable();
		try {
			DataInputStream dis = new DataInputStream(ResourceRegistry.class.getResourceAsStream("/data/items"));
			statNames = new String[dis.readByte()];
			for (int i = 0; i < statNames.length; i++)
				statNames[i] = dis.readUTF();
			int n = dis.readShort();
			for (int i = 0; i < n; i++)
				skills.put(new Integer(dis.readShort()), dis.readUTF());
			// Goods carry 2 + 2 = 4 ints per entry and gear carry 2 + 4 = 6; each entry is stored
			// as {name, description, int[]}.
			itemIds = readTable(dis, goods, 2);
			gearIds = readTable(dis, gear, 4);
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 读一张表: 编号, 名称, 说明, 买价, 卖价, 再加extra个数值 */
	private static short[] readTable(DataInputStream dis, Hashtable table, int extra) throws IOException {
		short[] ids = new short[dis.readShort()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = dis.readShort();
			String name = dis.readUTF();
			String description = dis.readUTF();
			int[] values = new int[2 + extra];
			for (int j = 0; j < values.length; j++)
				values[j] = dis.readInt();
			// Keys are boxed Integer ids, so lookups must box the same way.
			table.put(new Integer(ids[i]), new Object[] { name, description, values });
		}
		return ids;
	}

	static Object[] getGoods(int id) {
		if (goods == null)
			load();
		return (Object[]) goods.get(new Integer(id));
	}

	static Object[] getGear(int id) {
		if (gear == null)
			load();
		return (Object[]) gear.get(new Integer(id));
	}

	/** 装备名称 */
	public static String getItemName(int id) {
		// Reads the gear table's name, or "" when the id is missing.
		Object[] r = getGear(id);
		return r == null ? "" : (String) r[0];
	}

	/** 物品名称 */
	public static String getEquipName(int id) {
		// Reads the goods table's name, or "" when the id is missing.
		Object[] r = getGoods(id);
		return r == null ? "" : (String) r[0];
	}

	/** 招式名称 */
	public static String getHeadName(int id) {
		if (skills == null)
			load();
		String s = (String) skills.get(new Integer(id));
		return s == null ? "" : s;
	}

	public static void clear() {
		// Only the three tables are dropped; the id arrays and slot names stay until the next load
		// replaces them.
		skills = null;
		goods = null;
		gear = null;
	}
}
