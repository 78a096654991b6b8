/*
 * A map object drawn at its tile centre plus a pixel offset. The offset lets moveTo claim the new
 * tile at once while the picture slides over in later frames. Chests read and set a story flag
 * whose index is the number in text; they report adjacency through triggered for the hero's
 * confirm key. One-shot effects remove themselves when their animation ends. Some ids draw a
 * shared GameScreen sprite instead of their own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图物体. kind 0: 人物/阻挡物(对着它按确定运行它的脚本), 1: 踩上去运行脚本的机关(门),
 * 2: 宝箱(extra为物品编号, text为记下它已打开的旗标编号), 3: 队伍标记, 4: 播放一次的效果(extra为2时脚本等它播完)
 */
public final class SceneObject extends Entity {

	public int id, kind, extra;
	public String text;
	public boolean triggered;
	public byte[] savedTiles;
	private Sprite sprite;
	/** 移动时从新位置到画出位置的距离, 每帧缩短speed像素 */
	private int offsetX, offsetY, speed;

	public static SceneObject create(int type, int tileX, int tileY, int kind, String text) {
		return create(type, tileX, tileY, kind, text, 0);
	}

	public static SceneObject create(int type, int tileX, int tileY, int kind, String text, int extra) {
		SceneObject o = new SceneObject();
		o.id = type;
		o.kind = kind;
		o.text = text;
		o.extra = extra;
		o.sprite = new Sprite(type);
		// One saved byte per collision block of a tile, blocksPerSide² in all.
		o.savedTiles = new byte[GameScreen.map.blocksPerSide * GameScreen.map.blocksPerSide];
		o.teleport(tileX, tileY);
		return o;
	}

	public int getTileX() {
		return posX / GameScreen.map.tileSize;
	}

	public int getTileY() {
		return posY / GameScreen.map.tileSize;
	}

	private static int center(int tile) {
		return tile * GameScreen.map.tileSize + (GameScreen.map.tileSize >> 1);
	}

	/** 立即占据瓦片(tileX, tileY), 画面上以speed像素每帧走过去 */
	public void moveTo(int tileX, int tileY, int speed) {
		// From tile 2 to tile 3 with tileSize 16: posX goes 40 → 56 and offsetX becomes -16, so
		// the sprite is still drawn at 40 and walk() closes the gap. Adding rather than assigning
		// keeps any unfinished slide.
		offsetX += posX - center(tileX);
		offsetY += posY - center(tileY);
		setPosition(center(tileX), center(tileY));
		// Speeds of 0 or below become 1, so the slide always ends.
		this.speed = speed > 0 ? speed : 1;
		state = 1;
	}

	public void teleport(int tileX, int tileY) {
		setPosition(center(tileX), center(tileY));
		offsetX = 0;
		offsetY = 0;
	}

	public void remove() {
		GameScreen.entities.removeElement(this);
	}

	public void applyState(int dir) {
		facing = dir;
	}

	/** 打开宝箱 */
	public void onTrigger() {
		if (state != 0)
			return;
		state = 1;
		triggered = false;
		sprite.elapsed = 1;
		// text is parsed as a flag index; setting it keeps the chest open after a reload.
		GameScreen.player.flags[Integer.parseInt(text)] = 1;
		GameScreen.player.addItem(0, extra, 1);
		GameState.gameScreen.showDialog("获得" + new EquipInfo((short) extra).name, 1);
	}

	public void activate() {
		super.activate();
		state = 7;
	}

	public void update() {
		setPosition(x, y);
		switch (kind) {
		case 2:
			// Once the flag is set, state 1 and frame 1 show the opened chest.
			if (GameScreen.player.flags[Integer.parseInt(text)] != 0) {
				state = 1;
				sprite.elapsed = 1;
			}
			// triggered requires a closed chest at Manhattan distance exactly 1 from the hero's
			// tile.
			triggered = state == 0 && Math.abs(getTileX() - GameScreen.player.tileX())
					+ Math.abs(getTileY() - GameScreen.player.tileY()) == 1;
			if (triggered)
				GameState.gameScreen.chestHintVisible = true;
			break;
		case 4:
			sprite.update(1);
			// extra 2 releases a script waiting on this effect.
			if (sprite.isFinished()) {
				remove();
				if (extra == 2)
					GameState.eventRunner.waiting = false;
			}
			break;
		default:
			if (state == 1)
				walk();
			break;
		}
		// 被选中的物体由镜头跟随
		if (selected)
			GameScreen.map.followTarget(this);
	}

	private void walk() {
		if (offsetX == 0 && offsetY == 0) {
			state = 0;
			return;
		}
		sprite.update(-1);
		// The horizontal offset is consumed before the vertical one. A positive offset means the
		// picture lies right of or below the tile and moves left or up, hence facing 2 or 0.
		if (offsetX != 0) {
			facing = offsetX > 0 ? 2 : 3;
			offsetX = offsetX > 0 ? Math.max(offsetX - speed, 0) : Math.min(offsetX + speed, 0);
		} else {
			facing = offsetY > 0 ? 0 : 1;
			offsetY = offsetY > 0 ? Math.max(offsetY - speed, 0) : Math.min(offsetY + speed, 0);
		}
	}

	/** 脚本用ensureSprite载入的共用动画, 没有时用自己的 */
	private Sprite shared() {
		switch (id) {
		// Ids not listed return null and draw the object's own sprite.
		case 33:
			return GameScreen.spriteDialogBox;
		case 34:
			return GameScreen.spriteCornerFrame;
		case 40:
			return GameScreen.spriteMainPanel;
		case 41:
			return GameScreen.spriteTitleBar;
		case 42:
			return GameScreen.spriteMenuFrame;
		case 43:
			return GameScreen.spriteSelectionBar;
		case 44:
			return GameScreen.spriteButtonPanel;
		case 45:
			return GameScreen.spriteBackdrop;
		case 72:
			return GameScreen.spriteBurst;
		case 73:
			return GameScreen.spriteFlash;
		case 74:
			return GameScreen.spriteSmoke;
		case 75:
			return GameScreen.spriteShade;
		case 76:
			return GameScreen.spriteRing;
		case 77:
			return GameScreen.spriteStar;
		case 78:
			return GameScreen.spriteSpark;
		case 79:
			return GameScreen.spriteRipple;
		case 80:
			return GameScreen.spriteSwirl;
		case 81:
			return GameScreen.spriteCloud;
		case 82:
			return GameScreen.spriteGlow;
		case 86:
			return GameScreen.spriteArrow;
		case 87:
			return GameScreen.spriteBadge;
		case 88:
			return GameScreen.spriteCrown;
		case 89:
			return GameScreen.spriteCurtain;
		}
		return null;
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (!visible || drawAction(g, 7))
			return;
		Sprite s = shared();
		(s != null ? s : sprite).draw(g, posX + offsetX - GameScreen.map.scrollX,
				posY + offsetY - GameScreen.map.scrollY + MainCanvas.screenOffset);
	}
}
