/*
 * Holds the party's saved state: values, story flags shared with the event runner's switches, two
 * id/count lists and the members. It also walks the map hero one tile at a time. A new game reads
 * a shorter resource layout, while a save slot holds values, flags, hasSkip, both lists and the
 * members in the order saveData writes them. Each update either slides toward a target tile or
 * reads keys. Arriving runs a step trigger or the enemy spawn check, and the confirm key talks,
 * opens a chest or digs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家: 地图上行走的主角和整个队伍的数据
 */
public final class PlayerData extends Entity {

	/**
	 * DX/DY index a direction 0 up, 1 down, 2 left, 3 right; KEYS gives each direction two
	 * accepted key bits.
	 */
	private static final int[] DX = { 0, 0, -1, 1 };
	private static final int[] DY = { -1, 1, 0, 0 };
	private static final int[] KEYS = { 2048 | 8, 4096 | 512, 8192 | 32, 16384 | 128 };

	public PartyMember[] members;
	/** 0 金钱, 1 剧情进度 */
	public int[] values = new int[2];
	/** 剧情旗标, 与脚本开关是同一个数组 */
	public int[] flags;
	public boolean hasSkip;
	/** 装备(类型1)和物品(类型0), 元素为 short[]{编号, 数量} */
	public Vector itemList = new Vector(), equipList = new Vector();
	public int moveStep = 4;
	private Sprite sprite;
	private int spriteId = -1, targetX, targetY;
	private boolean walking;

	/** 新游戏 */
	public PlayerData() throws IOException {
		// The same zeroed array becomes the runner's switches, so flags written by scripts and by
		// this class are shared.
		flags = GameState.eventRunner.switches = new int[EventRunner.SWITCH_COUNT];
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/party"));
		// The new-game layout has money but no progress value, flags or hasSkip, unlike a save
		// slot.
		values[0] = dis.readInt();
		readList(dis, itemList);
		readList(dis, equipList);
		readMembers(dis);
		dis.close();
		selected = true;
	}

	/** 读取存档 */
	public PlayerData(int slot) throws Exception {
		byte[] data = GameUtil.loadBytes("player", slot);
		if (data == null)
			throw new Exception();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < values.length; i++)
			values[i] = dis.readInt();
		// The read order must mirror saveData exactly: values, flags, hasSkip, item list, equip
		// list, members.
		flags = GameState.eventRunner.switches = new int[EventRunner.SWITCH_COUNT];
		for (int i = 0; i < flags.length; i++)
			flags[i] = dis.readInt();
		hasSkip = dis.readBoolean();
		readList(dis, itemList);
		readList(dis, equipList);
		readMembers(dis);
		selected = true;
	}

	public void saveData(int slot) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i = 0; i < values.length; i++)
			dos.writeInt(values[i]);
		for (int i = 0; i < flags.length; i++)
			dos.writeInt(flags[i]);
		dos.writeBoolean(hasSkip);
		writeList(dos, itemList);
		writeList(dos, equipList);
		dos.writeByte(members.length);
		for (int i = 0; i < members.length; i++)
			members[i].write(dos);
		GameUtil.saveBytes(baos.toByteArray(), "player", slot);
	}

	private void readMembers(DataInputStream dis) throws IOException {
		members = new PartyMember[dis.readByte()];
		for (int i = 0; i < members.length; i++)
			members[i] = new PartyMember(dis);
	}

	private static void readList(DataInputStream dis, Vector list) throws IOException {
		// Count is a short, followed by that many (id, count) short pairs.
		int n = dis.readShort();
		for (int i = 0; i < n; i++)
			list.addElement(new short[] { dis.readShort(), dis.readShort() });
	}

	private static void writeList(DataOutputStream dos, Vector list) throws IOException {
		dos.writeShort(list.size());
		for (int i = 0; i < list.size(); i++) {
			short[] e = (short[]) list.elementAt(i);
			dos.writeShort(e[0]);
			dos.writeShort(e[1]);
		}
	}

	/** 把主角放在瓦片(tx, ty)上, 面向dir */
	public void place(int tx, int ty, int dir) {
		int ts = GameScreen.map.tileSize;
		// Centres on the tile: tile 3 with tileSize 16 gives 3*16 + 8 = 56.
		setPosition(tx * ts + (ts >> 1), ty * ts + (ts >> 1));
		// Setting the target to the current position stops update from walking toward an old
		// target.
		targetX = posX;
		targetY = posY;
		facing = dir;
		walking = false;
	}

	public int tileX() {
		return posX / GameScreen.map.tileSize;
	}

	public int tileY() {
		return posY / GameScreen.map.tileSize;
	}

	private static SceneObject objectAt(int tx, int ty) {
		for (int i = 0; i < GameScreen.entities.size(); i++) {
			Object e = GameScreen.entities.elementAt(i);
			if (e instanceof SceneObject) {
				SceneObject o = (SceneObject) e;
				if (o.visible && o.getTileX() == tx && o.getTileY() == ty)
					return o;
			}
		}
		return null;
	}

	private static boolean isFree(int tx, int ty) {
		TileMap map = GameScreen.map;
		if (tx < 0 || ty < 0 || tx >= map.mapWidth || ty >= map.mapHeight)
			return false;
		// A tile spans blocksPerSide² collision blocks and any nonzero one blocks it. With
		// blocksPerSide 2, i = 0..3 visits rows ty*2+{0,1} and columns tx*2+{0,1}.
		for (int i = 0; i < map.blocksPerSide * map.blocksPerSide; i++)
			if (map.blockIds[ty * map.blocksPerSide + i / map.blocksPerSide][tx * map.blocksPerSide + i % map.blocksPerSide] != 0)
				return false;
		SceneObject o = objectAt(tx, ty);
		// Only visible objects of kind 0 or 2 block; other kinds can be stepped onto.
		return o == null || o.kind != 0 && o.kind != 2;
	}

	public void update() {
		if (walking) {
			// Moves moveStep pixels per frame per axis. Arrival is tested by exact equality, which
			// is reached when tileSize is a multiple of moveStep (16/4 takes 4 frames).
			posX += targetX > posX ? moveStep : targetX < posX ? -moveStep : 0;
			posY += targetY > posY ? moveStep : targetY < posY ? -moveStep : 0;
			setPosition(posX, posY);
			if (sprite != null)
				sprite.update(-1);
			if (posX == targetX && posY == targetY) {
				walking = false;
				arrive();
			}
		} else if (GameState.eventRunner.lines == null && state != 4) {
			readKeys();
		}
		if (selected)
			GameScreen.map.followTarget(this);
	}

	private void readKeys() {
		for (int dir = 0; dir < 4; dir++) {
			// The first direction held wins. The hero turns even when the tile ahead is blocked,
			// and returning skips the confirm and menu keys that frame.
			if (MainCanvas.isJustPressed(KEYS[dir]) || MainCanvas.isHeld(KEYS[dir])) {
				facing = dir;
				if (isFree(tileX() + DX[dir], tileY() + DY[dir])) {
					targetX = posX + DX[dir] * GameScreen.map.tileSize;
					targetY = posY + DY[dir] * GameScreen.map.tileSize;
					walking = true;
				}
				return;
			}
		}
		if (MainCanvas.isJustPressed(32768)) {
			act();
		} else if (MainCanvas.isJustPressed(262144)) {
			GameState.setState(27);
		}
	}

	/** 走到新的瓦片 */
	private void arrive() {
		SceneObject o = objectAt(tileX(), tileY());
		// A step trigger needs a script name of at least two characters, and running it skips the
		// enemy spawn check for that step.
		if (o != null && o.kind == 1 && o.text.length() >= 2) {
			GameState.eventRunner.runScript(o.text);
			return;
		}
		GameScreen.map.checkEnemySpawn();
	}

	private static boolean standsByChest() {
		for (int i = 0; i < GameScreen.entities.size(); i++) {
			Object e = GameScreen.entities.elementAt(i);
			// triggered is set by a closed chest one tile away, in SceneObject.update.
			if (e instanceof SceneObject && ((SceneObject) e).triggered)
				return true;
		}
		return false;
	}

	/** 确定键: 对话, 开宝箱, 挖墙 */
	private void act() {
		int fx = tileX() + DX[facing], fy = tileY() + DY[facing];
		SceneObject o = objectAt(fx, fy);
		// Priority: a kind-0 object ahead with a script, then an adjacent chest, then digging into
		// a blocked tile.
		if (o != null && o.kind == 0 && o.text.length() >= 2) {
			GameState.eventRunner.runScript(o.text);
		} else if (standsByChest()) {
			GameScreen.triggerChest();
		} else if (!isFree(fx, fy)) {
			int ts = GameScreen.map.tileSize;
			// The dig zone is looked up at the pixel centre of the facing tile; 0 or below means
			// nothing is found.
			short zone = GameScreen.map.findDigZone(fx * ts + (ts >> 1), fy * ts + (ts >> 1));
			if (zone > 0) {
				addItem(0, zone, 1);
				GameState.gameScreen.showDialog("挖到了" + new EquipInfo(zone).name, 1);
			}
		}
	}

	public void activate() {
		super.activate();
		state = 4;
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (!visible || drawAction(g, 4))
			return;
		// Sprite id from the leader's first equipped byte and facing: equipped[0] = 2, facing 3
		// gives 1 + 8 + 3 = 12. The sprite is rebuilt only when this id changes.
		int id = 1 + members[0].equipped[0] * 4 + facing;
		if (id != spriteId) {
			sprite = new Sprite(id);
			spriteId = id;
		}
		sprite.draw(g, posX - GameScreen.map.scrollX, posY - GameScreen.map.scrollY + MainCanvas.screenOffset);
	}

	private Vector list(int type) {
		// Type 0 selects equipList and any other type selects itemList.
		return type == 0 ? equipList : itemList;
	}

	/** 类型0物品或类型1装备的数量 */
	public int getValue(int type, int id) {
		Vector list = list(type);
		for (int i = 0; i < list.size(); i++) {
			short[] e = (short[]) list.elementAt(i);
			if (e[0] == id)
				return e[1];
		}
		return 0;
	}

	public void addItem(int type, int id, int count) {
		Vector list = list(type);
		for (int i = 0; i < list.size(); i++) {
			short[] e = (short[]) list.elementAt(i);
			if (e[0] == id) {
				// Counts are capped at 99, for existing entries and for new ones.
				e[1] = (short) Math.min(e[1] + count, 99);
				return;
			}
		}
		list.addElement(new short[] { (short) id, (short) Math.min(count, 99) });
	}

	/** 去掉count个 */
	public void changeItem(int type, int id, int count) {
		Vector list = list(type);
		for (int i = 0; i < list.size(); i++) {
			short[] e = (short[]) list.elementAt(i);
			if (e[0] == id) {
				// An entry falling to zero or below is removed; an unknown id changes nothing.
				e[1] -= count;
				if (e[1] <= 0)
					list.removeElementAt(i);
				return;
			}
		}
	}

	/** 按名字数物品和装备 */
	public int countItem(String name) {
		int n = 0;
		for (int i = 0; i < equipList.size(); i++) {
			short[] e = (short[]) equipList.elementAt(i);
			if (name.equals(ResourceRegistry.getEquipName(e[0])))
				n += e[1];
		}
		for (int i = 0; i < itemList.size(); i++) {
			short[] e = (short[]) itemList.elementAt(i);
			if (name.equals(ResourceRegistry.getItemName(e[0])))
				n += e[1];
		}
		return n;
	}

	public int getPartySize() {
		int n = 0;
		// Only unlocked members count, here and in getTotalValue.
		for (int i = 0; i < members.length; i++)
			if (members[i].unlocked)
				n++;
		return n;
	}

	/** 队伍的总战力 */
	public int getTotalValue() {
		int n = 0;
		for (int i = 0; i < members.length; i++)
			if (members[i].unlocked)
				n += members[i].power;
		return n;
	}

	/** 站定在瓦片上时才能关闭状态窗口回到地图 */
	public boolean canEnter() {
		return !walking;
	}

	/** 成员member的第k项属性加上delta */
	public void applyEffect(int member, int k, int delta) {
		members[member].stats[StatLookup.statIndex(k)] += delta;
	}

	/** 去掉地图上所有的队伍标记 */
	public void releaseAll() {
		// Walks backwards so each removal does not shift an unvisited element.
		for (int i = GameScreen.entities.size() - 1; i >= 0; i--) {
			Object e = GameScreen.entities.elementAt(i);
			if (e instanceof SceneObject && ((SceneObject) e).kind == 3)
				GameScreen.entities.removeElementAt(i);
		}
	}
}
