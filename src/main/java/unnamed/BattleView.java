/*
 * Holds one scene's grid of terrain bytes and event numbers, loads it from a resource one row per
 * call, and draws it as diamonds shifted by a camera offset. loadStep fills the arrays that
 * blocked, target and drawCells read. drawMap paints all terrain first, then sweeps diagonals from
 * back to front so objects, hero and NPC overlap in the right order. PlayerState calls blocked and
 * target while moving, and shares the static sceneId with saving and loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景地图(game.map)和战斗背景. 每格是 32x16 的菱形, 主角每步走半格.
 */
public final class BattleView {

	public static int sceneId; //读取的场景
	public GameCore game;
	public String sceneNames = "梦乐岛黑森林"; //每个场景3字
	public int width; //格数
	public int height;
	public int cameraX;
	public int cameraY;
	public boolean lockX; //场景比屏幕窄时摄影机不动
	public boolean lockY;
	public int loadTotal;
	public int loadProgress;
	//每格一个字节: 地形(3以上挡路), 事件编号
	private byte[] cells;
	private byte[] targets;
	private DataInputStream dis;
	private static Image[] tiles; //地形图片, 最后一张是放置的物体

	/**
	 * w x h 格, 全部是地形 tile
	 */
	public BattleView(int w, int h, int tile) {
		setSize(w, h);
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (byte) tile;
		}
	}

	/**
	 * Reallocates both arrays, so every row has to be read again. The camera starts centred: a 4x4
	 * grid gives (128 - 176) / 2 = -24 and (64 - 204) / 2 = -70.
	 */
	private void setSize(int w, int h) {
		width = w;
		height = h;
		cells = new byte[w * h];
		targets = new byte[w * h];
		lockX = w * 32 < 176;
		lockY = h * 16 < 204;
		cameraX = (w * 32 - 176) / 2;
		cameraY = (h * 16 - 204) / 2;
	}

	/**
	 * 读取场景 sceneId, 每次一行
	 */
	public void loadStep() {
		try {
			// The caller (warp, continue) must reset loadProgress to 0 before the first call,
			// because only then is the stream opened and the grid resized.
			if (loadProgress == 0) {
				dis = new DataInputStream(getClass().getResourceAsStream("/m" + sceneId));
				setSize(dis.readUnsignedByte(), dis.readUnsignedByte());
				loadTotal = height;
			}
			// Each row is width terrain bytes followed by width event bytes.
			dis.readFully(cells, loadProgress * width, width);
			dis.readFully(targets, loadProgress * width, width);
			loadProgress++;
			if (loadProgress == loadTotal) {
				dis.close();
				PlayerState p = game.battle.player;
				// storyProgress only grows, so it keeps the furthest scene reached.
				if (sceneId > p.storyProgress) {
					p.storyProgress = sceneId;
				}
			}
		} catch (IOException e) {
		}
	}

	//格子在整个地图上的坐标
	public int screenX(int x, int y) {
		// Diamonds are 16 half-wide and 8 half-high. Adding height - 1 keeps the leftmost cell at
		// x 0: with height 16, cell (3, 5) lands at 13 * 16 = 208 and screenY 64.
		return (x - y + height - 1) * 16;
	}

	public static int screenY(int x, int y) {
		return (x + y) * 8;
	}

	//地图外或挡路的地形
	public boolean blocked(int x, int y) {
		// Bounds are tested before indexing, so any cell outside the grid counts as blocked.
		return x < 0 || y < 0 || x >= width || y >= height || cells[y * width + x] >= 3;
	}

	/**
	 * There is no bounds check here; callers pass only cells that blocked has already let through.
	 */
	public int target(int x, int y) {
		return targets[y * width + x];
	}

	private void drawCells(Graphics g) {
		// The tile images are static and loaded once for all maps. A terrain byte indexes this
		// array, so it must be 0 to 7.
		if (tiles == null) {
			tiles = new Image[8];
			for (int i = 0; i < 8; i++) {
				tiles[i] = Resources.load("/c" + i + ".png");
			}
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = screenX(x, y) - cameraX;
				int sy = screenY(x, y) - cameraY;
				// Skips cells whose 32x16 image would lie fully off the 176x204 screen.
				if (sx > -32 && sx < 176 && sy > -16 && sy < 204) {
					g.drawImage(tiles[cells[y * width + x]], sx, sy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * 地形, 然后由远到近画物体, 主角和NPC
	 */
	public void drawMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		drawCells(g);
		PlayerState p = game.battle.player;
		// Cells with equal x + y are drawn together in increasing d, so nearer diagonals cover
		// farther ones. The hero's cell is its step >> 1.
		for (int d = 0; d < width + height - 1; d++) {
			//只看 x + y == d 的格子
			for (int x = Math.max(0, d - height + 1); x <= d && x < width; x++) {
				if (p.hasObject(sceneId, x, d - x)) {
					// The object image is anchored at its bottom centre, 16 right and 12 down from
					// the cell's top-left, near the middle of the diamond.
					g.drawImage(tiles[7], screenX(x, d - x) - cameraX + 16, screenY(x, d - x) - cameraY + 12, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			// Drawn after the objects of the same diagonal, and the NPC is drawn after the hero.
			if ((p.tileX >> 1) + (p.tileY >> 1) == d) {
				game.battle.drawCharacter(g, 0);
			}
			if (p.npcVisible && (p.npcX >> 1) + (p.npcY >> 1) == d) {
				game.battle.drawCharacter(g, 1);
			}
		}
	}

	/**
	 * 战斗背景, 在状态栏(y=164)以上
	 */
	public void drawBattle(Graphics g) {
		g.setColor(0x405060);
		g.fillRect(0, 0, 176, 164);
		drawCells(g);
	}
}
