/*
 * Plays MIDI resources. Each play call makes a new Player, which is kept in a static list until
 * stopAll closes every player and empties the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI 音乐
 */
public final class Sound {

	private static Vector players = new Vector(); //正在播放的
	private String name;

	public Sound(String name) {
		this.name = name;
	}

	public void play() {
		try {
			// Any failure, such as having no audio device, leaves nothing added.
			Player p = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			p.start();
			players.addElement(p);
		} catch (Exception e) {
			//没有声音设备时不播放
		}
	}

	public static void stopAll() {
		for (int i = 0; i < players.size(); i++) {
			((Player) players.elementAt(i)).close();
		}
		players.removeAllElements();
	}
}
