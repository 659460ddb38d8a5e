package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.scene.GameScene;
import app.scene.GameScreen;

/** The end of the free part: the gatekeeper's script opens activation, which is refused */
public class ActivationTest {
  @Test
  public void isReachedAndRefused() {
    GameScene scene = newGame();
    // Tile 17, 12 at its centre in pixels: 17 * 16 + 8 = 280 and 12 * 16 + 8 = 200.
    scene.enterLevel(5, 17 * 16 + 8, 12 * 16 + 8, (byte) 1);
    waitFor(() -> (Integer) field(scene, "state") == 2 && scene.world.mapId == 5, 5000);
    frames(3);
    press(FIRE);
    waitFor(() -> scene.panelOpen, 3000);
    press(48);
    waitFor(() -> app.dialog.MessageBox.isVisible(), 3000);
    frames(6);
    press(LEFT_SOFT);
    waitFor(() -> GameScreen.currentState == 120, 3000);
    // 返回 opens the price text, 激活 sends the request, the refusal comes back
    frames(2);
    press(FIRE);
    waitFor(() -> GameScreen.currentState == 122, 3000);
    press(LEFT_SOFT);
    // Waiting for 121 first means the next 120 is the one after the refusal.
    waitFor(() -> GameScreen.currentState == 121, 3000);
    waitFor(() -> GameScreen.currentState == 120, 5000);
    assertFalse(app.core.dialog.Connector.activated);
    frames(2);
    press(RIGHT_SOFT);
    waitFor(Phone::ended, 3000);
  }
}
