package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.core.state.GameState;
import app.scene.GameScene;
import app.scene.GameScreen;

/** The script runner's rules: an unknown id, the wait and its resume, the jump on a value */
public class ScriptTest {
  @Test
  public void waitsResumesAndJumps() {
    GameScene scene = newGame();
    GameScreen screen = screen();
    // an id with no script ends at once
    screen.startFun(999, true);
    assertFalse(screen.funActive);
    // Coordinates are tile centres in pixels. For example, 15 * 16 + 8 = 248 is the middle of
    // column 15.
    scene.enterLevel(5, 15 * 16 + 8, 7 * 16 + 8, (byte) 1);
    waitFor(() -> (Integer) field(scene, "state") == 2 && scene.world.mapId == 5, 5000);
    // the village head: the dialog panel holds the script until it is closed
    screen.startFun(63, true);
    frames(4);
    assertTrue(scene.panelOpen);
    assertTrue(screen.funActive);
    // 48 closes the panel, and the script runs on to its yes/no box.
    press(48);
    waitFor(() -> app.dialog.MessageBox.isVisible(), 3000);
    // 否 closes the box without a confirm: the script goes on and jumps past the fight
    frames(6);
    press(RIGHT_SOFT);
    waitFor(() -> !screen.funActive, 3000);
    assertEquals(2, (int) (Integer) field(scene, "state"));
    assertEquals(0, GameState.vars[2]);
    // 是: no jump, the fight starts and holds the script
    screen.startFun(63, true);
    frames(4);
    press(48);
    waitFor(() -> app.dialog.MessageBox.isVisible(), 3000);
    frames(6);
    press(LEFT_SOFT);
    waitFor(() -> (Integer) field(scene, "state") == 5, 3000);
    assertEquals(0, scene.selected);
    assertEquals(2, scene.stage);
    assertTrue(screen.funActive);
  }
}
