/*
 * Reads a piece of equipment's name, description, prices and numeric fields from the registry.
 */
package unnamed;

/**
 * 装备(类型1)的数据
 */
public final class ItemInfo {

	public String name, description;
	public int buyPrice, sellPrice, slot, level, strength, users;

	public ItemInfo(short id) {
		Object[] r = ResourceRegistry.getGear(id);
		name = (String) r[0];
		description = (String) r[1];
		// r[2] holds six ints in this order: buy price, sell price, slot, level, strength, users.
		int[] v = (int[]) r[2];
		buyPrice = v[0];
		sellPrice = v[1];
		slot = v[2];
		level = v[3];
		strength = v[4];
		users = v[5];
	}
}
