/*
 * Caches battle images by number and loads other images by name. load returns null for a missing
 * image, and getImage then tries again on every call because its slot stays null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 战斗图片: 敌人 e 用 2e 和 2e+1(冲刺), 主角用 8 和 9
 */
public final class Resources {

	private Image[] images = new Image[16]; //读过的图片, 每帧都要画

	public Image getImage(int i) {
		if (images[i] == null) {
			images[i] = load("/" + i + ".png");
		}
		return images[i];
	}

	//没有这张图片时返回 null
	public static Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}
}
