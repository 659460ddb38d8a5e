package app.core.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.dialog.Display;

public final class Draw {
	private static int[] shade = new int[0];

	/** Display.drawRegion with a Sprite transform */
	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		Display.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Covers the rectangle with color at amount percent, 0 to 100 */
	public static void fillAlpha(int x, int y, int w, int h, int color, int amount) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (shade.length < w * h) {
			shade = new int[w * h];
		}
		int argb = ((amount > 100 ? 100 : amount) * 255 / 100 << 24) | (color & 0xffffff);
		for (int i = 0; i < w * h; i++) {
			shade[i] = argb;
		}
		Display.graphics.drawRGB(shade, 0, w, x, y, w, h, true);
	}
}
