package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.state.GameState;
import app.dialog.Display;
import app.dialog.MessageBox;
import app.dialog.Painter;
import app.scene.Actor;
import app.scene.Assets;
import app.scene.GameScene;
import app.scene.GameScreen;
import app.scene.World;

/** The in-game menu, its record menu, the main menu's load and the shop, played by keys */
public class GameMenuTest {
  @BeforeClass
  public static void phone() {
    // the headless phone keeps its RecordStore in memory: every run starts with empty slots
    toMainMenu();
  }

  static int state(GameScene scene) {
    return (Integer) field(scene, "state");
  }

  /** A new game roaming at home, built from the main menu in this MIDlet */
  static GameScene roam() {
    // what the last test left open: the box, the script holding the shop, the dialog panel
    if (MessageBox.isVisible()) {
      MessageBox.close();
    }
    screen().stopFun();
    scene().panelOpen = false;
    GameScreen.requestState(2);
    waitFor(() -> GameScreen.currentState == 2 && !MessageBox.isVisible(), 5000);
    GameScene scene = scene();
    scene.start();
    // The load test checks that this value comes back from the save.
    GameState.vars[7] = 10;
    scene.queueState(2);
    GameScreen.requestState(6);
    waitFor(() -> GameScreen.currentState == 6 && state(scene) == 2, 5000);
    frames(3);
    return scene;
  }

  /** The left soft key opens the menu; keys count once it has grown */
  static void openMenu(GameScene scene) {
    press(LEFT_SOFT);
    waitFor(() -> state(scene) == 7 && (Integer) field(scene, "panelHeight") == 251, 3000);
  }

  static void repeat(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /** Answers the message box that opens, once it is open */
  static void answer(int key) {
    waitFor(MessageBox::isVisible, 3000);
    // The box only takes keys a few frames after it opens.
    frames(6);
    press(key);
  }

  /** The text of the message box */
  static String box() throws Exception {
    Field f = MessageBox.class.getDeclaredField("painter");
    f.setAccessible(true);
    return ((Painter) f.get(null)).getString(0);
  }

  /** Moves the record menu's cursor to slot */
  static void toSlot(GameScene scene, int slot) {
    // At most three presses, so an unreachable slot cannot loop forever.
    for (int i = 0; i < 3 && (Integer) field(scene, "saveSlot") != slot; i++) {
      press(DOWN);
    }
  }

  static String desc(GameScene scene) {
    return ((Painter) field(scene, "descPainter")).getString(0);
  }

  @Test
  public void movesPointsWalksTheTabsAndReadsSkillsAndTheMission() {
    GameScene scene = roam();
    Actor hero = scene.world.heroes[0];
    hero.freePoints = 3;
    int str = hero.str, spd = hero.spd;
    openMenu(scene);
    assertEquals(0, scene.subMenu);
    // two points to strength, one to speed, then yes to 确认当前加点方案？
    press(FIRE);
    // Two presses right put two points into strength.
    repeat(RIGHT, 2);
    press(DOWN);
    press(RIGHT);
    press(FIRE);
    answer(LEFT_SOFT);
    waitFor(() -> hero.str == str + 2, 3000);
    assertEquals(spd + 1, hero.spd);
    assertEquals(0, hero.freePoints);
    // right: items, mission, system, stats
    press(RIGHT);
    // Right passes over tab 1, the skills page: 0, 2, 3, 4, then back to 0.
    assertEquals(2, scene.subMenu);
    press(RIGHT);
    assertEquals(3, scene.subMenu);
    frames(2);
    assertEquals(Assets.missionTexts.getString(0), desc(scene));
    press(RIGHT);
    assertEquals(4, scene.subMenu);
    press(RIGHT);
    assertEquals(0, scene.subMenu);
    // the skills page, as a script puts the cursor there: hero 0's, then hero 1's
    screen().setMenuTab(1);
    press(FIRE);
    waitFor(() -> desc(scene).startsWith("猛击：\n消耗SP：4。"), 2000);
    press(RIGHT);
    waitFor(() -> desc(scene).startsWith("连打"), 2000);
    // at level 1 the skill of level 2 is greyed, that of level 1 not
    Hashtable<?, ?> grey = (Hashtable<?, ?>) field(Assets.images, "tinted");
    assertTrue(grey.containsKey(70 * 1000 + 100));
    assertFalse(grey.containsKey(69 * 1000 + 100));
    press(RIGHT_SOFT);
    press(DOWN);
    press(FIRE);
    waitFor(() -> desc(scene).startsWith("空气炮"), 2000);
    // The first press closes the skills page and the second closes the menu.
    repeat(RIGHT_SOFT, 2);
    waitFor(() -> state(scene) == 2, 3000);
  }

  @Test
  public void allocationSpendsOnlyFreePointsAndCancelKeepsTheHero() {
    GameScene scene = roam();
    Actor hero = scene.world.heroes[0];
    hero.freePoints = 2;
    int str = hero.str;
    openMenu(scene);
    press(FIRE);
    repeat(RIGHT, 3);
    int[] draft = (int[]) field(scene, "allocPoints");
    // The third press right is refused once the free points are spent.
    assertEquals("no more than the free points", 2, draft[0]);
    assertEquals(0, field(scene, "pointsLeft"));
    press(LEFT);
    assertEquals(1, draft[0]);
    assertEquals(1, field(scene, "pointsLeft"));
    // intelligence is passed over: down from strength is speed, up again strength
    press(DOWN);
    assertEquals(2, field(scene, "allocStat"));
    press(UP);
    assertEquals(0, field(scene, "allocStat"));
    // back, then yes to 放弃当前加点方案？
    press(RIGHT_SOFT);
    answer(LEFT_SOFT);
    waitFor(() -> !(Boolean) field(scene, "allocMode"), 3000);
    assertEquals(str, hero.str);
    assertEquals(2, hero.freePoints);
    assertEquals(2, field(scene, "pointsLeft"));
    // draft is the array read before the cancel, so it was cleared in place.
    assertEquals(0, draft[0]);
  }

  @Test
  public void usesAnItemOnTheChosenHero() throws Exception {
    GameScene scene = roam();
    Actor hero = scene.world.heroes[1];
    hero.hp = 1;
    openMenu(scene);
    press(RIGHT);
    press(DOWN);
    // 药草 on the second name of the list
    press(FIRE);
    answer(DOWN);
    press(FIRE);
    // 1 + 30 = 31 HP. The stack of 药草 goes from 3 to 2.
    waitFor(() -> hero.hp == 31, 3000);
    assertEquals(2, scene.world.slotCount(0));
    assertEquals("哆啦A梦恢复30点HP、0点SP。", box());
  }

  @Test
  public void healingStopsAtTheMaximumAndAnEmptyStackGoes() {
    GameScene scene = roam();
    World world = scene.world;
    Actor hero = world.heroes[0];
    // Only two stacks: seeds (4) and 万能药 (3), so removing the single 万能药 leaves size 1.
    world.items.removeAllElements();
    world.addItem(4, 2);
    world.addItem(3, 1);
    hero.hp = hero.maxHp() - 10;
    hero.sp = hero.maxSp() - 5;
    openMenu(scene);
    press(RIGHT);
    press(DOWN);
    // a seed is not used on a hero
    press(FIRE);
    // No box after the wait shows that fire on the seed did nothing.
    frames(4);
    assertFalse(MessageBox.isVisible());
    press(RIGHT);
    press(FIRE);
    answer(FIRE);
    waitFor(() -> world.items.size() == 1, 3000);
    assertEquals(hero.maxHp(), hero.hp);
    assertEquals(hero.maxSp(), hero.sp);
    assertEquals(0, world.slotCount(3));
    assertEquals(2, world.slotCount(4));
  }

  @Test
  public void savesAndLoadsTheSaveFromTheMainMenuAfterARestart() {
    GameScene scene = roam();
    scene.world.gold = 345;
    scene.world.addItem(5, 4);
    // The 3 and 4 come back after the load as the map id and the hero's tile x.
    scene.world.configure(false, 4, 3);
    openMenu(scene);
    // the system page: save, into the empty first slot
    press(LEFT);
    press(FIRE);
    toSlot(scene, 0);
    press(FIRE);
    waitFor(() -> Display.load(193, 0) == 1, 3000);
    assertEquals(345, Display.load(340, 0));
    // saving there again asks 覆盖原有存档吗？; no keeps the save
    answer(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 3000);
    // Gold is changed so that an overwrite would replace the stored 345.
    scene.world.gold = 1;
    press(FIRE);
    answer(RIGHT_SOFT);
    frames(8);
    assertEquals(345, Display.load(340, 0));
    // a started MIDlet reads the records back from the RecordStore
    Display.store(0, 193, 0);
    Display.init();
    assertEquals(1, Display.load(193, 0));
    // the main menu's second row, the first slot, yes
    GameScreen.requestState(2);
    waitFor(() -> GameScreen.currentState == 2 && !MessageBox.isVisible(), 5000);
    // At most six presses, to reach row 1.
    for (int i = 0; i < 6 && (Integer) field(screen(), "menuIndex") != 1; i++) {
      press(DOWN);
    }
    press(FIRE);
    waitFor(() -> GameScreen.currentState == 9, 3000);
    frames(2);
    toSlot(scene, 0);
    press(FIRE);
    answer(LEFT_SOFT);
    // Gold at 345 is the sign the load has finished.
    waitFor(() -> GameScreen.currentState == 6 && state(scene) == 2 && scene.world.gold == 345, 8000);
    assertEquals(3, scene.world.mapId);
    assertEquals(4, scene.world.slotCount(5));
    assertEquals(4, scene.world.heroes[0].mapX / 16);
    assertEquals(10, GameState.vars[7]);
  }

  @Test
  public void aLoadFromAnEmptySlotSaysSoAndKeepsTheGame() throws Exception {
    GameScene scene = roam();
    World world = scene.world;
    openMenu(scene);
    // the system page's load, the third slot, which nothing saves into
    press(LEFT);
    press(DOWN);
    press(FIRE);
    toSlot(scene, 2);
    press(FIRE);
    waitFor(MessageBox::isVisible, 3000);
    assertEquals("无存档！", box());
    frames(6);
    press(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 3000);
    // The same World object shows the game was not replaced, and state 7 keeps the menu open.
    assertSame(world, scene.world);
    assertEquals(7, state(scene));
  }

  @Test
  public void buysFromTheMerchantAndIsRefusedWithoutTheGold() throws Exception {
    GameScene scene = roam();
    World world = scene.world;
    world.gold = 100;
    // the merchant stands on the farm at 12, 3: face him and speak
    scene.enterLevel(5, 13 * 16 + 8, 3 * 16 + 8, (byte) 2);
    waitFor(() -> state(scene) == 2 && world.mapId == 5, 5000);
    press(FIRE);
    waitFor(() -> scene.panelOpen, 3000);
    press(48);
    waitFor(() -> state(scene) == 10 && (Integer) field(scene, "panelHeight") == 251, 3000);
    // one 药草 for 20
    press(FIRE);
    answer(FIRE);
    // 100 - 20 = 80, and the 药草 stack grows from 3 to 4.
    waitFor(() -> world.gold == 80, 3000);
    assertEquals(4, world.slotCount(0));
    assertEquals("购买成功！", box());
    frames(6);
    press(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 3000);
    // 万能药 costs 150
    repeat(RIGHT, 3);
    press(FIRE);
    waitFor(MessageBox::isVisible, 3000);
    assertEquals("金币不足。", box());
    assertEquals(80, world.gold);
    assertEquals(0, world.slotCount(3));
    frames(6);
    press(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 3000);
    press(RIGHT_SOFT);
    waitFor(() -> state(scene) == 2 && !screen().funActive, 3000);
  }

  @Test
  public void theNumberBoughtStopsAtGoldOverPriceAndCostsPriceTimesIt() {
    GameScene scene = roam();
    World world = scene.world;
    world.gold = 130;
    // Runs the shop's script directly, without walking to the merchant.
    screen().startFun(62, true);
    waitFor(() -> scene.panelOpen, 3000);
    press(48);
    waitFor(() -> state(scene) == 10 && (Integer) field(scene, "panelHeight") == 251, 3000);
    // 大药草 at 60: at most two
    repeat(RIGHT, 2);
    press(FIRE);
    // The count stops at 130 / 60 = 2 however many times right is pressed, and 130 - 2 * 60 = 10
    // gold is left.
    answer(RIGHT);
    repeat(RIGHT, 2);
    assertEquals(2, MessageBox.getValue());
    press(FIRE);
    waitFor(() -> world.gold == 10, 3000);
    assertEquals(2, world.slotCount(2));
  }
}
