package app.core.gfx;

/**
 * A colour swap: each colour of from is drawn as the colour at the same index of to.
 */
public final class StagePalette {
	/**
	 * Colours are 0xRRGGBB without alpha, and pairs past the shorter array are ignored.
	 */
	public int[] from;
	public int[] to;

	public StagePalette(int[] from, int[] to) {
		this.from = from;
		this.to = to;
	}
}
