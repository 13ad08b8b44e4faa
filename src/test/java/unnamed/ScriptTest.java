/*
 * Runs script branches through the BattleScreen and checks their effects on the hero, the NPC,
 * variables, messages, spells and objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest extends GameTestBase {

	@Test
	public void movesGoTwoStepsACountAndTheNextMoveStartsThere() {
		PlayerState p = newGame();
		assertEquals(2, p.heroDirection);
		p.tileX = 22;
		// Step 21 leaves cell 11 for cell 10, which fires that cell's branch.
		keys(49);
		tickUntil(4);
		assertEquals(20, p.npcX);
		assertEquals(10, p.npcY);
		keys(-7);
		tickUntil(0);
		assertEquals(14, p.tileY);
		assertEquals(4, p.npcY);
		assertFalse(p.npcVisible);
		// The camera is centred on the hero: the figure's x minus half of the 176-wide screen.
		assertEquals(p.screenX(21, 14) - 88, game.map.cameraX);
		assertEquals(1, p.var3);
		assertEquals(2, p.var5);
	}

	@Test
	public void conditionsPickTheLineAndElseSkipsIt() throws Exception {
		PlayerState p = newGame();
		p.var3 = 1;
		game.battle.startBranch(1);
		assertEquals(24, game.battle.state);
		assertFalse(p.npcVisible);
		tickUntil(0);
		p.hp = 1;
		game.battle.startBranch(3);
		// field reads the private message text.
		assertEquals("泉水真甜", field("message"));
		tickUntil(0);
		assertEquals(100, p.hp);
		p.var4 = 1;
		p.hp = 1;
		game.battle.startBranch(3);
		for (int i = 0; i < 20 && p.hp < p.maxHp; i++) {
			tick(1);
		}
		assertEquals(0, game.battle.state);
		assertFalse(game.battle.scriptRunning);
		assertEquals("泉水恢复了体力和法力", field("message"));
		p.counters[0] = 1;
		game.battle.startBranch(5);
		assertEquals(9, p.targetId);
		keys(-7);
		p.counters[1] = 1;
		game.battle.startBranch(5);
		assertEquals(5, p.targetId);
		keys(-7);
		assertEquals(5, game.battle.state);
		assertEquals(80, game.battle.enemyMaxHp);
		assertEquals(18, game.battle.enemyAttack);
	}

	@Test
	public void fourSpellsAreTaughtInTurnAndCastInBattle() throws Exception {
		PlayerState p = newGame();
		game.battle.startBranch(2);
		keys(-7);
		tickUntil(0);
		assertEquals(4, p.spellCount);
		assertEquals(1, p.var4);
		assertEquals("悟得狮之狂噬", field("message"));
		game.battle.startBattle(0);
		keys(-2, -5, -2, -2, -5);
		assertEquals(10, game.battle.state);
		// 30 mp minus spellCosts[2], which is 16.
		assertEquals(14, p.mp);
		assertEquals(1, p.spellUses[2]);
		tickUntil(11);
		// Enemy 0 starts with 25 hp.
		assertEquals(25 - 12 * 4, game.battle.enemyHp);
	}

	@Test
	public void objectsArePlacedAndTakenAwayAsVariablesAllow() {
		PlayerState p = newGame();
		assertTrue(p.hasObject(0, 12, 13));
		game.battle.startBranch(4);
		keys(-7);
		win();
		tickUntil(0);
		assertFalse(p.hasObject(0, 12, 13));
		p.var5 = 1;
		p.tileX = 20;
		p.tileY = 20;
		p.heroDirection = 1;
		game.battle.startBranch(6);
		// Cell (11, 10) is one cell right of the hero's cell (10, 10), the way direction 1 points.
		assertTrue(p.hasObject(0, 11, 10));
		assertEquals(0, p.var5);
		tickUntil(0);
		game.battle.startBranch(6);
		// Running branch 6 again with var5 already 0 leaves it at 0.
		assertEquals(0, p.var5);
	}
}
