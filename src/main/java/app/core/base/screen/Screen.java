package app.core.base.screen;

import javax.microedition.lcdui.Graphics;

/**
 * A screen run by the frame loop: logic, keys, then drawing.
 */
public interface Screen {
	/**
	 * Called each frame before handleKey, and render then draws the result.
	 */
	void tick();

	void handleKey();

	void render(Graphics g);
}
