package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.dialog.Display;
import app.dialog.MessageBox;
import app.scene.Actor;
import app.scene.GameScene;
import app.scene.GameScreen;
import app.scene.MapView;
import app.scene.Slot;
import app.scene.World;

/** Roaming: walking, walls and people, talk, rest, map changes, encounters and the farm plots */
public class WorldTest {
  static int state(GameScene scene) {
    return (Integer) field(scene, "state");
  }

  static Actor hero(GameScene scene) {
    // The hero is the one at currentIndex, which need not be 0.
    return scene.world.heroes[scene.world.currentIndex()];
  }

  /** Answers the message box that opens, once it is open */
  static void answer(int key) {
    waitFor(MessageBox::isVisible, 3000);
    frames(6);
    press(key);
  }

  @Test
  public void walksIsBlockedTalksAndRests() {
    GameScene scene = newGame();
    Actor hero = hero(scene);
    int x = hero.mapX;
    hold(RIGHT, 5);
    assertTrue(hero.mapX > x);
    x = hero.mapX;
    frames(3);
    // With no key held, the hero keeps his place.
    assertEquals(x, hero.mapX);
    hold(UP, 30);
    // Held up until the wall stops him at row 1.
    assertEquals(1, hero.mapY / 16);
    // the mother stands at 8, 2: she blocks the way, and 5 starts her script
    scene.world.configure(false, 8, 3);
    press(UP);
    // The mother on row 2 keeps the hero on row 3.
    assertEquals(3, hero.mapY / 16);
    press(FIRE);
    waitFor(() -> scene.panelOpen, 3000);
    press(48);
    waitFor(() -> scene.showInfo, 3000);
    frames(8);
    press(RIGHT_SOFT);
    waitFor(() -> !scene.showInfo, 3000);
    // the bed at 2, 1: yes leads through the night with HP and SP full
    scene.world.heroes[0].hp = 1;
    scene.world.configure(false, 3, 1);
    press(LEFT);
    press(FIRE);
    answer(LEFT_SOFT);
    waitFor(() -> state(scene) == 8, 3000);
    waitFor(() -> state(scene) == 2, 10000);
    assertEquals(scene.world.heroes[0].maxHp(), scene.world.heroes[0].hp);
  }

  @Test
  public void changesMapAndBackAndMeetsEnemies() {
    GameScene scene = newGame();
    // From tile 10, 7, walking down leads to the farm, map 5, arriving at tile 2, 2.
    scene.world.configure(false, 10, 7);
    hold(DOWN, 4);
    waitFor(() -> state(scene) == 2 && scene.world.mapId == 5, 5000);
    assertEquals(2, hero(scene).mapX / 16);
    assertEquals(2, hero(scene).mapY / 16);
    // From tile 1, 2 on the farm, walking up leads home, arriving in column 9.
    scene.world.configure(false, 1, 2);
    hold(UP, 4);
    waitFor(() -> state(scene) == 2 && scene.world.mapId == 3, 5000);
    assertEquals(9, hero(scene).mapX / 16);
    scene.enterLevel(5, 10 * 16 + 8, 10 * 16 + 8, (byte) 1);
    waitFor(() -> state(scene) == 2 && scene.world.mapId == 5, 5000);
    // home at mission 0 showed its welcome script; it has ended
    waitFor(() -> !screen().funActive && !MessageBox.isVisible(), 5000);
    // An encounter rate of 100 makes the next step start a fight.
    scene.world.map.encounterRate = 100;
    // the hero stands while the fight runs, though the arrow is still held
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
    waitFor(() -> state(scene) == 5, 3000);
    int x = hero(scene).mapX;
    frames(6);
    assertEquals(x, hero(scene).mapX);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
    assertEquals(-1, scene.selected);
    assertNotNull(scene.world.heroes[scene.world.leader].enemyIds);
  }

  @Test
  public void sowsWithoutAndWithSeedsAndHarvests() {
    GameScene scene = newGame();
    // The flag is static and shared by later tests, so it is set back at the end.
    World.encounters = false;
    scene.enterLevel(5, 2 * 16 + 8, 3 * 16 + 8, (byte) 3);
    waitFor(() -> state(scene) == 2 && scene.world.mapId == 5, 5000);
    Slot plot = scene.world.slots[0];
    press(FIRE);
    answer(FIRE);
    answer(FIRE);
    // With no seeds, both boxes are answered and the plot stays empty.
    assertEquals(0, plot.state);
    waitFor(() -> !MessageBox.isVisible(), 3000);
    // Two seeds of item 4. Sowing uses one and leaves 1.
    scene.world.addItem(4, 2);
    press(FIRE);
    answer(FIRE);
    waitFor(() -> plot.state == 2, 3000);
    assertEquals(4, plot.itemId);
    assertEquals(1, scene.world.slotCount(4));
    waitFor(() -> !MessageBox.isVisible(), 3000);
    // a script command makes it ripe: three radishes
    screen().setSlot(0, 6, 3, (byte) 3);
    press(FIRE);
    // Left soft, yes, harvests.
    answer(LEFT_SOFT);
    waitFor(() -> scene.world.slotCount(6) == 3, 3000);
    assertEquals(0, plot.state);
    World.encounters = true;
  }

  @Test
  public void walkingCollisionCameraAndPlotRules() {
    start();
    GameScreen.requestState(2);
    waitFor(() -> GameScreen.currentState == 2, 5000);
    // A new World on the running scene, stepped by hand through finish rather than by the game's
    // frames.
    World world = new World(scene());
    world.start();
    Actor hero = world.heroes[0];
    // four pixels a frame while held, none once no arrow is held
    world.handleHeld(RIGHT);
    world.finish();
    world.finish();
    // From 5 * 16 + 8 = 88, two frames at 4 pixels give 96.
    assertEquals(5 * 16 + 8 + 8, hero.mapX);
    world.handleHeld(Display.NO_KEY);
    world.finish();
    assertEquals(5 * 16 + 8 + 8, hero.mapX);
    // a frozen hero turns but does not walk
    hero.frozen = true;
    world.handleHeld(DOWN);
    world.finish();
    // DOWN turns the hero to direction 1.
    assertEquals(1, hero.dir);
    assertEquals(6 * 16 + 8, hero.mapY);
    hero.frozen = false;
    // the home map is smaller than the screen: it stays centred
    assertEquals(-(208 - 192) / 2, MapView.screenX);
    assertEquals(-(208 - 160) / 2, MapView.screenY);
    // the farm map is larger: the camera follows within it
    world.mapId = 5;
    world.heroes[0].mapX = 18 * 16 + 8;
    world.heroes[0].mapY = 2 * 16 + 8;
    world.refreshHeroes();
    world.finish();
    // The farm is 320 wide. The hero at column 18 is near its right edge, so the camera stops at
    // 320 - 208 = 112.
    assertEquals(320 - 208, MapView.screenX);
    assertEquals(0, MapView.screenY);
    // a sown plot ripens after its time unless growth is held, and gives its crop
    Slot plot = world.slots[1];
    plot.state = 2;
    plot.itemId = 5;
    world.growthStopped = true;
    for (int i = 0; i < 400; i++) {
      world.finish();
    }
    assertEquals(2, plot.state);
    world.growthStopped = false;
    for (int i = 0; i < 300; i++) {
      world.finish();
    }
    // The 400 held frames did not count, yet 300 more are enough. Seed 5 gives crop 7.
    assertEquals(3, plot.state);
    assertEquals(7, plot.itemId);
    world.tempSlot = 1;
    world.addToSlot(6, 3);
    // Item 6 is not this plot's crop, so it stays ripe. Only item 7 clears it.
    assertEquals(3, plot.state);
    world.addToSlot(7, 3);
    assertEquals(0, plot.state);
    // an empty plot takes seeds from the bag, nothing else
    world.addItem(7, 2);
    world.addToSlot(7, 1);
    // Item 7 is no seed, so both stay in the bag.
    assertEquals(2, world.slotCount(7));
    world.addItem(5, 1);
    world.addToSlot(5, 1);
    // Item 5 is a seed, so the one in the bag is used.
    assertEquals(0, world.slotCount(5));
  }
}
