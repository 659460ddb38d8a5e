package app.core.res;

import java.util.Vector;

/**
 * The map files /map/n.txt, read once while the game loads.
 */
public final class Resources {
	/** The highest map number */
	public static final int MAPS = 20;
	/**
	 * There are MAPS + 1 slots, so ids 0 to MAPS all fit.
	 */
	private static String[] maps = new String[MAPS + 1];

	public static void load() {
		ImageBank bank = new ImageBank("map", MAPS + 1, 0);
		for (int id = 0; id <= MAPS; id++) {
			try {
				maps[id] = new String(bank.read(id), "UTF-8");
			} catch (Exception e) {
				// A missing or unreadable map is left null.
				maps[id] = null;
			}
		}
	}

	/** The pieces of text between separator characters, trimmed, the empty ones left out */
	public static Vector split(String text, char separator) {
		Vector pieces = new Vector();
		// Example: " a,,b ,c" with ',' gives "a", "b" and "c". A piece after the last separator
		// counts.
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			String piece = text.substring(start, end).trim();
			if (piece.length() > 0) {
				pieces.addElement(piece);
			}
		}
		return pieces;
	}

	/** The text of map id, null when the game has no such map */
	public static String map(int id) {
		// An id outside 0 to MAPS throws.
		return maps[id];
	}
}
