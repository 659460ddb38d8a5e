package app.dialog;

public final class MathUtil {
	/** radius * cos(angle), the angle in degrees */
	public static int cosAt(int angle, int radius) {
		// The cast truncates toward zero: cosAt(60, 10) is 5.
		return (int) (Math.cos(Math.toRadians(angle)) * radius);
	}

	/** radius * sin(angle), the angle in degrees */
	public static int sinAt(int angle, int radius) {
		return (int) (Math.sin(Math.toRadians(angle)) * radius);
	}
}
