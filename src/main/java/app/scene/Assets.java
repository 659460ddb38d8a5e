package app.scene;

import app.core.res.ImageBank;
import app.dialog.Display;
import app.dialog.Painter;

/**
 * The shared images, the fixed texts and the text tables of /text/: table 0 the dialog texts, 1
 * the story pages, 2 the mission texts, 3 the help pages; the scripts' tables follow.
 */
public final class Assets {
  public static ImageBank images;
  public static ImageBank coverImages;
  /** The text tables, open between open and close */
  public static ImageBank data;
  public static Painter dialogText;
  public static Painter storyText;
  public static Painter missionTexts;
  /** The help pages: keys, map, menu, fights */
  public static Painter textA;
  public static Painter textB;
  public static Painter textC;
  public static Painter textD;
  public static String[] menuLabels = { "开始游戏", "读取进度", "更多游戏", "声音设置", "游戏帮助", "退出游戏" };
  /** Sound levels, by Display.soundGain / 33 */
  public static String[] texts = { "关闭", "小", "中", "大" };
  public static String[] heroNames = { "大雄", "哆啦A梦", "伙伴" };
  public static String[] mapNames = { "", "", "", "大雄家", "", "后院农田", "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "" };
  public static String[] questions = { "要出发了吗？", "要买点东西吗？", "要接受挑战吗？" };
  public static String[] statTips = { "力量：提高攻击造成的伤害。", "智力：提高SP上限。", "速度：速度快的人先行动。",
          "体质：提高HP上限，减少受到的伤害。" };
  public static String[] banners = { "获得新技能！", "任务完成！", "等级提升！" };

  /** Loading step n */
  public static void loadAssets(int step) throws java.io.IOException {
    // Steps other than 0, 1 and 2 load nothing.
    switch (step) {
      case 0:
        images = new ImageBank("image", 98, 0);
        break;
      case 1:
        // Tables 1 and 2 can be read only between open and close, which set and drop data.
        open();
        storyText = new Painter();
        storyText.load(data.read(1));
        missionTexts = new Painter();
        missionTexts.load(data.read(2));
        close();
        break;
      case 2:
        setup();
        break;
    }
  }

  /** Readies what the menu screens use: the cover and the help pages */
  public static void setup() {
    // A failed read silently stops the rest. textA then stays null, so the next setup tries the
    // help pages again.
    try {
      // The null checks let setup run again after clearCache. Only the cover is loaded anew; the
      // help pages are kept.
      if (coverImages == null) {
        coverImages = new ImageBank("cover", 1, 1);
        coverImages.load();
      }
      if (textA == null) {
        open();
        Painter help = new Painter();
        help.load(data.read(3));
        close();
        textA = helpPage(help.getString(0));
        textB = helpPage(help.getString(1));
        textC = helpPage(help.getString(2));
        textD = helpPage(help.getString(3));
      }
    } catch (java.io.IOException e) {
    }
  }

  private static Painter helpPage(String text) {
    Painter page = new Painter();
    page.setColor(0x2B8BAB);
    page.setText(text);
    page.wrapTo(148, Layout.rowsPerPage * Display.fontHeight, '\\');
    return page;
  }

  /** Frees what only the menu screens use; help stays, the in-game menu opens it too */
  public static void clearCache() {
    coverImages = null;
  }

  public static void open() {
    // Each open reads table 0 again. If that read fails, dialogText is null while data is open.
    data = new ImageBank("text", 16, 0);
    try {
      dialogText = new Painter();
      dialogText.load(data.read(0));
    } catch (java.io.IOException e) {
      dialogText = null;
    }
  }

  public static void close() {
    // The dialog texts go with data, so they exist only between open and close.
    data = null;
    dialogText = null;
  }
}
