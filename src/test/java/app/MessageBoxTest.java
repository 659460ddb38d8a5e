package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.dialog.MessageBox;
import app.scene.GameScreen;

/** The four modes of MessageBox, painted each frame by GameScreen.paint of the running MIDlet */
public class MessageBoxTest {
  @BeforeClass
  public static void menu() {
    toMainMenu();
  }

  /** The boxes are shown over the help screen, which reads only left, right and back */
  @Before
  public void overHelp() {
    // Help ignores up, down, fire and 5, so a key meant for a box changes nothing beneath it.
    GameScreen.requestState(3);
    waitFor(() -> GameScreen.currentState == 3 && !MessageBox.isVisible(), 5000);
    // Drops confirmed and cancelled left by the box before, so the asserts read only this box.
    MessageBox.clearResult();
  }

  static Object get(String name) {
    try {
      Field f = MessageBox.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void waitOpened() {
    // Keys are pressed only after the box's opening frames.
    waitFor(() -> (Boolean) get("opened"), 5000);
  }

  @Test
  public void messageClosesAfterItsFramesOrWaitsForFive() {
    long start = System.currentTimeMillis();
    MessageBox.showMessage("稍等", 10);
    waitFor(() -> !MessageBox.isVisible(), 5000);
    // five frames to open, ten shown, five to close, 80 ms each
    assertTrue(System.currentTimeMillis() - start >= 1000);

    MessageBox.showMessage("按5键继续", -1);
    waitOpened();
    frames(20);
    press(LEFT_SOFT);
    assertTrue("only 5 or fire closes it", MessageBox.isVisible());
    // 53 is the key code of 5.
    press(53);
    waitFor(() -> !MessageBox.isVisible(), 2000);
  }

  /** Yes/no is the main menu's exit prompt: no stays, yes goes on to the more-games page */
  @Test
  public void confirmSetsCancelledOrConfirmed() {
    GameScreen.requestState(2);
    waitFor(() -> GameScreen.currentState == 2, 5000);
    // Up from row 0 wraps to 5, the exit row, in one step. Six tries is only a bound.
    for (int i = 0; i < 6 && (Integer) field(screen(), "menuIndex") != 5; i++) {
      press(UP);
    }
    press(FIRE);
    waitOpened();
    // Right soft is no.
    press(RIGHT_SOFT);
    waitFor(() -> !MessageBox.isVisible(), 2000);
    assertTrue(MessageBox.isCancelled());
    assertFalse(MessageBox.isConfirmed());
    assertEquals(2, GameScreen.currentState);

    press(FIRE);
    waitOpened();
    press(LEFT_SOFT);
    // 123 is the more-games screen the yes leads to.
    waitFor(() -> GameScreen.currentState == 123, 2000);
    assertTrue(MessageBox.isConfirmed());
  }

  @Test
  public void optionsWrapAroundAndConfirm() {
    MessageBox.showOptions("种点什么呢？", new String[] { "萝卜", "番茄", "取消" });
    waitOpened();
    assertEquals(0, MessageBox.getSelected());
    press(UP);
    assertEquals("up from the first is the last", 2, MessageBox.getSelected());
    press(DOWN);
    assertEquals("down from the last is the first", 0, MessageBox.getSelected());
    press(DOWN);
    press(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 2000);
    assertTrue(MessageBox.isConfirmed());
    assertEquals(1, MessageBox.getSelected());
  }

  @Test
  public void numberStaysInOneToMaxAndRepeatsWhileHeld() throws InterruptedException {
    MessageBox.showNumber("请选择购买数量", 3, 5);
    waitOpened();
    assertEquals("starts at 1", 1, MessageBox.getValue());
    press(LEFT);
    assertEquals(1, MessageBox.getValue());

    // frames the key was held (repeatCount) -> the value after that frame
    Map<Integer, Integer> seen = new TreeMap<>();
    // The key goes down directly rather than through press, so it stays held while the loop
    // samples every frame.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
    long end = System.currentTimeMillis() + 5000;
    int held;
    do {
      held = (Integer) get("repeatCount");
      // Sampled every millisecond, so no 80 ms frame is missed. putIfAbsent keeps the value first
      // seen at each count.
      seen.putIfAbsent(held, MessageBox.getValue());
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(1);
    } while (held < 8);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
    // The release is seen once the count is back at 0.
    waitFor(() -> (Integer) get("repeatCount") == 0, 2000);
    // the first frame steps, the next two wait, then every frame steps, up to max
    int[] expected = { 1, 2, 2, 2, 3, 4, 5, 5, 5 };
    // Count 0 is read before the first frame and is not checked.
    for (int n = 1; n <= 8; n++) {
      assertEquals("after " + n + " frames", (Integer) expected[n], seen.get(n));
    }

    press(FIRE);
    waitFor(() -> !MessageBox.isVisible(), 2000);
    assertTrue(MessageBox.isConfirmed());
    assertEquals(5, MessageBox.getValue());
  }
}
