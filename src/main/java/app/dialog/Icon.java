package app.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of icons of equal width, drawn by a Painter in front of its text.
 */
public final class Icon {
	public Image image;
	public int width;

	public void draw(Graphics g, int x, int y, int index) {
		// Frame index starts at index * width: width 16 with index 2 takes x 32 to 47.
		g.drawRegion(image, index * width, 0, width, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
