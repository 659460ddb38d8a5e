package app.core.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.dialog.Display;

public final class Draw {
	/** The last shade drawn, kept while the same one is asked for again */
	private static Image shade;
	private static int shadeKey;

	/** Display.drawRegion with a Sprite transform */
	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		// The arguments are reordered: destination first, then the source rectangle.
		Display.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Covers the rectangle with color at amount percent, 0 to 100 */
	public static void fillAlpha(int x, int y, int w, int h, int color, int amount) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Example: amount 50 gives alpha 50 * 255 / 100 = 127, which is 0x7F. Anything over 100 is
		// capped at 100.
		int argb = ((amount > 100 ? 100 : amount) * 255 / 100 << 24) | (color & 0xffffff);
		// Only one shade is cached, so a different size or colour rebuilds the w * h pixel array.
		if (shade == null || shade.getWidth() != w || shade.getHeight() != h || shadeKey != argb) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = argb;
			}
			shade = Image.createRGBImage(rgb, w, h, true);
			shadeKey = argb;
		}
		Display.graphics.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
