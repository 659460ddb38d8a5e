package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.core.state.GameState;
import app.dialog.Display;
import app.scene.Assets;
import app.scene.GameScene;
import app.scene.GameScreen;

/** A new game from the main menu: transition, intro, story pages, the first talk and the guide */
public class NewGameTest {
  static int state(GameScene scene) {
    return (Integer) field(scene, "state");
  }

  @Test
  public void runsFromTheMenuIntoRoaming() {
    toMainMenu();
    press(FIRE);
    GameScene scene = scene();
    waitFor(() -> GameScreen.currentState == 6 && state(scene) == 1, 5000);
    // script 105 bounces and slides the transition away, then the intro starts
    waitFor(() -> state(scene) == 11, 20000);
    waitFor(() -> (Integer) field(scene, "introStep") == 41, 10000);
    // the five sprites are cut from the five cells of image 93 in order: red, green, blue, yellow, cyan
    int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff }, cells = new int[135 * 28];
    for (int i = 0; i < cells.length; i++) {
      // i % 135 is the column and / 27 its cell, 0 to 4. For example, column 54 is cell 2, blue.
      cells[i] = 0xff000000 | colours[i % 135 / 27];
    }
    ((Image[]) field(Assets.images, "images"))[93] = Image.createRGBImage(cells, 135, 28, true);
    Image shot = Image.createImage(208, 208);
    Graphics screenGraphics = Display.graphics;
    // Three frames are drawn into an off-screen 208 by 208 image so its pixels can be read. The
    // screen's graphics are put back after.
    Display.graphics = shot.getGraphics();
    frames(3);
    Display.graphics = screenGraphics;
    int[] pixel = new int[1];
    for (int i = 0; i < 5; i++) {
      // Sprite i is read at x 16 + 38i, row 88. For example, i = 4 reads x 168.
      shot.getRGB(pixel, 0, 1, 16 + i * 38, 88, 1, 1);
      // the fade of a frame cut short may darken the colour, but adds no other
      assertEquals(0, pixel[0] & ~colours[i] & 0xffffff);
      // Some of the colour must show, so a black pixel fails.
      assertNotEquals(0, pixel[0] & colours[i]);
    }
    press(LEFT_SOFT);
    waitFor(() -> state(scene) == 6 && (Integer) field(scene, "phase6") == 1, 5000);
    press(RIGHT_SOFT);
    // home map 3 and script 55: a dialog panel of three pages, the speakers drawn
    waitFor(() -> state(scene) == 2 && scene.panelOpen, 10000);
    assertEquals(3, scene.world.mapId);
    assertTrue(screen().funActive);
    assertNotNull(field(scene, "targetIdx"));
    press(FIRE);
    assertTrue(scene.panelOpen);
    // Fire left the panel open. 48, the 0 key, moves past it.
    press(48);
    // the direction-key guide ends when all four were pressed
    waitFor(() -> state(scene) == 4, 5000);
    // walking onto the exit during the guide keeps the home map
    scene.world.configure(false, 10, 7);
    hold(DOWN, 6);
    assertEquals(3, scene.world.mapId);
    press(UP);
    press(LEFT);
    assertEquals(4, state(scene));
    press(RIGHT);
    waitFor(() -> state(scene) == 2 && !screen().funActive, 5000);
    // Ending the guide sets variable 7 to 10.
    assertEquals(10, GameState.vars[7]);
  }
}
