package app.core.state;

/**
 * The script variables: 2 the last option chosen, 3 to 6 the hero's x, y, action and direction,
 * 7 the mission progress. At most 10, the room a save slot has for them.
 */
public final class GameState {
	public static int[] vars = new int[10];

	public static void clear() {
		for (int i = 0; i < vars.length; i++) {
			vars[i] = 0;
		}
	}
}
