/*
 * One party member's record: the constructor reads it from a stream and write() emits the same
 * fields in the same order, so a save round-trips through both. It also answers whether a move is
 * usable at the current level. It swaps gear in from the list on GameScreen.player, using the
 * member's position in that party as its bit in an item's users mask.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 队伍成员. 新游戏从 /data/party 读入, 存档用同样的格式
 */
public final class PartyMember {

	public String memberName;
	public boolean unlocked;
	public int level, power;
	public byte[] equipped;
	public int[] stats;
	public short[] equipSlots;
	private short[] skills;
	private byte[] skillLevels;

	public PartyMember(DataInputStream dis) throws IOException {
		memberName = dis.readUTF();
		unlocked = dis.readBoolean();
		level = dis.readInt();
		power = dis.readInt();
		// Each array length is one signed byte, matching the writeByte calls in write(), so a
		// round trip holds for arrays of at most 127 entries.
		equipped = new byte[dis.readByte()];
		dis.readFully(equipped);
		stats = new int[dis.readByte()];
		for (int i = 0; i < stats.length; i++)
			stats[i] = dis.readInt();
		equipSlots = new short[dis.readByte()];
		for (int i = 0; i < equipSlots.length; i++)
			equipSlots[i] = dis.readShort();
		skills = new short[dis.readByte()];
		// skills and skillLevels are parallel arrays: entry i is a move id and the level it needs,
		// read as interleaved short/byte pairs.
		skillLevels = new byte[skills.length];
		for (int i = 0; i < skills.length; i++) {
			skills[i] = dis.readShort();
			skillLevels[i] = dis.readByte();
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeUTF(memberName);
		dos.writeBoolean(unlocked);
		dos.writeInt(level);
		dos.writeInt(power);
		dos.writeByte(equipped.length);
		dos.write(equipped);
		dos.writeByte(stats.length);
		for (int i = 0; i < stats.length; i++)
			dos.writeInt(stats[i]);
		dos.writeByte(equipSlots.length);
		for (int i = 0; i < equipSlots.length; i++)
			dos.writeShort(equipSlots[i]);
		dos.writeByte(skills.length);
		for (int i = 0; i < skills.length; i++) {
			dos.writeShort(skills[i]);
			dos.writeByte(skillLevels[i]);
		}
	}

	/** 装备画面列出的招式 */
	public short[] getEquipIds() {
		return skills;
	}

	/** 招式在等级达到要求后才能使用 */
	public boolean canEquip(short id) {
		// Only the first matching id counts. Level 5 against a required 7 gives false, and an id
		// absent from the list also gives false.
		for (int i = 0; i < skills.length; i++)
			if (skills[i] == id)
				return level >= skillLevels[i];
		return false;
	}

	/**
	 * 换上装备(物品清单中的装备). 返回0表示已换上, 1该成员不能用, 2等级不足, 4属性不足, 5没有这件装备
	 */
	public byte checkEquip(short id) {
		ItemInfo item = new ItemInfo(id);
		// The checks run in a fixed order and the first failure wins, so a member who lacks the
		// item and is also underlevelled gets 5.
		if (GameScreen.player.getValue(1, id) < 1)
			return 5;
		if ((item.users & (1 << indexOf())) == 0)
			return 1;
		if (level < item.level)
			return 2;
		if (stats[StatLookup.statIndex(4)] < item.strength)
			return 4;
		// A slot value above 0 means something is worn there, and that piece returns to the list
		// before the new one is taken out.
		if (equipSlots[item.slot] > 0)
			GameScreen.player.addItem(1, equipSlots[item.slot], 1);
		GameScreen.player.changeItem(1, id, 1);
		equipSlots[item.slot] = id;
		return 0;
	}

	private int indexOf() {
		PartyMember[] m = GameScreen.player.members;
		for (int i = 0; i < m.length; i++)
			if (m[i] == this)
				return i;
		// An object not found in the party is treated as member 0.
		return 0;
	}
}
