/*
 * Checks that the map loads one row per frame and that the camera centres on the hero and stops at
 * the map edges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleViewTest extends GameTestBase {

	@Test
	public void loadingFillsTheBarARowAFrame() {
		// Starting a new game paints once, and that paint loads the first row of the 16-row scene.
		keys(-6);
		assertEquals(1, game.map.loadProgress);
		for (int i = 2; i < 16; i++) {
			tick(1);
			assertEquals(i, game.map.loadProgress);
			assertEquals(22, game.battle.state);
		}
		tick(1);
		assertEquals(16, game.map.loadTotal);
		assertTrue(game.battle.state != 22);
	}

	//主角在第 (x, y) 步时的摄影机
	private void assertCamera(int x, int y, int cameraX, int cameraY) {
		game.battle.player.tileX = x;
		game.battle.player.tileY = y;
		game.battle.centerCamera();
		assertEquals(cameraX, game.map.cameraX);
		assertEquals(cameraY, game.map.cameraY);
	}

	@Test
	public void cameraFollowsTheHeroAndStopsAtTheEdges() {
		newGame();
		assertCamera(16, 16, 160, 6);
		assertCamera(2, 2, 160, 0);
		assertCamera(29, 29, 160, 52);
		assertCamera(29, 2, 336, 2);
		assertCamera(2, 29, 0, 2);
	}

	@Test
	public void sceneSmallerThanTheScreenKeepsItsCameraCentred() {
		newGame();
		game.map = new BattleView(4, 4, 0);
		// The map is smaller than the screen in both directions, so the centred -24 and -70 from
		// setSize remain.
		assertCamera(2, 2, -24, -70);
	}
}
