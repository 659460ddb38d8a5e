package app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.scene.GameScene;
import app.scene.GameScreen;
import app.scene.STA;

/** Runs the game's MIDlet on MicroEmulator's headless device and presses its keys. */
public final class Phone {
  /**
   * The headless device's codes for the arrows, fire and the soft keys. Number keys use their
   * character codes, such as 48 for 0.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private static boolean started;

  /** Starts the MIDlet, once in a JVM, and waits for the cover */
  public static void start() {
    // All tests share one running MIDlet. Only the first call launches it.
    if (started) {
      return;
    }
    started = true;
    // The system class loader lets the tests read the same statics the MIDlet writes, such as
    // GameScreen.currentState. The 208 by 208 screen is what the camera and pixel checks assume.
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "app.scene.STA" });
    waitFor(() -> GameScreen.currentState == 0, 30000);
  }

  /** From the cover to the main menu */
  public static void toMainMenu() {
    start();
    press(FIRE);
    waitFor(() -> GameScreen.currentState == 2, 5000);
    frames(3);
  }

  /** A new game roaming on the home map, set up from the cover or the main menu without the story */
  public static GameScene newGame() {
    start();
    if (GameScreen.currentState != 0) {
      GameScreen.requestState(2);
      waitFor(() -> GameScreen.currentState == 2, 5000);
      frames(2);
    }
    GameScene scene = scene();
    scene.start();
    scene.queueState(2);
    GameScreen.requestState(6);
    waitFor(() -> GameScreen.currentState == 6, 5000);
    frames(3);
    return scene;
  }

  public static void press(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    // Two frames down and two up, so the game sees the press and the release on separate frames.
    frames(2);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    frames(2);
  }

  /** Holds key down for n frames */
  public static void hold(int key, int n) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    frames(n);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    frames(2);
  }

  public static void frames(int n) {
    try {
      // A frame is taken as 80 ms. For example, frames(2) sleeps 160 ms.
      Thread.sleep(n * 80L);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public static void waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // Checked before each wait of one frame, so a condition never met fails the test rather than
      // hanging it.
      assertTrue("timed out", System.currentTimeMillis() < end);
      frames(1);
    }
  }

  /** The game scene GameScreen runs */
  public static GameScene scene() {
    return (GameScene) field(screen(), "menu");
  }

  public static GameScreen screen() {
    // Reached through private fields by name, so a renamed field fails here with a
    // RuntimeException.
    return (GameScreen) field(field(STA.instance, "canvas"), "screen");
  }

  public static Object field(Object owner, String name) {
    try {
      // Only fields declared on the owner's own class are found, not inherited ones.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** True once the MIDlet has ended */
  public static boolean ended() {
    return MIDletBridge.getCurrentMIDlet() != STA.instance;
  }
}
