/*
 * Runs the game inside a headless MicroEmulator without the run thread. tick repeats what run does
 * (onTick, then paint), and keys repeats keyPressed and its repaint, so states that advance while
 * painting move just as they do in the game.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * 在 MicroEmulator 的设备上运行游戏, 一次 tick 和主循环一样: onTick 然后画
 */
public abstract class GameTestBase {

	static {
		Headless.main(new String[] {"--appclassloader", "system"});
	}

	protected GameCore game = new GameCore();
	protected Image screen = Image.createImage(176, 204);
	protected Graphics g = screen.getGraphics();

	protected void tick(int n) {
		for (int i = 0; i < n; i++) {
			if (game.screenState == 18) {
				game.battle.onTick();
			}
			game.paint(g);
		}
	}

	//按键后画一次, 和 keyPressed 里的 repaint 一样
	protected void keys(int... codes) {
		for (int k : codes) {
			game.keyPressed(k);
			game.paint(g);
		}
	}

	//tick 直到画面状态为 s
	protected void tickUntil(int s) {
		// Gives up after 200 ticks, so a test fails on its assertions instead of hanging.
		for (int i = 0; i < 200 && game.battle.state != s; i++) {
			tick(1);
		}
	}

	//标题选新游戏, 翻完开场对话, 回到地图
	protected PlayerState newGame() {
		keys(-6);
		tickUntil(4);
		tick(1);
		// Digit key 53 passes through keyPressed unchanged to handleKey.
		keys(53, 53, 53, 53);
		return game.battle.player;
	}

	//战斗中一直攻击, 直到胜利(11)
	protected void win() {
		for (int i = 0; i < 200 && game.battle.state != 11; i++) {
			if (game.battle.state == 5) {
				keys(-5);
			}
			tick(1);
		}
	}

	protected Object field(String name) throws Exception {
		// Reads private BattleScreen fields by reflection.
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game.battle);
	}
}
