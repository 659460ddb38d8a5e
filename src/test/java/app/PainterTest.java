/*
 * Checks Painter's wrapping, separators and line tables on the running MIDlet's font. Widths are
 * given as multiples of one character's width, so the expected counts do not depend on the font's
 * size.
 */
package app;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import app.dialog.Display;
import app.dialog.Painter;

/** Painter's wrapping rules, on the font of the running MIDlet */
public class PainterTest {
  /** Ten characters of one width */
  static final String TEN = "键键键键键键键键键键";
  /**
   * Pixel width of three TEN characters. It is set only after Phone.start(), because it reads
   * Display.font.
   */
  static int three;

  @BeforeClass
  public static void font() {
    Phone.start();
    three = 3 * Display.font.charWidth('键');
  }

  @Test
  public void wrapsToTheBoxWidthOnCharacterWidths() {
    Painter p = new Painter();
    p.setText(TEN);
    // A box exactly three characters wide splits ten characters as 3+3+3+1, giving four lines.
    p.wrapTo(three, 100, '\\');
    assertEquals("three fit exactly", 4, p.lineCount);
    // One pixel narrower fits only two per line: 2+2+2+2+2, five lines.
    p.wrapTo(three - 1, 100, '\\');
    assertEquals("one pixel less leaves two", 5, p.lineCount);
    p.wrapTo(1, 100, '\\');
    assertEquals("a character wider than the box keeps a line of its own", 10, p.lineCount);
    p.wrapTo(0, 100, '\\');
    assertEquals("no width, no wrapping", 1, p.lineCount);
  }

  @Test
  public void newlineSeparatorAndBreakCharacterStartLines() {
    Painter p = new Painter();
    p.setSeparator('|');
    p.wrapTo(500, 100, '\\');
    p.setText("甲\n乙|丙\\丁");
    assertEquals("setText wraps to the box already set", 4, p.lineCount);
    p.setText("甲||乙");
    assertEquals("an empty piece is an empty line", 3, p.lineCount);
    p.setText("甲乙\n");
    assertEquals("a break at the end adds no line", 1, p.lineCount);
    p.setText("甲\\乙");
    p.wrapTo(500, 100, '/');
    assertEquals("only the break character given last counts", 1, p.lineCount);
  }

  @Test
  public void loadedTableGivesThePiecesBetweenSeparators() {
    Painter p = new Painter();
    p.load("第一\n第二\n\n第四".getBytes(StandardCharsets.UTF_8));
    assertEquals("第一", p.getString(0));
    assertEquals("第二", p.getString(1));
    assertEquals("", p.getString(2));
    assertEquals("第四", p.getString(3));
    assertEquals("past the last", "", p.getString(4));
    p.setSeparator('|');
    p.setText("a|b\nc");
    assertEquals("b\nc", p.getString(1));
  }

  @Test
  public void staticWrapTableCountsLinesAndTheLastTakesTheRest() {
    // The first byte is the line count and the rest are characters per line, so 4 lines of 3,3,3,1
    // and zero in the unused entries.
    assertArrayEquals(new byte[] { 4, 3, 3, 3, 1, 0, 0 }, Painter.wrap(TEN, three, 6));
    // Capped at two lines, the last takes the remainder: 3 then 10-3=7.
    assertArrayEquals(new byte[] { 2, 3, 7 }, Painter.wrap(TEN, three, 2));
    assertArrayEquals(new byte[] { 1, 10 }, Painter.wrap(TEN, three, 1));
    assertArrayEquals(new byte[] { 0, 0, 0 }, Painter.wrap("", three, 2));
  }
}
