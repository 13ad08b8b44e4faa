/*
 * Keeps the hero's position, stats, inventory, placed objects and save data, and reads the event
 * script into branches. Moves are made in half-cell steps and checked against the current map;
 * entering a new cell hands its event number to the BattleScreen. save and load share one field
 * sequence through io, which writes or reads depending on whether out is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 主角的状态, 移动, 物品, 装备, 存档和脚本数据
 */
public final class PlayerState {

	private GameCore game;
	//方向 0左 1右 2下 3上 的一步
	private static final int[] DX = {-1, 1, 0, 0};
	private static final int[] DY = {0, 0, 1, -1};

	//主角的位置(步), 一格两步
	public int tileX, tileY;
	public int heroDirection;
	public int heroFrame; //行走姿势 0-3, 4 是单独的图片
	public boolean npcVisible;
	public int npcX, npcY, npcDirection, npcFrame;
	public int targetId; //地图事件编号, 战斗时是敌人编号

	public int level = 1;
	public int exp;
	public int gold = 60;
	public int hp = 100, maxHp = 100;
	public int mp = 30, maxMp = 30;
	public int attack = 14;
	public int defense = 5;
	public int expGained, goldGained;
	public int levelsGained, hpGain, mpGain, attackGain, defenseGain;

	public int spellCount;
	public int[] spellCosts = {5, 10, 16, 24};
	public int[] spellUses = new int[4];
	//每个4字
	public String itemNames = "创可贴 红药水 急救箱 薄荷糖 咖啡  能量饮料";
	public int[] itemPrices = {10, 25, 60, 10, 25, 60};
	public int[] itemCounts = {2, 0, 0, 1, 0, 0};
	//补充体力, 法力的数量, 9999 是全部
	private static final int[] ITEM_GAIN = {40, 90, 9999, 30, 80, 9999};
	//0-5 武器, 6-11 盔甲
	public int[] equipPrices = {10, 30, 70, 150, 300, 600, 8, 25, 60, 130, 260, 500};
	private int[] worn = {-1, -1}; //穿着的武器, 盔甲在本类中的序号, -1 没有
	//敌人 0-3
	public int[] enemyHpTable = {25, 40, 80, 160};
	public int[] enemyAttackTable = {10, 14, 20, 28};
	public int[] enemyDefenseTable = {2, 4, 8, 12};
	private int[] enemyExpTable = {8, 20, 40, 90};
	private int[] enemyGoldTable = {10, 30, 50, 120};

	public int[] counters = new int[2]; //胜利次数, 用物品次数
	public int var3, var4, var5; //脚本变量
	public int storyProgress; //到过的最远场景

	//场景, x, y(格)各一个字节
	private int[] objects = new int[32];
	private int objectCount;

	//脚本: 每句6字节
	public byte[] script;
	public int[] branchStarts;
	public int branchCount;
	public int scriptLength;

	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * 读取脚本 /s: 段数(字节), 总句数(short), 每段起始句(short), 然后每句6字节
	 */
	public PlayerState(GameCore g) {
		game = g;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s"));
			branchCount = dis.readUnsignedByte();
			scriptLength = dis.readUnsignedShort();
			branchStarts = new int[branchCount];
			for (int i = 0; i < branchCount; i++) {
				branchStarts[i] = dis.readUnsignedShort();
			}
			// Lines are 6 bytes each, and branchStarts holds line numbers, not byte offsets.
			script = new byte[scriptLength * 6];
			dis.readFully(script);
			dis.close();
		} catch (IOException e) {
		}
	}

	public void moveLeft() {
		move(0);
	}

	public void moveRight() {
		move(1);
	}

	public void moveDown() {
		move(2);
	}

	public void moveUp() {
		move(3);
	}

	/**
	 * 走一步; 自由行走(状态0)走进新的一格时触发这一格的事件
	 */
	private void move(int dir) {
		// Direction and frame change even when the step is refused, so the hero turns to face an
		// obstacle.
		heroDirection = dir;
		heroFrame = (heroFrame + 1) & 3;
		int x = tileX + DX[dir];
		int y = tileY + DY[dir];
		// The arithmetic shift keeps step -1 as cell -1, so stepping off the left or top edge is
		// blocked too.
		if (game.map.blocked(x >> 1, y >> 1) || hasObject(BattleView.sceneId, x >> 1, y >> 1)) {
			return;
		}
		// Only a step that crosses into another cell fires an event: 22 to 23 stays in cell 11,
		// while 23 to 24 enters cell 12.
		boolean newCell = (x >> 1) != (tileX >> 1) || (y >> 1) != (tileY >> 1);
		tileX = x;
		tileY = y;
		// In any state other than 0, such as during scripted moves, the step is taken without
		// firing events.
		if (game.battle.state == 0 && newCell) {
			targetId = game.map.target(x >> 1, y >> 1);
			game.battle.enterTarget();
			// Event numbers from 5 up start branch number - 5, so event 7 starts branch 2.
			if (targetId >= 5) {
				game.battle.startBranch(targetId - 5);
			}
		}
	}

	/**
	 * The NPC is not checked against the map.
	 */
	public void moveNpc() {
		npcX += DX[npcDirection];
		npcY += DY[npcDirection];
		npcFrame = (npcFrame + 1) & 3;
	}

	//人物图片(16x26)在整个地图上的左上角
	public int screenX(int x, int y) {
		// A step at (2cx, 2cy) gives the cell's screenX + 8, which centres the 16-wide figure on
		// the 32-wide diamond. screenY puts the figure's top 20 above the cell's, so its 26 rows
		// end 6 into the cell.
		return (x - y) * 8 + game.map.height * 16 - 8;
	}

	public static int screenY(int x, int y) {
		return (x + y) * 4 - 20;
	}

	/**
	 * 到 scene 场景的 (x, y) 步; 别的场景要先读取
	 */
	public void warp(int scene, int x, int y) {
		tileX = x;
		tileY = y;
		// A different scene is loaded row by row in state 22; the same scene only recentres the
		// camera.
		if (scene != BattleView.sceneId) {
			BattleView.sceneId = scene;
			game.map.loadProgress = 0;
			game.battle.setState(22);
		} else {
			game.battle.centerCamera();
		}
	}

	//对话或战斗结束, 继续脚本
	public void resume() {
		game.battle.nextScriptStep();
	}

	public void grantRewards() {
		// targetId must be an enemy from 0 to 3 here. Enemy 1, for example, gives 20 exp and 30
		// gold.
		expGained = enemyExpTable[targetId];
		goldGained = enemyGoldTable[targetId];
		exp += expGained;
		gold += goldGained;
		counters[0]++;
	}

	/**
	 * 升到 level+1 要 level*level*20 经验
	 */
	public boolean checkLevelUp() {
		levelsGained = hpGain = mpGain = attackGain = defenseGain = 0;
		// Level L needs L*L*20 exp. With 200 exp from level 1, the loop passes 20, 80 and 180 and
		// stops at 320, giving level 4 and +9 attack.
		while (exp >= level * level * 20) {
			level++;
			levelsGained++;
			hpGain += 20;
			mpGain += 8;
			attackGain += 3;
			defenseGain += 2;
		}
		// Only the maxima grow; hp and mp stay as they were.
		maxHp += hpGain;
		maxMp += mpGain;
		attack += attackGain;
		defense += defenseGain;
		return levelsGained > 0;
	}

	public void useItem(int i) {
		// An item with a count of 0 is not used and not counted.
		if (itemCounts[i] == 0) {
			return;
		}
		itemCounts[i]--;
		counters[1]++;
		if (i < 3) {
			hp = Math.min(maxHp, hp + ITEM_GAIN[i]);
		} else {
			mp = Math.min(maxMp, mp + ITEM_GAIN[i]);
		}
	}

	/**
	 * 每级武器攻击 +4, 盔甲防御 +3; 不比身上的好时返回 false
	 */
	public boolean equip(int item) {
		int k = item / 6;
		int r = item % 6;
		// Equal or lower ranks are refused. The gain is counted from the worn rank, so a first
		// armor of rank 1 (item 7) adds (1 - -1) * 3 = 6 defense.
		if (r <= worn[k]) {
			return false;
		}
		if (k == 0) {
			attack += (r - worn[0]) * 4;
		} else {
			defense += (r - worn[1]) * 3;
		}
		// Gold is not changed here.
		worn[k] = r;
		return true;
	}

	private String wornName(int k) {
		if (worn[k] < 0) {
			return "无";
		}
		int item = k * 6 + worn[k];
		return BattleScreen.equipNames.substring(item * 5, item * 5 + 5);
	}

	public void drawStatus(Graphics g) {
		GameCore.drawPanel(g, 0, 0, 176, 204);
		g.setColor(0);
		String[] s = {"等级  " + level, "生命  " + hp + "/" + maxHp, "法力  " + mp + "/" + maxMp,
				"攻击  " + attack, "防御  " + defense, "经验  " + exp, "金  " + gold,
				"武器  " + wornName(0), "盔甲  " + wornName(1)};
		for (int i = 0; i < s.length; i++) {
			g.drawString(s[i], 24, 6 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		game.drawRightLabel(g, "返回", 0);
	}

	public void placeObject(int scene, int x, int y) {
		// There is no check for duplicates or capacity.
		objects[objectCount++] = (scene << 16) | (x << 8) | y;
	}

	public void removeObject(int scene, int x, int y) {
		int i = findObject(scene, x, y);
		if (i >= 0) {
			// The last entry fills the gap, so order is not kept, and only the first match is
			// removed.
			objects[i] = objects[--objectCount];
		}
	}

	public boolean hasObject(int scene, int x, int y) {
		return findObject(scene, x, y) >= 0;
	}

	private int findObject(int scene, int x, int y) {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == ((scene << 16) | (x << 8) | y)) {
				return i;
			}
		}
		return -1;
	}

	public int totalCounter() {
		return counters[0] + counters[1];
	}

	/**
	 * 存到记录 "save"
	 */
	public void save() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Setting out makes io write; it is cleared below so that later io calls read.
			out = new DataOutputStream(b);
			saveOrLoad();
			byte[] data = b.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				// The store holds one record, id 1, which each save overwrites.
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		out = null;
	}

	//没有存档时返回 false
	public boolean load() {
		try {
			// Without the store this throws, so a false result means there is no save.
			RecordStore rs = RecordStore.openRecordStore("save", false);
			in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			saveOrLoad();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	//存档时写出, 读档时读回, 两者顺序相同
	private int io(int v) throws IOException {
		if (out != null) {
			out.writeInt(v);
			return v;
		}
		return in.readInt();
	}

	private void io(int[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			a[i] = io(a[i]);
		}
	}

	/**
	 * 19 single values and 46 array values are written as 4-byte ints, 260 bytes in all. save and
	 * load must keep this exact order, so adding or moving a field breaks earlier saves.
	 */
	private void saveOrLoad() throws IOException {
		BattleView.sceneId = io(BattleView.sceneId);
		tileX = io(tileX);
		tileY = io(tileY);
		heroDirection = io(heroDirection);
		level = io(level);
		exp = io(exp);
		gold = io(gold);
		hp = io(hp);
		maxHp = io(maxHp);
		mp = io(mp);
		maxMp = io(maxMp);
		attack = io(attack);
		defense = io(defense);
		spellCount = io(spellCount);
		storyProgress = io(storyProgress);
		var3 = io(var3);
		var4 = io(var4);
		var5 = io(var5);
		objectCount = io(objectCount);
		// All 32 object slots are written, not just the first objectCount of them.
		io(objects);
		io(itemCounts);
		io(worn);
		io(spellUses);
		io(counters);
	}
}
