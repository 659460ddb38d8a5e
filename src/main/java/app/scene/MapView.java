package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.res.ImageBank;

/**
 * The drawn cells of a map, kept in one image. screenX and screenY are the map point at the top
 * left of the screen.
 */
public final class MapView {
  public static int screenX;
  public static int screenY;
  public static ImageBank titleImages = new ImageBank("title", 1, 0);
  /** Cell colours: floor, wall, bed, exit, plot */
  private static final String CELLS = ".#BEP";
  private static final int[] COLORS = { 0xC8B488, 0x5A4632, 0x3C78C8, 0xF0DC50, 0x8C6E3C };
  private GameMap map;
  private Image image;

  public MapView(GameMap map) {
    this.map = map;
  }

  public static void reset() {
    screenX = 0;
    screenY = 0;
    titleImages.release();
  }

  /** Draws the cells into the image again */
  public void refresh() {
    // The whole map is drawn once into one image. After the cells change, refresh must run again.
    image = Image.createImage(map.width(), map.height());
    Graphics g = image.getGraphics();
    for (int row = 0; row < map.rows; row++) {
      for (int col = 0; col < map.cols; col++) {
        // A character not in CELLS is drawn as floor.
        int kind = CELLS.indexOf(map.cell(col, row));
        g.setColor(COLORS[kind < 0 ? 0 : kind]);
        g.fillRect(col * GameMap.TILE, row * GameMap.TILE, GameMap.TILE, GameMap.TILE);
        g.setColor(0);
        g.drawRect(col * GameMap.TILE, row * GameMap.TILE, GameMap.TILE - 1, GameMap.TILE - 1);
      }
    }
  }

  public void draw(Graphics g) {
    if (image == null) {
      refresh();
    }
    // A map narrower than the screen has a negative screen offset, which moves it right.
    g.drawImage(image, -screenX, -screenY, Graphics.TOP | Graphics.LEFT);
  }
}
