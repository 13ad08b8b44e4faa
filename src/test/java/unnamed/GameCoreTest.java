package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertTrue(p.hasObject(0, 12, 13));
	}
}
