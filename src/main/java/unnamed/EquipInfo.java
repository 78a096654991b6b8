/*
 * Reads an item's name, description, prices and effect from the registry and applies that effect
 * to a party member.
 */
package unnamed;

/**
 * 物品(类型0)的数据
 */
public final class EquipInfo {

	/** 回城用的物品和驱魔香 */
	private static final int TRAVEL = 2, SPELL = 6;
	public String name, description;
	public int buyPrice, sellPrice;
	private short id;
	private int stat, amount;

	public EquipInfo(short id) {
		this.id = id;
		Object[] r = ResourceRegistry.getGoods(id);
		name = (String) r[0];
		description = (String) r[1];
		// r[2] holds buy price, sell price, stat key and amount, in that order.
		int[] v = (int[]) r[2];
		buyPrice = v[0];
		sellPrice = v[1];
		stat = v[2];
		amount = v[3];
	}

	/** 对成员使用: 回城物品回到记录的城镇, 驱魔香让城中四十步内不遇敌, 其他物品给属性stat加上amount */
	public void equipTo(PartyMember member) {
		// The travel item returns at once, so the stat change and changeItem below do not run for
		// it.
		if (id == TRAVEL) {
			GameState.gameScreen.enterTown();
			return;
		}
		// The repel item also goes on to the stat change and changeItem below.
		if (id == SPELL) {
			GameState.repelActive = true;
			GameState.repelSteps = 0;
		}
		member.stats[StatLookup.statIndex(stat)] += amount;
		GameScreen.player.changeItem(0, id, 1);
	}
}
