package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.core.res.Resources;
import app.scene.Assets;
import app.scene.GameScreen;

/** Loading, the cover, the main menu and exit, as the MIDlet runs them */
public class StartTest {
  @Test
  public void loadsToTheMenuMovesAndExits() {
    start();
    // the loading steps ran: scene, maps, images and texts, and the script runner
    assertNotNull(scene());
    assertNotNull(field(screen(), "funRunner"));
    assertNotNull(Resources.map(3));
    assertNotNull(Assets.coverImages);
    assertTrue(Assets.storyText.getString(10).length() > 0);
    // paused, the game waits on the pause screen for its left soft key
    MIDletBridge.getMIDletAccess().pauseApp();
    press(FIRE);
    frames(3);
    // Fire does nothing while paused: the cover stays.
    assertEquals(0, GameScreen.currentState);
    press(LEFT_SOFT);
    press(FIRE);
    waitFor(() -> GameScreen.currentState == 2, 5000);
    assertEquals(0, field(screen(), "menuIndex"));
    press(UP);
    // Up from the first row wraps to the last, 5.
    assertEquals(5, field(screen(), "menuIndex"));
    press(DOWN);
    press(DOWN);
    // Two downs from 5 wrap through 0 to 1.
    assertEquals(1, field(screen(), "menuIndex"));
    press(UP);
    press(UP);
    // row 6: exit asks first; yes shows the more-games screen, whose exit ends the MIDlet
    press(FIRE);
    // The exit prompt opens before its yes is pressed.
    frames(8);
    press(LEFT_SOFT);
    waitFor(() -> GameScreen.currentState == 123, 5000);
    press(RIGHT_SOFT);
    waitFor(Phone::ended, 5000);
  }
}
