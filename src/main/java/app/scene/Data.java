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
  /**
   * The enemies by id: name and stats at level 1. Each level above 1 adds a quarter of hp, str
   * and vit and half of exp and gold; spd stays.
   */
  public static int[] enemyIds = { 18, 21, 22, 23, 24, 26 };
  public static String[] enemyNames = { "田鼠", "乌鸦", "野狗", "大蛇", "恶霸", "机器人" };
  public static int[] enemyHp = { 20, 26, 32, 44, 50, 90 };
  public static int[] enemyStr = { 4, 5, 6, 7, 8, 10 };
  public static int[] enemyVit = { 2, 2, 3, 5, 5, 8 };
  public static int[] enemySpd = { 3, 7, 5, 2, 4, 6 };
  public static int[] enemyExp = { 8, 10, 12, 20, 24, 60 };
  public static int[] enemyGold = { 5, 6, 8, 15, 20, 50 };
  public static Figure bannerSprite = new Figure(new ImageBank("banner", 14, 0), 549);

  /** The experience a hero needs to reach level */
  public static int expForLevel(int level) {
    // Level 1 needs 0, level 2 needs 30 and level 3 needs 100.
    return (level - 1) * (level - 1) * 20 + (level - 1) * 10;
  }

  /** The row of enemy id in the enemy table, 0 for an unknown id */
  public static int enemyRow(int id) {
    for (int i = 0; i < enemyIds.length; i++) {
      if (enemyIds[i] == id) {
        return i;
      }
    }
    // An unknown id gets row 0's name and stats.
    return 0;
  }

  /** base at level: percent of base more for each level above 1 */
  public static int scale(int base, int level, int percent) {
    // Multiplied before dividing: base 20 at level 3 and percent 25 gives 20 + 1000 / 100 = 30.
    return base + base * (level - 1) * percent / 100;
  }

  public static void reset() {
    npcImages = null;
    minerImages = null;
    // Frame 549 is the banner's first frame, so this shows bank image 0.
    bannerSprite.setFrame(549);
  }
}
