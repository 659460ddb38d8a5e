package app.scene;

/**
 * Holds one static flag only; nothing here plays sound.
 */
public final class Sound {
  /** Set when the stage transition ends; from then on a map load refreshes the map view. */
  public static boolean requested;
}
