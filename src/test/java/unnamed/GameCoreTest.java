/*
 * Drives the canvas through the title, the in-game menu, saving, continuing, battle rewards and
 * death with emulated key presses and ticks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameCoreTest extends GameTestBase {

	@Test
	public void newGameRunsTheOpeningToTheMap() {
		PlayerState p = newGame();
		assertEquals(0, game.battle.state);
		assertEquals(18, game.screenState);
		assertEquals(0, BattleView.sceneId);
		assertEquals(16, game.map.width);
		assertEquals(12, p.tileX);
		assertEquals(12, p.tileY);
		keys(-6);
		assertEquals(20, game.screenState);
	}

	@Test
	public void menuEntriesOpenTheirScreensAndComeBack() {
		newGame();
		// The expected BattleScreen state and message for each menu item, matching the table in
		// keyPressed.
		int[] states = {3, 18, 19, 19};
		int[] messages = {0, 0, 13, 12};
		for (int i = 0; i < 4; i++) {
			keys(-6);
			for (int j = 0; j < i; j++) {
				keys(-2);
			}
			keys(-5);
			assertEquals(18, game.screenState);
			assertEquals(states[i], game.battle.state);
			assertEquals(messages[i], game.battle.shopMessage);
			// The first right soft key leaves the opened screen for the menu; the second goes from
			// the menu back to state 0.
			keys(-7);
			assertEquals(20, game.screenState);
			keys(-7);
			assertEquals(18, game.screenState);
			assertEquals(0, game.battle.state);
		}
	}

	@Test
	public void saveRestAndContinueBringTheGameBack() {
		PlayerState p = newGame();
		keys(57, 57, 57);
		p.gold = 77;
		p.var4 = 3;
		p.spellCount = 2;
		p.spellUses[1] = 4;
		p.counters[1] = 5;
		p.itemCounts[4] = 6;
		p.equip(7);
		p.placeObject(1, 2, 3);
		// Item 2 is chosen, then item 3, whose message leads back to the title, and continue then
		// reloads the game.
		keys(-6, -2, -2, -5, -6);
		assertEquals(20, game.screenState);
		keys(-2, -2, -2, -5, -6);
		assertEquals(1, game.screenState);
		keys(-2, -5);
		assertEquals(18, game.screenState);
		tickUntil(0);
		PlayerState q = game.battle.player;
		assertTrue(q != p);
		assertEquals(16, game.map.width);
		// Three right steps from 12.
		assertEquals(15, q.tileX);
		assertEquals(12, q.tileY);
		assertEquals(77, q.gold);
		assertEquals(3, q.var4);
		assertEquals(2, q.spellCount);
		assertEquals(4, q.spellUses[1]);
		assertEquals(5, q.counters[1]);
		assertEquals(6, q.itemCounts[4]);
		assertEquals(p.defense, q.defense);
		assertTrue(q.hasObject(1, 2, 3));
		// This object is placed by the opening script and kept through the save.
		assertTrue(q.hasObject(0, 12, 13));
		assertEquals(0, BattleView.sceneId);
	}

	@Test
	public void continueWithNoSaveStaysOnTheTitle() throws Exception {
		try {
			// Without a store, load throws and the title stays.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		keys(-2, -5);
		assertEquals(1, game.screenState);
	}

	@Test
	public void wonBattleGivesRewardsThenLevelUp() {
		PlayerState p = newGame();
		game.battle.startBattle(1);
		win();
		assertEquals(11, game.battle.state);
		// Enemy 1 gives 20 exp and 30 gold on top of 60. 20 exp reaches level 2, so maxHp becomes
		// 120 and attack 17.
		assertEquals(20, p.expGained);
		assertEquals(90, p.gold);
		assertEquals(1, p.counters[0]);
		tickUntil(12);
		assertEquals(2, p.level);
		assertEquals(120, p.maxHp);
		assertEquals(17, p.attack);
		tickUntil(0);
		assertEquals(18, game.screenState);
	}

	@Test
	public void deathReturnsToTheTitle() {
		PlayerState p = newGame();
		game.battle.startBattle(3);
		p.hp = 1;
		keys(-5);
		tickUntil(9);
		assertEquals(9, game.battle.state);
		keys(-7);
		assertEquals(1, game.screenState);
	}
}
