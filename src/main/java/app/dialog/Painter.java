package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a box and drawn line by line. The text is also a table: getString(n) is the
 * n-th piece between separator characters. The separator, '\n' and the break character given to
 * wrapTo start a new line; text between 【 and 】 is drawn in the highlight colour.
 */
public final class Painter {
	/** The wrapped line count */
	public int lineCount;
	/** The first line drawn */
	public int firstLine;
	/** The box height in pixels; boxHeight / Display.fontHeight lines are drawn */
	public int boxHeight;
	/**
	 * Never null, because setText turns null into "".
	 */
	private String text = "";
	private char separator = '\n';
	private char lineBreak = '\n';
	private int color;
	private int highlight = 0xFF0000;
	private int align;
	private int spacing;
	private int boxWidth;
	private Font font = Display.font;
	/** Start and end of each wrapped line in text */
	private int[] starts = new int[0];
	private int[] ends = new int[0];

	public void setText(String text) {
		this.text = text == null ? "" : text;
		firstLine = 0;
		// Rewraps to the box last given to wrapTo. Before any wrapTo the width is 0, so only break
		// characters split lines.
		wrapTo(boxWidth, boxHeight, lineBreak);
	}

	/** Sets the text from UTF-8 bytes */
	public void load(byte[] data) {
		try {
			setText(new String(data, "UTF-8"));
		} catch (Exception e) {
			setText(new String(data));
		}
	}

	/** The n-th piece of the text between separators, "" past the last */
	public String getString(int n) {
		int start = 0;
		for (int i = 0; i < n; i++) {
			// indexOf gives -1 when no separator is left, so start 0 means past the end. With
			// "a|b|c" and '|', getString(1) is "b" and getString(3) is "".
			start = text.indexOf(separator, start) + 1;
			if (start == 0) {
				return "";
			}
		}
		int end = text.indexOf(separator, start);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public void setColors(int color, int highlight) {
		this.color = color;
		this.highlight = highlight;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** 0 lines start at the anchor, 1 lines are centred in the box width */
	public void setAlign(int align) {
		this.align = align;
	}

	/** Extra pixels after each character */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/** Font style, Font.STYLE_PLAIN or a mix of Font.STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED */
	public void setStyle(int style) {
		font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
		wrapTo(boxWidth, boxHeight, lineBreak);
	}

	/** Wraps the text to width pixels; lineBreak also starts a new line */
	public void wrapTo(int width, int height, char lineBreak) {
		boxWidth = width;
		boxHeight = height;
		this.lineBreak = lineBreak;
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Break characters end the line and are not part of it, so two in a row give an empty
			// line.
			if (c == '\n' || c == separator || c == lineBreak) {
				lines.addElement(new int[] { start, i });
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c) + spacing;
			// The i > start check puts at least one character on each line, so a character wider
			// than the box still moves on. A width of 0 or less turns width wrapping off.
			if (width > 0 && lineWidth + w > width && i > start) {
				lines.addElement(new int[] { start, i });
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		// A trailing break adds no empty last line.
		if (start < text.length()) {
			lines.addElement(new int[] { start, text.length() });
		}
		lineCount = lines.size();
		starts = new int[lineCount];
		ends = new int[lineCount];
		for (int i = 0; i < lineCount; i++) {
			starts[i] = ((int[]) lines.elementAt(i))[0];
			ends[i] = ((int[]) lines.elementAt(i))[1];
		}
	}

	public void draw(int x, int y, Icon icon) {
		draw(x, y, icon, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the lines from firstLine that fit in boxHeight, the top of the first at y. anchor
	 * places each line at x: LEFT, HCENTER or RIGHT. The icon, when given, is drawn before the text.
	 */
	public void draw(int x, int y, Icon icon, int iconIndex, int anchor) {
		Graphics g = Display.graphics;
		g.setFont(font);
		if (icon != null) {
			icon.draw(g, x, y, iconIndex);
			// The text starts 2 pixels to the right of the icon.
			x += icon.width + 2;
		}
		// A box less than one line tall draws every line.
		int rows = boxHeight < Display.fontHeight ? lineCount : boxHeight / Display.fontHeight;
		// marked carries across wrapped lines within one draw, but always starts off at firstLine.
		boolean marked = false;
		for (int line = firstLine; line < lineCount && line < firstLine + rows; line++) {
			int width = 0;
			for (int i = starts[line]; i < ends[line]; i++) {
				// Measured the same way as in wrapTo, spacing included.
				width += font.charWidth(text.charAt(i)) + spacing;
			}
			int cx = x;
			// An HCENTER or RIGHT anchor takes precedence over align.
			if ((anchor & Graphics.HCENTER) != 0) {
				cx = x - width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				cx = x - width;
			} else if (align == 1) {
				cx = x + (boxWidth - width) / 2;
			}
			int cy = y + (line - firstLine) * Display.fontHeight;
			for (int i = starts[line]; i < ends[line]; i++) {
				char c = text.charAt(i);
				// Both brackets are drawn in the highlight colour.
				if (c == '【') {
					marked = true;
				}
				g.setColor(marked ? highlight : color);
				g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
				cx += font.charWidth(c) + spacing;
				if (c == '】') {
					marked = false;
				}
			}
		}
	}

	/**
	 * The line table of text wrapped to width on Display.font, at most maxLines lines: entry 0 is
	 * the line count and entry i + 1 the length of line i; the last line takes the rest.
	 */
	public static byte[] wrap(String text, int width, int maxLines) {
		byte[] table = new byte[maxLines + 1];
		int start = 0;
		int lineWidth = 0;
		// Measuring stops once maxLines - 1 lines are full, and the last line takes all the rest.
		// With maxLines 3 there are at most two measured lines plus the remainder.
		for (int i = 0; i < text.length() && table[0] < maxLines - 1; i++) {
			int w = Display.font.charWidth(text.charAt(i));
			if (lineWidth + w > width && i > start) {
				// table[0] counts the lines and also serves as the write index. This uses
				// Display.font with no spacing, unlike wrapTo.
				table[++table[0]] = (byte) (i - start);
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		// Empty text gives a count of 0.
		if (start < text.length()) {
			table[++table[0]] = (byte) (text.length() - start);
		}
		return table;
	}
}
