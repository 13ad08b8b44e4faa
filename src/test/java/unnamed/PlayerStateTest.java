/*
 * Tests walking, events, levels, shop buying and item use against the real scene data, setting
 * positions directly and checking the results in fields and in screen pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayerStateTest extends GameTestBase {

	//把主角放在第 (x, y) 步
	private PlayerState at(int x, int y) {
		// Writing the steps directly skips move, so no event fires on placement.
		PlayerState p = game.battle.player;
		p.tileX = x;
		p.tileY = y;
		return p;
	}

	@Test
	public void treesObjectsAndTheMapEdgeBlockTheHero() {
		newGame();
		PlayerState p = at(23, 26);
		// Step 24 would enter cell (12, 13), which holds the object placed by the opening script,
		// so the hero turns right but stays.
		keys(57); //石头
		assertEquals(1, p.heroDirection);
		assertEquals(23, p.tileX);
		at(24, 23);
		keys(55); //树
		assertEquals(2, p.heroDirection);
		assertEquals(23, p.tileY);
		keys(51);
		assertEquals(22, p.tileY);
		// A fresh map needs its game reference set, because its code reaches the BattleScreen
		// through it.
		game.map = new BattleView(2, 2, 0);
		game.map.game = game;
		at(0, 0);
		// Step -1 is cell -1, which is outside the grid.
		keys(49);
		assertEquals(0, p.tileX);
		keys(57);
		// Step 1 is still in cell 0, so the move is free.
		assertEquals(1, p.tileX);
	}

	@Test
	public void targetsOpenShopsWarpAndStartBranches() {
		newGame();
		at(16, 8);
		// Step 7 enters cell (8, 3), a new cell.
		keys(51);
		assertEquals(19, game.battle.state);
		assertEquals(3, game.battle.shopMessage);
		keys(-7);
		at(8, 16);
		keys(49);
		assertEquals(5, game.battle.shopMessage);
		keys(-7);
		// Events fire only in state 0.
		game.battle.state = 21; //脚本移动不触发
		at(8, 16);
		keys(49);
		assertEquals(21, game.battle.state);
		game.battle.setState(0);
		PlayerState p = at(28, 26);
		// Step 27 enters cell 13, whose event warps to scene 1; loading that scene raises
		// storyProgress to 1.
		keys(49);
		tickUntil(0);
		assertEquals(1, BattleView.sceneId);
		assertEquals(30, game.map.width);
		assertEquals(56, p.tileX);
		assertEquals(1, p.storyProgress);
		keys(57, 57, 55, 55);
		tickUntil(0);
		assertEquals(0, BattleView.sceneId);
		assertEquals(12, p.tileX);
		at(22, 12);
		keys(49);
		assertTrue(game.battle.scriptRunning);
		assertTrue(p.npcVisible);
	}

	@Test
	public void levelsNeedLevelSquaredTimesTwentyExp() {
		PlayerState p = newGame();
		p.exp = 19;
		// Level 1 needs 20 exp, so 19 is not enough.
		assertFalse(p.checkLevelUp());
		p.exp = 200;
		assertTrue(p.checkLevelUp());
		// 200 exp passes 20, 80 and 180: three levels, +60 maxHp and +9 attack.
		assertEquals(4, p.level);
		assertEquals(3, p.levelsGained);
		assertEquals(60, p.hpGain);
		assertEquals(160, p.maxHp);
		assertEquals(23, p.attack);
	}

	@Test
	public void equipmentNoBetterIsRefusedAndShortGoldBuysNothing() {
		PlayerState p = newGame();
		at(8, 16);
		keys(49, -6);
		assertEquals(15, game.battle.state);
		keys(-6);
		assertEquals(11, game.battle.shopMessage);
		assertEquals(40, p.gold);
		// 14 plus 4 from the first weapon.
		assertEquals(18, p.attack);
		keys(-6, -6);
		assertEquals(9, game.battle.shopMessage);
		assertEquals(40, p.gold);
		assertEquals(18, p.attack);
		keys(-6, -4, -6);
		assertEquals(24, p.gold);
		// 5 plus 3 from the first armor.
		assertEquals(8, p.defense);
		p.gold = 0;
		keys(-6, -3, -6);
		assertEquals(10, game.battle.shopMessage);
		assertEquals(18, p.attack);
	}

	//第 y 行画出的价钱和单独画出的 text 一样
	private void assertShown(String text, int y) {
		Image ref = Image.createImage(176, 204);
		ref.getGraphics().drawString(text, 132, y, Graphics.TOP | Graphics.HCENTER);
		// Compares only which pixels are black in the right half, so the background does not
		// matter.
		assertArrayEquals(black(ref, y), black(screen, y));
	}

	private static int[] black(Image img, int y) {
		int[] rgb = new int[88 * 21];
		// Reads 88 by 21 pixels starting at x 88 and row y.
		img.getRGB(rgb, 0, 88, 88, y, 88, 21);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = (rgb[i] & 0xFFFFFF) == 0 ? 1 : 0;
		}
		return rgb;
	}

	@Test
	public void equipmentListShowsTheRowsOnSaleAtWhatTheyCost() {
		PlayerState p = newGame();
		at(8, 16);
		keys(49, -6);
		p.storyProgress = 3;
		keys(-2);
		assertShown(p.equipPrices[1] * 2 + "金", 70);
		p.storyProgress = 15;
		BattleView.sceneId = 24;
		keys(-2, -2, -2, -2);
		assertShown(p.equipPrices[5] * 5 + "金", 154);
		p.gold = p.equipPrices[5] * 5;
		keys(-6);
		assertEquals(11, game.battle.shopMessage);
		assertEquals(0, p.gold);
	}

	@Test
	public void itemsAreBoughtAndHealUpToTheMaximum() {
		PlayerState p = newGame();
		at(16, 8);
		keys(51, -6, -5);
		assertEquals(7, game.battle.shopMessage);
		// One item bought at price 10 from 60 gold.
		assertEquals(50, p.gold);
		assertEquals(3, p.itemCounts[0]);
		p.gold = 5;
		keys(-6, -5);
		assertEquals(8, game.battle.shopMessage);
		assertEquals(3, p.itemCounts[0]);
		keys(-7, -7);
		p.hp = 80;
		keys(-6, -2, -5, -5);
		// 80 + 40 is capped at maxHp 100.
		assertEquals(100, p.hp);
		assertEquals(2, p.itemCounts[0]);
		assertEquals(1, p.counters[1]);
		p.mp = 0;
		keys(-2, -2, -2, -5, -5);
		// Item 3 gains 30, which reaches maxMp 30.
		assertEquals(30, p.mp);
		assertEquals(0, p.itemCounts[3]);
		assertEquals(2, p.counters[1]);
	}
}
