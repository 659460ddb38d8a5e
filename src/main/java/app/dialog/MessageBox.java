/*
 * Shows one modal dialog at a time from static state: a timed or key-closed message (mode 0), a
 * two-label confirm (1), an option list (2) or a number picker (3). A show method sets the mode,
 * wraps the text through the painter and records contentHeight. paint is then called each frame:
 * it grows or shrinks the box, draws the content once the box is fully open, and reads the Display
 * keys to select, adjust or close. Callers read the outcome through the getters.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.scene.GameScene;
import app.scene.GameScreen;

public final class MessageBox {
	private static boolean visible;	private static byte mode;
	private static int openCount; public static int stage; private static boolean hasTitle;
	private static Painter painter = new Painter(); private static Icon icon; private static int iconIndex; private static int frame; private static int frameLimit;	private static boolean opening; private static boolean closing; private static boolean opened;
	private static boolean autoSize = false; private static int contentHeight; private static String leftText; private static String rightText;
	private static String[] options;
	private static int padX = 7;
	private static int padY = 7;
	private static Image background;
	private static int bgColor; private static int cornerSize; private static int curWidth; private static int curHeight; private static int maxWidth = 208; private static int maxHeight = 208;
	/**
	 * paint sets confirmed and cancelled, but only clearResult clears them, so a new dialog still
	 * reports the previous outcome until clearResult is called.
	 */
	private static boolean confirmed; private static boolean cancelled; private static int selected;	private static int textColor; private static int itemColor; private static int selectedColor; private static int blinkPhase;
	private static int[] blinkOffsets = {0, 1, 2, 1};
	private static int repeatCount; private static int value; private static int minValue; private static int maxValue;

	/**
	 * Restores the default colours, size and frame. The padding becomes 15, while the field
	 * initializers give 7 until the first call.
	 */
	public static void reset() {
		painter.setSeparator('|');
		painter.setColors(0x4F80, 0xFF0000);
		textColor = 0; itemColor = 0xFF; selectedColor = 0xFF0000;
		maxWidth = 208; maxHeight = 208; autoSize = false;
		background = null; bgColor = 0xFFFFFF; cornerSize = 85; padX = padY = 15;
		icon = null; iconIndex = 0;
	}
	public static void setStyle(int style) {
		painter.setStyle(style);
	}

	public static boolean isVisible() {
		return visible;
	}

	public static int getSelected() {
		return selected;
	}
	public static boolean isConfirmed() {
		return confirmed;
	}
	public static boolean isCancelled() {
		return cancelled;
	}

	public static void clearResult() {
		confirmed = cancelled = false;
	}

	public static void paint(Graphics g) {
		if (!visible) {
			return;
		}

		int width = maxWidth;
		int height = maxHeight;
		// Unless autoSize is set, the height shrinks to the content plus padding but never below
		// three text lines. With fontHeight 12, padY 15 and contentHeight 24 it would be 54, which
		// is raised to 66.
		if (!autoSize) {
			if (height > contentHeight + (padY << 1)) {
				height = contentHeight + (padY << 1);
			}
			if (height < Display.fontHeight * 3 + (padY << 1)) {
				height = Display.fontHeight * 3 + (padY << 1);
			}
		}
		// Each frame adds a fifth of the target size. For a height of 66 the steps are 13, 26, 39,
		// 52 and 65, then 78 is clamped to 66, so the box opens on the sixth frame. Only the
		// height decides when opened is set.
		if (opening) {
			opened = false;
			curWidth += width / 5;
			if (curWidth > width) {
				curWidth = width;
			}
			curHeight += height / 5;
			if (curHeight > height) {
				curHeight = height;
				opened = true;
				opening = false;
			}
		} else if (closing) {
			opened = false;
			curWidth -= width / 5;
			if (curWidth < 0) {
				curWidth = 0;
			}
			curHeight -= height / 5;
			// visible goes false only when the height passes below zero, so a closing box keeps
			// being painted until then.
			if (curHeight < 0) {
				curHeight = 0;
				closing = false;
				visible = false;
			}
		}
		int left = (208 - curWidth) / 2;
		int top = (208 - curHeight) / 2;
		if (curWidth > 30 && curHeight > 30) {
			GameScene.drawPanel(g, left, top, curWidth, curHeight, bgColor);
		}
		// Content and keys are handled only when the box is fully open, so key presses during the
		// animation are ignored.
		if (!opened) {
			return;
		}
		int startY = top + padY;
		// When the minimum height makes the box taller than its content, the content is centred
		// vertically in the 208-pixel area instead of starting at the padding.
		if (contentHeight + (padY << 1) < height) {
			startY = (208 - contentHeight) / 2;
		}
		switch (mode) {
		case 0: painter.draw(104, startY, icon, iconIndex, Graphics.TOP | Graphics.HCENTER);
			// A frameLimit of -1 draws a spinner and waits for a key. Otherwise the box closes
			// after frameLimit frames painted while open.
			if (frameLimit == -1) {
				GameScene.drawSpinner(g, left + curWidth - padX, top + curHeight - padY, 53);
				if (Display.keyCode == 53 || Display.keyCode == -5) {
					close();
					return;
				}
				return;
			} else {
				if (++frame >= frameLimit) {
					close();
					return;
				}
				return;
			}
		case 1: {
			painter.draw(painter.lineCount == 1 ? 104 : left + padX, startY, icon, iconIndex, painter.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
			g.setColor(textColor);
			int okX = left + padX;
			int cancelX = left + width - padX;
			g.drawString(leftText, okX, top + height - padY - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(rightText, cancelX, top + height - padY - 1, Graphics.BOTTOM | Graphics.RIGHT);
			switch (Display.keyCode) {
			case -7:
				cancelled = true;
				close();
				selected = -1;
				break;

			case -6:
			case -5:
			case 53:
				confirmed = true;
				close();
				selected = -1;
				return;
			}
			return;
		}
		case 2: {
			int y = startY;
			if (hasTitle) {
				painter.draw(painter.lineCount == 1 ? 104 : left + padX, y, icon, iconIndex, painter.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
				y += painter.lineCount * Display.fontHeight + 5;
			}
			// The arrow sits 10 pixels left of the selected option's left edge, using half the
			// option's width as measured by the font.
			for (int j = 0; j < options.length; j++) {
				g.setColor(j == selected ? selectedColor : itemColor);
				g.drawString(options[j], 104, y, Graphics.TOP | Graphics.HCENTER);
				if (selected == j) {
					GameScreen.drawArrow(g, 104 - Display.font.stringWidth(options[j]) / 2 - 10, y + (Display.fontHeight - 13) / 2, 24, 3);
				}
				y += Display.fontHeight;
			}

			// Moving up from the first option wraps to the last, and moving down from the last
			// wraps to the first. With three options, up from 0 gives 2.
			switch (Display.keyCode) {
			case -1:
			case 50:
				selected--;
				if (selected < 0) {
					selected = options.length - 1;
					return;
				}
				break;

			case -2:
			case 56:
				selected++;
				if (selected > options.length - 1) {
					selected = 0;
					return;
				}
				break;

			case -5:
			case 53:
				// Confirming keeps selected as the chosen index, unlike the confirm dialog, which
				// sets it to -1.
				confirmed = true;
				close();
				break;
			}
			return;
		}
		case 3: {
			int y = startY;
			if (hasTitle) {
				painter.draw(painter.lineCount == 1 ? 104 : left + padX, y, icon, iconIndex, painter.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
				y += painter.lineCount * Display.fontHeight + 5;
			}
			g.setColor(0xFF00FF);
			g.drawString(String.valueOf(value), 104, y, Graphics.TOP | Graphics.HCENTER);
			int smallHgt = Display.fontHeight;
			if (value > minValue) {
				GameScreen.drawArrow(g, 54 - blinkOffsets[blinkPhase], y + (smallHgt - 13) / 2, 24, 2);
			}
			if (value < maxValue) {
				GameScreen.drawArrow(g, 154 + blinkOffsets[blinkPhase], y + (smallHgt - 13) / 2, 20, 3);
			}
			blinkPhase = (blinkPhase + 1) % 4;
			g.setColor(textColor);
			int okX = left + padX;
			int cancelX = left + width - padX;
			g.drawString("\u786E\u8BA4", okX, top + height - padY - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("\u8FD4\u56DE", cancelX, top + height - padY - 1, Graphics.BOTTOM | Graphics.RIGHT);

			// a key release restarts the auto-repeat delay
			if (Display.releasedKey != Display.NO_KEY) {
				repeatCount = 0;
			}
			// heldKey repeats on every frame the key stays down. The value steps on the first held
			// frame, pauses for two, then steps every frame, so holding right from 1 gives 2, 2,
			// 2, 3, 4. A release resets the count.
			switch (Display.heldKey) {
			case 53:
			case -5:
			case -6:
				confirmed = true;
				close();
				return;

			case -4:
			case 54:
				if (repeatCount == 0 || repeatCount >= 3) {
					if (value < maxValue) {
						value++;
					}
				}
				repeatCount++;
				return;

			case -3:
			case 52:
				if (repeatCount == 0 || repeatCount >= 3) {
					if (value > minValue) {
						value--;
					}
				}
				repeatCount++;
				return;

			case -7:
				close();
				return;
			}
			return;
		}
		}
	}

	public static void showMessage(String contents, int frames) {
		mode = 0;
		openCount++;
		frame = 0; frameLimit = frames; opening = true; closing = opened = false;
		visible = true;
		// Text wraps to the box width less padding and 6 pixels, and to the inner height rounded
		// down to whole lines. With padY 15 and fontHeight 12, 178 becomes 168.
		prepareText(contents, maxWidth - (padX << 1) - 6, (maxHeight - (padY << 1)) / Display.fontHeight * Display.fontHeight);
		contentHeight = painter.lineCount * Display.fontHeight;
	}

	public static void showConfirm(String contents, String left, String right) {
		mode = 1; openCount++;
		opening = true; closing = opened = false; visible = true;
		leftText = left; rightText = right;
		prepareText(contents, maxWidth - (padX << 1) - 6, (maxHeight - (padY << 1)) / Display.fontHeight * Display.fontHeight);
		contentHeight = painter.lineCount * Display.fontHeight + (Display.fontHeight << 1);
	}

	public static void showOptions(String contents, String pieces[]) {
		mode = 2; openCount++;
		selected = 0;
		opening = true; closing = opened = false; visible = true;
		contentHeight = 0;
		hasTitle = false;
		// A null or empty title skips the title block. pieces must not be null, since its length
		// is read.
		if (contents != null && !contents.equals("")) {
			hasTitle = true;
			prepareText(contents, maxWidth - (padX << 1) - 6, (maxHeight - (padY << 1)) / Display.fontHeight * Display.fontHeight);
			contentHeight = painter.lineCount * Display.fontHeight + 5;
		}
		options = pieces;
		contentHeight += options.length * Display.fontHeight;
	}

	public static int getValue() {
		return value;
	}

	public static void showNumber(String contents, int current, int max) {
		mode = 3; openCount++;
		opening = true; closing = opened = false; visible = true;
		contentHeight = 0;
		hasTitle = false;
		if (contents != null && !contents.equals("")) {
			hasTitle = true;
			prepareText(contents, maxWidth - (padX << 1) - 6, (maxHeight - (padY << 1)) / Display.fontHeight * Display.fontHeight);
			contentHeight = painter.lineCount * Display.fontHeight + 5;
		}
		contentHeight += Display.fontHeight + 5 + (Display.fontHeight << 1);
		// The value always starts at 1 and ranges up to max. If max is below 1, the value stays at
		// 1 and no arrow is drawn.
		minValue = 1; maxValue = max; value = minValue;
	}

	public static void close() {
		// Only starts the shrink animation; visible stays true until paint finishes it.
		openCount--; frame = 0; closing = true; opened = false;
	}

	private static void prepareText(String text, int maxWidth, int maxHeight) {
		painter.setText(text);
		painter.wrapTo(maxWidth, maxHeight, '\\');
	}

}
