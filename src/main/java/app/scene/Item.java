package app.scene;

import javax.microedition.lcdui.Graphics;

import app.core.res.ImageBank;

/**
 * An item and how many of it the bag holds. type 0 can be used on a hero, 1 is a seed.
 */
public final class Item {
  private static final String[] NAMES = { "药草", "魔力水", "大药草", "万能药", "萝卜种子", "番茄种子", "萝卜", "番茄" };
  private static final String[] DESCS = { "恢复少量HP。", "恢复少量SP。", "恢复大量HP。", "恢复大量HP和SP。",
          "种在田里，过一段时间可以收获萝卜。", "种在田里，过一段时间可以收获番茄。", "自己种的萝卜，可以恢复HP。", "自己种的番茄，可以恢复HP和SP。" };
  private static final int[] PRICES = { 20, 30, 60, 150, 10, 15, 25, 30 };
  private static final int[] HP = { 30, 0, 80, 100, 0, 0, 20, 15 };
  private static final int[] SP = { 0, 20, 0, 50, 0, 0, 0, 10 };
  private static final int[] TYPES = { 0, 0, 0, 0, 1, 1, 0, 0 };
  /** The shop's lists */
  public static int[] basicIds = { 0, 1, 4, 5 };
  public static int[] advancedIds = { 0, 1, 2, 3, 4, 5 };
  private static ImageBank icons = new ImageBank("item", NAMES.length, 0);
  public int id;
  /**
   * A byte, so counts above 127 wrap; World caps stacks at 99.
   */
  public byte count = 1;
  public String name;
  public String desc;
  public int price;
  public int hpRestore;
  public int spRestore;
  public int type;

  /**
   * id runs from 0 to 7. Seeds 4 and 5 ripen into crops 6 and 7, the seed id plus 2.
   */
  public Item(int id) {
    this.id = id;
    name = NAMES[id];
    desc = DESCS[id];
    price = PRICES[id];
    hpRestore = HP[id];
    spRestore = SP[id];
    type = TYPES[id];
  }

  /** Sets how many the bag holds */
  public void setValue(int value) {
    // Values above 127 wrap negative in the byte.
    count = (byte) value;
  }

  public void draw(Graphics g, int x, int y, int anchor) {
    g.drawImage(icons.get(id), x, y, anchor);
  }
}
