/*
 * Runs the game canvas. A thread ticks the BattleScreen every 100 ms and repaints, while key
 * events are normalised and routed by screenState to the title menu, the in-game menu or the
 * BattleScreen. The tick in run, paint and keyPressed all lock this object, so a tick never
 * interleaves with a key or a frame. The title menu creates a fresh BattleScreen for each game;
 * the in-game menu sets a BattleScreen state and switches back to screen 18.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏画布: 标题菜单(1), 游戏菜单(20), 游戏画面(18)
 */
public final class GameCore extends Canvas implements Runnable {

	public int screenState = 1;
	public BattleScreen battle;
	/**
	 * Starts as an empty 0x0 grid so drawing works before the first scene is loaded.
	 */
	public BattleView map = new BattleView(0, 0, 0); //当前场景
	public Resources resources = new Resources();
	public Image heroLeft = Resources.load("/h0.png");
	public Image heroDown = Resources.load("/h1.png");
	public Image heroUp = Resources.load("/h2.png");
	public Image heroRight = Resources.load("/h3.png");
	public Image npcLeft = Resources.load("/n0.png");
	public Image npcDown = Resources.load("/n1.png");
	public Image npcUp = Resources.load("/n2.png");
	public Image npcRight = Resources.load("/n3.png");
	public Sound battleSound = new Sound("/b.mid");
	public Sound eventSound = new Sound("/e.mid");
	private int cursor; //菜单的当前选择项
	private String titleItems = "新的游戏继续游戏";
	private String menuItems = "人物状态使用物品保存进度休息一下";

	public GameCore() {
		setFullScreenMode(true);
		// drawMap and loadStep reach the BattleScreen through this back reference.
		map.game = this;
	}

	/**
	 * 主循环, 每次约100毫秒
	 */
	public void run() {
		while (true) {
			synchronized (this) {
				if (screenState == 18) {
					battle.onTick();
				}
			}
			// 场景读取(22)和提示框(24)在 render 中前进, 每次都要画
			repaint();
			// serviceRepaints waits for the paint to finish, so each tick produces one frame
			// before sleeping.
			serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		//只用 176x204, 下面涂黑
		g.setColor(0);
		g.fillRect(0, 204, getWidth(), getHeight() - 204);
		// Everything drawn after this is clipped to the 176x204 play area.
		g.clipRect(0, 0, 176, 204);
		switch (screenState) {
		case 1:
			fillScreen(g, 0xFFF9F4);
			drawMenu(g, titleItems, 2);
			break;
		case 20:
			map.drawMap(g);
			drawMenu(g, menuItems, 4);
			drawRightLabel(g, "返回", 0);
			break;
		case 18:
			battle.render(g);
			break;
		}
	}

	/**
	 * 转换成 BattleScreen 的按键: 1上 6下 2左 5右 20确定 21右软键 22左软键, 数字键不变
	 */
	protected synchronized void keyPressed(int key) {
		// Soft keys arrive as the negative codes -6 and -7, and digits 48 to 57 pass unchanged.
		// Other keys become game actions, whose UP, LEFT, RIGHT and DOWN values are already 1, 2,
		// 5 and 6.
		if (key == -6) {
			key = 22;
		} else if (key == -7) {
			key = 21;
		} else if (key < 48 || key > 57) {
			key = getGameAction(key);
			if (key == FIRE) {
				key = 20;
			}
		}
		switch (screenState) {
		case 1:
			switch (selectKey(key, 2)) {
			case 0:
				newBattle();
				battle.startBranch(0);
				screenState = 18;
				break;
			case 1:
				newBattle();
				//没有存档时留在标题
				if (battle.player.load()) {
					map.loadProgress = 0;
					battle.setState(22);
					screenState = 18;
				}
				break;
			}
			break;
		case 20:
			if (key == 21) {
				battle.setState(0);
				screenState = 18;
				break;
			}
			// Items 2 and 3 open the same state 19 and differ only in the message number.
			switch (selectKey(key, 4)) {
			case 0:
				battle.setState(3);
				break;
			case 1:
				battle.setState(18);
				break;
			case 2:
				battle.shopMessage = 13;
				battle.setState(19);
				break;
			case 3:
				battle.shopMessage = 12;
				battle.setState(19);
				break;
			// When no item is chosen this returns before the repaint below; the run loop still
			// repaints.
			default:
				return;
			}
			screenState = 18;
			break;
		case 18:
			battle.handleKey(key);
			break;
		}
		repaint();
	}

	private void newBattle() {
		battle = new BattleScreen(this);
		battle.spellImage = Resources.load("/f.png");
	}

	//菜单的按键, 返回选中的项(下次从第一项开始), 没有选中时 -1
	private int selectKey(int key, int n) {
		// Up and down wrap, so up from item 0 of 2 goes to item 1. cursor is shared by both menus.
		if (key == 1) {
			cursor = prevIndex(cursor, n, true);
		}
		if (key == 6) {
			cursor = nextIndex(cursor, n, true);
		}
		// Confirming resets cursor, so the next menu opens on its first item.
		if (key == 20 || key == 22) {
			int i = cursor;
			cursor = 0;
			return i;
		}
		return -1;
	}

	//每项4字
	private void drawMenu(Graphics g, String items, int n) {
		// Centres the panel on y 102: for n = 4, y is 54 and the panel spans 50 to 150.
		int y = 102 - n * 12;
		drawPanel(g, 44, y - 4, 88, n * 24 + 8);
		for (int i = 0; i < n; i++) {
			g.setColor(i == cursor ? 0x0000FF : 0);
			g.drawSubstring(items, i * 4, 4, 88, y + i * 24 + 2, Graphics.TOP | Graphics.HCENTER);
		}
		drawLeftLabel(g, "确定", 0);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFFF9F4);
		g.fillRect(x, y, w, h);
		g.setColor(0x6B4338);
		// drawRect covers w + 1 by h + 1 pixels, hence the minus one.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xE8D8B0);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(0x6B4338);
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
	}

	//画图片的一部分
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	//wrap 为 false 时停在 0
	public static int prevIndex(int i, int n, boolean wrap) {
		if (i > 0) {
			return i - 1;
		}
		// For example, prevIndex(0, 4, true) is 3, and with false it is 0.
		return wrap ? n - 1 : 0;
	}

	//wrap 为 false 时停在 n-1
	public static int nextIndex(int i, int n, boolean wrap) {
		if (i < n - 1) {
			return i + 1;
		}
		// For example, nextIndex(3, 4, true) is 0, and with false it stays 3.
		return wrap ? 0 : n - 1;
	}

	//左软键说明
	public void drawLeftLabel(Graphics g, String text, int color) {
		g.setColor(color);
		g.drawString(text, 2, 202, Graphics.BOTTOM | Graphics.LEFT);
	}

	//右软键说明
	public void drawRightLabel(Graphics g, String text, int color) {
		g.setColor(color);
		g.drawString(text, 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
