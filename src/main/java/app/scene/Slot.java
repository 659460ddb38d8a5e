package app.scene;

/**
 * A farm plot: state 0 empty, 2 growing, 3 ripe. itemId is the seed sown, then the crop it gives;
 * amount counts the frames grown, then the crops to harvest.
 */
public final class Slot {
  public int state;
  public int amount;
  /**
   * Seed 4 or 5 while growing; plus 2, the crop, once ripe.
   */
  public int itemId;
  /** A disabled plot cannot be sown or harvested */
  public boolean enabled = true;
}
