/*
 * Entry point that shows a new GameCore and starts its endless run loop on a thread of its own.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口: 创建游戏画布, 显示并启动主循环
 */
public final class GameMIDlet extends MIDlet {

	protected void startApp() {
		GameCore game = new GameCore();
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
