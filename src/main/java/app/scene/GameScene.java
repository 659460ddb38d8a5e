/*
 * Runs the main game screen: one object holds the World, a numbered state and the per-frame
 * drawing and input for each state. These states cover map loading with fades, an animated launch
 * scene, free roaming, a direction-key guide, battle, scrolling story pages, the pause menu, an
 * overnight rest, a closing text screen, the shop, a victory intro and a retry screen. queueState
 * only records the next state. The following render call applies it: it runs exit clean-up for the
 * old state and entry set-up for the new one, then draws. handleKey and the draw methods both read
 * the static Display.keyCode, and MessageBox results are shared through static calls. A World must
 * exist, from start or render's lazy creation, before handleKey or tick run.
 */
package app.scene;

import app.core.base.mini.MiniGame;
import app.core.base.screen.Screen;
import app.dialog.Display;
import app.dialog.MathUtil;
import app.dialog.MessageBox;
import app.dialog.Painter;
import app.core.gfx.Draw;
import app.core.res.ImageBank;
import app.core.state.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
  implements Screen
{
  /**
   * Created by start(), or lazily at the top of render after reset() cleared it. handleKey's state
   * 4 and state 5 paths and tick dereference it without a null check.
   */
  public World world;
  private Painter descPainter;
  private Painter infoPainter;
  public boolean panelOpen;
  public int textId;
  /**
   * Id of the text currently parsed into infoPainter. The -1 start, and any later change of
   * textId, makes drawText reparse and rewrap the text.
   */
  public int shownTextId = -1;
  /**
   * handleKey closes the panel once pageNo reaches this count; pageNo starts where the caller left
   * it.
   */
  public int pageCount;
  public int pageNo;
  /**
   * Pixel offset added to the dialog text's y; each scroll step subtracts two font heights, so the
   * clip window shows the next two lines.
   */
  public int textScroll;
  /**
   * Lines of the current page not yet scrolled past. drawText sets it to the wrapped line count,
   * and handleKey removes 2 per confirm while more than 2 remain.
   */
  public int scrollOffset;
  /**
   * Only mode 0 is handled by handleKey and drawCursorAnim; any other value shows no prompts and
   * never returns to state 2 by itself.
   */
  public int guideMode;
  /**
   * One flag per direction pressed in the guide: 0 for -1/50, 1 for -2/56, 2 for -3/52, 3 for
   * -4/54. drawCursorAnim hides the prompt of each set flag.
   */
  public boolean[] keyFlags;
  /**
   * Points assigned on the stats tab but not yet applied, in stat order str, intel, spd, vit. They
   * are added to the hero only when the apply dialog is confirmed.
   */
  private int[] allocPoints;
  /**
   * Free points still unassigned for the hero shown; reloaded from that hero's freePoints whenever
   * the hero changes or an assignment is discarded.
   */
  private int pointsLeft;
  public Battle battle;
  /**
   * Current screen state; the switch statements in handleKey, tick and render branch on it.
   */
  private int state;
  /**
   * State left at the last change. render's exit clean-up uses it, and closing the menu returns to
   * it.
   */
  private int prevState = -1;
  /**
   * State requested by queueState; -1 means no change is pending.
   */
  private int nextState = -1;
  GameScreen host;
  public boolean busy;
  /**
   * When false, render skips the exit and entry steps for one change and sets the flag again;
   * queueState always sets it to true.
   */
  private boolean transitioning = true;
  public int stage = 1;
  /**
   * Battle set-up picks a fixed enemy group from this value when it is 0 to 4; with -1 the leader
   * hero's enemy list is used.
   */
  public int selected = -1;
  public boolean keyPending;
  /**
   * The key a waiting script listens for, Display.NO_KEY when none.
   */
  public int pendingKey = Display.NO_KEY;
  private boolean flashPending;
  private int slideSpeed;
  private int bounceTime;
  public boolean shaking;
  public int shakeStage;
  public boolean sliding;
  /**
   * Colours for the falling dots of drawTransition; effectGrid row 0 holds an index into this
   * array.
   */
  private final int[] palette = { 3688616, 6384600, 4191, 32696, 3688616 };
  public boolean showInfo;
  private int drawTick;
  private int countdown;
  private int introStep = 0;
  private boolean introDone;
  private int[] offsetsY;
  private int[] offsetsSpeed;
  private boolean fadeIn;
  private int fadeLevel;
  public boolean showFlash;
  private int flashFrame;
  public boolean showBanner;
  private int bannerFrame;
  public boolean showTitleImages;
  private boolean showMessage;
  private int messageIndex;
  private int messageTick;
  private int messageDuration;
  private boolean showHud;
  private int hudOffset;
  private int fadeOutLevel;
  private boolean mapIntro;
  private boolean levelIntro;
  private int fadeAlpha;
  private int phase;
  private int fadeCount;
  private int phase6;
  private int choice;
  private int frameCur;
  private int frameLast = -1;
  private int frameMax;
  private int scrollY2;
  private int phase8;
  private int phaseFrame;
  private int bobFrame;
  private int[] targetIdx;
  private int[] targetDir;
  /**
   * Shared by every caller of drawSpinner, because the method is static; it cycles through 0 to 5.
   */
  private static int spinnerFrame;
  private int blinkFrame;
  private int saveSlot;
  public boolean saveMode;
  private int lastSel;
  private int lastSel2;
  private Item[] shopItems;
  private int panelWidth;
  private int panelHeight;
  public boolean shopOpen;
  public int subMenu;
  private int menuIndex;
  public int heroIndex;
  private boolean allocMode;
  private int allocStat;
  private boolean textLoaded;
  public int skillIndex;
  public int lastSkill;
  private int scrollPos;
  public boolean skillMode;
  public int itemIndex;
  public int lastItem;
  private boolean confirmMode;
  private int hatFrame;
  private int allocScroll;
  public boolean suspended;
  private ImageBank imgSprites;
  private ImageBank imgMiniGame;
  private MiniGame miniGame;
  private int ballX;
  private int ballY;
  private int ballDx;
  private int ballDy;
  private boolean ballLaunched;
  private static int miniScore;
  private static int miniLives;
  private static int miniLevel;
  private static int miniTimer;
  private static final int[][] LINES = { { 0, 1 }, { 2, 3, 4, 5, 6, 7 } };
  private static final int[][] NEXT_LINES = { { 12, 13 }, { 8, 9, 10 }, { 11 }, { 11 } };
  private int paddleX;
  private int paddleY;
  private int ballState;
  private int ballSpeed;
  private static int brickCount = 10;
  /**
   * Replaced as a whole by initStage for stages 0 and 1.
   */
  private static int[] bonusTable = { 38, 29, 29, 21, 16, 13 };
  private int viewX;
  private int viewY;
  private int scrollSpeed;
  private int spawnTimer;
  private int spawnCount;
  private int stageOffset;
  private int scrollPos2;
  private int laneA;
  private int laneB;
  private int laneC;
  private int hitFlag;
  private boolean flagA;
  private int comboCount;
  private static int heroCount = 0;
  private static int lineTop = 114;
  private static int lineBottom = 98;
  private static int laneCount = 10;
  /**
   * Copied from lineBottom when the class initialises, so it starts at 98; initStage later copies
   * it again.
   */
  private static int currentLine = GameScene.lineBottom;
  private static int speedLevel = 4;
  private static int hitCount = 0;
  private static int missCount = 0;
  private static int bestHits = 0;
  private static int startY = -92;
  private static int endY = 366;
  private int nextEvent;
  private int[][] spawnGrid;
  private int minDist;
  private int minIndex;
  private int dropCount;
  private boolean flagB;
  public static boolean paused = false;
  private int[][] effectGrid;
  private int spinAngle;
  private int tickCount;
  private static int laneLimit = 4;
  private int[] particleX;
  private int[] particleY;
  private int[] particleW;
  private int[] particleH;
  private int[] particleColor;
  private int[] particleAngle;
  /**
   * Particle settings read by randomizeParticle and drawParticles: [0],[1] width range, [2],[3]
   * height range, [4],[5] per-frame x and y step, and [6],[7] the two colours. The first colour is
   * picked when a roll from 1 to 10 is below 6.
   */
  private static int[] colorConfig = { 1, 1, 20, 120, 0, 32, 11184810, 8947848 };

  /**
   * Sets the field defaults and gives both painters the same colours, separator, alignment and
   * spacing. infoPainter only renders dialog pages. descPainter is reused for the shop, skills,
   * items, mission, story and map-intro texts, so every user rewraps it before drawing.
   */
  public GameScene(GameScreen host)
  {
    int[] frameSteps = { 6, 4, 2, 4, 3, 4, 4 };
    this.lastSel = -1;
    this.lastSel2 = -1;
    this.shopOpen = true;
    this.lastSkill = -1;
    this.itemIndex = -1;
    this.lastItem = -1;
    this.ballX = 90;
    this.ballY = 158;
    this.ballLaunched = false;
    this.ballState = 0;
    this.viewX = 86;
    this.viewY = 68;
    this.scrollSpeed = 1;
    this.spawnTimer = 0;
    this.spawnCount = 0;
    this.stageOffset = 0;
    this.scrollPos2 = 104;
    this.flagA = false;
    this.comboCount = 0;
    this.nextEvent = 0;
    this.minDist = Integer.MAX_VALUE;
    this.minIndex = 0;
    this.dropCount = 0;
    this.flagB = false;
    this.spinAngle = -1;
    this.particleAngle = new int[1];
    this.host = host;
    this.descPainter = new Painter();
    this.descPainter.setColors(2228338, 16711680);
    this.descPainter.setSeparator('|');
    this.descPainter.setAlign(0);
    this.descPainter.setSpacing(1);
    this.infoPainter = new Painter();
    this.infoPainter.setColors(2228338, 16711680);
    this.infoPainter.setSeparator('|');
    this.infoPainter.setAlign(0);
    this.infoPainter.setSpacing(1);
  }

  /**
   * Tears down any previous world through reset before a fresh World is built and started. Loading
   * a save relies on this to discard the old party and items.
   */
  public final void start()
  {
    reset();
    this.world = new World(this);
    this.world.start();
  }

  /**
   * Resets the map view, releases the shared images and resets Data. It sets GameState.vars[7],
   * the value that picks scripts on map entry, back to 0 and clears every overlay flag. Any
   * existing world is disposed and set to null, so render will build a new one if start is not
   * called.
   */
  private void reset()
  {
    MapView.reset();
    if (Assets.images != null)
      Assets.images.release();
    Data.reset();
    GameState.vars[7] = 0;
    this.showHud = false;
    this.hudOffset = 0;
    this.showFlash = false;
    this.flashFrame = 0;
    this.showBanner = false;
    this.bannerFrame = 0;
    this.showTitleImages = false;
    this.showMessage = false;
    this.introDone = false;
    this.fadeIn = false;
    this.fadeLevel = 0;
    this.busy = false;
    this.suspended = false;
    this.fadeOutLevel = 0;
    this.mapIntro = false;
    this.levelIntro = false;
    this.phase8 = 0;
    this.phaseFrame = 0;
    if (this.world != null)
    {
      this.world.dispose();
      this.world = null;
    }
  }

  public final void playBgm()
  {
    // Starts the looped field music, the same track used for states 2 and 6.
    GameScreen.playLoop("bgkeya");
  }

  /**
   * Runs on each entry to state 7. It puts the menu on the stats tab for hero 0 with no pending
   * points. The panel size starts at 0 and shopOpen is true, so drawMenu replays its opening
   * animation.
   */
  public final void init() {
    this.heroIndex = 0;
    this.allocPoints = new int[4];
    this.pointsLeft = this.world.heroes[this.heroIndex].freePoints;
    this.textLoaded = false;
    this.shopOpen = true;
    this.panelWidth = 0;
    this.panelHeight = 0;
    this.subMenu = 0;
    this.itemIndex = -1;
    this.confirmMode = false;
    this.skillMode = false;
    this.allocMode = false;
  }

  /**
   * Clears the key a waiting script listens for.
   */
  public final void resetInput() {
    this.keyPending = false;
    this.pendingKey = Display.NO_KEY;
  }

  /**
   * Only records the request. render applies it at the start of its next call, so code after this
   * call in the same frame still runs under the old state.
   */
  public final void queueState(int a) {
    this.transitioning = true;
    this.nextState = a;
  }

  /**
   * Dispatches the key in Display.keyCode for this frame. An open dialog panel takes every key and
   * returns early. Otherwise the current state decides: free roaming, the direction guide and
   * battle each have a case, and the menu ignores keys here because drawMenu reads them itself.
   */
  public final void handleKey() {
    if (this.panelOpen) {
      switch (Display.keyCode)
      {
      // -7 shares this case, but the inner test lets only 48 close the panel; -7 reaches the break
      // and the method returns with no effect.
      case -7:
      case 48:
        if (Display.keyCode != -7) {
          // Closing a panel while a script runs resumes that script through host.resetFun.
          if (this.host.funActive) {
            this.host.resetFun();
          }
          this.panelOpen = false;
          this.targetIdx = null;
          this.targetDir = null;
          return;
        }
        break;
      case -5:
      case 53:
        // Paging example: a page of 5 wrapped lines scrolls at the first confirm (5 to 3) and at
        // the second (3 to 1). The third confirm then moves on to the next page.
        if (this.scrollOffset > 2)
        {
          this.scrollOffset -= 2;
          this.textScroll -= Display.fontHeight << 1;
          return;
        }
        // Moving to the next page increments textId, so drawText reparses the new text on its next
        // draw and rebuilds the actor list.
        this.targetIdx = null;
        this.pageNo += 1;
        if (this.pageNo >= this.pageCount)
        {
          if (this.host.funActive) {
            this.host.resetFun();
          }
          this.panelOpen = false;
          return;
        }
        this.textId += 1;
        break;
      default:
        break;
      }
      return;
    }
    switch (this.state)
    {
    case 2:
      // While the world is locked every key in this state is ignored.
      if (!this.world.locked) {
        if (MessageBox.isVisible()) {
          if (MessageBox.isCancelled()) {
            MessageBox.clearResult();
          }
          // The MessageBox stage says which dialog was confirmed: 100 queues the overnight rest,
          // 200 handles the two-way slot choice, and 500 grants a harvest.
          if (MessageBox.isConfirmed()) {
            MessageBox.clearResult();
            // During a script the confirmed option goes into GameState.vars[2] for the script to
            // read, and the script is resumed instead of handling the stage.
            if (this.host.funActive) {
              GameState.vars[2] = MessageBox.getSelected();
              this.host.resetFun();
              break;
            }
            if (MessageBox.stage == 100) {
              queueState(8);
              break;
            }
            if (MessageBox.stage == 200) {
              // Option 0 uses item 4 and option 1 uses item 5. It needs a count above 0 from
              // slotCount, then calls addToSlot with 1 and marks the slot at tempSlot with that
              // item and state 2. Option 2 does nothing.
              if (MessageBox.getSelected() != 2) {
                if (this.world.slotCount(MessageBox.getSelected() == 0 ? 4 : 5) <= 0) {
                  MessageBox.showMessage("种子不足！", -1);
                  break;
                }
                this.world.addToSlot(MessageBox.getSelected() == 0 ? 4 : 5, 1);
                Slot s = this.world.slots[this.world.tempSlot];
                s.itemId = MessageBox.getSelected() == 0 ? 4 : 5;
                s.state = 2;
                break;
              }
            } else if (MessageBox.stage == 500) {
              // world.amount is passed to items 6 and 7 and to the current item, and it is also
              // added to the score. It is read again for the message, so it must not change in
              // between.
              this.world.addToSlot(6, this.world.amount);
              this.world.addToSlot(7, this.world.amount);
              this.world.addItem(this.world.currentItem().id, this.world.amount);
              MessageBox.showMessage(new StringBuffer().append("获得").append(this.world.amount).append("个").append(this.world.currentItem().name).toString(), -1);
              this.world.score += this.world.amount;
              break;
            }
          }
        }
        else if (this.host.funActive) {
          // A script that waits for a key resumes only on the exact pendingKey. When it waits for
          // 53, -5 is accepted as well.
          if ((this.keyPending) && ((Display.keyCode == this.pendingKey) || ((this.pendingKey == 53) && (Display.keyCode == -5)))) {
            this.host.resetFun();
            this.keyPending = false;
            this.pendingKey = Display.NO_KEY;
            break;
          }
        }
        else if (this.world != null) {
          // -6 queues the menu and -5/53 calls world.advance. Held and released keys go to the
          // world every frame, even when no key code matched.
          switch (Display.keyCode)
          {
          case -6:
            queueState(7);
            break;
          case -5:
          case 53:
            this.world.advance();
            break;
          default:
            break;
          }
          this.world.handleHeld(Display.heldKey);
          this.world.handleReleased(Display.releasedKey);
        }
      }
      return;
    case 4:
      // In the guide the hero still moves from held keys, while each direction press is recorded
      // for drawCursorAnim.
      this.world.handleHeld(Display.heldKey);
      this.world.handleReleased(Display.releasedKey);
      switch (this.guideMode)
      {
      case 0:
        switch (Display.keyCode)
        {
        case -4:
        case 54:
          this.keyFlags[3] = true;
          break;
        case -3:
        case 52:
          this.keyFlags[2] = true;
          break;
        case -2:
        case 56:
          this.keyFlags[1] = true;
          break;
        case -1:
        case 50:
          this.keyFlags[0] = true;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      return;
    case 5:
      // The battle receives keys only while no message box is open, so confirming a box never also
      // acts in the fight.
      if (!MessageBox.isVisible()) {
        this.battle.pressKey(Display.keyCode);
      }
      break;
    case 7:
      return;
    default:
      break;
    }
  }

  /**
   * Runs the logic step for this frame. States 2 and 4 sync the world's variables and state 5
   * advances the battle. world.finish runs in every state except the menu (7) and map loading (0),
   * so those two pause it.
   */
  public final void tick()
  {
    if ((this.state != 2) && (this.state != 4)) {
      if (this.state == 5) {
        this.battle.tick();
      }
    } else if (this.world != null) {
      this.world.syncVars();
    }
    if ((this.state != 7) && (this.state != 0))
      this.world.finish();
  }

  /**
   * Draws the launch scene of state 1. It first runs the shake sequence and the slide-out, both
   * triggered from outside through shaking and sliding. It then scrolls the dot field and draws
   * the two sprites with viewY and paddleY offsets.
   */
  private void drawTransition(Graphics g)
  {
    if (this.shaking) {
      // Stage 0 speeds up each frame: paddleY goes 0, -1, -3, -6, ..., -36, -45 and clamps to -40
      // after 9 frames. That 9 becomes slideSpeed and sets a one-frame flash.
      if (this.shakeStage == 0) {
        this.bounceTime += 1;
        this.paddleY -= this.bounceTime;
        if (this.paddleY < -40) {
          this.paddleY = -40;
          this.flashPending = true;
          this.slideSpeed = this.bounceTime;
          this.bounceTime = 0;
          this.shakeStage = 1;
        }
      }
      else if (this.shakeStage == 1) {
        // Stage 1 slows down: with slideSpeed 9, viewY moves by 9, 8, ... 1, a total of 45, before
        // stage 2 starts.
        this.viewY -= this.slideSpeed;
        this.slideSpeed -= 1;
        if (this.slideSpeed <= 0) {
          this.slideSpeed = 0;
          this.shakeStage = 2;
        }
      }
      else if (this.shakeStage == 2) {
        // Stage 2 brings both offsets back by 2 per frame and clamps them at 0. From -40 and -45
        // this takes 23 frames, then the shake ends and any running script resumes.
        this.paddleY += 2;
        if (this.paddleY > 0)
          this.paddleY = 0;
        this.viewY += 2;
        if (this.viewY > 0)
          this.viewY = 0;
        if ((this.paddleY == 0) && (this.viewY == 0)) {
          this.shakeStage = 0;
          this.shaking = false;
          if (this.host.funActive)
            this.host.resetFun();
        }
      }
    }
    if (this.sliding) {
      // The slide-out speeds up by 3 each frame: viewY drops 3, 9, 18, 30, ... and ends once it is
      // past -208, the full screen height.
      this.slideSpeed += 3;
      this.viewY -= this.slideSpeed;
      if (this.viewY < -208) {
        this.sliding = false;
        if (this.host.funActive) {
          this.host.resetFun();
        }
      }
    }

    g.setColor(0);
    g.fillRect(0, 0, 208, 208);

    // The scroll counter stops while the static paused flag is set, but the dots below keep
    // falling.
    if (!paused) {
      this.scrollPos2 += this.scrollSpeed;
      if (this.scrollPos2 > 208) {
        this.scrollPos2 = 0;
      }
    }
    if (this.sliding) {
      drawParticles(g);
    }

    // effectGrid row 0 holds the colour index, row 1 x and row 2 y. Each dot falls by scrollSpeed
    // and is placed again at a random x above the screen once it passes the bottom.
    for (int i = 0; i < this.effectGrid[0].length; i++)
    {
      g.setColor(this.palette[this.effectGrid[0][i]]);
      g.fillRect(this.effectGrid[1][i], this.effectGrid[2][i], 2, 2);

      this.effectGrid[2][i] += this.scrollSpeed;

      if (this.effectGrid[2][i] > 208) {
        this.effectGrid[0][i] = Display.randomRange(0, 4);
        this.effectGrid[1][i] = Display.randomRange(0, 203);
        this.effectGrid[2][i] = Display.randomRange(-104, 0);
      }
    }

    // The upper sprite is hidden once the slide has lifted its bottom edge above y 30. Anchor 33
    // is HCENTER|BOTTOM.
    if (138 + this.viewY >= 30)
      g.drawImage(this.imgSprites.get(15), 104, 138 + this.viewY, 33);
    g.drawImage(this.imgSprites.get(16), this.paddleX, 178 + this.paddleY, 20);
    // The second copy sits 28 px to the right and is mirrored, so the pair is symmetric around the
    // middle.
    Display.drawImageMirror(this.imgSprites.get(16), this.paddleX + 28, 178 + this.paddleY, 20);

    // The flash set at the top of the shake is drawn for a single frame and then cleared.
    if (this.flashPending) {
      this.flashPending = false;
      g.drawImage(this.imgSprites.get(2), 104, 138, 3);
    }
  }

  /**
   * Draws one frame. A pending state change is applied first, the world is created if missing, and
   * then the current state's screen is drawn. The global fade, banner text, title images and
   * dialog panel are drawn last so they overlay any state. Several branches read Display.keyCode
   * here, so keys act in the same frame handleKey sees them.
   */
  public final void render(Graphics g)
  {
    if (this.nextState >= 0) {
      this.prevState = this.state;
      this.state = this.nextState;
      this.nextState = -1;

      if (!this.transitioning) {
        this.transitioning = true;
      }
      else {
        // Exit clean-up keyed on the state being left: state 1 frees its stage data, and leaving
        // the menu drops the pending points.
        switch (this.prevState) {
        case 1:
          releaseStage();
          break;
        case 7:
          this.allocPoints = null;
          // leaving the menu also clears the shared images
        case 11:
          Assets.images.release();
          break;
        default:
          break;
        }

        switch (this.state) {
        // Entry to the launch scene builds stage 1, sets scroll speed 5, zeroes every shake offset
        // and starts script 105.
        case 1:
          initStage(1);
          this.scrollSpeed = 5;
          this.paddleY = 0;
          this.viewY = 0;
          this.slideSpeed = 0;
          this.bounceTime = 0;
          this.flashPending = false;
          GameScreen.playLoop("smlgame2bg");
          this.host.startFun(105, true);
          break;
        case 2:
          GameScreen.playLoop("bgkeya");
          break;
        case 5:
          GameScreen.playLoop("fight");

          int count = World.playerCount;
          // Enemy level is the lead hero's level shifted by a random step around it, and never
          // below 1. For example, level 1 with a -1 roll gives 0, which is raised to 1.
          int level = this.world.heroes[0].level + Display.randomRange(-1, 1);
          if (level < 1) {
            level = 1;
          }
          int[] enemies = new int[3];
          for (int i = 0; i < enemies.length; i++) {
            enemies[i] = -1;
          }

          // With no fixed group, a leader above 0 supplies the enemy ids. It copies as many
          // entries as that list has, which must be at most 3.
          if (this.selected == -1) {
            if (this.world.leader > 0) {
              for (int i = 0; i < this.world.heroes[this.world.leader].enemyIds.length; i++)
                enemies[i] = this.world.heroes[this.world.leader].enemyIds[i];
            }
          }
          else {
            switch (this.selected) {
            case 0:
              count = 2;
              enemies[0] = 21;
              enemies[1] = 22;
              break;
            case 1:
              count = 2;
              enemies[0] = 21;
              enemies[1] = 22;
              break;
            case 2:
              count = 2;
              enemies[0] = 24;
              break;
            case 3:
              count = 3;
              enemies[0] = 21;
              enemies[1] = 23;
              enemies[2] = 22;
              // Group 3 rebuilds hero 2 at hero 0's level: each stat is its base plus level*3/4.
              // Level 8 gives power 24 and adds 6 to each stat. HP and SP are then refilled and
              // the party size is forced to 3.
              this.world.heroes[2].level = this.world.heroes[0].level;
              int power = this.world.heroes[2].level * 3;
              this.world.heroes[2].str = (Data.baseStr[2] + power / 4);
              this.world.heroes[2].intel = (Data.baseInt[2] + power / 4);
              this.world.heroes[2].vit = (Data.baseVit[2] + power / 4);
              this.world.heroes[2].spd = (Data.baseSpd[2] + power / 4);

              this.world.heroes[2].hp = this.world.heroes[2].maxHp();
              this.world.heroes[2].sp = this.world.heroes[2].maxSp();

              World.playerCount = 3;
              break;
            case 4:
              count = 3;
              enemies[0] = 26;
              break;
            default:
              break;
            }

            // Fixed groups use the scene's stage number as the enemy level instead of the rolled
            // one.
            level = this.stage;
          }
          // If no slot got an enemy, all three slots become enemy 18, so the battle never starts
          // empty.
          if ((enemies[0] == -1) && (enemies[1] == -1) && (enemies[2] == -1))
          {
            for (int i = 0; i < enemies.length; i++)
              enemies[i] = 18;
          }
          this.battle = new Battle(this.world, count, enemies, level);
          break;
        case 6:
          GameScreen.playLoop("illu2bg");
          break;
        case 7:
          // The key codes are cleared so the key that opened the menu is not handled again by
          // drawMenu later in this same render.
          GameScreen.coverMusic = false;
          Display.keyCode = Display.NO_KEY;
          Display.heldKey = Display.NO_KEY;
          init();
          break;
        case 10:
          initShop(1);
          this.shopOpen = true;
          break;
        case 11:
          GameScreen.playOnce("win");

          // The five victory sprites start at different heights (0, 4, 8, 8, 4) and speeds (-2,
          // -2, -2, 2, 2), so drawIntro bobs them out of step.
          this.introStep = 0;

          this.offsetsY = new int[5];
          this.offsetsSpeed = new int[5];

          this.offsetsY[0] = 0;
          this.offsetsY[1] = 4;
          this.offsetsY[2] = 8;
          this.offsetsY[3] = 8;
          this.offsetsY[4] = 4;

          this.offsetsSpeed[0] = -2;
          this.offsetsSpeed[1] = -2;
          this.offsetsSpeed[2] = -2;
          this.offsetsSpeed[3] = 2;
          this.offsetsSpeed[4] = 2;
          break;
        case 12:
          // The retry image slides in again from off the right edge.
          this.countdown = 0;
          break;
        default:
          break;
        }
      }
    }
    // After reset() has cleared the world, for example from the closing text screen, a new one is
    // built and script 52 started.
    if (this.world == null)
    {
      this.world = new World(this);
      this.world.start();
      this.host.startFun(52, true);
    }
    screens: switch (this.state) {
    case 0:
      drawBackground(g);
      // Phase 0 fades to black by 10 per frame, which takes 10 frames to reach 100. It then clears
      // the global fade so that only fadeAlpha darkens the screen.
      if (this.phase == 0) {
        this.fadeAlpha += 10;
        if (this.fadeAlpha >= 100) {
          this.fadeAlpha = 100;
          this.phase = 1;

          this.fadeIn = false;
          this.fadeLevel = 0;
        }
      }
      else if (this.phase == 1) {
        // drawIntro sets introDone when leaving the victory intro; the launch-scene resources are
        // freed here once the screen is black.
        if (this.introDone) {
          Sound.requested = true;
          this.busy = false;
          this.introDone = false;
          releaseStage();
        }

        // Map 16 at progress 40 shows a scrolling text intro first. mapIntro makes the text load
        // once, and the map load waits until levelIntro finishes.
        if ((this.world.mapTarget == 16) && (GameState.vars[7] == 40)) {
          if (!this.mapIntro) {
            this.mapIntro = true;
            try {
              Assets.open();

              // Dialog entry 4 is loaded, then the painter's getString(11) result replaces it as
              // the text to show.
              this.descPainter.setText(Assets.dialogText.getString(4));
              this.descPainter.setText(this.descPainter.getString(11));
              this.descPainter.setColor(16777215);
              this.descPainter.wrapTo(188, Display.fontHeight * 9, '\\');

              Assets.close();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            this.fadeCount = 0;
            this.fadeOutLevel = 0;
            this.levelIntro = true;
          }
        } else {
          // Any other map loads at once; phase 2 then reloads the world's contents for it.
          loadMap(this.world.mapTarget);
          this.phase = 2;
        }
      }
      else if (this.phase == 2) {
        this.world.reload();
        this.phase = 3;

        GameScreen.playLoop("bgkeya");
      }
      else if (this.phase == 3) {
        // Phase 3 fades back in, then hands over to free roaming. It starts a script when the new
        // map and the progress value vars[7] match one of the pairs below; other pairs start none.
        this.fadeAlpha -= 10;
        if (this.fadeAlpha <= 0) {
          this.fadeAlpha = 0;
          this.phase = 0;

          queueState(2);
          switch (this.world.mapId)
          {
          case 0:
            if (GameState.vars[7] == 131) {
              this.host.startFun(96, true);
              // This branch also forces the party size to 3 with the script.
              World.playerCount = 3;
            } else if (GameState.vars[7] == 133) {
              this.host.startFun(98, true);
            }
            break;
          case 2:
            if (GameState.vars[7] == 111) {
              this.host.startFun(82, true);
            } else if (GameState.vars[7] == 113) {
              this.host.startFun(84, true);
            }
            else if (GameState.vars[7] == 116) {
              this.host.startFun(87, true);
            }
            else if (GameState.vars[7] == 132) {
              this.host.startFun(97, true);
            }
            break;
          case 3:
            if (GameState.vars[7] == 0) {
              this.host.startFun(52, true);
            }
            if (GameState.vars[7] == 114) {
              this.host.startFun(85, true);
            } else if (GameState.vars[7] == 119) {
              this.host.startFun(90, true);
            } else if (GameState.vars[7] == 122) {
              this.host.startFun(93, true);
            }
            // Map 3 at some progress values shows a timed message box instead of a script.
            if ((GameState.vars[7] == 60) || (GameState.vars[7] == 92)) {
              MessageBox.showMessage("玩的好累啊，赶紧休息一下吧。", 25);
            }
            else if (GameState.vars[7] == 50)
              MessageBox.showMessage("移动到大雄家榻榻米上的地图切换点，即可进入可亚星。", 25);
            break;
          case 4:
            if (GameState.vars[7] <= 20) {
              this.host.startFun(53, true);
            }
            else if (GameState.vars[7] == 123) {
              this.host.startFun(94, true);
            }
            break;
          case 7:
            if (GameState.vars[7] <= 30) {
              this.host.startFun(56, true);
            }
            break;
          case 8:
            if (GameState.vars[7] == 41) {
              this.host.startFun(58, true);
            }
            break;
          case 9:
            if (GameState.vars[7] == 52) {
              this.host.startFun(67, true);
            }
            else if (GameState.vars[7] == 117) {
              this.host.startFun(88, true);
            }
            break;
          case 10:
            if (GameState.vars[7] == 42) {
              this.host.startFun(59, true);
            }
            break;
          case 11:
            if (GameState.vars[7] == 110) {
              this.host.startFun(81, true);
            } else if (GameState.vars[7] == 112) {
              this.host.startFun(83, true);
            }
            break;
          case 14:
            if (GameState.vars[7] <= 20) {
              this.host.startFun(54, true);
            }
            break;
          case 15:
            if (GameState.vars[7] == 51) {
              this.host.startFun(66, true);
            }
            else if (GameState.vars[7] == 80) {
              this.host.startFun(75, true);
            }
            else if (GameState.vars[7] == 115) {
              this.host.startFun(86, true);
            }
            else if (GameState.vars[7] == 120) {
              this.host.startFun(91, true);
            }
            break;
          case 16:
            if (GameState.vars[7] == 40)
              this.host.startFun(57, true);
            break;
          case 17:
            if (GameState.vars[7] == 50) {
              this.host.startFun(65, true);
            }
            if (GameState.vars[7] == 53) {
              this.host.startFun(68, true);
            }
            else if (GameState.vars[7] == 91) {
              this.host.startFun(77, true);
            }
            else if (GameState.vars[7] == 101) {
              this.host.startFun(80, true);
            }
            else if (GameState.vars[7] == 118) {
              this.host.startFun(89, true);
            }
            else if (GameState.vars[7] == 121) {
              this.host.startFun(92, true);
            }
            else if (GameState.vars[7] == 130) {
              this.host.startFun(95, true);
            }
            break;
          case 19:
            if (GameState.vars[7] == 71) {
              this.host.startFun(71, true);
            }
            break;
          case 20:
            if (GameState.vars[7] == 74) {
              this.host.startFun(74, true);
            }
            break;
          default:
            break;
          }
        }
      }

      // The loading fade is drawn over the map and under the intro text, which stays readable on
      // the black screen.
      if (this.fadeAlpha > 0) {
        drawFade(0, 0, 208, 208, 0, this.fadeAlpha);
      }

      if (this.levelIntro) {
        g.drawImage(MapView.titleImages.get(0), 104, 20, 17);

        g.setClip(0, 70, 208, 138);
        // The text is clipped to y 70 and below and rises 2 px per frame, starting at the bottom
        // edge (208 - fadeOutLevel).
        this.descPainter.draw(10, 208 - this.fadeOutLevel, null);
        g.setClip(0, 0, 208, 208);

        this.fadeOutLevel += 2;
        // After 64 frames the text stops 128 px up, holds for 20 more frames, and then the map
        // loads.
        if (this.fadeOutLevel >= 128) {
          this.fadeOutLevel = 128;
          this.fadeCount += 1;
          if (this.fadeCount >= 20) {
            this.fadeCount = 0;
            this.levelIntro = false;
            loadMap(this.world.mapTarget);
            this.phase = 2;
          }
        }
      }
      break;
    case 1:
      drawTransition(g);
      break;
    case 2:
      drawBackground(g);

      // The corner prompt shows only when no script or message box is active. drawTick runs 0 to
      // 5, and drawTick/3 picks the 13-px frame at x 0 or 13 for three frames each.
      if ((!this.host.funActive) && (!MessageBox.isVisible())) {
        GameScreen.drawImageAligned(Assets.images.get(92), 1, 207, this.drawTick / 3 * 13, 0, 13, 8, 36);

        this.drawTick += 1;
        this.drawTick %= 6;
      }
      break;
    case 4:
      drawBackground(g);
      drawCursorAnim(g);
      break;
    case 5:
      this.battle.render(g);
      break;
    case 6:
      // Story pages: phase 0 fades to black, 1 scrolls the page, 2 loads the map or goes to state
      // 9, 3 reloads the world, and 4 fades in and starts the choice's script.
      if (this.phase6 == 0) {
        drawFade(0, 0, 208, 208, 0, this.fadeAlpha);
        this.fadeAlpha += 10;
        if (this.fadeAlpha >= 100) {
          this.fadeAlpha = 100;
          this.phase6 = 1;

          if (this.introDone)
            releaseStage();
        }
      }
      else if (this.phase6 == 1) {
        // The painter is rewrapped only when the page changes, not every frame.
        if (this.frameCur != this.frameLast) {
          this.frameLast = this.frameCur;

          this.descPainter.setText(Assets.storyText.getString(this.frameCur));
          this.descPainter.setColor(16777215);
          this.descPainter.wrapTo(202, Display.fontHeight * 99, '\\');

          this.scrollY2 = 0;
        }

        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        // Centring example: with a 12-px font and 5 lines, offsetY = (208-12-60)/2 = 68. Scrolling
        // stops at 128, which puts the text top at 208-12-128 = 68.
        int offsetY = (208 - Display.fontHeight - this.descPainter.lineCount * Display.fontHeight) / 2;

        // The clip leaves the bottom font row free for the soft-key labels.
        g.setClip(0, 0, 208, 208 - Display.fontHeight);
        this.descPainter.draw(3, 208 - Display.fontHeight - this.scrollY2, null);
        g.setClip(0, 0, 208, 208);

        this.scrollY2 += 3;
        if (this.scrollY2 >= 208 - Display.fontHeight - offsetY) {
          this.scrollY2 = (208 - Display.fontHeight - offsetY);

          GameScreen.drawLeftLabel("继续", 16776960);
          switch (Display.keyCode)
          {
          case -6:
          case -5:
          case 53:
            // Continue steps through frameCur up to frameMax - 1, as set by startStory. Past the
            // last page it goes to phase 2.
            if (this.frameCur >= this.frameMax - 1) {
              this.phase6 = 2;
            } else {
              this.frameCur += 1;
            }
            break;
          default:
            break;
          }
        }

        // Story 2 has no skip label and ignores -7, so every page must be read.
        if (this.choice != 2) {
          GameScreen.drawRightLabel("跳过", 16776960);
          switch (Display.keyCode)
          {
          case -7:
            this.phase6 = 2;
            break;
          default:
            break;
          }
        }
      }
      else if (this.phase6 == 2) {
        switch (this.choice)
        {
        // Choices 0 and 1 both load map 3. Choice 2 leaves the state switch through the label
        // without changing phase6, so the queued state 9 takes over.
        case 0:
          loadMap(3);
          break;
        case 1:
          loadMap(3);
          break;
        case 2:
          queueState(9);
          break screens;
        default:
          break;
        }

        this.phase6 = 3;
      }
      else if (this.phase6 == 3) {
        this.world.reload();
        this.phase6 = 4;
      }
      else if (this.phase6 == 4) {
        drawBackground(g);
        drawFade(0, 0, 208, 208, 0, this.fadeAlpha);
        this.fadeAlpha -= 10;
        if (this.fadeAlpha <= 0) {
          this.fadeAlpha = 0;
          this.phase6 = 0;

          queueState(2);

          GameScreen.playLoop("bgkeya");
          switch (this.choice)
          {
          case 0:
            this.host.startFun(55, true);
            break;
          case 1:
            this.host.startFun(61, true);
            break;
          default:
            break;
          }
        }
      }
      break;
    case 7:
      drawBackground(g);
      drawMenu(g);
      break;
    case 8:
      drawBackground(g);
      drawNight(g);
      break;
    case 9:
      g.setColor(0);
      g.fillRect(0, 0, 208, 208);
      g.setColor(16777215);
      g.drawString("未完待续...", 104, 104, 33);

      // Any of these keys asks the host for state 2 and resets the scene, which disposes the
      // world; the next render builds a new one if this scene draws again.
      switch (Display.keyCode)
      {
      case -7:
      case -6:
      case -5:
      case 53:
        GameScreen.requestState(2);
        reset();
        break;
      default:
        break;
      }
      break;
    case 10:
      drawBackground(g);
      drawShop(g);
      break;
    case 11:
      drawBackground(g);
      drawIntro(g);
      break;
    case 12:
      drawBackground(g);

      drawFade(0, 0, 208, 208, 0, 60);
      Image img = Assets.images.get(44);
      int width = img.getWidth();
      int y1 = 104 - img.getHeight();
      // The image slides from just off the right edge by 10 px per frame. It stops when countdown
      // reaches 104 + width/2, which puts its centre at x 104 (anchor 17 is HCENTER|TOP).
      g.drawImage(img, 208 + width / 2 - this.countdown, y1, 17);

      this.countdown += 10;
      if (this.countdown >= 104 + width / 2) {
        this.countdown = (104 + width / 2);
        GameScreen.drawLeftLabel("重新挑战", 16776960);
        switch (Display.keyCode)
        {
        case -6:
        case -5:
        case 53:
          // Retry restarts from story 0 through handleMenuAction.
          handleMenuAction(0);
          break;
        default:
          break;
        }
      }
      break;
    default:
      break;
    }

    // The global fade moves 10 per frame toward 100 or toward 0 depending on fadeIn. drawFade
    // skips level 0, so nothing is drawn once it has cleared.
    if (this.fadeIn) {
      this.fadeLevel += 10;
      if (this.fadeLevel > 100)
        this.fadeLevel = 100;
    }
    else {
      this.fadeLevel -= 10;
      if (this.fadeLevel < 0)
        this.fadeLevel = 0;
    }
    drawFade(0, 0, 208, 208, 0, this.fadeLevel);
    // The index must fall within Assets.banners. The text stays for messageDuration+1 frames; a
    // duration of 25 shows it for 26 frames.
    if ((this.showMessage) && (this.messageIndex >= 0) && (this.messageIndex <= Assets.banners.length - 1))
    {
      g.setColor(16777215);
      g.drawString(Assets.banners[this.messageIndex], 104, 104, 33);

      this.messageTick += 1;
      if (this.messageTick > this.messageDuration) {
        this.messageTick = 0;
        this.showMessage = false;
      }
    }

    if (this.showTitleImages) {
      // Both image banks load on first use and stay in Data; a failed load is printed and the bank
      // stays unassigned.
      if (Data.npcImages == null) { try {
          Data.npcImages = new ImageBank("npc", 24, 24);
          Data.npcImages.load();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (Data.minerImages == null) { try {
          Data.minerImages = new ImageBank("miner", 32, 32);
          Data.minerImages.load();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      g.drawImage(Data.minerImages.get(26), 79, 79, 33);

      g.drawImage(Data.minerImages.get(22), 79, 58, 33);

      g.drawImage(Data.minerImages.get(17), 129, 79, 33);

      g.drawImage(Data.npcImages.get(22), 104, 104, 17);
    }

    // The dialog panel is drawn last so it covers every state's screen.
    if (this.panelOpen)
      drawText(g);
  }

  /**
   * Draws the victory intro. Five sprites scroll in from the right by 5 px per frame while random
   * sparks fly around them. Once they arrive, a continue key starts story 0 and sets introDone,
   * which the story fade uses to free the launch-scene resources.
   */
  private void drawIntro(Graphics g)
  {
    drawFade(0, 0, 208, 208, 0, 60);

    for (int i = 0; i < 5; i++) {
      // Sprite i is the 27-px-wide frame i of image 93, placed 38 px apart. At the final step 41
      // the first lands at x 3 and the last at x 155.
      Display.drawRegion(Assets.images.get(93), 208 - this.introStep * 5 + i * 38, 74 + this.offsetsY[i], 27 * i, 0, 27, 28);

      this.offsetsY[i] += this.offsetsSpeed[i];
      // Each bob reverses on reaching 10 above or below its base line.
      if ((this.offsetsY[i] <= -10) || (this.offsetsY[i] >= 10))
        this.offsetsSpeed[i] = (-this.offsetsSpeed[i]);
    }
    for (int i = 0; i < 15; i++) {
      int sparkX = Display.randomRange(208 - this.introStep * 5 + 15, 208 - this.introStep * 5 + 15 + 152);
      int sparkY = Display.randomRange(59, 89);
      int sprIdx = Display.randomRange(0, 2);
      Image spr = Assets.images.get(89);
      // Spark size 0, 1 and 2 picks an 11-, 7- or 3-px square cut from image 89, each offset so
      // the three line up.
      int sprX = sprIdx == 0 ? 0 : sprIdx == 1 ? 11 : 18;
      int sprY = sprIdx == 0 ? 0 : sprIdx == 1 ? 2 : 4;
      int sprW = sprIdx == 0 ? 11 : sprIdx == 1 ? 7 : 3;
      int sprH = sprIdx == 0 ? 11 : sprIdx == 1 ? 7 : 3;
      GameScreen.drawImageAligned(spr, sparkX, sparkY, sprX, sprY, sprW, sprH, 17);
    }

    this.introStep += 1;
    if (this.introStep >= 41) {
      this.introStep = 41;

      GameScreen.drawLeftLabel("继续", 16776960);
      switch (Display.keyCode)
      {
      case -6:
      case -5:
      case 53:
        this.busy = false;
        startStory(0);
        this.introDone = true;
        break;
      default:
        break;
      }
    }
  }

  /**
   * The fade always restarts from 0, so turning it off clears the screen at once rather than
   * fading out.
   */
  public final void setFadeIn(boolean fadeIn)
  {
    this.fadeIn = fadeIn;
    this.fadeLevel = 0;
  }

  /**
   * Zero or negative levels draw nothing. Callers pass levels from 0 to 100 and a 24-bit colour to
   * Draw.fillAlpha.
   */
  public static void drawFade(int x, int y, int w, int h, int color, int delta)
  {
    if (delta <= 0)
      return;
    Draw.fillAlpha(x, y, w, h, color, delta);
  }

  /**
   * index selects an Assets.banners entry and duration counts frames; render drops out-of-range
   * indexes silently.
   */
  public final void showMessage(int index, int duration)
  {
    this.showMessage = true;

    this.messageTick = 0;

    this.messageIndex = index;
    this.messageDuration = duration;
  }

  /**
   * Draws the map under every field-based state, then its overlays. The map name bar appears
   * outside state 0. On map 7 a tinted band grows from the bottom by 5 px per frame while no panel
   * is open.
   */
  private void drawBackground(Graphics g)
  {
    if (this.world == null) {
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
    this.world.draw(g);
    if (this.world.mapId == 7) {
      if (this.showHud) {
        drawFade(0, 208 - this.hudOffset, 208, this.hudOffset, 2341375, 60);
        if (!this.panelOpen)
          this.hudOffset += 5;
      }
    }
    if (this.state != 0) {
      drawFade(0, 0, 208, Display.fontHeight + 2, 0, 50);
      GameScreen.drawOutlinedText(g, Assets.mapNames[this.world.mapId], 104, 0, 17, 16776192, 727371);
    }

    if (this.showFlash) {
      // The white flash is a square growing from the centre to full screen in 15 frames
      // (frame*208/15); it then stays at full size until showFlash is cleared.
      int w = this.flashFrame * 208 / 15;
      int h = this.flashFrame * 208 / 15;
      drawFade(104 - w / 2, 104 - h / 2, w, h, 16777215, 70);
      this.flashFrame += 1;
      if (this.flashFrame >= 15) {
        this.flashFrame = 15;
      }
    }

    if (this.showBanner) {
      // The banner plays frames 549 to 562 and then holds the last one.
      Data.bannerSprite.setFrame(549 + this.bannerFrame);
      Data.bannerSprite.draw(104 - Data.bannerSprite.width(), 104 - Data.bannerSprite.height(), 20, 0);
      this.bannerFrame += 1;
      if (this.bannerFrame > 13)
        this.bannerFrame = 13;
    }
    // showInfo lets the menu draw over the field without entering state 7.
    if (this.showInfo)
      drawMenu(g);
  }

  public final void setFadeOut(boolean show)
  {
    // Turns the bottom band on or off for map 7 and restarts its growth from 0.
    this.showHud = show;
    this.hudOffset = 0;
  }

  /**
   * Sets where the current hero will appear and queues state 0, whose phases load mapId. From
   * progress 111 upward the request is sent to state 9 instead, and nothing is loaded.
   */
  public final void enterLevel(int mapId, int x, int y, byte d)
  {
    if (GameState.vars[7] >= 111) {
      queueState(9);
      return;
    }

    this.phase = 0;
    this.fadeAlpha = 0;
    this.world.mapTarget = mapId;

    this.world.heroes[this.world.currentIndex()].startX = x;
    this.world.heroes[this.world.currentIndex()].startY = y;
    this.world.heroes[this.world.currentIndex()].startDir = d;
    this.world.heroes[this.world.currentIndex()].moving = false;

    queueState(0);
  }

  /**
   * Places the current hero at its stored start and points the camera at it. The camera is clamped
   * to the map edges, and maps smaller than the 208-px screen are centred.
   */
  private void loadMap(int mapId) {
    this.world.mapId = mapId;

    this.world.heroes[this.world.currentIndex()].reset((byte)0);
    this.world.heroes[this.world.currentIndex()].mapX = this.world.heroes[this.world.currentIndex()].startX;
    this.world.heroes[this.world.currentIndex()].mapY = this.world.heroes[this.world.currentIndex()].startY;
    this.world.heroes[this.world.currentIndex()].face(this.world.heroes[this.world.currentIndex()].startDir);
    this.world.refreshHeroes();

    MapView.screenX = (this.world.heroes[this.world.currentIndex()].mapX - 104);
    MapView.screenY = (this.world.heroes[this.world.currentIndex()].mapY - 104);
    // Clamp example: a 320-px-wide map with the hero at x 300 gives 196, which is cut to 320-208 =
    // 112.
    if (MapView.screenX > this.world.map.width() - 208) {
      MapView.screenX = (this.world.map.width() - 208);
    }
    if (MapView.screenX < 0) {
      MapView.screenX = 0;
    }

    if (MapView.screenY > this.world.map.height() - 208) {
      MapView.screenY = (this.world.map.height() - 208);
    }
    if (MapView.screenY < 0) {
      MapView.screenY = 0;
    }

    // center maps smaller than the screen
    if (this.world.map.width() < 208)
    {
      // A 160-px-wide map first clamps to 0 and then shifts by -(208-160)/2 = -24, centring it.
      MapView.screenX -= (208 - this.world.map.width()) / 2;
    }

    if (this.world.map.height() < 208)
    {
      MapView.screenY -= (208 - this.world.map.height()) / 2;
    }

    // The map view is refreshed only while Sound.requested is set, which state 0 sets after the
    // intro.
    if (Sound.requested)
      this.world.map.view.refresh();
  }

  /**
   * Queues the story state with a page range: story 0 shows pages 0 to 5, story 1 pages 6 and 7,
   * and story 2 pages 8 to 10. frameMax is one past the last page.
   */
  public final void startStory(int index)
  {
    this.phase6 = 0;
    this.fadeAlpha = 0;
    this.scrollY2 = 0;
    this.frameLast = -1;
    this.choice = index;
    queueState(6);
    switch (index) {
    case 0:
      this.frameCur = 0;
      this.frameMax = 6;
      return;
    case 1:
      this.frameCur = 6;
      this.frameMax = 8;
      return;
    case 2:
      this.frameCur = 8;
      this.frameMax = 11;
      break;
    default:
      break;
    }
  }

  /**
   * Draws the overnight rest in three phases: fade to black, 25 frames of text, then fade back. It
   * then queues free roaming and starts a script for progress 70 or 100.
   */
  private void drawNight(Graphics g)
  {
    drawFade(0, 0, 208, 208, 0, this.fadeAlpha);

    if (this.phase8 == 0) {
      this.fadeAlpha += 10;
      if (this.fadeAlpha >= 100) {
        this.fadeAlpha = 100;
        this.phase8 = 1;
      }
    } else if (this.phase8 == 1) {
      switch (this.phaseFrame)
      {
      case 0:
        // Frame 0 refills HP and SP for all three heroes, whatever the party size, and may start a
        // script for progress 60 or 92.
        for (int i = 0; i < 3; i++) {
          this.world.heroes[i].hp = this.world.heroes[i].maxHp();
          this.world.heroes[i].sp = this.world.heroes[i].maxSp();
        }

        if (GameState.vars[7] == 60) {
          this.host.startFun(69, true);
        } else if (GameState.vars[7] == 92)
          this.host.startFun(78, true);
        break;
      case 3:
        // The home map loads on frame 3 and its contents on frame 4, while the screen is black.
        loadMap(3);
        break;
      case 4:
        this.world.reload();
        break;
      default:
        break;
      }
      g.setColor(16777215);
      // The first message shows for frames 0 to 13 and the second for frames 14 to 24.
      if (this.phaseFrame <= 13)
        g.drawString("一夜过去了...", 104, 104, 33);
      else {
        g.drawString("HP、SP全恢复", 104, 104, 33);
      }
      this.phaseFrame += 1;
      if (this.phaseFrame >= 25)
        this.phase8 = 2;
    }
    else if (this.phase8 == 2) {
      this.fadeAlpha -= 10;
      if (this.fadeAlpha <= 0) {
        this.fadeAlpha = 0;
        this.phase8 = 0;
        this.phaseFrame = 0;

        queueState(2);
        if (GameState.vars[7] == 70) {
          this.host.startFun(70, true);
        }
        else if (GameState.vars[7] == 100)
          this.host.startFun(79, true);
      }
    }
  }

  /**
   * Draws the guide prompts around the hero's screen position for each direction not yet pressed.
   * bobFrame cycles 0 to 3, and its half moves each prompt by 0 or 1 px.
   */
  private void drawCursorAnim(Graphics g)
  {
    int x = this.world.heroes[this.world.currentIndex()].mapX - this.world.map.offsetX();
    int y = this.world.heroes[this.world.currentIndex()].mapY - this.world.map.offsetY();

    switch (this.guideMode) {
    case 0:
      int finished = 0;
      Image imgCircle = Assets.images.get(0);
      Image imgAlpha = Assets.images.get(3);
      for (int i = 0; i < this.keyFlags.length; i++)
        if (this.keyFlags[i]) {
          finished++;
        } else {
          switch (i) {
          case 0:
            g.drawImage(imgCircle, x, y - 36 - this.bobFrame / 2, 33);
            GameScreen.drawImageAligned(imgAlpha, x, y - 36 - this.bobFrame / 2, 0, 0, 7, 9, 33);
            break;
          case 1:
            Display.drawImageAt(imgCircle, x, y + this.bobFrame / 2, 17, 3);
            GameScreen.drawImageAligned(imgAlpha, x, y + this.bobFrame / 2, 21, 0, 7, 9, 17);
            break;
          case 2:
            Display.drawImageAt(imgCircle, x - 37 - this.bobFrame / 2, y - 27, 6, 6);
            GameScreen.drawImageAligned(imgAlpha, x - 37 - this.bobFrame / 2 + 11, y - 27 + 9, 7, 0, 7, 9, 6);
            break;
          case 3:
            Display.drawImageAt(imgCircle, x + 18 + this.bobFrame / 2, y - 27, 6, 5);
            GameScreen.drawImageAligned(imgAlpha, x + 18 + this.bobFrame / 2 + 1, y - 27 + 9, 14, 0, 7, 9, 6);
            break;
          default:
            break;
          }
        }

      this.bobFrame += 1;
      this.bobFrame %= 4;

      // Once all four flags are set, free roaming returns and the hero is stopped. heldKey is
      // cleared so a held direction does not keep walking, and the waiting script resumes.
      if (finished > this.keyFlags.length - 1) {
        queueState(2);
        this.world.heroes[this.world.currentIndex()].stopMoving();
        Display.heldKey = Display.NO_KEY;
        if (this.host.funActive)
          this.host.resetFun();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Copies the current hero's map position, action and direction into GameState.vars 3 to 6;
   * nothing is copied if the hero slot is empty.
   */
  public final void savePosition()
  {
    if (this.world.heroes[this.world.currentIndex()] == null) {
      return;
    }
    GameState.vars[3] = this.world.heroes[this.world.currentIndex()].mapX;
    GameState.vars[4] = this.world.heroes[this.world.currentIndex()].mapY;
    GameState.vars[5] = this.world.heroes[this.world.currentIndex()].action;
    GameState.vars[6] = this.world.heroes[this.world.currentIndex()].dir;
  }

  /**
   * Draws the heroes named in the dialog header, each facing its listed direction, offset by the
   * map scroll. It does nothing when drawText found no actor list.
   */
  public final void drawDialogActors(Graphics g)
  {
    if (this.targetIdx == null) {
      return;
    }
    for (int i = 0; i < this.targetIdx.length; i++) {
      if (this.world.heroes[this.targetIdx[i]] != null) {
        this.world.heroes[this.targetIdx[i]].draw(-this.world.map.offsetX(), -this.world.map.offsetY(), this.targetDir[i]);
      }
    }
  }

  /**
   * Draws the continue indicator. spinnerFrame/3 is 0 or 1, which picks the left or right half of
   * image 9 and also nudges both images down by that many pixels.
   */
  public static void drawSpinner(Graphics g, int x, int y, int anchor)
  {
    Image image = Assets.images.get(9);
    GameScreen.drawImageAligned(image, x, y + spinnerFrame / 3, spinnerFrame / 3 * image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 3);
    g.drawImage(Assets.images.get(43), x, y + spinnerFrame / 3, 3);
    spinnerFrame = (spinnerFrame + 1) % 6;
  }

  /**
   * Draws a framed panel from image 90: 13-px corners at x 0 and 13, a 24-px edge tile at x 26 and
   * a 5-px side tile at x 50. The right-hand pieces pass transform 2 to Draw.drawRegion.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h, int color)
  {
    Image image = Assets.images.get(90);
    g.setColor(color);
    g.fillRect(x + 5, y + 5, w - 10, h - 10);
    // Edge tiling example: w 208 leaves 182 px between the corners, which is 7 full 24-px tiles
    // plus a partial 14-px tile.
    int cols = (w - 26) / 24;
    int colRest = (w - 26) % 24;
    for (int i = 0; i < cols + (colRest != 0 ? 1 : 0); i++) {
      Display.drawRegion(image, x + 13 + i * 24, y, 26, 0, i == cols ? colRest : 24, 5);
      Display.drawRegion(image, x + 13 + i * 24, y + h - 5, 26, 5, i == cols ? colRest : 24, 5);
    }
    // Same for the sides: h 60 leaves 34 px, which is two 13-px tiles plus an 8-px partial one.
    int rows = (h - 26) / 13;
    int rowRest = (h - 26) % 13;
    for (int i = 0; i < rows + (rowRest != 0 ? 1 : 0); i++) {
      Display.drawRegion(image, x, y + 13 + i * 13, 50, 0, 5, i == rows ? rowRest : 13);
      Draw.drawRegion(image, x + w - 5, y + 13 + i * 13, 50, 0, 5, i == rows ? rowRest : 13, 2);
    }
    Display.drawRegion(image, x, y, 0, 0, 13, 13);
    Draw.drawRegion(image, x + w - 13, y, 0, 0, 13, 13, 2);
    Display.drawRegion(image, x, y + h - 13, 13, 0, 13, 13);
    Draw.drawRegion(image, x + w - 13, y + h - 13, 13, 0, 13, 13, 2);
  }

  /**
   * Parses the current dialog page when textId changes, then draws the panel with a two-line clip
   * window and the continue indicator. The parse also fills the actor arrays that drawDialogActors
   * uses.
   */
  private void drawText(Graphics g)
  {
    if (this.shownTextId != this.textId) {
      this.shownTextId = this.textId;
      this.textScroll = 0;
      String str = this.host.textTable.getString(this.textId);

      // an optional three-digit header terminated by '^' is skipped
      if (str.indexOf('^') > 0) {
        // substring(4) drops the three digits and the '^' itself.
        str = str.substring(4);
      }
      // optional actor list terminated by '&', three digits per actor
      int actorsEnd = str.indexOf('&');
      // Actor example: "012031&Hi" gives two actors, hero 1 facing 2 and hero 3 facing 1, and the
      // page text "Hi".
      if (actorsEnd > 0) {
        this.targetIdx = new int[actorsEnd / 3];
        this.targetDir = new int[actorsEnd / 3];
        for (int i = 0; i < actorsEnd / 3; i++) {
          this.targetIdx[i] = Integer.parseInt(str.substring(i * 3, i * 3 + 2));
          this.targetDir[i] = Integer.parseInt(str.substring(i * 3 + 2, i * 3 + 3));
        }
        str = str.substring(actorsEnd + 1);
      }
      else {
        this.targetIdx = null;
        this.targetDir = null;
      }

      this.infoPainter.setText(str);
      this.infoPainter.wrapTo(173, Display.fontHeight * 99, '\\');

      // handleKey uses this count to scroll two lines per confirm before moving to the next page.
      this.scrollOffset = this.infoPainter.lineCount;
    }

    int height = Layout.dialogHeight;
    drawPanel(g, 0, 208 - height, 208, height, 16777215);
    // Only two font rows are visible; textScroll moves the text under this fixed window.
    g.setClip(0, 208 - Layout.dialogHeight + 10, 208, Display.fontHeight << 1);
    this.infoPainter.draw(10, 208 - Layout.dialogHeight + 10 + this.textScroll, null, 0, 20);
    g.setClip(0, 0, 208, 208);

    drawSpinner(g, 192, 192, 53);
  }

  private static void drawRightKey(Graphics g)
  {
    GameScreen.drawRightKey(g, 179, 204, 40);
  }

  private static void drawLeftKey(Graphics g)
  {
    GameScreen.drawLeftKey(g, 29, 204, 36);
  }

  public static void drawHeroName(int x, int y, int style)
  {
    // The get call is made only to set images.current, which the next line draws from.
    Assets.images.get(25);
    // Style 0 takes the 27-px slice at x 0, style 1 the 45-px slice at x 27, and any other style
    // the 39-px slice at x 72.
    Display.drawRegion(Assets.images.current, x, y, style == 0 ? 0 : style == 1 ? 27 : 72, 0, style == 0 ? 27 : style == 1 ? 45 : 39, 15);
  }

  public static void drawStatLabel(int x, int y, int style)
  {
    Assets.images.get(24);
    // Style 0 takes the 12-px slice at x 0, style 1 the 9-px slice at x 12, and any other style
    // the 9-px slice at x 21.
    Display.drawRegion(Assets.images.current, x, y, style == 0 ? 0 : style == 1 ? 12 : 21, 0, style == 0 ? 12 : 9, 7);
  }

  /**
   * blinkFrame is shared by every call. The stats tab calls this twice per frame, so the half
   * shown (blinkFrame/8) flips every 4 frames.
   */
  private void drawBlink(int x0, int y0, int a, boolean bright)
  {
    Image image = Assets.images.get(bright ? 18 : 28);
    GameScreen.drawImageAligned(image, x0, y0, this.blinkFrame / 8 * image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), a);

    this.blinkFrame = ((this.blinkFrame + 1) % 16);
  }

  /**
   * Writes the game to save slot slot with Display.store(value, key, index). Single values use
   * index slot. Per-hero values use slot*3+i, items slot*12+i with -1 for an empty cell, vars
   * slot*10+i and farm slots slot*36+i. Key 193 set to 1 marks the slot as used. The layout stays
   * separate per slot only while vars has at most 10 entries and world.slots at most 36.
   */
  private void saveRecord(int slot)
  {
    Display.store(1, 193, slot);
    Display.store(World.easyMode ? 0 : 1, 145, slot);
    Display.store(World.playerCount, 241, slot);
    Display.store(this.world.mapId, 289, slot);
    Display.store(this.world.gold, 340, slot);
    Display.store(this.world.score, 530, slot);
    Display.store(this.world.currentIndex(), 9649, slot);
    Display.store(this.world.heroes[this.world.currentIndex()].mapX, 9698, slot);
    Display.store(this.world.heroes[this.world.currentIndex()].mapY, 9794, slot);
    Display.store(this.world.heroes[this.world.currentIndex()].dir, 9889, slot);
    Display.store(this.world.heroes[this.world.currentIndex()].flipped ? 1 : 0, 9937, slot);

    for (int i = 0; i < 3; i++) {
      Display.store(this.world.heroes[i].level, 9985, slot * 3 + i);
      Display.store(this.world.heroes[i].exp, 10130, slot * 3 + i);
      Display.store(this.world.heroes[i].hp, 10418, slot * 3 + i);
      Display.store(this.world.heroes[i].sp, 10706, slot * 3 + i);
      Display.store(this.world.heroes[i].str, 10994, slot * 3 + i);
      Display.store(this.world.heroes[i].intel, 11282, slot * 3 + i);
      Display.store(this.world.heroes[i].spd, 11570, slot * 3 + i);
      Display.store(this.world.heroes[i].vit, 11858, slot * 3 + i);
      Display.store(this.world.heroes[i].freePoints, 12146, slot * 3 + i);
    }
    for (int i = 0; i < 12; i++) {
      if (i < this.world.items.size()) {
        Display.store(((Item)this.world.items.elementAt(i)).id, 625, slot * 12 + i);
        Display.store(((Item)this.world.items.elementAt(i)).count, 1201, slot * 12 + i);

      } else {
        Display.store(-1, 625, slot * 12 + i);
        Display.store(-1, 1201, slot * 12 + i);
      }
    }

    for (int i = 0; i < GameState.vars.length; i++) {
      Display.store(GameState.vars[i], 1778, slot * 10 + i);
    }
    for (int i = 0; i < this.world.slots.length; i++) {
      Display.store(this.world.slots[i].state, 2737, slot * 36 + i);
      Display.store(this.world.slots[i].amount, 4466, slot * 36 + i);
      Display.store(this.world.slots[i].itemId, 7921, slot * 36 + i);
    }

    // The values are written out to storage here, after every store call.
    Display.saveRecords();

    MessageBox.showMessage("存档完毕！", -1);
  }

  /**
   * Lists the three save slots and handles saving or loading. It is shared by the menu's system
   * tab (state 7, panel moved down 17 px) and the host's state 9 screen. An empty slot shows image
   * 94, and a used one shows row i of image 96.
   */
  public final void drawRecordMenu(Graphics g)
  {
    if (GameScreen.currentState == 9) {
      GameScreen.drawPanel(g, 0, 16, 0, 176, 208);
      GameScreen.drawPanel(g, 1, 22, 7, 164, 183);
    }
    GameScreen.drawPanel(g, 2, 28, 13 + (this.state == 7 ? 17 : 0), 152, 171 - (this.state == 7 ? 17 : 0));
    Image image = Assets.images.get(96);
    int width = image.getWidth();
    int height = image.getHeight();
    int gap = (171 - height - 20) / 4;
    int top = gap + 23;
    for (int i = 0; i < 3; i++) {
      g.drawImage(Assets.images.get(i == this.saveSlot ? 35 : 34), 104, top - 9 + i * (gap + height / 3), 17);
      if (Display.load(193, i) == 0) {
        g.drawImage(Assets.images.get(94), 104, top + i * (gap + height / 3), 17);
      } else {
        Display.drawRegion(Assets.images.getTinted(96, (byte) (i == this.saveSlot ? 5 : -1)), 104 - width / 2,
            top + i * (gap + height / 3), 0, i * height / 3, width, height / 3);
      }
    }
    if (MessageBox.isVisible()) {
      // A confirmed box means either overwrite (save mode) or load. Loading calls start() to
      // rebuild the world, then reads values back in the order saveRecord wrote them.
      if (MessageBox.isConfirmed()) {
        MessageBox.clearResult();
        if (this.saveMode) {
          saveRecord(this.saveSlot);
          return;
        }
        int slot = this.saveSlot;
        start();
        // The mode was stored as 0 for easy.
        World.easyMode = Display.load(145, slot) == 0;
        World.playerCount = Display.load(241, slot);
        this.world.mapId = Display.load(289, slot);
        this.world.mapTarget = this.world.mapId;
        this.world.gold = Display.load(340, slot);
        this.world.score = Display.load(530, slot);
        this.world.selectHero(Display.load(9649, slot));
        this.world.heroes[this.world.currentIndex()].mapX = Display.load(9698, slot);
        this.world.heroes[this.world.currentIndex()].mapY = Display.load(9794, slot);
        this.world.heroes[this.world.currentIndex()].dir = (byte) Display.load(9889, slot);
        // The start position is copied from the loaded position because loadMap places the hero
        // from startX, startY and startDir.
        this.world.heroes[this.world.currentIndex()].startX = this.world.heroes[this.world.currentIndex()].mapX;
        this.world.heroes[this.world.currentIndex()].startY = this.world.heroes[this.world.currentIndex()].mapY;
        this.world.heroes[this.world.currentIndex()].startDir = this.world.heroes[this.world.currentIndex()].dir;
        this.world.heroes[this.world.currentIndex()].flipped = Display.load(9937, slot) == 1;
        for (int i = 0; i < 3; i++) {
          this.world.heroes[i].level = Display.load(9985, slot * 3 + i);
          this.world.heroes[i].exp = Display.load(10130, slot * 3 + i);
          this.world.heroes[i].hp = Display.load(10418, slot * 3 + i);
          this.world.heroes[i].sp = Display.load(10706, slot * 3 + i);
          this.world.heroes[i].str = Display.load(10994, slot * 3 + i);
          this.world.heroes[i].intel = Display.load(11282, slot * 3 + i);
          this.world.heroes[i].spd = Display.load(11570, slot * 3 + i);
          this.world.heroes[i].vit = Display.load(11858, slot * 3 + i);
          this.world.heroes[i].freePoints = Display.load(12146, slot * 3 + i);
        }
        this.world.items.removeAllElements();
        for (int i = 0; i < 12; i++) {
          byte id = (byte) Display.load(625, slot * 12 + i);
          if (id != -1) {
            this.world.items.addElement(new Item(id));
            ((Item) this.world.items.elementAt(i)).count = (byte) Display.load(1201, slot * 12 + i);
          }
        }
        for (int i = 0; i < GameState.vars.length; i++) {
          GameState.vars[i] = Display.load(1778, slot * 10 + i);
        }
        for (int i = 0; i < this.world.slots.length; i++) {
          this.world.slots[i].state = Display.load(2737, slot * 36 + i);
          this.world.slots[i].amount = Display.load(4466, slot * 36 + i);
          this.world.slots[i].itemId = Display.load(7921, slot * 36 + i);
        }
        // The host switches screen, and this scene queues state 0 so the loaded map goes through
        // the normal load and fade phases.
        GameScreen.requestState(6);
        queueState(0);
        return;
      }
    } else {
      switch (Display.keyCode) {
      case -6:
      case -5:
      case 53:
        // Saving to an empty slot writes at once; a used slot asks before overwriting. Loading
        // from an empty slot only shows a message.
        if (this.saveMode) {
          if (Display.load(193, this.saveSlot) == 0) {
            saveRecord(this.saveSlot);
            return;
          }
          MessageBox.showConfirm("覆盖原有存档吗？", "是", "否");
          return;
        }
        if (Display.load(193, this.saveSlot) == 0) {
          MessageBox.showMessage("无存档！", -1);
          return;
        }
        MessageBox.showConfirm("读取当前存档吗？", "是", "否");
        return;
      case -2:
      case 56:
        // The slot cursor wraps within 0 to 2 in both directions.
        this.saveSlot++;
        if (this.saveSlot > 2) {
          this.saveSlot = 0;
        }
        break;
      case -1:
      case 50:
        this.saveSlot--;
        if (this.saveSlot < 0) {
          this.saveSlot = 2;
          return;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Fills the stock from the basic or the advanced id list. Any other level leaves the previous
   * stock. The panel starts closed at size 0; state 10's entry then sets shopOpen so it animates
   * open.
   */
  public final void initShop(int shopLevel)
  {
    this.shopOpen = false;
    this.panelWidth = 0;
    this.panelHeight = 0;
    this.lastSel = 0;
    this.lastSel2 = -1;
    switch (shopLevel) {
    case 0:
      this.shopItems = new Item[Item.basicIds.length];
      for (int i = 0; i < this.shopItems.length; i++)
        this.shopItems[i] = new Item(Item.basicIds[i]);
      break;
    case 1:
      this.shopItems = new Item[Item.advancedIds.length];
      for (int i = 0; i < this.shopItems.length; i++) {
        this.shopItems[i] = new Item(Item.advancedIds[i]);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the shop and handles its keys. The frame opens or closes by 40x50 px per frame, and the
   * grid, description, gold and key handling appear only once it is fully open. Buying goes
   * through a number box with stage 99.
   */
  public final void drawShop(Graphics g)
  {
    boolean opened = false;
    if (this.shopOpen) {
      this.panelWidth += 40;
      this.panelHeight += 50;
      if (this.panelWidth > 200) {
        this.panelWidth = 200;
      }
      // Heights go 50, 100, ..., 300 and clamp to 251 on the sixth frame, so the contents first
      // appear on that frame.
      if (this.panelHeight > 251) {
        this.panelHeight = 251;
        opened = true;
      }
    } else {
      // Closing from 200 wide takes six frames to drop below 0. Inside a battle the battle's
      // previous state comes back; otherwise free roaming is queued and any script resumed.
      this.panelWidth -= 40;
      this.panelHeight -= 50;
      if (this.panelWidth < 0) {
        if (this.state == 5) {
          this.battle.setState(this.battle.lastState);
        } else {
          queueState(2);
          if (this.host.funActive) {
            this.host.resetFun();
          }
        }
        this.panelWidth = 0;
        this.panelHeight = 0;
      }
    }
    // Tiny sizes are skipped because drawPanel's corners alone need 26 px.
    if ((this.panelWidth > 30) && (this.panelHeight > 30)) {
      drawPanel(g, (208 - this.panelWidth) / 2, (208 - this.panelHeight) / 2, this.panelWidth, this.panelHeight, 16777215);
    }
    if (this.shopOpen && opened) {
      GameScreen.drawTitleBar(18, 0, 172);
      GameScreen.drawPanel(g, 0, 16, 17, 176, 191);
      GameScreen.drawPanel(g, 1, 22, 24, 164, 166);
      GameScreen.drawHorizontalBar(76, -2, 58);
      g.drawImage(Assets.images.get(66), 105, 2, 17);
      GameScreen.drawPanel(g, 2, 28, 30, 152, 144);
      for (int i = 0; i < 12; i++) {
        g.drawImage(Assets.images.get(39 + (i == this.lastSel ? 1 : 0)), 32 + i % 6 * 24, 35 + i / 6 * 24, 20);
      }
      for (int i = 0; i < this.shopItems.length; i++) {
        this.shopItems[i].draw(g, 32 + i % 6 * 24 + 12, 35 + i / 6 * 24 + 12, 3);
      }
      g.setColor(16055275);
      g.fillRect(32, 93, 144, 71);
      // The description is rewrapped only when the selection changes; lastSel2 remembers the last
      // one wrapped.
      if ((this.lastSel > -1) && (this.lastSel2 != this.lastSel)) {
        this.lastSel2 = this.lastSel;
        if (this.lastSel < this.shopItems.length) {
          this.descPainter.setColor(2853803);
          this.descPainter.setText(new StringBuffer().append(this.shopItems[this.lastSel].name).append("：").append(this.shopItems[this.lastSel].desc)
              .append("价格：").append(this.shopItems[this.lastSel].price).append("金币。").toString());
          this.descPainter.wrapTo(134, Display.fontHeight * 9, '\\');
        }
      }
      if ((this.lastSel > -1) && (this.lastSel < this.shopItems.length)) {
        boolean scrolling = false;
        // Text taller than the 61-px box scrolls up 2 px per frame. It enters from the bottom
        // (98+61-scrollPos) and restarts after passing the top.
        if (this.descPainter.lineCount * Display.fontHeight > 61) {
          scrolling = true;
          this.scrollPos += 2;
          if (this.scrollPos > 61 + this.descPainter.lineCount * Display.fontHeight) {
            this.scrollPos = 0;
          }
        }
        g.setClip(37, 98, 134, 61);
        this.descPainter.draw(37, 98 + (scrolling ? 61 - this.scrollPos : 0), null);
        g.setClip(0, 0, 208, 208);
      }
      g.drawImage(Assets.images.get(42), 119, 177, 20);
      GameScreen.drawNumber(g, Assets.images.get(45), 6, this.world.gold, 6, 136, 180, 20);
      drawRightKey(g);
      drawLeftKey(g);
      if (MessageBox.isVisible()) {
        if (MessageBox.isConfirmed()) {
          MessageBox.clearResult();
          if (MessageBox.stage == 99) {
            // Cost is price times the chosen count. With 250 gold and a price of 60 the box allows
            // 1 to 4, so gold cannot go below 0.
            this.world.gold -= this.shopItems[this.lastSel].price * MessageBox.getValue();
            this.world.addItem(this.shopItems[this.lastSel].id, MessageBox.getValue());
            MessageBox.showMessage("购买成功！", -1);
            return;
          }
        }
      } else {
        switch (Display.keyCode) {
        case -7:
          this.shopOpen = false;
          return;
        case -6:
        case -5:
        case 53:
          // A cursor on an empty cell past the stock does nothing.
          if (this.lastSel < this.shopItems.length) {
            if (this.world.gold < this.shopItems[this.lastSel].price) {
              MessageBox.showMessage("金币不足。", -1);
              return;
            }
            MessageBox.showNumber("请选择购买数量", 1, this.world.gold / this.shopItems[this.lastSel].price);
            MessageBox.stage = 99;
            return;
          }
          break;
        case -4:
        case 54:
          this.scrollPos = 0;
          // Left and right move through all 12 cells with wrap-around; up and down switch rows
          // with ±6 modulo 12.
          this.lastSel++;
          if (this.lastSel > 11) {
            this.lastSel = 0;
          }
          break;
        case -3:
        case 52:
          this.scrollPos = 0;
          this.lastSel--;
          if (this.lastSel < 0) {
            this.lastSel = 11;
            return;
          }
          break;
        case -2:
        case 56:
          this.scrollPos = 0;
          this.lastSel = (this.lastSel + 6) % 12;
          return;
        case -1:
        case 50:
          this.scrollPos = 0;
          this.lastSel = (this.lastSel - 6 + 12) % 12;
          return;
        case 48:
          return;
        default:
          break;
        }
      }
      return;
    }
  }

  /**
   * Draws the pause menu with the same open and close animation as the shop, then the tab bar,
   * then the current tab with its key handling. Closing returns to the state that opened the menu,
   * or restores the battle's state, and clears showInfo.
   */
  public final void drawMenu(Graphics g)
  {
    boolean opened = false;
    if (this.shopOpen) {
      this.panelWidth += 40;
      this.panelHeight += 50;
      if (this.panelWidth > 200) {
        this.panelWidth = 200;
      }
      if (this.panelHeight > 251) {
        this.panelHeight = 251;
        opened = true;
      }
    } else {
      this.panelWidth -= 40;
      this.panelHeight -= 50;
      if (this.panelWidth < 0) {
        if (this.state == 7) {
          queueState(this.prevState);
        } else if (this.state == 5) {
          this.battle.setState(this.battle.lastState);
        }
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.showInfo = false;
      }
    }
    if ((this.panelWidth > 30) && (this.panelHeight > 30)) {
      drawPanel(g, (208 - this.panelWidth) / 2, (208 - this.panelHeight) / 2, this.panelWidth, this.panelHeight, 16777215);
    }
    if (this.shopOpen && opened) {
      GameScreen.drawTitleBar(18, 0, 172);
      GameScreen.drawPanel(g, 0, 16, 17, 176, 191);
      GameScreen.drawPanel(g, 1, 22, 24, 164, 166);
      // tab bar
      switch (this.subMenu) {
      case 0:
        GameScreen.drawHorizontalBar(24, -2, 58);
        Assets.images.get(19);
        GameScreen.drawImageAligned(Assets.images.current, 32, 0, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        g.drawImage(Assets.images.get(29), 47, 2, 20);
        for (int i = 0; i < 4; i++) {
          if (i != 0) {
            Assets.images.get(i + 20);
            GameScreen.drawImageAligned(Assets.images.current, 16 + (50 + i * 33), 2, 0, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
          }
        }
        break;
      case 1:
        GameScreen.drawHorizontalBar(46, -2, 66);
        Assets.images.get(20);
        GameScreen.drawImageAligned(Assets.images.current, 49, 2, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        g.drawImage(Assets.images.get(30), 66, 2, 20);
        Assets.images.get(19);
        GameScreen.drawImageAligned(Assets.images.current, 26, 0, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        for (int i = 0; i < 3; i++) {
          Assets.images.get(i + 21);
          GameScreen.drawImageAligned(Assets.images.current, 116 + i * 26, 2, 0, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        }
        break;
      case 2:
        GameScreen.drawHorizontalBar(56, -2, 58);
        Assets.images.get(21);
        GameScreen.drawImageAligned(Assets.images.current, 62, 2, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        g.drawImage(Assets.images.get(31), 78, 2, 20);
        for (int i = 0; i < 2; i++) {
          if (i != 1) {
            Assets.images.get(19);
            GameScreen.drawImageAligned(Assets.images.current, 26, 0, 0, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
          }
        }
        for (int i = 0; i < 2; i++) {
          Assets.images.get(i + 22);
          GameScreen.drawImageAligned(Assets.images.current, 16 + (111 + i * 33), 2, 0, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        }
        break;
      case 3:
        GameScreen.drawHorizontalBar(86, -2, 58);
        Assets.images.get(22);
        GameScreen.drawImageAligned(Assets.images.current, 92, 2, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        g.drawImage(Assets.images.get(32), 108, 2, 20);
        for (int i = 0; i < 3; i++) {
          if (i != 1) {
            Assets.images.get(i + 19);
            GameScreen.drawImageAligned(Assets.images.current, 26 + i * 27 - (i == 2 ? 20 : 0), (i == 0 ? 0 : 2), 0, 0,
                Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
          }
        }
        Assets.images.get(23);
        GameScreen.drawImageAligned(Assets.images.current, 166, 2, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        break;
      case 4:
        GameScreen.drawHorizontalBar(125, -2, 58);
        Assets.images.get(23);
        GameScreen.drawImageAligned(Assets.images.current, 131, 2, Assets.images.current.getWidth() / 2, 0, Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
        g.drawImage(Assets.images.get(33), 147, 2, 20);
        for (int i = 0; i < 4; i++) {
          if (i != 1) {
            Assets.images.get(i + 19);
            GameScreen.drawImageAligned(Assets.images.current, 16 + (10 + (i > 0 ? i - 1 : 0) * 33), (i == 0 ? 0 : 2), 0, 0,
                Assets.images.current.getWidth() / 2, Assets.images.current.getHeight(), 20);
          }
        }
        break;
      default:
        break;
      }
      drawRightKey(g);
      drawLeftKey(g);
      if (this.subMenu == 0) {
        if (this.world.heroes[this.heroIndex].freePoints > 0) {
          // Images 67 and 68 alternate every 3 frames while the hero shown has points to assign.
          Assets.images.get(67 + this.hatFrame / 3);
          g.drawImage(Assets.images.current, 29, 204, 36);
          this.hatFrame++;
          this.hatFrame %= 6;
        }
      }
      menu: switch (this.subMenu) {
      case 0:
        {
          // The hero list follows the current party size; the cursor frame moves 49 px per hero.
          int count = World.playerCount;
          GameScreen.drawPanel(g, 2, 26, 31 + this.heroIndex * 49, 45, 54);
          for (int i = 0; i < count; i++) {
            this.world.heroes[i].drawPortrait(53, 76 + i * 50, this.heroIndex == i);
          }
          GameScreen.drawPanel(g, 2, 61, 31, 119, 152);
          drawHeroName(71, 32, this.world.heroes[this.heroIndex].nameIndex);
          g.setColor(16777215);
          g.fillRect(71, 48, 99, 14);
          drawStatLabel(75, 52, 0);
          GameScreen.drawNumber(g, Assets.images.get(26), 7, this.world.heroes[this.heroIndex].level, 0, 105, 52, 17);
          int rowY = 65;
          g.fillRect(71, 65, 99, 18);
          drawStatLabel(75, 66, 1);
          // HP bar example: 45 of 120 HP gives 37, so 37% of the bar's width is drawn over the
          // empty half.
          int percent = 100 * this.world.heroes[this.heroIndex].hp / this.world.heroes[this.heroIndex].maxHp();
          Image bar = Assets.images.get(38);
          Display.drawRegion(bar, 85, 66, 0, 0, bar.getWidth(), bar.getHeight() / 2);
          if (percent > 0) {
            Display.drawRegion(bar, 85, 66, 0, bar.getHeight() / 2, percent * bar.getWidth() / 100, bar.getHeight() / 2);
          }
          GameScreen.drawNumber(g, Assets.images.get(45), 6, this.world.heroes[this.heroIndex].hp, 3, 125, 66, 20);
          Display.drawRegion(Assets.images.get(45), 143, 66, 60, 0, 6, 7);
          GameScreen.drawNumber(g, Assets.images.get(45), 6, this.world.heroes[this.heroIndex].maxHp(), 3, 149, 66, 20);
          rowY += 21;
          int value = -1;
          // Rows 0 to 5 index image 27, 11 px each. Row 2 (intel) is skipped, so five rows show:
          // exp, str, spd, vit and points left. Values include the pending points.
          for (int row = 0; row < 6; row++) {
            if (row != 2) {
              if (this.allocMode) {
                g.setColor(row < 5 && this.allocStat == row - 1 ? 16741673 : 16777215);
              }
              g.fillRect(71, rowY, 99, 14);
              Display.drawRegion(Assets.images.get(27), 74, rowY + 2, 0, row * 11, 35, 11);
              // Stat rows 1, 3 and 4 highlight for allocStat 0, 2 and 3; allocStat 1 matches the
              // hidden row and navigation skips it.
              if (this.allocMode && row < 5 && this.allocStat == row - 1) {
                drawBlink(122, rowY + 2, 17, false);
                drawBlink(168, rowY + 2, 24, true);
              }
              switch (row) {
              case 1:
                value = this.world.heroes[this.heroIndex].str + this.allocPoints[0];
                break;
              case 2:
                value = this.world.heroes[this.heroIndex].intel + this.allocPoints[1];
                break;
              case 3:
                value = this.world.heroes[this.heroIndex].spd + this.allocPoints[2];
                break;
              case 4:
                value = this.world.heroes[this.heroIndex].vit + this.allocPoints[3];
                break;
              case 5:
                value = this.pointsLeft;
                break;
              default:
                break;
              }
              if (row == 0) {
                GameScreen.drawNumber(g, Assets.images.get(45), 6, this.world.heroes[this.heroIndex].exp, 0, 127, rowY + 4, 17);
                Display.drawRegion(Assets.images.get(45), 138, rowY + 4, 60, 0, 6, 7);
                // The exp row shows current exp over the exp needed for the next level from
                // Data.expForLevel.
                GameScreen.drawNumber(g, Assets.images.get(45), 6, Data.expForLevel(this.world.heroes[this.heroIndex].level + 1), 0, 156, rowY + 4, 17);
              } else if (value != -1) {
                GameScreen.drawNumber(g, Assets.images.get(45), 6, value, 0, 148, rowY + 4, 24);
              }
              rowY += 15;
            }
          }
          if (this.allocMode) {
            drawFade(0, 208 - Display.fontHeight - 6, 208, Display.fontHeight + 6, 10873855, 70);
            g.setColor(16711680);
            // The tip scrolls left 3 px per frame. After passing its width plus 10 it restarts at
            // -238, which puts its x at 268, off the right edge.
            g.drawString(Assets.statTips[this.allocStat], 30 - this.allocScroll, 205, 36);
            this.allocScroll += 3;
            if (this.allocScroll > 10 + Display.font.stringWidth(Assets.statTips[this.allocStat])) {
              this.allocScroll = -238;
            }
            if (MessageBox.isVisible()) {
              if (MessageBox.isConfirmed()) {
                MessageBox.clearResult();
                // Stage 1 confirms discarding the pending points. Stage 2 adds them to the hero's
                // stats and stores what is left as the hero's free points.
                if (MessageBox.stage == 1) {
                  this.allocMode = false;
                  for (int i = 0; i < this.allocPoints.length; i++) {
                    this.allocPoints[i] = 0;
                  }
                  this.pointsLeft = this.world.heroes[this.heroIndex].freePoints;
                  return;
                }
                if (MessageBox.stage == 2) {
                  this.world.heroes[this.heroIndex].str += this.allocPoints[0];
                  this.world.heroes[this.heroIndex].intel += this.allocPoints[1];
                  this.world.heroes[this.heroIndex].spd += this.allocPoints[2];
                  this.world.heroes[this.heroIndex].vit += this.allocPoints[3];
                  this.world.heroes[this.heroIndex].freePoints = this.pointsLeft;
                  for (int i = 0; i < this.allocPoints.length; i++) {
                    this.allocPoints[i] = 0;
                  }
                  this.allocMode = false;
                  return;
                }
              }
              break;
            }
            switch (Display.keyCode) {
            case -7:
              {
                // Cancel asks first only when some points are pending; otherwise it leaves
                // assignment mode at once.
                boolean changed = false;
                for (int i = 0; i < this.allocPoints.length; i++) {
                  if (this.allocPoints[i] > 0) {
                    changed = true;
                    break;
                  }
                }
                if (changed) {
                  MessageBox.showConfirm("放弃当前加点方案？", "是", "否");
                  MessageBox.stage = 1;
                  break menu;
                }
                this.allocMode = false;
                for (int i = 0; i < this.allocPoints.length; i++) {
                  this.allocPoints[i] = 0;
                }
                this.pointsLeft = this.world.heroes[this.heroIndex].freePoints;
                break menu;
              }
            case -6:
            case -5:
            case 53:
              {
                boolean changed = false;
                for (int i = 0; i < this.allocPoints.length; i++) {
                  if (this.allocPoints[i] > 0) {
                    changed = true;
                    break;
                  }
                }
                if (changed) {
                  MessageBox.showConfirm("确认当前加点方案？", "是", "否");
                  MessageBox.stage = 2;
                  break menu;
                }
                MessageBox.showMessage("当前没有分配任何点数。", -1);
                break;
              }
            case -4:
            case 54:
              // Right moves one point from the pool to the stat and left moves it back, so the
              // stats never drop below their applied values.
              if (this.pointsLeft > 0) {
                this.pointsLeft--;
                this.allocPoints[this.allocStat]++;
                break menu;
              }
              break;
            case -3:
            case 52:
              if (this.allocPoints[this.allocStat] > 0) {
                this.allocPoints[this.allocStat]--;
                this.pointsLeft++;
                break menu;
              }
              break;
            case -2:
            case 56:
              // Down goes 0 to 2 to 3 to 0 and up goes 3 to 2 to 0 to 3; index 1 is never
              // selected.
              this.allocStat++;
              if (this.allocStat > 3) {
                this.allocStat = 0;
              }
              if (this.allocStat == 1) {
                this.allocStat = 2;
              }
              this.allocScroll = 0;
              break menu;
            case -1:
            case 50:
              this.allocStat--;
              if (this.allocStat < 0) {
                this.allocStat = 3;
              }
              if (this.allocStat == 1) {
                this.allocStat = 0;
              }
              this.allocScroll = 0;
              break menu;
            default:
              break;
            }
            return;
          }
          // Outside assignment mode the stat cursor resets to str. Right goes to tab 2, left to
          // tab 4, and up and down cycle the heroes in the party.
          this.allocStat = 0;
          switch (Display.keyCode) {
          case -7:
            this.shopOpen = false;
            break menu;
          case -6:
          case -5:
          case 53:
            this.allocMode = true;
            break menu;
          case -4:
          case 54:
            this.subMenu = 2;
            break;
          case -3:
          case 52:
            this.subMenu = 4;
            this.menuIndex = 0;
            break menu;
          case -2:
          case 56:
            this.world.heroes[this.heroIndex].menuFrame = 0;
            this.heroIndex++;
            if (this.heroIndex > count - 1) {
              this.heroIndex = 0;
            }
            this.pointsLeft = this.world.heroes[this.heroIndex].freePoints;
            break menu;
          case -1:
          case 50:
            this.world.heroes[this.heroIndex].menuFrame = 0;
            this.heroIndex--;
            if (this.heroIndex < 0) {
              this.heroIndex = count - 1;
            }
            this.pointsLeft = this.world.heroes[this.heroIndex].freePoints;
            break menu;
          default:
            break;
          }
          return;
        }
      case 1:
        // Skills exist only for heroes 0 and 1, so the cursor is pulled back to 1 when coming from
        // a larger index.
        if (this.heroIndex > 1) {
          this.heroIndex = 1;
        }
        GameScreen.drawPanel(g, 2, 26, 31 + this.heroIndex * 55, 45, 54);
        for (int i = 0; i < 2; i++) {
          this.world.heroes[i].drawPortrait(53, 76 + i * 50, this.heroIndex == i);
        }
        GameScreen.drawPanel(g, 2, 61, 31, 119, 110);
        for (int i = 0; i < 7; i++) {
          // Skill i of hero h is world.skills[h*7+i], laid out in rows of 3, 2 and 2 cells 30 px
          // apart. Skills above the hero's level are drawn with tint 100.
          g.drawImage(Assets.images.getTinted(39 + (this.skillMode && i == this.skillIndex ? 1 : 0),
              (byte) (this.world.heroes[this.heroIndex].level >= this.world.skills[this.heroIndex * 7 + i].levelRequired ? -1 : 100)),
              79 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30,
              41 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30, 20);
          Skill skill = this.world.skills[this.heroIndex * 7 + i];
          boolean learned = this.world.heroes[this.heroIndex].level >= this.world.skills[this.heroIndex * 7 + i].levelRequired;
          int iconY = 41 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30 + 12;
          int iconX = 79 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30 + 12;
          Assets.images.getTinted(69 + skill.icon, (byte) (learned ? -1 : 100));
          g.drawImage(Assets.images.current, iconX, iconY, 3);
        }
        if (this.skillMode) {
          // drawTick runs 0 to 3, so the cursor shows for 2 frames and hides for 2.
          if (this.drawTick < 2) {
            g.drawImage(Assets.images.get(41), 79 + (this.skillIndex < 3 ? this.skillIndex : this.skillIndex < 5 ? this.skillIndex - 3 : this.skillIndex - 5) * 30 + 12,
                41 + (this.skillIndex < 3 ? 0 : this.skillIndex < 5 ? 1 : 2) * 30 + 12, 3);
          }
          this.drawTick = (this.drawTick + 1) % 4;
        }
        g.setColor(16055275);
        g.fillRect(26, 143, 156, 40);
        if (this.skillMode) {
          if (this.lastSkill != this.skillIndex) {
            this.lastSkill = this.skillIndex;
            this.descPainter.setColor(2853803);
            this.descPainter.setText(new StringBuffer().append(this.world.skills[this.heroIndex * 7 + this.skillIndex].name).append("：\n消耗SP：")
                .append(this.world.skills[this.heroIndex * 7 + this.skillIndex].spCost).append("。\n").append(this.world.skills[this.heroIndex * 7 + this.skillIndex].desc).toString());
            this.descPainter.wrapTo(146, Display.fontHeight * 9, '\\');
            this.scrollPos = 0;
          }
          g.setClip(31, 143, 146, 40);
          // The description starts below the box (y 183) and rises 2 px per frame, restarting
          // after lineCount rows plus 40 px.
          this.descPainter.draw(31, 183 - this.scrollPos, null);
          g.setClip(0, 0, 208, 208);
          this.scrollPos += 2;
          if (this.scrollPos >= 40 + this.descPainter.lineCount * Display.fontHeight) {
            this.scrollPos = 0;
          }
        }
        if (!MessageBox.isVisible()) {
          if (this.skillMode) {
            switch (Display.keyCode) {
            case -7:
              if (this.state == 7) {
                this.skillMode = false;
                this.lastSkill = -1;
                break menu;
              }
              break;
            case -4:
            case 54:
              this.skillIndex++;
              if (this.skillIndex > 6) {
                this.skillIndex = 0;
              }
              break;
            case -3:
            case 52:
              this.skillIndex--;
              if (this.skillIndex < 0) {
                this.skillIndex = 6;
                break menu;
              }
              break;
            case -2:
            case 56:
              // Down follows the 3-2-2 layout: 0→3, 1→4, 2→4, 3→5, 4→6, 5→0 and 6→1; up maps the
              // other way round.
              switch (this.skillIndex) {
              case 0:
                this.skillIndex = 3;
                break;
              case 1:
                this.skillIndex = 4;
                break;
              case 2:
                this.skillIndex = 4;
                break;
              case 3:
                this.skillIndex = 5;
                break;
              case 4:
                this.skillIndex = 6;
                break;
              case 5:
                this.skillIndex = 0;
                break;
              case 6:
                this.skillIndex = 1;
                break menu;
              default:
                break menu;
              }
              break;
            case -1:
            case 50:
              switch (this.skillIndex) {
              case 0:
                this.skillIndex = 5;
                break;
              case 1:
                this.skillIndex = 6;
                break;
              case 2:
                this.skillIndex = 6;
                break;
              case 3:
                this.skillIndex = 0;
                break;
              case 4:
                this.skillIndex = 1;
                break;
              case 5:
                this.skillIndex = 3;
                break;
              case 6:
                this.skillIndex = 4;
                break menu;
              default:
                break menu;
              }
              break;
            default:
              break;
            }
            return;
          }
          // Leaving skill selection resets the cursor and forces a rewrap next time. Right goes to
          // tab 2, left to tab 0, and up and down switch between heroes 0 and 1.
          this.skillIndex = 0;
          this.lastSkill = -1;
          switch (Display.keyCode) {
          case -7:
            this.shopOpen = false;
            break menu;
          case -6:
          case -5:
          case 53:
            this.skillMode = true;
            break menu;
          case -4:
          case 54:
            this.subMenu = 2;
            break;
          case -3:
          case 52:
            this.subMenu = 0;
            break menu;
          case -2:
          case 56:
            this.world.heroes[this.heroIndex].menuFrame = 0;
            this.heroIndex++;
            if (this.heroIndex > 1) {
              this.heroIndex = 0;
              break menu;
            }
            break;
          case -1:
          case 50:
            this.world.heroes[this.heroIndex].menuFrame = 0;
            this.heroIndex--;
            if (this.heroIndex < 0) {
              this.heroIndex = 1;
              break menu;
            }
            break;
          default:
            break;
          }
          return;
        }
        break;
      case 2:
        GameScreen.drawPanel(g, 2, 28, 30, 152, 144);
        for (int i = 0; i < 12; i++) {
          g.drawImage(Assets.images.get(39 + (i == this.itemIndex ? 1 : 0)), 32 + i % 6 * 24, 35 + i / 6 * 24, 20);
        }
        if (!this.world.items.isEmpty()) {
          for (int i = 0; i < this.world.items.size(); i++) {
            ((Item) this.world.items.elementAt(i)).draw(g, 32 + i % 6 * 24 + 12, 35 + i / 6 * 24 + 12, 3);
            // Counts are drawn for every item whose type is not 2.
            if (((Item) this.world.items.elementAt(i)).type != 2) {
              GameScreen.drawNumber(g, Assets.images.get(46), 5, ((Item) this.world.items.elementAt(i)).count, 2, 32 + i % 6 * 24 + 23,
                  35 + i / 6 * 24 + 23, 40);
            }
          }
        }
        g.setColor(16055275);
        g.fillRect(32, 93, 144, 71);
        if ((this.itemIndex > -1) && (this.lastItem != this.itemIndex)) {
          this.lastItem = this.itemIndex;
          if (this.itemIndex < this.world.items.size()) {
            this.descPainter.setColor(2853803);
            this.descPainter.setText(new StringBuffer().append(((Item) this.world.items.elementAt(this.itemIndex)).name).append("：")
                .append(((Item) this.world.items.elementAt(this.itemIndex)).desc).toString());
            this.descPainter.wrapTo(134, Display.fontHeight * 9, '\\');
          }
        }
        if ((this.itemIndex > -1) && !this.world.items.isEmpty() && (this.itemIndex < this.world.items.size())) {
          boolean scrolling = false;
          if (this.descPainter.lineCount * Display.fontHeight > 61) {
            scrolling = true;
            this.scrollPos += 2;
            if (this.scrollPos > 61 + this.descPainter.lineCount * Display.fontHeight) {
              this.scrollPos = 0;
            }
          }
          g.setClip(37, 98, 134, 61);
          this.descPainter.draw(37, 98 + (scrolling ? 61 - this.scrollPos : 0), null);
          g.setClip(0, 0, 208, 208);
        }
        g.drawImage(Assets.images.get(42), 119, 177, 20);
        GameScreen.drawNumber(g, Assets.images.get(45), 6, this.world.gold, 6, 136, 180, 20);
        // While a box is open, -7 closes it. Confirming the hero choice restores that hero's HP
        // and SP by the item's amounts and uses one. At a count of 0 the item is removed and
        // lastItem is reset so the description is rebuilt.
        if (MessageBox.isVisible()) {
          switch (Display.keyCode) {
          case -7:
            MessageBox.close();
            break;
          default:
            break;
          }
          if (MessageBox.isConfirmed()) {
            MessageBox.clearResult();
            MessageBox.showMessage(new StringBuffer().append(Assets.heroNames[MessageBox.getSelected()]).append("恢复")
                .append(((Item) this.world.items.elementAt(this.itemIndex)).hpRestore).append("点HP、")
                .append(((Item) this.world.items.elementAt(this.itemIndex)).spRestore).append("点SP。").toString(), -1);
            this.world.heroes[MessageBox.getSelected()].restoreHp(((Item) this.world.items.elementAt(this.itemIndex)).hpRestore);
            this.world.heroes[MessageBox.getSelected()].restoreSp(((Item) this.world.items.elementAt(this.itemIndex)).spRestore);
            ((Item) this.world.items.elementAt(this.itemIndex)).count--;
            if (((Item) this.world.items.elementAt(this.itemIndex)).count <= 0) {
              this.world.items.removeElementAt(this.itemIndex);
              this.lastItem = -1;
              return;
            }
          }
          break;
        }
        switch (Display.keyCode) {
        case -7:
          this.shopOpen = false;
          break menu;
        case -6:
        case -5:
        case 53:
          // Items can be used only from the pause menu, and only when canUseItem passes. The hero
          // list is cut to the current party size.
          if ((this.state == 7) && canUseItem()) {
            String[] names = new String[World.playerCount];
            System.arraycopy(Assets.heroNames, 0, names, 0, names.length);
            MessageBox.showOptions("选择人物", names);
            break menu;
          }
          break;
        case -4:
        case 54:
          this.scrollPos = 0;
          // itemIndex -1 means the cursor is on the tab bar. There, right and left switch tabs and
          // down enters the grid at cell 0, while up from the top row in the menu returns to the
          // bar.
          if (this.itemIndex == -1) {
            this.subMenu = 3;
            this.lastItem = -1;
            break menu;
          }
          this.itemIndex++;
          if (this.itemIndex > 11) {
            this.itemIndex = 0;
          }
          break;
        case -3:
        case 52:
          this.scrollPos = 0;
          if (this.itemIndex == -1) {
            this.subMenu = 0;
            this.lastItem = -1;
            break menu;
          }
          this.itemIndex--;
          if (this.itemIndex < 0) {
            this.itemIndex = 11;
            break menu;
          }
          break;
        case -2:
        case 56:
          this.scrollPos = 0;
          this.lastItem = -1;
          if (this.itemIndex == -1) {
            this.itemIndex = 0;
            break menu;
          }
          this.itemIndex = (this.itemIndex + 6) % 12;
          break menu;
        case -1:
        case 50:
          this.scrollPos = 0;
          if ((this.state == 7) && (this.itemIndex < 6)) {
            this.itemIndex = -1;
            break menu;
          }
          this.itemIndex = (this.itemIndex - 6 + 12) % 12;
          break menu;
        default:
          break;
        }
        return;
      case 3:
        GameScreen.drawPanel(g, 2, 28, 30, 152, 154);
        if (!this.textLoaded) {
          int mission = GameState.vars[7];
          // Progress bands pick the mission text: up to 20 gives 0, 21 to 29 gives 1, 45 to 49
          // gives 4, 110 to 129 gives 11 and 140 or more gives 13.
          String text = Assets.missionTexts.getString(mission <= 20 ? 0
              : mission < 30 ? 1
              : mission < 40 ? 2
              : mission < 45 ? 3
              : mission < 50 ? 4
              : mission < 60 ? 5
              : mission < 70 ? 6
              : mission < 80 ? 7
              : mission < 90 ? 8 : mission < 100 ? 9 : mission < 110 ? 10 : mission < 130 ? 11 : mission < 140 ? 12 : 13);
          this.textLoaded = true;
          this.descPainter.setColor(2853803);
          this.descPainter.setText(text);
          this.descPainter.wrapTo(129, Display.fontHeight * 9, '\\');
          // show the last page of the mission text
          if (this.descPainter.lineCount > this.descPainter.boxHeight / Display.fontHeight) {
            this.descPainter.firstLine = this.descPainter.lineCount - this.descPainter.boxHeight / Display.fontHeight;
          }
        }
        this.descPainter.draw(38, 40, null);
        // Keys are ignored while a dialog panel is open over this tab.
        if (!this.panelOpen) {
          switch (Display.keyCode) {
          case -7:
            this.shopOpen = false;
            break menu;
          case -4:
          case 54:
            this.textLoaded = false;
            this.subMenu = 4;
            this.menuIndex = 0;
            break;
          case -3:
          case 52:
            this.textLoaded = false;
            this.subMenu = 2;
            break menu;
          default:
            break;
          }
          return;
        }
        break;
      case 4:
        {
          // In save or load mode the slot list replaces this tab, and -7 returns to the option
          // list when no box is open.
          if (this.confirmMode) {
            drawRecordMenu(g);
            if (!MessageBox.isVisible()) {
              switch (Display.keyCode) {
              case -7:
                this.confirmMode = false;
                break;
              default:
                break;
              }
              return;
            }
            break;
          }
          GameScreen.drawPanel(g, 2, 28, 30, 152, 154);
          Image image = Assets.images.get(36);
          int width = image.getWidth();
          int height = image.getHeight();
          // The five options are horizontal strips of image 36, one fifth of its height each,
          // spaced evenly in the 154-px panel.
          int gap = (154 - height - 20) / 6;
          int top = gap + 40;
          for (int i = 0; i < 5; i++) {
            g.drawImage(Assets.images.get(i == this.menuIndex ? 35 : 34), 104, top - 9 + i * (gap + height / 5), 17);
            Display.drawRegion(Assets.images.getTinted(36, (byte) (i == this.menuIndex ? 5 : -1)), 104 - width / 2,
                top + i * (gap + height / 5), 0, i * height / 5, width, height / 5);
          }
          if (MessageBox.isVisible()) {
            // A confirmed box here can only be the return question, which asks the host for state
            // 2.
            if (MessageBox.isConfirmed()) {
              MessageBox.clearResult();
              GameScreen.requestState(2);
              return;
            }
            break;
          }
          switch (Display.keyCode) {
          case -7:
            this.shopOpen = false;
            return;
          case -6:
          case -5:
          case 53:
            // Options 0 and 1 open the slot list for saving or loading. Options 2 and 3 ask the
            // host for states 8 and 3, and option 4 asks for confirmation first.
            switch (this.menuIndex) {
            case 0:
              this.saveMode = true;
              this.confirmMode = true;
              break menu;
            case 1:
              this.saveMode = false;
              this.confirmMode = true;
              break menu;
            case 2:
              GameScreen.requestState(8);
              break menu;
            case 3:
              GameScreen.requestState(3);
              break menu;
            case 4:
              MessageBox.showConfirm("返回主菜单？", "是", "否");
              break;
            default:
              break;
            }
            return;
          case -4:
          case 54:
            this.subMenu = 0;
            break;
          case -3:
          case 52:
            this.subMenu = 3;
            return;
          case -2:
          case 56:
            this.menuIndex++;
            if (this.menuIndex > 4) {
              this.menuIndex = 0;
              return;
            }
            break;
          case -1:
          case 50:
            this.menuIndex--;
            if (this.menuIndex < 0) {
              this.menuIndex = 4;
              return;
            }
            break;
          default:
            break;
          }
          break;
        }
      default:
        break;
      }
    }
  }

  /**
   * Tests the skill under the skill cursor for the hero shown; both indexes must be valid.
   */
  public final boolean isSkillLocked()
  {
    if (this.world.skills[this.heroIndex * 7 + this.skillIndex].locked) {
      return true;
    }
    return false;
  }

  /**
   * True when the hero shown is below the selected skill's required level.
   */
  public final boolean isLevelTooLow()
  {
    if (this.world.heroes[this.heroIndex].level < this.world.skills[this.heroIndex * 7 + this.skillIndex].levelRequired) {
      return true;
    }
    return false;
  }

  /**
   * True when the hero shown has less SP than the selected skill costs.
   */
  public final boolean isSpTooLow()
  {
    if (this.world.heroes[this.heroIndex].sp < this.world.skills[this.heroIndex * 7 + this.skillIndex].spCost) {
      return true;
    }
    return false;
  }

  /**
   * True only when the cursor is on an existing item of type 0 with a count above 0.
   */
  public final boolean canUseItem()
  {
    if (!this.world.items.isEmpty() && (this.itemIndex >= 0) && (this.itemIndex < this.world.items.size())
        && (((Item) this.world.items.elementAt(this.itemIndex)).type == 0)
        && (((Item) this.world.items.elementAt(this.itemIndex)).count > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Action 0 restarts story 0, which the retry screen uses. Action 1 sets progress 74 and enters
   * map 20 at (0,0) facing 3. Action 2 enters map 0 at (60,388) facing 1 and freezes the current
   * hero. The map itself loads later through state 0.
   */
  public final void handleMenuAction(int action)
  {
    switch (action) {
    case 0:
      startStory(0);
      return;
    case 1:
      GameState.vars[7] = 74;
      enterLevel(20, 0, 0, (byte) 3);
      return;
    case 2:
      enterLevel(0, 60, 388, (byte) 1);
      this.world.heroes[this.world.currentIndex()].frozen = true;
      break;
    default:
      break;
    }
  }

  /**
   * Resets the fields used by launch-scene variant id and allocates their arrays. It then loads
   * the sprite bank, plus a second bank and a MiniGame for variant 0. Particle arrays are made
   * only when null, so their size comes from the first variant after releaseStage. Load errors are
   * printed and leave those references unset.
   */
  private void initStage(int id)
  {
    this.flagB = false;
    paused = false;
    this.tickCount = 0;
    switch (id) {
    case 0:
      miniLevel = 0;
      miniScore = 0;
      miniTimer = 0;
      miniLives = 0;
      bonusTable = new int[] { 6, 16, 6, 16, 0, 0 };
      this.dropCount = 0;
      this.minDist = 0;
      this.minIndex = 0;
      this.laneA = -1;
      this.laneB = -1;
      this.laneC = -1;
      this.hitFlag = -1;
      this.ballLaunched = false;
      this.ballDx = 0;
      this.ballDy = 0;
      laneCount = 4;
      this.ballX = 90;
      this.ballY = 158;
      hitCount = 0;
      heroCount = 0;
      speedLevel = 6;
      this.stageOffset = 0;
      this.scrollPos2 = 0;
      this.scrollSpeed = 7;
      colorConfig = new int[] { 20, 160, 1, 1, -32, 0, 16777215, 16777215 };
      if (this.particleX == null) {
        this.particleAngle = new int[20];
        this.particleX = new int[20];
        this.particleY = new int[20];
        this.particleW = new int[20];
        this.particleH = new int[20];
        this.particleColor = new int[20];
      }
      // Every particle starts at a fresh random position with the colorConfig just chosen.
      for (int i = 0; i < 20; i++) {
        randomizeParticle(i);
      }
      this.spawnGrid = new int[4][3];
      for (int i = 0; i < this.spawnGrid.length; i++) {
        this.spawnGrid[i][0] = -1;
        this.spawnGrid[i][1] = (208 + Display.randomRange(20, 188));
        this.spawnGrid[i][2] = 168;
      }
      break;
    case 1:
      bonusTable = new int[] { 38, 29, 29, 21, 16, 13 };
      this.stageOffset = 0;
      this.scrollPos2 = 104;
      colorConfig = new int[] { 1, 1, 20, 120, 0, 32, 11184810, 8947848 };
      this.flagA = false;
      if (this.particleX == null) {
        this.particleAngle = new int[10];
        this.particleX = new int[10];
        this.particleY = new int[10];
        this.particleW = new int[10];
        this.particleH = new int[10];
        this.particleColor = new int[10];
      }
      for (int i = 0; i < 10; i++) {
        randomizeParticle(i);
      }
      this.paddleX = 76;
      this.paddleY = 193;
      this.viewX = 86;
      this.viewY = 68;
      brickCount = 10;
      this.laneA = -1;
      this.laneB = -1;
      this.laneC = -1;
      this.hitFlag = -1;
      this.ballState = 0;
      this.ballSpeed = 0;
      this.scrollPos2 = 0;
      this.scrollSpeed = 1;
      this.spawnTimer = Display.randomRange(30, 60);
      this.spawnCount = 0;
      laneCount = 4;
      currentLine = lineBottom;
      missCount = 0;
      bestHits = 0;
      hitCount = 0;
      this.comboCount = 0;
      heroCount = 0;
      this.dropCount = 0;
      this.minDist = 0;
      this.minIndex = 0;
      lineTop = 114;
      lineBottom = 98;
      startY = -92;
      endY = 366;
      this.nextEvent = 0;
      this.spawnGrid = new int[6][3];
      for (int i = 0; i < this.spawnGrid.length; i++) {
        // Each spawn row is empty (-1) when a roll from 0 to 99 exceeds 30, and otherwise holds a
        // type from 0 to 2. It starts at a random x and at 40 to 168 px above the screen.
        this.spawnGrid[i][0] = (Display.randomBelow(100) > 30 ? -1 : Display.randomRange(0, 2));
        this.spawnGrid[i][1] = Display.randomRange(20, 188);
        this.spawnGrid[i][2] = (-Display.randomRange(40, 168));
      }
      // Thirty falling dots for drawTransition, scattered over and just below the screen at the
      // start.
      this.effectGrid = new int[3][30];
      for (int i = 0; i < this.effectGrid[0].length; i++) {
        this.effectGrid[0][i] = Display.randomRange(0, 4);
        this.effectGrid[1][i] = Display.randomRange(0, 205);
        this.effectGrid[2][i] = Display.randomRange(0, 238);
      }
      break;
    case 2:
      this.stageOffset = 0;
      this.scrollPos2 = 104;
      laneCount = 4;
      currentLine = lineBottom;
      missCount = 0;
      bestHits = 0;
      speedLevel = 4;
      hitCount = 0;
      this.comboCount = 0;
      heroCount = 0;
      this.dropCount = 0;
      this.minDist = 0;
      this.minIndex = 0;
      lineTop = 114;
      lineBottom = 98;
      startY = -92;
      endY = 366;
      this.nextEvent = 0;
      this.spawnGrid = new int[4][3];
      for (int i = 0; i < this.spawnGrid.length; i++) {
        this.spawnGrid[i][0] = 0;
        this.spawnGrid[i][1] = -92;
        this.spawnGrid[i][2] = 386;
      }
      this.effectGrid = new int[3][5];
      for (int i = 0; i < this.effectGrid.length; i++) {
        this.effectGrid[i][0] = -36;
        this.effectGrid[i][1] = -36;
        this.effectGrid[i][2] = -36;
        this.effectGrid[i][3] = 0;
        this.effectGrid[i][4] = 1;
      }
      break;
    default:
      break;
    }

    try
    {
      this.imgSprites = new ImageBank("minigame", 28, 14);
      this.imgSprites.load();
      if (id == 0) {
        this.imgMiniGame = new ImageBank("mg", 23, 23);
        this.imgMiniGame.load();

        this.miniGame = new MiniGame(this, "mga", 14);
      }
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Frees everything initStage created: the arrays are cleared and the minigame is halted before
   * it is unloaded. Each image bank is released only if it was loaded. It runs when state 1 is
   * left and when the victory intro has finished.
   */
  private void releaseStage() {
    this.spawnGrid = null;
    this.effectGrid = null;
    this.particleX = null;
    this.particleY = null;
    this.particleW = null;
    this.particleH = null;
    this.particleColor = null;
    this.particleAngle = null;

    if (this.miniGame != null) {
      this.miniGame.halt();
      this.miniGame.unload();
      this.miniGame = null;
    }
    if (this.imgMiniGame != null) {
      this.imgMiniGame.release();
      this.imgMiniGame = null;
    }
    if (this.imgSprites != null) {
      this.imgSprites.release();
      this.imgSprites = null;
    }
  }

  /**
   * Returns the mini-game image bank whatever the arguments are; it is null unless variant 0 was
   * loaded.
   */
  public final ImageBank getMgImage(int itemType, int index)
  {
    return this.imgMiniGame;
  }

  /**
   * Places particle p at a random angle, offset from the centre (104,104) by MathUtil.cosAt and
   * sinAt with 104. Its size and colour are drawn from colorConfig.
   */
  private void randomizeParticle(int p) {
    this.particleAngle[p] = Display.randomRange(0, 360);
    this.particleX[p] = (MathUtil.cosAt(this.particleAngle[p], 104) + 104);
    this.particleY[p] = (MathUtil.sinAt(this.particleAngle[p], 104) + 104);

    this.particleW[p] = Display.randomRange(colorConfig[0], colorConfig[1]);
    this.particleH[p] = Display.randomRange(colorConfig[2], colorConfig[3]);
    this.particleColor[p] = (Display.randomRange(1, 10) < 6 ? colorConfig[6] : colorConfig[7]);
  }

  /**
   * Moves each particle by the colorConfig step and places it again when it leaves past the
   * bottom, right or left edge. With stage 1's step of (0, 32) the particles fall 32 px per frame.
   */
  private void drawParticles(Graphics g) {
    for (int p = 0; p < this.particleX.length; p++) {
      g.setColor(this.particleColor[p]);
      g.fillRect(this.particleX[p], this.particleY[p], this.particleW[p], this.particleH[p]);
      this.particleX[p] += colorConfig[4];
      this.particleY[p] += colorConfig[5];

      if (this.particleY[p] > 208)
        randomizeParticle(p);
      if (this.particleX[p] > 208)
        randomizeParticle(p);
      if (this.particleX[p] < 0)
        randomizeParticle(p);
    }
  }
}
