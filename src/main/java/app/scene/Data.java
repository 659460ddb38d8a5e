package app.scene;

import app.core.res.ImageBank;

/**
 * The heroes' base stats and levels, the enemies, and the image banks shared by the screens.
 */
public final class Data {
  public static ImageBank npcImages;
  public static ImageBank minerImages;
  /** Base stats of heroes 0 to 2 */
  public static int[] baseStr = { 6, 4, 5 };
  public static int[] baseInt = { 3, 6, 4 };
  public static int[] baseVit = { 5, 4, 6 };
  public static int[] baseSpd = { 4, 5, 4 };
  public static Figure bannerSprite = new Figure(new ImageBank("banner", 14, 0), 549);

  /** The experience a hero needs to reach level */
  public static int expForLevel(int level) {
    return (level - 1) * (level - 1) * 20 + (level - 1) * 10;
  }

  public static void reset() {
    npcImages = null;
    minerImages = null;
    bannerSprite.setFrame(549);
  }
}
