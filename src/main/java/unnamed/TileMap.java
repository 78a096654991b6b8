/*
 * Loads a tile map resource by id, keeps the view's scroll position, draws the visible area
 * through a wrap-around back buffer, and rolls dig and random-encounter chances from per-map
 * tables. loadMap must run first, because it sets tileSize, the map grids and the buffer that
 * draw, followTarget and drawTiles rely on. initBuffer and updateView paint every visible tile
 * once. After that, draw repaints only the tile columns or rows a scroll change exposes and copies
 * the buffer to the screen in up to four clipped pieces. saveMap writes the position to a stored
 * record, and restoreMap only fills GameScreen.savedState for other code to apply.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图引擎
 * 负责地图数据加载、渲染、滚动跟随和遇敌触发
 */
public final class TileMap {

	public String mapName = "NoName";
	/**
	 * Indexed [row][column], with one MapCell per tile.
	 */
	public MapCell[][] cells;
	/**
	 * A finer grid indexed [row][column] of blockPixelSize-pixel blocks, so each tile spans
	 * blocksPerSide blocks across.
	 */
	public byte[][] blockIds;
	public int mapWidth, mapHeight, tileSize, blockPixelSize, blocksPerSide;
	public int blockCols, blockRows;
	public Image[] tiles;
	public int scrollX, scrollY, mapPixelWidth, mapPixelHeight;
	public int horizonY, bottomLimit, sideLimit;
	/**
	 * tileLeft..tileRight and tileTop..tileBottom are the tile ranges last painted into
	 * backBuffer; draw compares new ranges with them so it paints only the difference.
	 */
	public int tileRight, tileBottom, mapId, viewHeight;
	private int tileLeft, tileTop;
	/**
	 * One tile larger than the view in each direction and addressed modulo its size, so map tile
	 * (x, y) lands in slot (x % columns, y % rows).
	 */
	private Image backBuffer;
	private Graphics bufferGraphics;
	private int viewWidth;
	private DigZone[] digZones;
	private EnemySpawn[] enemySpawns;

	/**
	 * 地图存储
	 * 
	 * @param slot 存档编号
	 * @throws Exception
	 */
	public final void saveMap(int slot) throws Exception {
		// 存储地图信息
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Seven ints in a fixed order; restoreMap must read them back in the same order.
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(mapId);
		dos.writeInt(scrollX);
		dos.writeInt(scrollY);
		dos.writeInt(GameScreen.player.tileX());
		dos.writeInt(GameScreen.player.tileY());
		dos.writeInt(GameScreen.player.facing);
		dos.writeInt(GameScreen.townId);
		GameUtil.saveBytes(baos.toByteArray(), "map", slot); // 存储字节
	}

	/**
	 * 恢复地图
	 * 
	 * @param slot 存档编号
	 * @throws Exception
	 */
	public static void restoreMap(int slot) throws Exception {

		byte data[] = GameUtil.loadBytes("map", slot); // 存读字节

		if (data == null)
			throw new Exception();

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		int mapId = dis.readInt();
		int sx = dis.readInt();
		int sy = dis.readInt();
		int tx = dis.readInt();
		int ty = dis.readInt();
		int dir = dis.readInt();
		// The first six values are only stored for later use, and the seventh becomes townId.
		GameScreen.savedState = new int[] { mapId, sx, sy, tx, ty, dir };
		GameScreen.townId = dis.readInt();
	}

	// ------------------------------------------------------------------
	private void initBuffer() {
		scrollX = 0;
		scrollY = 0;
		// The view is rounded up to whole tiles: with tileSize 24, 240 stays 240 and 320 becomes
		// 13 * 24 + 24 = 336, giving a 264 by 360 buffer.
		if (240 % tileSize == 0)
			viewWidth = 240;
		else
			viewWidth = (240 / tileSize) * tileSize + tileSize;
		if (320 % tileSize == 0)
			viewHeight = 320;
		else
			viewHeight = (320 / tileSize) * tileSize + tileSize;
		// The buffer is created on the first call only; later calls reuse it, clear it to black
		// and repaint it from scroll (0, 0).
		if (backBuffer == null) {
			backBuffer = Image.createImage(viewWidth + tileSize, viewHeight + tileSize);
			bufferGraphics = backBuffer.getGraphics();
		}
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		updateView();
	}

	// ---------------------------------------------------------------
	public final void clear() {
		cells = null;
		blockIds = null;
		tiles = null;
		digZones = null;
		enemySpawns = null;
	}

	/**
	 * 加载地图
	 * 
	 * @param id 地图编号
	 */
	public final void loadMap(int id) {

		mapId = id;
		clear();

		// bottomLimit becomes 183, so followTarget keeps a target with facing 1 above screen y
		// 137.
		horizonY = 213;
		sideLimit = 160;
		bottomLimit = horizonY - 30;

		try {
			StringBuffer sbName = new StringBuffer();
			sbName.append("/map/");
			// Ids above 100 reuse the map file of id % 100, so 218 reads /map/18.map, while mapId
			// stays 218 and the .dig and .en names use the full id.
			if (mapId > 100)
				sbName.append(mapId % 100);
			else
				sbName.append(id);

			sbName.append(".map");
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sbName.toString()));

			mapName = dis.readUTF();
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();

			// The first read of each pair is overwritten, so only the second byte is used.
			tileSize = dis.readByte();
			tileSize = dis.readByte();

			blockPixelSize = dis.readByte();
			blockPixelSize = dis.readByte();
			blocksPerSide = tileSize / blockPixelSize;

			dis.readByte();

			// A count byte comes first, then one image number per tile image, each loaded from
			// /mapblock/<number>.
			tiles = new Image[dis.readByte()];
			for (int idx = 0; idx < tiles.length; idx++) {
				sbName.delete(0, sbName.length());
				sbName.append("/mapblock/");
				sbName.append(dis.readByte());
				tiles[idx] = GameUtil.loadImage(sbName.toString());
			}
			cells = new MapCell[mapHeight][mapWidth];
			// The file lists cells column by column, x outer and y inner, though the array is
			// [y][x]; blockIds below use the same order.
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					byte image = dis.readByte();
					byte col = dis.readByte();
					byte row = dis.readByte();
					byte transform = dis.readByte();
					cells[y][x] = new MapCell(image, col, row, transform);
				}
			}

			// Triggers are only buffered here; they are spawned once the whole file has been read
			// and closed.
			int warpTrigger[][] = new int[dis.readShort()][3];
			for (int idx = 0; idx < warpTrigger.length; idx++) {
				short type = dis.readShort();
				short x = dis.readShort();
				short y = dis.readShort();
				warpTrigger[idx][0] = type;
				warpTrigger[idx][1] = x;
				warpTrigger[idx][2] = y;
			}

			short eventCount = dis.readShort();
			for (int idx = 0; idx < eventCount; idx++) {
				short cmd = dis.readShort();
				byte image = dis.readByte();
				byte col = dis.readByte();
				byte row = dis.readByte();
				short x = dis.readShort();
				short y = dis.readShort();
				short width = dis.readShort();
				short height = dis.readShort();
				FloatText.add(cmd, x, y, image, col, row, idx, width, height);
			}

			mapPixelWidth = mapWidth * tileSize;
			mapPixelHeight = mapHeight * tileSize;
			// Example: a 20-tile-wide map with tileSize 24 and blockPixelSize 8 is 480 pixels and
			// 60 blocks wide.
			blockCols = mapPixelWidth / blockPixelSize;
			blockRows = mapPixelHeight / blockPixelSize;
			blockIds = new byte[blockRows][blockCols];
			for (int x = 0; x < blockCols; x++) {
				for (int y = 0; y < blockRows; y++) {
					blockIds[y][x] = dis.readByte();
				}
			}
			dis.close();
			for (int idx = 0; idx < warpTrigger.length; idx++) {
				triggerEvent(warpTrigger[idx][0], warpTrigger[idx][1], warpTrigger[idx][2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initBuffer();

		loadDigZones(); // 加载挖墙数据

		loadEnemySpawns(); // 加载遭遇敌人配置

		switch (mapId) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			GameScreen.townId = mapId;
			break;
		}
	}

	/**
	 * 加载地图挖墙区域配置
	 * 定义每张地图中可以用于挖墙的区域信息
	 */
	private void loadDigZones() {
		StringBuffer sbName = new StringBuffer();
		sbName.append("/map/");
		sbName.append(mapId);
		sbName.append(".dig");
		// A missing .dig resource makes the first read throw, and the catch turns that into
		// digZones null, which findDigZone treats as having no zones.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sbName.toString()));
		try {
			digZones = new DigZone[dis.readByte()];
			for (int i = 0; i < digZones.length; ++i)
				digZones[i] = new DigZone(dis);
			dis.close();
		} catch (Exception e) {
			digZones = null;
		}
	}

	/**
	 * 加载遭遇敌人配置
	 */
	private void loadEnemySpawns() {
		StringBuffer sbName = new StringBuffer();
		sbName.append("/map/");
		sbName.append(mapId);
		sbName.append(".en");
		// Same layout and failure rule as loadDigZones, with EnemySpawn records; null here makes
		// checkEnemySpawn return early.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sbName.toString()));
		try {
			enemySpawns = new EnemySpawn[dis.readByte()];
			for (int i = 0; i < enemySpawns.length; ++i)
				enemySpawns[i] = new EnemySpawn(dis);
			dis.close();
		} catch (Exception e) {
			enemySpawns = null;
		}
	}

	/**
	 * 按类型在对应瓦片坐标处生成实体
	 * 
	 * @param idx 类型
	 * @param x   像素X坐标
	 * @param y   像素Y坐标
	 */
	private void triggerEvent(int idx, int x, int y) {
		// Pixel to tile: x 100 with tileSize 24 gives column 4. Types 1 to 10 each map to fixed
		// spawnEntity arguments, with 9 giving 42 and 10 giving 41; any other type spawns nothing.
		int mx = x / tileSize;
		int my = y / tileSize;
		switch (idx) {
		case 1:
			GameState.gameScreen.spawnEntity(33, mx, my, 1, "");
			break;
		case 2:
			GameState.gameScreen.spawnEntity(34, mx, my, 1, "");
			break;

		case 3:
			GameState.gameScreen.spawnEntity(35, mx, my, 10, "");
			break;
		case 4:
			GameState.gameScreen.spawnEntity(36, mx, my, 10, "");
			break;
		case 5:
			GameState.gameScreen.spawnEntity(37, mx, my, 10, "");
			break;
		case 6:
			GameState.gameScreen.spawnEntity(38, mx, my, 10, "");
			break;

		case 7:
			GameState.gameScreen.spawnEntity(39, mx, my, 10, "");
			break;
		case 8:
			GameState.gameScreen.spawnEntity(40, mx, my, 10, "");
			break;

		case 9:
			GameState.gameScreen.spawnEntity(42, mx, my, 50, "");
			break;
		case 10:
			GameState.gameScreen.spawnEntity(41, mx, my, 50, "");
			break;
		}
	}

	/**
	 * 检查位置是否可以挖墙
	 * 
	 * @param x
	 *            像素X坐标
	 * @param y
	 *            像素Y坐标
	 * @return 挖墙区域ID,不大于0表示不可挖墙
	 */
	public final short findDigZone(int x, int y) {
		// Returns -1 without checking zones when flag 10 is clear, when no zones are loaded, or
		// when the 50 chance roll fails.
		if (GameScreen.player.flags[10] == 0)
			return -1;
		if (digZones == null)
			return -1;
		if (!GameUtil.rollChance(50))
			return -1;
		short result = -1;
		// The first zone with a positive id wins. If none is positive the last zone's value is
		// returned, and an empty array returns -1.
		for (int i = 0; i < digZones.length; ++i) {
			result = digZones[i].getId(x, y);
			if (result > 0)
				break;
		}
		return result;
	}

	/**
	 * 绘制地图
	 * 
	 * @param g 目标画布
	 */
	public final synchronized void draw(Graphics g) {
		if (MainCanvas.suspended)
			return;
		// Clamp to the map: a 480-pixel-wide map allows scrollX from 0 to 240, and with
		// screenOffset 20 the vertical limit becomes mapPixelHeight - 280.
		if (scrollX < 0)
			scrollX = 0;
		if (scrollY < 0)
			scrollY = 0;
		if (scrollX > mapPixelWidth - 240)
			scrollX = mapPixelWidth - 240;
		if (MainCanvas.screenOffset > 0) {
			if (scrollY > mapPixelHeight - (320 - 2 * MainCanvas.screenOffset))
				scrollY = mapPixelHeight - (320 - 2 * MainCanvas.screenOffset);
		} else {
			if (scrollY > mapPixelHeight - 320)
				scrollY = mapPixelHeight - 320;
		}

		int sx = scrollX / tileSize;
		int sy = scrollY / tileSize;
		int sxe = (scrollX + viewWidth) / tileSize;
		int sye = (scrollY + viewHeight) / tileSize;
		// Only the columns exposed on the side the view moved toward are painted, from the old
		// edge to the new one. Because slots wrap, this overwrites tiles that left the view; the
		// row pass below then uses the updated column range.
		if (sx != tileLeft || sxe != tileRight) {
			if (sxe > tileRight) {
				drawTiles(tileRight + 1, sy, sxe, sye);
			} else if (sx < tileLeft) {
				drawTiles(sx, sy, tileLeft - 1, sye);
			}
			tileLeft = sx;
			tileRight = sxe;
		}
		if (sy != tileTop || sye != tileBottom) {
			if (sye > tileBottom) {
				drawTiles(sx, tileBottom + 1, sxe, sye);
			} else if (sy < tileTop) {
				drawTiles(sx, sy, sxe, tileTop - 1);
			}
			tileTop = sy;
			tileBottom = sye;
		}
		int bw = backBuffer.getWidth();
		int bh = backBuffer.getHeight();
		// Buffer coordinates wrap modulo its size. With bw 264, viewWidth 240 and scrollX 200: sx
		// is 200 and sxe is 440 % 264 = 176, so sx > sxe. Buffer columns 200 to 263 go to screen x
		// 0 and columns 0 to 175 to screen x 64.
		sx = scrollX % bw;
		sy = scrollY % bh;
		sxe = (scrollX + viewWidth) % bw;
		sye = (scrollY + viewHeight) % bh;

		boolean fitsX = sx <= sxe;
		boolean fitsY = sy <= sye;

		if (fitsX && fitsY) { // (sx, sy) - (sxe,sye)
			drawPart(g, sx, sy, viewWidth, viewHeight, 0, 0);
			return;
		}
		if (fitsY) { // y never reach boundary
			int dw0 = bw - sx; // width to right side
			drawPart(g, sx, sy, dw0, viewHeight, 0, 0);
			drawPart(g, 0, sy, sxe, viewHeight, dw0, 0);
			return;
		}
		if (fitsX) { // x never reach boundary
			int dh0 = bh - sy; // height to bottom
			drawPart(g, sx, sy, viewWidth, dh0, 0, 0);
			drawPart(g, sx, 0, viewWidth, sye, 0, dh0);
			return;
		}

		// x and y both wrap around the buffer
		int dw0 = bw - sx; // width to right side
		int dh0 = bh - sy; // height to bottom
		drawPart(g, sx, sy, dw0, dh0, 0, 0);
		drawPart(g, 0, sy, sxe, dh0, dw0, 0);
		drawPart(g, sx, 0, dw0, sye, 0, dh0);
		drawPart(g, 0, 0, sxe, sye, dw0, dh0);
	}

	/**
	 * 
	 * @param g
	 * @param sx    缓冲区内容起点X
	 * @param sy    缓冲区内容起点Y
	 * @param w     宽度
	 * @param h     高度
	 * @param clipX 屏幕目标X
	 * @param clipY 屏幕目标Y
	 */
	private void drawPart(Graphics g, int sx, int sy, int w, int h, int clipX, int clipY) {
		// The clip limits the whole-buffer drawImage to one screen rectangle moved down by
		// screenOffset, and the offset puts buffer point (sx, sy) at (clipX, clipY). The clip is
		// left set until MainCanvas.renderFrame resets it.
		g.setClip(clipX, clipY + (MainCanvas.screenOffset), w, h);
		g.drawImage(backBuffer, clipX - sx, clipY - sy + (MainCanvas.screenOffset), 0);
	}

	/**
	 * 地图跟随实体滚动
	 * 
	 * @param target 要跟随的实体
	 */
	public final void followTarget(Entity target) {
		// Each facing eases the scroll by a quarter of the remaining gap per call, because >>
		// binds looser than - and shifts the whole difference. Facing 0 example: scrollY 100, posY
		// 250, horizonY 213 puts the target at screen y 150, gap 100 - 37 = 63, step 15, new
		// scrollY 85. Gaps under 4 give no step, and facings outside 0 to 3 only clamp.
		switch (target.facing) {
		case 0:
			// ----- Map Scroll Y
			if (target.posY - scrollY < horizonY) {
				scrollY -= scrollY - (target.posY - horizonY) >> 2;
			}
			// ------ Map ScrollX
			if (target.posX - scrollX < 120) {
				scrollX -= scrollX - (target.posX - 120) >> 2; // left
			} else if (target.posX - scrollX > 120) { // right
				scrollX += (target.posX - (120)) - scrollX >> 2;
			}
			break;
		case 1:
			// Facing 1 scrolls down once the target passes screen y 320 - bottomLimit.
			if (target.posY - scrollY > 320 - bottomLimit)
				scrollY += (target.posY - 320 + bottomLimit - scrollY) >> 2;

			if (target.posX - scrollX < 120) {
				scrollX -= scrollX - (target.posX - 120) >> 2; // left
			} else if (target.posX - scrollX > 120) { // right
				scrollX += (target.posX - (120)) - scrollX >> 2;
			}
			break;
		case 2:
			// -#######- Map ScrollX
			if (target.posX - scrollX < sideLimit) {
				scrollX -= scrollX - (target.posX - sideLimit) >> 2;
			}
			// -------- Map ScrollY
			if (target.posY - scrollY < 160) {
				scrollY -= scrollY - (target.posY - 160) >> 2;
			} else if (target.posY - scrollY > 160) {
				scrollY += (target.posY - 160) - scrollY >> 2;
			}
			break;
		case 3:
			// -#######+ Map ScrollX
			if (target.posX - scrollX > 240 - sideLimit) {
				scrollX += (target.posX - 240 + sideLimit) - scrollX >> 2;
			}
			// -------- Map ScrollY
			if (target.posY - scrollY < 160) {
				scrollY -= scrollY - (target.posY - 160) >> 2;
			} else if (target.posY - scrollY > 160) {
				scrollY += (target.posY - 160) - scrollY >> 2;
			}
			break;
		}

		// Bound Check
		if (scrollX < 0)
			scrollX = 0;

		if (scrollY < 0)
			scrollY = 0;

		if (scrollX > mapPixelWidth - 240)
			scrollX = mapPixelWidth - 240;
		if (MainCanvas.screenOffset > 0) {
			if (scrollY > mapPixelHeight - (320 - 2 * MainCanvas.screenOffset))
				scrollY = mapPixelHeight - (320 - 2 * MainCanvas.screenOffset);
		} else {
			if (scrollY > mapPixelHeight - 320)
				scrollY = mapPixelHeight - 320;
		}
	}

	/**
	 * Full repaint: sets the painted ranges from the current scroll and fills all of them, giving
	 * draw its starting point.
	 */
	private void updateView() {
		if (scrollX < 0)
			scrollX = 0;

		if (scrollY < 0)
			scrollY = 0;
		if (scrollX > mapPixelWidth - 240)
			scrollX = mapPixelWidth - 240;
		if (MainCanvas.screenOffset > 0) {
			if (scrollY > mapPixelHeight - (320 - 2 * MainCanvas.screenOffset))
				scrollY = mapPixelHeight - (320 - 2 * MainCanvas.screenOffset);
		} else {
			if (scrollY > mapPixelHeight - 320)
				scrollY = mapPixelHeight - 320;
		}

		tileLeft = scrollX / tileSize;
		tileTop = scrollY / tileSize;
		tileRight = (scrollX + viewWidth) / tileSize;
		tileBottom = (scrollY + viewHeight) / tileSize;
		drawTiles(tileLeft, tileTop, tileRight, tileBottom);
	}

	// ---------------------------------------
	private void drawTiles(int x1, int y1, int x2, int y2) {
		// draw visible tiles
		int tileW = backBuffer.getWidth() / tileSize; // number of tile columns in the buffer
		int tileH = backBuffer.getHeight() / tileSize;
		int sx = 0;
		int sy = 0;
		// Ranges stop at the map's right and bottom edges, so those buffer slots keep old content.
		// Example: a 264-wide buffer with tileSize 24 has 11 columns, so map column 13 is drawn at
		// buffer x (13 % 11) * 24 = 48.
		for (int y = y1; y <= y2 && y < mapHeight; y++) {
			for (int x = x1; x <= x2 && x < mapWidth; x++) {
				sx = (x % tileW) * tileSize;
				sy = (y % tileH) * tileSize;
				cells[y][x].draw(bufferGraphics, sx, sy);
			}
		}
	}

	/**
	 * 检查地图随机遭遇的敌人
	 * 根据地图配置，随机遭遇敌人
	 */
	public final void checkEnemySpawn() {
		// No roll happens while flag 10 is clear or the map has no spawn table.
		if (GameScreen.player.flags[10] == 0)
			return;
		if (enemySpawns == null)
			return;
		if (!GameUtil.rollChance(GameState.chanceBase - 15))
			return;
		// While a repel is active on a safe map, rolls are consumed as steps. After 40 steps the
		// repel ends, and no new enemy is picked on those steps.
		if (GameState.repelActive) {
			// On maps where isSafeMap is false, an active repel does not stop the check.
			if (GameState.isSafeMap(mapId)) {
				if (++GameState.repelSteps > 40) {
					GameState.repelActive = false;
					GameState.repelSteps = 0;
				}
				return;
			}
		}
		short result = -1;
		// values[1] of 30 always yields enemy 22, and 6 never yields one. Any other value defers to
		// the spawn table for the player's tile.
		switch (GameScreen.player.values[1]) {
		case 30:
			result = 22;
			break;
		case 6:
			break;
		default:
			for (int i = 0; i < enemySpawns.length; ++i) {
				result = (short) enemySpawns[i].roll(GameScreen.player.tileX(), GameScreen.player.tileY());
				if (result > 0)
					break;
			}
			break;
		}
		// Any result of 0 or more starts an encounter: the background is disposed, encounterId is
		// set, and state 32 is entered, which MainCanvas.renderFrame draws with drawLoading.
		if (result < 0)
			return;
		MainCanvas.disposeBackground();
		GameState.encounterId = result;
		GameState.setState(32);
	}
}
