/*
 * Runs the top-level screens as a state machine and keeps one shared sound player. requestState
 * records a target state; on the next updateState call it becomes currentState, and updateState
 * resets input, the frame counter and the loading screen, then runs per-state setup and music.
 * paint, called every frame, draws the current state and reacts to Display.keyCode for it.
 * Gameplay (state 6) is handed to the GameScene in menu, which loadStep step 0 creates, and most
 * methods near the end just forward to menu or menu.world. The static helpers draw panels, bars,
 * digits and wrapped text on a fixed 208x208 area.
 */
package app.scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.dialog.Connector;
import app.dialog.Display;
import app.dialog.MessageBox;
import app.dialog.Painter;
import app.core.dialog.SoundClip;
import app.core.res.Resources;
import app.core.script.FunRunner;
import app.core.state.GameState;
import app.core.res.ImageBank;
import app.core.gfx.StagePalette;

public final class GameScreen
{
  /** 当前场景 */
  public static int currentState;
  /** 等待切换到的场景 */
  private static int pendingState = -1;
  /** 上一个场景 */
  public static int lastState = -1;
  /** Reset on every state change */
  public static int frameCount = 0;
  /** Wave offset table (for scroll indicator animation) */
  private static byte[] waveOffsets = { 0, 1, 2, 1 };
  /** Set once the main menu has been entered, cleared when the in-game menu opens */
  public static boolean coverMusic;
  /**
   * Track name saved by pauseSound and replayed by restoreLoop.
   */
  private static String loopSound = "";
  /**
   * The only live player; playLoop and playOnce both close the previous one through stopSound
   * before opening a new one.
   */
  private static SoundClip soundPlayer;
  /**
   * Name of the track now looping, or "" after stopSound or playOnce; playLoop uses it to skip a
   * request for the same track.
   */
  private static String soundFile = "";
  /**
   * Always true after requestState; updateState skips its setup work only when this is false.
   */
  private static boolean transitionReady = true;
  private int waveIndex;
  /**
   * Active help tab, 0..3, wrapping at both ends; entering state 3 resets it to 0.
   */
  private int selectedIndex;
  /**
   * Counts 0..6 on the cover; the prompt is drawn while it is below 4, so it shows for 4 of every
   * 7 frames.
   */
  private int blinkCounter;
  /** highlighted item index (The main menu) */
  private int menuIndex;
  /**
   * Holds 14 while a confirm press on the main menu waits to be dispatched; actionPending gates it
   * so one press runs one menu action.
   */
  private int pendingAction;
  /**
   * Starts at 0, so the first main-menu frame ignores keys; paint then sets it to 13 and nothing
   * in this class lowers it again.
   */
  private int idleCounter;
  private boolean actionPending;
  /**
   * screenHeight, fontHeight, editField, editStep and blinkPhase are used only by state 101.
   * screenHeight is kept within 0..1000 and editStep is 1, 10 or 100.
   */
  private int screenHeight;
  private int fontHeight;
  private int editField;
  private int editStep = 10;
  private int blinkPhase;
  public static int sceneCounter = 0;
  /**
   * GameScene that runs gameplay; null until loadStep handles a code in 0..9, and every forwarding
   * method below depends on it.
   */
  private GameScene menu;

  /**
   * Table of StagePalette objects, each built from two int arrays; nothing in this class reads it.
   */
  public static StagePalette stagePalettes[] = {
          new StagePalette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
          new StagePalette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
          new StagePalette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
          new StagePalette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }),
          new StagePalette(new int[] { 2204388, 7651829 }, new int[] { 15939859, 16748139 }),
          new StagePalette(new int[] { 8040393 }, new int[] { 16580352 }),
          new StagePalette(new int[] { 15247969, 14786386, 15181657, 14128713, 14260819, 13799234,
                  14525016, 13339461, 13472837, 16102761 }, new int[] { 8147631, 7882690, 8408519,
                  7421881, 7686331, 6961589, 8211647, 6831279, 7355569, 9198547 }),
          new StagePalette(new int[] { 15247969, 15181657, 14260819, 14786386, 14525016, 15512422,
                  14128713, 16102761, 13799234, 16238457, 16300658, 13472837 }, new int[] {
                  8147631, 7816628, 7225769, 7422128, 7620012, 8540344, 6961576, 8540863, 6632612,
                  9526977, 8870338, 6895264, 8936374 }),
          new StagePalette(new int[] { 16238459, 13079124, 15181925, 12091732, 16765592 }, new int[] {
                  9856448, 6768016, 8082861, 5981060, 10714573 }),
          new StagePalette(new int[] { 16238457, 15247969, 16300658, 16102761, 15512422 }, new int[] {
                  9856448, 8147631, 9134272, 8279750, 8213695 }),
          new StagePalette(new int[] { 15247969, 16300658, 16102761, 16238457, 15512422 }, new int[] {
                  8147631, 9134272, 9328588, 9856448, 9262532 }),
          new StagePalette(new int[] { 15247969, 16238457, 16300658, 16102761, 15512422, 15317621 },
                  new int[] { 8147631, 10906071, 9134272, 8672948, 8998345, 10184395 }),
          new StagePalette(new int[] { 15247969 }, new int[] { 8147631 }),
          new StagePalette(new int[] { 16303993 }, new int[] { 9856448 }),
          new StagePalette(new int[] { 16238457, 10907207, 12351817, 16504971, 9855027, 15317621,
                  15512422, 15181657, 15247969, 13405507, 14655829, 16300658, 14195024, 12683607,
                  13342044, 13411441 }, new int[] { 9856448, 5455516, 5914544, 11762922, 4598925,
                  9263581, 9857243, 8408537, 8672474, 6896064, 8014290, 9594089, 7620043, 6966453,
                  7623102, 8873407 }),
          new StagePalette(new int[] { 16238457, 15317621, 15051120, 16300658, 15512422, 13472853,
                  14525016, 15247969, 12879701, 14260819, 16504971, 13146474, 16102761, 15181657,
                  13996870, 14786386 }, new int[] { 9856448, 8740282, 7821751, 8609476, 8147133,
                  6636196, 7292337, 7687353, 6046621, 6832557, 10318533, 7165088, 8345027, 7555001,
                  6436779, 7028917 }),
          new StagePalette(new int[] { 16759431, 14193253, 8871747, 16769208, 14195301, 6134302,
                  16296310, 9746462, 4408881, 16238459, 7985438, 6639427, 5079307, 6641457, 8875843,
                  5522993, 12091732, 11958612, 15180133, 16298085, 5525297, 9989972, 16759158,
                  16763015, 4286475, 3029791, 8873795, 11304241, 4408862, 5523011, 10970929 },
                  new int[] { 7820203, 6110610, 4008283, 9532841, 6438290, 6884926, 7030694, 8260964,
                  3088173, 8473254, 9768016, 3287619, 5833268, 3743044, 4729179, 2956856, 5386876,
                  5059450, 6700187, 7420839, 3350072, 4666470, 7751596, 8475563, 4719403, 2560798,
                  4335963, 5249653, 3084845, 2960183, 4266866 }),
          new StagePalette(new int[] { 6641457, 3226910, 8873795, 4408881, 5522993, 5525297, 1979422,
                  14193253, 8871747, 16759431, 7757635, 7759683, 16296310, 9746462, 10975537,
                  6134302, 4408862, 12091732, 16769208, 4404532, 7985438, 1977137, 6639427, 12089684,
                  5079307, 1977118, 4286475, 3224625, 15180133, 9989972, 5523011 }, new int[] {
                  3218748, 2363935, 3745872, 2694441, 2563378, 2956594, 2036243, 5192832, 3418192,
                  6770839, 3483718, 3811398, 6047379, 7148129, 4267363, 5968446, 2626089, 4600429,
                  8482199, 2039848, 8393298, 1711378, 2959420, 4338285, 4982581, 1643027, 4065067,
                  2039069, 5717129, 4076122, 2631730 }),
          new StagePalette(new int[] { 10973251, 6641457, 4408881, 5522993, 3226910, 15180133,
                  15247969, 5525297, 1979422, 12091732, 1977137, 3224625, 14195301, 4286475, 6639427,
                  8871746, 6134302, 9989972, 5079307, 16759159, 1977118, 8050718, 16761982, 5523011,
                  4406595, 7757635, 14193253, 8873795, 10975572, 7755569, 3224606 }, new int[] {
                  5522043, 4140619, 8147631, 3549749, 3484735, 3021865, 3812415, 2562845, 6443144,
                  8020651, 2303258, 2697256, 7692448, 4723769, 4078157, 4800101, 7153492, 5655666,
                  5904454, 9204414, 2169114, 9908080, 9729727, 3749954, 3290421, 4734041, 7430304,
                  5127781, 6114941, 4206679, 9856448 }),
          new StagePalette(new int[] { 7099745, 16242587, 3352109, 12351817, 10844003, 15514738,
                  3820095, 16315824, 2963774 }, new int[] { 4213585, 10188218, 1909542, 5453710,
                  5589884, 8738482, 3681836, 11765179, 2895650 }),
          new StagePalette(new int[] { 16242587, 10844003, 15514738, 7099745, 12351817, 3352109,
                  16315824, 2437926, 2963774, 991761, 1912866, 5139588 }, new int[] { 10715597,
                  5722761, 8806340, 4674906, 5258652, 2107178, 12554958, 2760480, 3290149, 1838093,
                  2627864, 6581825 }),
          new StagePalette(new int[] { 16242587, 7296078, 12818284, 10844003, 14334328, 13349464,
                  7099745, 16315824, 15514738 }, new int[] { 9597106, 3815504, 6573709, 5261175,
                  8148893, 7683986, 4016206, 11173811, 8147626 }) };
  /**
   * Wrapped into layoutInfo when state 122 is entered and drawn there with scrolling.
   */
  private String promoText = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用" + 12 + "元，一次激活终身使用"
          + "（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";

  /**
   * Loaded lazily on entering state 123 and dropped on entering state 2.
   */
  private Image logoImage;
  /**
   * Compared with 2 in state 120 to choose between returning to the main menu and entering
   * gameplay; this class never changes it from -1.
   */
  private static byte lastAction = -1;
  private Display canvas;
  private static byte soundChoice = 0;
  /**
   * Output of Painter.wrap: element 0 is the line count and each element k from 1 up is the
   * character count of line k-1, as drawWrappedText reads it.
   */
  private byte[] layoutInfo;
  /**
   * Frame counter for the activation animation, cycling 0..29.
   */
  private int spinFrame = 0;
  /**
   * Vertical scroll of the promo text in pixels; always 0 or negative, never below 162 - lines *
   * 18.
   */
  private int scrollOffset = 0;
  private boolean exitRequested;
  private boolean platformRequested;
  private ImageBank scriptBank;
  private FunRunner funRunner;
  private int pendingFun = 0;
  /**
   * While true, paint calls funRunner.run at the end of every frame.
   */
  public boolean funActive = false;
  private LoadingScreen loadingScreen;
  /**
   * Created on first use by loadText; showText and showOptions read strings from it, so loadText
   * must run before them.
   */
  public Painter textTable;

  static {
    // Runs once at class load; the width is discarded, so only the call's effect on Display.font
    // matters.
    Display.font.stringWidth("正");
  }

  /**
   * 构造函数
   * 
   * @param canvas
   */
  public GameScreen(Display canvas) {
    this.canvas = canvas;
    // -1 matches no case in paint, so nothing scene-specific is drawn until a requestState is
    // applied by updateState.
    currentState = -1;
    loadingScreen = new LoadingScreen(this);
  }

  // 检测是否运行在模拟器上
  private static boolean isEmulator() {
    // Three checks run in turn, and each later check runs only while nothing has been detected.
    // The first two ask Class.forName for a class whose name is built from a byte array; a
    // ClassNotFoundException means that class is absent and is ignored. The last compares the
    // runtime's total memory with one exact value. paint calls this every frame while in state
    // 100.
    boolean detected = false;
    try {
      if (Class.forName(new String(
              new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
                      108, 101, 116 })) != null) {
        detected = true;
      }
    } catch (ClassNotFoundException e1) {
    }
    try {
      if (!detected
              && Class.forName(new String(
                      new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
                              97, 116, 111, 114 })) != null) {
        detected = true;
      }
    } catch (ClassNotFoundException e1) {
    }
    if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
      detected = true;
    }
    return detected;
  }

  /**
   * Stops the player but neither closes it nor clears soundFile, so a later playLoop with the same
   * name returns early and the track is not restarted.
   */
  private static void stopCurrentSound() {
    if (soundPlayer == null) {
      return;
    }
    soundPlayer.stop();
  }

  /**
   * 播放循环背景音乐
   * 
   * @param filename
   */
  public static void playLoop(String filename) {
    // With the gain at 0, every request is dropped; pick the gain before calling.
    if (Display.soundGain == 0) {
      return;
    }
    if ((filename == null) || (filename.equals(""))) {
      return;
    }

    // Asking again for the track that is already looping leaves it playing instead of restarting
    // it.
    if (soundFile.equals(filename)) {
      return;
    }
    stopSound();

    try {
      soundPlayer = new SoundClip(filename);
      if (soundPlayer.open()) {
        // A loop count of 10000 makes the track repeat for practical purposes until stopSound
        // closes it.
        soundPlayer.player.setLoopCount(10000);
        soundPlayer.player.start();
        // soundFile is set only after a successful open, so a failed open lets the same name be
        // tried again later. The unopened clip stays in soundPlayer until the next stopSound
        // closes it.
        soundFile = filename;
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * 播放单次音效
   * 
   * @param filename
   */
  public static void playOnce(String filename) {
    if (Display.soundGain == 0) {
      return;
    }
    // Stopping first ends any looping track and clears soundFile, so a later playLoop of the same
    // track starts it again instead of skipping it.
    stopSound();
    try {
      soundPlayer = new SoundClip(filename);
      if (soundPlayer.open()) {
        soundPlayer.playOnce();
      }
    } catch (Exception e) {
      return;
    }
  }

  private static void stopSound() {
    if (soundPlayer != null) {
      try {
        // Errors from close are ignored so that the player reference and soundFile are always
        // cleared.
        soundPlayer.close();
      } catch (Exception e) {
      }
      soundPlayer = null;
    }
    soundFile = "";
  }

  /**
   * 分步加载资源
   * 
   * @param code
   *          加载步骤，按十位选择
   * @throws IOException
   */
  public final void loadStep(int code) throws IOException {
    // The step is code / 10: codes 0-9 create the GameScene, 10-19 load resources and init
    // Display, 20-29, 80-89 and 110-119 load asset sets 0, 1 and 2, 30-39 reset MessageBox, and
    // 40-49 load the script bank. Any other code does nothing, so callers can step through a
    // counter. Step 4 builds a FunRunner on this screen, and the forwarding methods need menu from
    // step 0.
    switch (code / 10) {
      case 0:
        menu = new GameScene(this);
        break;
      case 1:
        Resources.load();
        Display.init();
        break;
      case 2:
        Assets.loadAssets(0);
        break;
      case 3:
        MessageBox.reset();
        break;
      case 4:
        GameState.clear();
        scriptBank = new ImageBank("script", 1, 1);
        scriptBank.load();
        funRunner = new FunRunner(this, scriptBank);
        funRunner.prepare(0);
        break;
      case 8:
        Assets.loadAssets(1);
        break;
      case 11:
        Assets.loadAssets(2);
        break;
    }
  }

  /**
   * 语音重新播放
   */
  public static void restoreLoop() {
    playLoop(loopSound);
  }

  /**
   * 语音停止
   */
  public static void pauseSound() {
    // soundFile must be saved before stopSound clears it; in the other order loopSound would
    // always be "".
    loopSound = soundFile;
    stopSound();
  }

  /**
   * Closes the player and opens the cover music or the scene's music at the current level; at
   * level 0 playLoop opens nothing.
   */
  private void reopenMusic() {
    // Clearing soundFile first stops playLoop from skipping "cover" as the same track, so the
    // music restarts at the new gain; at gain 0 playLoop returns and the music stays off.
    stopSound();
    if (coverMusic) {
      playLoop("cover");
    } else {
      menu.playBgm();
    }
  }

  // 将按键码映射为按键序号（数字键为0-9）
  public static int keyToDigit(int key) {
    // Characters '0'..'9' (48..57) map to 0..9, so key 53 gives 5. '*' (42) and '#' (35) map to 10
    // and 11, the negative key codes -1..-7 map to 12..18, and any other key gives -1.
    if ((key >= 48) && (key <= 57)) {
      return key - 48;
    }
    switch (key) {
      case -7:
        return 13;
      case -6:
        return 12;
      case -5:
        return 14;
      case -3:
        return 15;
      case -4:
        return 16;
      case -1:
        return 17;
      case -2:
        return 18;
      case 42:
        return 10;
      case 35:
        return 11;
    }
    return -1;
  }

  /**
   * 执行场景切换
   */
  public final void updateState() {
    if (pendingState < 0) {
      return;
    }
    // lastState is kept so the settings and help screens can return to whichever state opened them
    // through requestState(lastState).
    lastState = currentState;
    currentState = pendingState;
    pendingState = -1;
    // When transitionReady is false the state still switches, but the reset of frameCount, input,
    // loading screen and the per-scene setup below are all skipped. requestState always sets it
    // true, so this branch only runs if something else clears the flag.
    if (!transitionReady) {
      transitionReady = true;
      return;
    }
    frameCount = 0;
    // Clearing input here keeps the key press that caused the switch from also acting in the new
    // state on its first frame.
    Display.flush(); // 清输入缓冲
    loadingScreen.release();
    switch (lastState) {
      case 0:
        Display.flush();
        break;
    }
    // The first switch does setup that depends only on the new scene, and the second starts music
    // and resets selections. Both run before loadingScreen.beginLoad, so the loading screen
    // restarts after the new scene is ready.
    switch (currentState) {
      case 2:
        // Entering the main menu clears the exit request and frees the logo so its image memory is
        // released.
        exitRequested = false;
        logoImage = null;
        break;
      case 120:
        layoutInfo = Painter.wrap(((Connector) null).getMessage(), 198, 6);
        break;
      case 121:
        ((Connector) null).connect();
        ((Connector) null).addParam("sender", "202");
        ((Connector) null).addParam("cpId", "CP_ID_PLACEHOLDER");
        ((Connector) null).addParam("cpServiceId", "CP_SERVICE_ID_PLACEHOLDER");
        ((Connector) null).addParam("channelId", "CHANNEL_ID_PLACEHOLDER");
        ((Connector) null).send();
        spinFrame = 0;
        break;
      case 122:
        // Wraps promoText with the same arguments that state 120 uses for its message; paint in
        // state 122 reads the line count from layoutInfo[0].
        layoutInfo = Painter.wrap(promoText, 198, 6);
        break;
      case 123:
        if (logoImage == null) {
          try {
            logoImage = Image.createImage("/logo2/last.png");
          } catch (Exception e) {
          }
        }
        break;
      case 125:
        // Sound is turned off and the player closed before openSite, which ends the application.
        Display.setSoundOn(false);
        stopSound();
        openSite();
        break;
    }
    switch (currentState) {
      case 0:
        playLoop("cover");
        break;
      case 2:
        Assets.setup();
        // coverMusic is set only when entering the main menu, and the sound settings screen uses it
        // to choose between the cover music and the scene's own music.
        coverMusic = true;
        playLoop("cover");
        break;
      case 3:
        // The help screen always opens on its first tab.
        selectedIndex = 0;
        break;
      case 6:
        // Clears the asset cache and releases the image bank before gameplay starts.
        Assets.clearCache();
        Assets.images.release();
        break;
    }
    // Restarted last, once the new state's setup above has finished.
    loadingScreen.beginLoad();
  }

  /**
   * 请求切换场景
   * 
   * @param value
   */
  final public static void requestState(int value) {
    // Only the latest request before the next updateState takes effect, because pendingState is
    // simply overwritten.
    transitionReady = true;
    pendingState = value;
  }

  static public void drawLeftKey(Graphics g, int x, int y, int anchor) {
    // get(47) is called for its effect of leaving the image in Assets.images.current. The x, y and
    // anchor arguments are ignored: it always draws at (29, 204) with BOTTOM|LEFT (36).
    Assets.images.get(47);
    g.drawImage(Assets.images.current, 29, 204, 36);
  }

  static public void drawRightKey(Graphics g, int x, int y, int anchor) {
    Assets.images.get(65);
    // Anchor 40 is BOTTOM|RIGHT, so (x, y) is the image's lower right corner; the anchor argument
    // is ignored.
    g.drawImage(Assets.images.current, x, y, 40);
  }

  static private void drawSettingsRightKey(Graphics g) {
    drawRightKey(g, 183, 188, 40);
  }

  static public void drawCorner(Graphics g) {
    // Drawn at (207, 207) with BOTTOM|RIGHT, which puts it in the screen's lower right corner.
    g.drawImage(Assets.images.get(97), 207, 207, 40);
  }

  static public void drawLeftLabel(String text, int color) {
    Display.graphics.setColor(color);
    // Anchor 20 is TOP|LEFT at (6, 189), the bottom-left soft-key label position; drawRightLabel
    // mirrors it with TOP|RIGHT at x = 202.
    Display.graphics.drawString(text, 6, 189, 20);
  }

  static public void drawRightLabel(String title, int palette) {
    Display.graphics.setColor(palette);
    Display.graphics.drawString(title, 202, 189, 24);
  }

  // 文字总是以x=104水平居中绘制
  static public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
          int fillColor, int shadowColor) {
    // The shadow is drawn one pixel left, right, up and down before the fill is drawn on top,
    // which gives a 1-pixel outline. The x and anchor arguments are ignored; anchor 17 is
    // TOP|HCENTER.
    g.setColor(shadowColor);
    g.drawString(text, 103, y, 17);
    g.drawString(text, 105, y, 17);
    g.drawString(text, 104, y - 1, 17);
    g.drawString(text, 104, y + 1, 17);
    g.setColor(fillColor);
    g.drawString(text, 104, y, 17);
  }

  /**
   * 绘制图像的一个区域并按锚点对齐
   * 
   * @param src
   *          source image
   * @param x
   * @param y
   * @param srcX
   * @param srcY
   * @param w
   * @param h
   * @param anchor
   *          (0x01=horizontal center,0x02=v center, 0x20=bottom, 0x08=right)
   */
  static public void drawImageAligned(Image src, int x, int y, int srcX, int srcY, int w, int h,
          int anchor) {
    // The bits match the MIDP anchors RIGHT, BOTTOM, HCENTER and VCENTER. Each bit moves the
    // top-left corner; for example, w = 20, x = 50 with bit 0x01 gives x = 40.
    if ((anchor & 0x08) == 8) {
      x -= w;
    }
    if ((anchor & 0x20) == 32) {
      y -= h;
    }
    if ((anchor & 0x01) == 1) {
      x -= w >> 1;
    }
    if ((anchor & 0x02) == 2) {
      y -= h >> 1;
    }
    // Clipping to the destination box and offsetting the whole image by (srcX, srcY) makes only
    // the chosen region show. The clip is then reset to the full 208x208 screen, not to whatever
    // clip the caller had.
    Display.graphics.setClip(x, y, w, h);
    Display.graphics.drawImage(src, x - srcX, y - srcY, 0x14);
    Display.graphics.setClip(0, 0, 208, 208);
  }

  /**
   * 用数字图片绘制数值，不足位数时前补0
   * 
   * @param g
   * @param src
   * @param charWidth
   * @param value
   * @param digits
   * @param sx
   * @param sy
   * @param anchor
   */
  static public void drawNumber(Graphics g, Image src, int charWidth, int value, int digits,
          int sx, int sy, int anchor) {
    int strLen;
    int width;
    if (src == null) {
      return;
    }
    String s_value;

    // Left-pads with zeros up to digits: value 7 with digits 3 becomes "007". Longer values are
    // not cut, so 12345 with digits 3 draws all five digits.
    s_value = "" + value;
    strLen = s_value.length();
    if (strLen < digits) {
      for (int i = 0; i < (digits - strLen); i++) {
        s_value = "0" + s_value;
      }
      strLen = digits;
    }

    width = strLen * charWidth;
    int height = src.getHeight();
    int x = sx;
    int y = sy;
    // Alignment uses the padded width; for example, 3 digits of charWidth 8 with HCENTER start at
    // sx - 12.
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x = sx - (width / 2);
    } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x = sx - width;
    }
    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      y = sy - (height / 2);
    } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y = sy - height;
    }
    for (int i = 0; i < strLen; i++) {
      String str = s_value.substring(i, Math.min(1 + i, strLen));

      int digit = Integer.parseInt(str);
      // The digit strip holds 0..9 side by side, so digit d is cut from x = d * charWidth; with
      // charWidth 8, a 7 comes from x = 56.
      Display.drawRegion(src, x + i * charWidth, y, digit * charWidth, 0, charWidth, height);
    }
  }

  private static void drawFrame(Graphics g, Image src, int x, int y, int w, int h, int fillColor,
          boolean drawBorder, int borderSize, int borderColor) {
    // The source image is split into four corner quarters. Fills cover the middle and the four
    // edge bands between the corners, the optional border lines the outer edges of those bands,
    // and the corners are drawn last on top. For example, a 16x16 source with w = 100 gives halfW
    // = 8 and a middle 84 pixels wide starting at x + 8.
    int partWidth = src.getWidth();
    int partHeight = src.getHeight();
    int outerW = w;
    int outerH = h;
    int halfW = partWidth / 2;
    int halfH = partHeight / 2;

    int innerW = outerW - partWidth;
    int innerH = outerH - partHeight;

    g.setColor(fillColor);

    g.fillRect(x + halfW, y + halfH, innerW, innerH);

    g.fillRect(x, y + halfH, halfW, innerH);

    g.fillRect(x + w - halfW, y + halfH, halfW, innerH);

    g.fillRect(x + halfW, y, innerW, halfH);

    g.fillRect(x + halfW, y + h - halfH, innerW, halfH);

    if (drawBorder) {
      g.setColor(borderColor);

      g.fillRect(x + halfW, y, innerW, borderSize);

      g.fillRect(x + halfW, y + h - borderSize, innerW, borderSize);

      g.fillRect(x, y + halfH, borderSize, innerH);

      g.fillRect(x + outerW - borderSize, y + halfH, borderSize, innerH);
    }

    Display.drawRegion(src, x, y, 0, 0, halfW, halfH);

    Display.drawRegion(src, x + outerW - halfW, y, halfW, 0, halfW, halfH);

    Display.drawRegion(src, x, y + outerH - halfH, 0, halfH, halfW, halfH);

    Display.drawRegion(src, x + outerW - halfW, y + outerH - halfH, halfW, halfH, halfW, halfH);
  }

  static public void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
    // Styles 0..2 each use their own corner image and fill colour, and only style 0 adds a 2-pixel
    // border; any other style draws nothing.
    switch (style) {
      case 0:
        drawFrame(g, Assets.images.get(6), x, y, w, h, 16777215, true, 2, 697035);
        break;
      case 1:
        drawFrame(g, Assets.images.get(7), x, y, w, h, 10611454, false, 0, 0);
        break;
      case 2:
        drawFrame(g, Assets.images.get(8), x, y, w, h, 13826302, false, 0, 0);
        break;

    }
  }

  /**
   * Render current screen, called every frame
   * 
   * @param graphics
   *          Graphics
   */
  public final void paint(Graphics graphics) {
    // This check runs before every other state, and its early return skips the loading-screen,
    // message-box and script updates at the end of paint.
    if (currentState == 100 && isEmulator()) {
      Display.fillScreen(0);
      Display.graphics.setColor(16777215);
      Display.graphics.drawString("禁止使用模拟器！", 104, 95, 17);
      drawLeftLabel("试玩", 16777215);
      drawRightLabel("退出", 16777215);
      switch (Display.keyCode) {
        case -7:
          Display.back();
          break;
        case -6:
          // Setting the gain to 0 makes every later playLoop and playOnce do nothing.
          Display.soundGain = 0;
          requestState(0);
          return;
      }
      return;
    }
    switch (currentState) {
      case 120: {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(0xFFFFFF);
        drawWrappedText(graphics, ((Connector) null).getMessage(), 104, 84, 17, 0xFFFFFF,
                layoutInfo);
        // Once activated, only the left label is shown and -7 does nothing; otherwise -7 goes back
        // and a confirm key opens the promo screen in state 122.
        if (Connector.activated) {
          drawLeftLabel("继续", 0xFFFFFF);
        } else {
          drawLeftLabel("返回", 0xFFFFFF);
          drawRightLabel("退出", 0xFFFFFF);
        }
        switch (Display.keyCode) {
          case -7:
            if (!Connector.activated) {
              Display.back();
            }
            break;
          case -6:
          case -5:
          case 53:
            if (Connector.activated) {
              // Both branches store a record through Display.store and save it, with different
              // values depending on repeatActivation, then turn sound back on.
              if (((Connector) null).repeatActivation) {
                Display.store(1, 97, 0);
                Display.saveRecords();
              } else {
                soundChoice = 1;
                Display.store(1, 49, 0);
                Display.saveRecords();
              }
              Display.setSoundOn(true);
              if (lastAction == 2) {
                requestState(2);
                break;
              }
              // Any other lastAction enters gameplay in state 6 and has the scene queue its own
              // state 2.
              requestState(6);
              menu.queueState(2);
              break;
            }
            soundChoice = 0;
            requestState(122);
            break;
        }
        break;
      }
      case 121: {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(0xFFFFFF);
        int lineHeight = Display.fontHeight;
        int y = 104 - lineHeight;
        graphics.drawString("激活中", 104, y, 17);
        // spinFrame / 5 gives 0..5, so one more 2x2 square appears every 5 frames, each 8 pixels
        // right of the last, starting at x = 87.
        spinFrame = (spinFrame + 1) % 30; // 动态三个点
        for (int i = 0; i < spinFrame / 5; i++) {
          graphics.fillRect(87 + (i << 3), y + lineHeight + 5, 2, 2);
        }
        break;
      }
      case 122: {
        byte lines = layoutInfo[0];
        // Lines are taken as 18 pixels: 11 lines need 216 > 208 and scroll, while 10 lines (198)
        // fit and are centred. For example, 5 lines start at 104 - 2 * 18 = 68.
        boolean overflow = (lines + 1) * 18 > 208; // 是否超过屏幕高度
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(0xFFFFFF);
        if (!overflow) {
          drawWrappedText(graphics, promoText, 104, 104 - lines / 2 * 18, 17, 0xFFFFFF,
                  layoutInfo);
        } else {
          // The clip keeps scrolled text inside y = 18..180, and the arrows show when there is
          // more text above (offset below 0) or below.
          graphics.setClip(0, 18, 208, 162);
          drawWrappedText(graphics, promoText, 104, 18 + scrollOffset, 17, 0xFFFFFF, layoutInfo);
          graphics.setClip(0, 0, 208, 208);
          if (scrollOffset < 0) {
            graphics.fillTriangle(104, 2, 98, 6, 110, 6);
          }
          if (scrollOffset > 162 - lines * 18) {
            graphics.fillTriangle(104, 206, 98, 202, 110, 202);
          }
        }

        drawLeftLabel("激活", 0xFFFFFF);
        drawRightLabel("退出", 0xFFFFFF);

        switch (Display.keyCode) {
          case -7:
            Display.back();
            break;
          case -6:
            Display.setSoundOn(false);
            requestState(121);
            break;
          case -2:
          case 56:
            scrollOffset -= 18;
            // The lowest offset shows the last line at the bottom of the 162-pixel window; for
            // example, 12 lines give 162 - 216 = -54, which is three 18-pixel steps.
            if (scrollOffset < 162 - lines * 18) {
              scrollOffset = 162 - lines * 18;
            }
            break;
          case -1:
          case 50:
            scrollOffset += 18;
            if (scrollOffset > 0) {
              scrollOffset = 0;
            }
            break;
        }
        break;
      }
      case 123: {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 208, 208);
        if (logoImage != null) {
          graphics.drawImage(logoImage, 104, 104, 0x3);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("wap.gamesite.example", 104, 104 + 1, 17);
        graphics.drawString("尽在游戏频道", 104, 104 - 27, 17);
        graphics.drawString("更多精彩游戏", 104, 104 - 45, 17);
        drawLeftLabel("确认", 0xFFFFFF);
        drawRightLabel("退出", 0xFFFFFF);
        switch (Display.keyCode) {
          case -7:
            Display.back();
            break;
          case -6:
          case -5:
          case 53:
            // Confirming leads to state 125, where updateState silences sound and openSite ends
            // the application.
            exitRequested = true;
            requestState(125);
            break;
        }
        break;
      }
      case 124: {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(0xFFFFFF);
        int y = 104 - 9; // y=95
        graphics.drawString("确认退出？", 104, y, 17);
        drawLeftLabel("是", 0xFFFFFF);
        drawRightLabel("否", 0xFFFFFF);
        switch (Display.keyCode) {
          case -7:
            // -7 answers no and returns to the main menu; a confirm key goes on to the logo screen
            // in state 123.
            requestState(2);
            break;
          case -6:
          case -5:
          case 53:
            requestState(123);
            break;
        }
        break;
      }
    }
    switch (currentState) {
      case 0: {
        // Any real key leaves the cover.
        if (Display.keyCode != Display.NO_KEY) {
          requestState(2);
        }
        Display.graphics.setColor(16777215);
        Display.graphics.fillRect(0, 0, 208, 208);
        Graphics screen = Display.graphics;
        screen.setColor(99516);
        screen.fillRect(0, 0, 208, 208);
        // Anchor 33 is BOTTOM|HCENTER, so the cover image sits on the bottom edge.
        screen.drawImage(Assets.coverImages.get(0), 104, 208, 33);
        if (currentState == 0) {
          if (blinkCounter < 4) {
            drawOutlinedText(screen, "按任意键开始", 104, 40, 17, 16777215, 24419);
          }
          blinkCounter++;
          blinkCounter %= 7;
        }
        break;
      }
      case 2: {
        // While the message box is open, keys go to it; confirming the exit question leads to the
        // logo screen with the music stopped.
        if (MessageBox.isVisible()) {
          if (MessageBox.isConfirmed()) {
            MessageBox.close();
            requestState(123);
            stopSound();
          }
        } else if (idleCounter >= 12) {
          switch (Display.keyCode) {
            case -6:
            case -5:
            case 53:
              if (!actionPending) {
                pendingAction = 14;
                actionPending = true;
              }
              break;
            case -2:
            case 56:
              // The true flag makes the index wrap at both ends, so moving down from item 5 goes
              // back to item 0.
              menuIndex = Display.nextIndex(menuIndex, 6, true);
              break;
            case -1:
            case 50:
              menuIndex = Display.prevIndex(menuIndex, 6, true);
              break;
          }
        }
        // The press latched above is dispatched in the same frame. Items map to states 6 (the
        // scene queues its state 1), 9 with saveMode off, 125, 8 and 3; the last item opens an
        // exit confirm.
        if (actionPending && pendingAction == 14) {
          switch (menuIndex) {
            case 0:
              menu.start();
              requestState(6);
              menu.queueState(1);
              break;
            case 1:
              requestState(9);
              menu.saveMode = false;
              break;
            case 2:
              requestState(125);
              break;
            case 3:
              requestState(8);
              break;
            case 4:
              requestState(3);
              break;
            case 5:
              MessageBox.showConfirm("是否退出？", "是", "否");
              break;
          }
          actionPending = false;
        }
        Display.fillScreen(0);
        // Six lines plus five 3-pixel gaps, centred vertically; a font height of 16 gives (208 -
        // 111) / 2 = 48.
        int top = (208 - (Display.fontHeight * 6 + 15)) / 2;
        idleCounter = 13;
        for (int i = 0; i < 6; i++) {
          drawOutlinedText(graphics, Assets.menuLabels[i], 104, top + i * (Display.fontHeight + 3), 17,
                  menuIndex == i ? (i == 2 ? 15931159 : 16773994) : (i == 2 ? 16730374 : 7075069),
                  menuIndex == i ? (i == 2 ? 6750722 : 3095814) : (i == 2 ? 8074247 : 1085861));
        }
        break;
      }
      case 3: {
        drawTabs(graphics);
        break;
      }
      case 6:
        // Order matters: the scene updates, reads the key for this frame, and then draws.
        menu.tick();
        menu.handleKey();
        menu.render(graphics);
        break;
      case 8: {
        Graphics g = graphics;
        drawBackground(g);
        drawHorizontalBar(66, 10, 77);
        g.drawImage(Assets.images.get(85), 104, 15, 17);
        drawSettingsRightKey(g);
        // Gains 0, 33, 66 and 100 give levels 0..3, which index Assets.texts.
        int level = Display.soundGain / 33;
        drawOutlinedText(g, Assets.texts[level], 104, 104 - Display.fontHeight / 2, 17, 16772409,
                36541);
        if (level > 0) {
          drawArrow(g, 74, 104, 3, 2);
        }
        if (level < 3) {
          drawArrow(g, 134, 104, 3, 3);
        }
        switch (Display.keyCode) {
          case -7:
            requestState(lastState);
            break;
          case -4:
          case 54:
            // Each step adds 33 and any result above 67 becomes 100, so 0 goes to 33, then 66,
            // then 99 which becomes 100.
            if ((Display.soundGain += 33) > 67) {
              Display.soundGain = 100;
            }
            reopenMusic();
            break;
          case -3:
          case 52:
            // Anything under 33 after a step down drops to 0, which closes the player for good;
            // any other level reopens the music at the new volume.
            if ((Display.soundGain -= 33) < 33) {
              Display.soundGain = 0;
            }
            reopenMusic();
            break;
        }
        break;
      }
      case 9: {
        Display.fillScreen(0);
        menu.drawRecordMenu(graphics);
        graphics.drawImage(Assets.images.get(95), 1, 207, 36);
        drawCorner(graphics);
        // While a message box is showing it takes the keys, so -7 leaves for the main menu only
        // when none is visible.
        if (!MessageBox.isVisible()) {
          switch (Display.keyCode) {
            case -7:
              requestState(2);
              break;
          }
        }
        break;
      }
      case 101: {
        // Despite its name, screenh holds Display.screenWidth and is used as the width of every
        // row here.
        int screenh = Display.screenWidth;
        graphics.setClip(0, 0, screenh, 1000);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenh, 1000);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenh, screenHeight);
        if (screenHeight > 0) {
          graphics.setColor(0xFF00FF);
          // The line under the screenHeight area is drawn on 6 of every 10 frames.
          if ((blinkPhase % 10) <= 5) {

            graphics.drawLine(0, screenHeight - 1, screenh, (screenHeight - 1));
          }
          blinkPhase++;
        }
        int width = Display.font.stringWidth("屏幕");
        graphics.setColor(1868026);
        graphics.fillRect(screenh - width, 30 * editField, width, Display.fontHeight);
        graphics.setColor(0xFF0000);
        graphics.drawString("屏幕", screenh, 0, 24);
        graphics.drawString("字体", screenh, 30, 24);
        int width1 = Display.font.stringWidth("100");
        // The highlight sits on row 100, 130 or 160 for a step of 1, 10 or 100.
        int y1 = 100 + 30 * ((editStep == 1 ? 0 : ((editStep == 10 ? 1 : 2))));
        graphics.setColor(1868026);
        graphics.fillRect(screenh - width1, y1, width1, Display.fontHeight);
        graphics.setColor(0xFF0000);
        graphics.drawString("单位", screenh, 70, 24);
        graphics.drawString("1", screenh - width1 / 2, 100, 17);
        graphics.drawString("10", screenh - width1 / 2, 130, 17);
        graphics.drawString("100", screenh - width1 / 2, 160, 17);
        graphics.setColor(0xFFFF);
        graphics.fillRect(screenh / 2 - 80, 80, 160, fontHeight);
        graphics.setColor(0xFF00FF);
        graphics.drawString("屏幕H:" + screenHeight, screenh / 2, 50, 17);
        graphics.drawString("字体H:" + fontHeight, screenh / 2, 80, 17);
        graphics.setColor(16739328);
        graphics.drawRect(screenh / 2 - 30, 0, 60, 50);
        graphics.drawRect(screenh / 2 - 30, 110, 60, 50);
        graphics.drawString("-", screenh / 2, 15, 17);
        graphics.drawString("+", screenh / 2, 125, 17);
        switch (Display.keyCode) {
          case -7:
            requestState(2);
            break;
          case 50:
            switch (editField) {
              case 0:
                screenHeight -= editStep;
                if (screenHeight < 0) {
                  screenHeight = 0;
                }
                break;
              case 1:
                // Font height changes by at most 10 even when the step is 100, and is kept at 0 or
                // more; it has no upper bound.
                fontHeight -= Math.min(10, editStep);
                if (fontHeight < 0) {
                  fontHeight = 0;
                }
                break;
            }
            break;
          case 56:
            switch (editField) {
              case 0:
                screenHeight += editStep;
                if (screenHeight > 1000) {
                  screenHeight = 1000;
                }
                break;
              case 1:
                fontHeight += Math.min(10, editStep);
                break;
            }
            break;
          case 100:
            editField = 0;
            break;
          case 101:
            editField = 1;
            break;
          case 1000:
            editStep = 1;
            break;
          case 1001:
            editStep = 10;
            break;
          case 1002:
            editStep = 100;
            break;

        }
        break;
      }
    }
    // Drawn after the state's own content, so the loading screen, message box and script output
    // appear on top.
    loadingScreen.paint();
    MessageBox.paint(graphics);
    if (funActive) {
      funRunner.run();
    }
  }

  /**
   * 绘制横条A
   * 
   * @param x
   * @param y
   * @param width
   */
  static public void drawHorizontalBar(int x, int y, int width) {
    Image src = Assets.images.get(5);
    int height = src.getHeight();

    // The image holds a 6-pixel left cap, a 15-pixel middle tile from x = 6 and an 8-pixel right
    // cap from x = 21. For example, width 77 leaves 63 pixels: 4 full tiles and one 3-pixel part.
    int tileCount = (width - 14) / 15;
    int remainingWidth = (width - 14) % 15;

    // The middle (repeatable) area is drawn first
    int totalMiddleTiles = tileCount + (remainingWidth != 0 ? 1 : 0);

    for (int i = 0; i < totalMiddleTiles; i++) {
      Display.drawRegion(src, x + 6 + i * 15, y, 6, 0, i == tileCount ? remainingWidth : 15, height);
    }

    // The caps are drawn after the middle so they cover any overlap at the ends.
    Display.drawRegion(src, x, y, 0, 0, 6, height);

    Display.drawRegion(src, x + width - 8, y, 21, 0, 8, height);
  }

  /**
   * 绘制横条B
   * 
   * @param x
   * @param y
   * @param width
   */
  static public void drawTitleBar(int x, int y, int width) {
    Image src = Assets.images.get(4);
    int partWidth = src.getWidth();
    int totalHeight = src.getHeight();
    // Same scheme with 4-pixel caps and 30-pixel tiles; width 182 leaves 174 pixels, which is 5
    // tiles plus a 24-pixel part. The right cap is cut from the image's last 4 columns.
    int remainingWidth = (width - 8) % 30;
    int tileCount = (width - 8) / 30;

    // The middle body uses full 30px tiles
    int totalMiddleTiles = tileCount + (remainingWidth != 0 ? 1 : 0);

    for (int i = 0; i < totalMiddleTiles; i++) {
      Display.drawRegion(src, x + 4 + i * 30, y, 4, 0, i == tileCount ? remainingWidth : 30, totalHeight);
    }

    Display.drawRegion(src, x, y, 0, 0, 4, totalHeight);

    Display.drawRegion(src, x + width - 4, y, partWidth - 4, 0, 4, totalHeight);
  }

  /**
   * 绘制箭头图标
   * 
   * @param g
   * @param x
   * @param y
   * @param anchor
   * @param variant
   *          0=原图, 1=镜像, 2和3=变换绘制
   */
  static public void drawArrow(Graphics g, int x, int y, int anchor, int variant) {
    // Loads image 2 into Assets.images.current, which every branch then draws; a variant outside
    // 0..3 draws nothing.
    Assets.images.get(2);
    switch (variant) {
      case 0:
        g.drawImage(Assets.images.current, x, y, anchor);
        return;
      case 1:
        Display.drawImageMirror(Assets.images.current, x, y, anchor);
        return;
      case 2: {
        Display.drawImageAt(Assets.images.current, x, y, anchor, 6);
        return;
      }
      case 3:
        Display.drawImageAt(Assets.images.current, x, y, anchor, 5);
        return;
    }
  }

  /**
   * 绘制设置类画面的背景
   * 
   * @param g
   *          Graphics
   */
  static private void drawBackground(Graphics g) {
    // Panels are drawn from the outside in, so each smaller one covers the one before it.
    g.setColor(0x4286);
    g.fillRect(0, 0, 208, 208);
    GameScene.drawPanel(g, 0, 0, 208, 208, 6063794);
    drawTitleBar(13, 12, 182);
    drawPanel(g, 0, 11, 29, 186, 168);
    drawPanel(g, 1, 17, 36, 174, 137);
    drawPanel(g, 2, 27, 44, 154, 121);
  }

  // 帮助页的四个标签页
  private void drawTabs(Graphics graphics) {
		drawBackground(graphics);
		int i = 0;
		int tileH, packW, packingW;
		Image src = Assets.images.get(37);
		packW = src.getWidth();
		tileH = src.getHeight();
		// Image 37 holds four tab labels side by side, each packW / 4 wide, and packingW is the
		// spacing left after packW is taken from 168 pixels.
		packingW = (168 - packW) / 5;
		drawHorizontalBar(15 + packingW + (0 + selectedIndex * (packingW + (packW / 4))
				- (packingW / 4)), 9, packingW / 2 + packW / 4 + 10);
		for (i = 0; i < 4; i++) {
			// The selected tab gets tint 4 and the rest get -1.
			Display.drawRegion(Assets.images.getTinted(37, (byte)(i == selectedIndex ? 4 : -1)), 
					packingW + 20 + i * (packingW + (packW / 4)), 
					14,
					i * packW / 4, 
					0, packW / 4, tileH);
		}
		drawSettingsRightKey(graphics);
		Painter titleText = null;
		switch (selectedIndex) {
			case 1:
				titleText = Assets.textB;
				break;
			case 3:
				titleText = Assets.textD;
				break;
			case 2:
				titleText = Assets.textC;
				break;
			case 0:
				titleText = Assets.textA;
				break;
		}
		if (titleText != null) {
			titleText.draw(30, 50, null, 0, 0x14);
			// The down arrow shows when lines remain below the visible page, and the up arrow when
			// the text is scrolled past its first line.
			if (titleText.firstLine + Layout.rowsPerPage < titleText.lineCount) {
				drawArrow(graphics, 0x68, 164 + waveOffsets[waveIndex / 2], 17, 1);
			}
			if (titleText.firstLine > 0) {
				drawArrow(graphics, 0x68, 34 - waveOffsets[waveIndex / 2], 17, 0);
			}
			waveIndex++;
			waveIndex %= 8;
		}
		switch (Display.keyCode) {
			case -7:
				requestState(lastState);
				break;
			case -4:
			case 54:
				++selectedIndex;
				if (selectedIndex > 3) {
					selectedIndex = 0;
				}
				break;
			case -3:
			case 52:
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = 3;
				}
				break;
			// Any other key returns here, so the tab text's scroll position is reset only on a key
			// handled above.
			default:
				return;
		}
		(selectedIndex == 0 ? Assets.textA : selectedIndex == 1 ? Assets.textB
				: selectedIndex == 2 ? Assets.textC : Assets.textD).firstLine = 0;	
  }

  /**
   * draw wrapped text, centred at x=104
   * 
   * @param graphics
   * @param text
   * @param centerX
   * @param y
   * @param anchor
   * @param color
   * @param lineInfo
   */
  static private void drawWrappedText(Graphics graphics, String text, int centerX, int y, int anchor, int color,
          byte[] lineInfo) {
    graphics.setFont(Display.font);
    graphics.setColor(color);

    int pos = 0;
    int len;
    // Each entry from lineInfo[1] on is the length of the next line. For example, {3, 5, 4, ...}
    // draws characters 0..5, then 5..9, and the third line runs from 9 to the end of the text. The
    // centerX and anchor arguments are ignored: every line is drawn centred at x = 104.
    for (int i = 0; i < lineInfo[0];) {
      if (i == 0) {
        pos = 0;
      } else {
        pos += lineInfo[i];
      }
      if (i + 1 >= lineInfo[0]) {
        len = text.length();
      } else {
        len = pos + lineInfo[i + 1];
      }
      if (len >= text.length()) {
        len = text.length();
      }
      // An empty line or one past the end of the text is skipped, but its row still takes up
      // space.
      if (pos < len)
        graphics.drawString(text.substring(pos, len), 104, y + Display.fontHeight * i, 17);
      i++;
    }

  }

  /**
   * 进入激活结果画面
   */
  public final void startIntro() {
    requestState(120);
  }

  private void openSite() {
    String url = "http://portal.example/gamecms/go/jpgd";
    // platformRequested is set whether or not the request failed, and notifyDestroyed then ends
    // the application in every case.
    platformRequested = false;
    try {
      // 调用浏览器打开wap站
      STA.instance.platformRequest(url);
    } catch (Exception e1) {
    }
    platformRequested = true;
    STA.instance.notifyDestroyed();
  }

  /**
   * 关闭功能脚本
   */
  public final void stopFun() {
    funActive = false;
    if (funRunner != null) {
      funRunner.stop();
    }
  }

  /**
   * 暂停功能脚本
   */
  public final void pauseFun() {
    // Unlike stopFun, this keeps funActive set, so paint still calls funRunner.run every frame.
    funRunner.stop();
  }

  /**
   * 重置功能脚本
   */
  public final void resetFun() {
    menu.resetInput();
    pendingFun = 0;
    funRunner.reset();
  }

  /**
   * 启动功能脚本
   * 
   * @param funId
   * @param flag
   */
  public final void startFun(int funId, boolean flag) {
    // Asking again for the script that is already running does nothing, so it is not restarted.
    if (funId == funRunner.getFunId() && funActive) {
      return;
    }
    menu.resetInput();
    funRunner.setFunId(funId);
    funRunner.reset();
    funActive = true;
    // With flag set, the script runs once now as well as on each later paint.
    if (flag) {
      funRunner.run();
    }
  }

  /**
   * 从文本数据包中取出指定索引的一段文本数据到Painter中
   * 
   * @param index
   */
  public final void loadText(int index) {
    if (textTable == null) {
      textTable = new Painter();
    }
    try {
      // If the read throws, close is skipped and textTable keeps its previous contents, because
      // the exception is swallowed.
      Assets.open();
      textTable.load(Assets.data.read(index));
      Assets.close();
    } catch (Exception e1) {
    }
  }

  /**
   * 显示对话面板
   * 
   * @param title
   * @param pageCount
   */
  public final void showDialog(int title, int pageCount) {
    // Opens the scene's text panel on the first page with no scroll.
    menu.textId = title;
    menu.shownTextId = -1;
    menu.textScroll = 0;
    menu.scrollOffset = 0;
    menu.pageCount = pageCount;
    menu.pageNo = 0;
    menu.panelOpen = true;
  }

  /**
   * 显示消息对话框
   * 
   * @param title
   * @param autoClose
   */
  public final void showText(int title, int autoClose) {
    // Needs loadText to have created textTable first.
    MessageBox.showMessage(textTable.getString(title), autoClose);
  }

  /**
   * 显示是/否对话框
   * 
   * @param index
   */
  public static void showOptionsByIndex(int index) {
    MessageBox.showConfirm(Assets.questions[index], "是", "否");
  }

  /**
   * 显示列表选择对话框
   * 
   * @param titles
   */
  public final void showOptions(int[] titles) {
    String[] items = new String[titles.length];
    for (int i = 0; i < items.length; i++) {
      items[i] = textTable.getString(titles[i]);
    }
    MessageBox.showOptions("请选择", items);
  }

  /**
   * 切换子画面状态
   * 
   * @param state
   */
  public final void startGuide(int state) {
    // Only state 0 gets a fresh four-entry keyFlags array; every other state leaves it null before
    // the scene queues its state 4.
    menu.guideMode = state;
    menu.keyFlags = null;
    switch (state) {
      case 0:
        menu.keyFlags = new boolean[4];
        break;
    }
    menu.queueState(4);
  }

  public final void enterLevel(int mapId, int x, int y, byte dir) {
    menu.enterLevel(mapId, x, y, dir);
  }

  /**
   * This and the other slot methods pass their arguments unchanged to menu.world.
   */
  public final void setSlot(int slot, int id, int count, byte state) {
    menu.world.setSlot(slot, id, count, state);
  }

  public final void moveSlot(int from, int to, int count, byte state, int id) {
    menu.world.moveSlot(from, to, count, state, id);
  }

  public final void moveSlotTo(int from, int to, int count, byte state, int id, int fromState, int fromId) {
    menu.world.moveSlotTo(from, to, count, state, id, fromState, fromId);
  }

  /**
   * 清除槽位
   * 
   * @param slot
   */
  public final void clearSlot(int slot) {
    menu.world.clearSlot(slot);
  }

  public final int getSlotError() {
    return menu.world.getError();
  }

  public final void setSlotCount(int slot, int count) {
    menu.world.setSlotCount(slot, count);
  }

  public final void clearSlots(int first, int count) {
    menu.world.clearSlots(first, count);
  }

  public final void setSlotState(int slot, byte state) {
    menu.world.setSlotState(slot, state);
  }

  public final void setGrowthStopped(boolean flag) {
    menu.world.growthStopped = flag;
  }

  public final void setSlotEnabled(int slot, boolean enabled) {
    menu.world.setSlotEnabled(slot, enabled);
  }

  public final void selectSlot(int slot) {
    menu.world.selectSlot(slot);
  }

  public final void startBattle(int fight, int level) {
    menu.stage = level;
    menu.selected = fight;
    // The scene's state 5 is queued after stage and selected are set, so they are ready when that
    // state runs.
    menu.queueState(5);
  }

  public final void startStory(int step) {
    menu.startStory(step);
  }

  public final void setSoundFlag(int status) {
    menu.world.setSoundState(status);
  }

  public final void setFadeIn(boolean active) {
    menu.setFadeIn(active);
  }

  public final void setAgentVisible(int index, boolean visible) {
    menu.world.heroes[index].setVisible(visible);
  }

  public final void configureWorld(boolean flag, int first, int second) {
    menu.world.configure(flag, first, second);
  }

  public final void setAgentState(int index, byte state) {
    menu.world.heroes[index].setState(state);
  }

  public final void setFadeOut(boolean shown) {
    menu.setFadeOut(shown);
  }

  public final void queueState(int mode) {
    menu.queueState(mode);
  }

  public final void showSceneMessage(int first, int second) {
    menu.showMessage(first, second);
  }

  public static void setEncounters(boolean flag) {
    World.encounters = flag;
  }

  public final void setSoundFlagValue(boolean sound) {
    menu.world.sound = sound;
  }

  /**
   * 设置音量
   * 
   * @param level
   */
  public final void setVolumeLevel(int level) {
    menu.world.volume = level;
    // The world is refreshed after the volume changes.
    menu.world.refresh();
  }

  public final void setFlashVisible(boolean opt) {
    menu.showFlash = opt;
  }

  public final void setBannerVisible(boolean opt) {
    menu.showBanner = opt;
  }

  public final void setTitleImagesVisible(boolean opt) {
    menu.showTitleImages = opt;
  }

  /**
   * 等待按下数字键5
   * 
   * @param mode
   */
  public final void waitForKey(int mode) {
    menu.keyPending = true;
    switch (mode) {
      case 5:
        // Only mode 5 sets a key to wait for (53, the '5' key); any other mode sets keyPending
        // without one.
        menu.pendingKey = 53;
        break;
    }
  }

  public final void setItemCount(int index, int count) {
    ((Item) menu.world.items.elementAt(index)).setValue(count);
  }

  public final void setItemPair(int id, int count) {
    menu.world.setItemPair(id, count);
  }

  public final void setItemSlot(int index, int id) {
    menu.world.setItemSlot(index, id);
  }

  public final void showMission(boolean show) {
    // Showing runs menu.init and opens sub-menu 3; hiding only closes the shop.
    if (show) {
      menu.init();
      menu.subMenu = 3;
      menu.showInfo = show;
    } else {
      menu.shopOpen = false;
    }
  }

  /**
   * 打开商店
   * 
   * @param shopLevel
   */
  public final void openShop(int shopLevel) {
    menu.initShop(shopLevel);
    menu.shopOpen = true;
  }

  /**
   * 设置菜单条位置
   * 
   * @param pos
   */
  public final void setMenuTab(int pos) {
    menu.subMenu = pos;
  }

  public static void clearWorldReady() {
    World.ready = false;
  }

  public static void clearPaused() {
    GameScene.paused = false;
  }

  /**
   * 开始震动
   */
  public final void startShake() {
    menu.shaking = true;
    // Starts the shake from its first stage.
    menu.shakeStage = 0;
  }

  public final void startSlide() {
    menu.sliding = true;
  }

}
