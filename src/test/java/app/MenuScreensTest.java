package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.dialog.SoundClip;
import app.dialog.Display;
import app.dialog.Painter;
import app.scene.Assets;
import app.scene.GameScreen;
import app.scene.Layout;

/** Help, sound settings and more games, chosen from the main menu; more games ends the MIDlet, so it runs last */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
  @BeforeClass
  public static void menu() {
    toMainMenu();
  }

  @Before
  public void backToTheMenu() {
    // Each test starts on the main menu, whatever screen the test before left open.
    GameScreen.requestState(2);
    waitFor(() -> GameScreen.currentState == 2, 5000);
    frames(2);
  }

  /** Moves to menu row and presses fire */
  static void choose(int row) {
    // At most six steps down, one for each row, so a row never reached cannot loop forever. The
    // menu wraps: up from row 0 gives 5.
    for (int i = 0; i < 6 && (Integer) field(screen(), "menuIndex") != row; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** The cover music as if it played: the device here opens no track */
  static SoundClip coverPlays() throws Exception {
    SoundClip clip = new SoundClip("cover");
    // Both statics are set so the sound screen takes the cover as playing. Each level change must
    // then put a new clip in place of this one.
    Field player = GameScreen.class.getDeclaredField("soundPlayer"), file = GameScreen.class.getDeclaredField("soundFile");
    player.setAccessible(true);
    file.setAccessible(true);
    player.set(null, clip);
    file.set(null, "cover");
    return clip;
  }

  static int tab() {
    return (Integer) field(screen(), "selectedIndex");
  }

  /** The label the sound screen shows */
  static String level() {
    // soundGain moves in steps of 33 between 0 and 100. For example, 100 / 33 = 3 reads texts[3]
    // and off, 0, reads texts[0], so texts 0 to 3 hold the four labels.
    return Assets.texts[Display.soundGain / 33];
  }

  @Test
  public void a_helpHasFourTabsThatFitAndGoesBack() {
    choose(4);
    waitFor(() -> GameScreen.currentState == 3, 5000);
    for (Painter page : new Painter[] { Assets.textA, Assets.textB, Assets.textC, Assets.textD }) {
      assertTrue(page.lineCount > 0 && page.lineCount <= Layout.rowsPerPage);
    }
    assertEquals(0, tab());
    press(LEFT);
    assertEquals("left of the first is the last", 3, tab());
    press(RIGHT);
    assertEquals(0, tab());
    press(RIGHT);
    assertEquals(1, tab());
    press(RIGHT_SOFT);
    waitFor(() -> GameScreen.currentState == 2, 5000);

    // the game menu's help, as its system page asks for it, goes back to the game
    newGame();
    GameScreen.requestState(3);
    waitFor(() -> GameScreen.currentState == 3, 5000);
    press(RIGHT);
    press(RIGHT_SOFT);
    waitFor(() -> GameScreen.currentState == 6, 5000);
  }

  @Test
  public void b_soundStepsThroughFourLevelsAndGoesBack() throws Exception {
    choose(3);
    waitFor(() -> GameScreen.currentState == 8, 5000);
    assertEquals("小", level());
    // a new level opens the playing music again at its volume, up and down
    SoundClip cover = coverPlays();
    press(RIGHT);
    assertEquals("中", level());
    // The level change opened a new clip in place of the one planted.
    assertNotSame(cover, field(screen(), "soundPlayer"));
    press(RIGHT);
    press(RIGHT);
    assertEquals("steps stop at the top", 100, Display.soundGain);
    assertEquals("大", level());
    cover = coverPlays();
    press(LEFT);
    assertNotSame(cover, field(screen(), "soundPlayer"));
    press(LEFT);
    assertEquals("小", level());
    press(LEFT);
    press(LEFT);
    assertEquals("steps stop at off", 0, Display.soundGain);
    assertEquals("关闭", level());
    assertNull("off closes the music", field(screen(), "soundPlayer"));

    press(RIGHT);
    assertEquals("小", level());
    // the cover music starts again, or stays silent where the track cannot be opened
    SoundClip clip = (SoundClip) field(screen(), "soundPlayer");
    assertEquals(clip != null && clip.player != null, "cover".equals(field(screen(), "soundFile")));
    press(RIGHT_SOFT);
    waitFor(() -> GameScreen.currentState == 2, 5000);
  }

  @Test
  public void c_moreGamesTurnsSoundOffAndEndsTheMidlet() {
    // More games sets the sound to off and ends the MIDlet. Nothing can run after it, so the name
    // order puts it last.
    choose(2);
    waitFor(Phone::ended, 5000);
    assertEquals(0, Display.soundGain);
  }
}
