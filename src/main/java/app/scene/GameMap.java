package app.scene;

import java.util.Vector;

import app.core.res.Resources;

/**
 * One map, read from its text: "size cols rows", then "cells" and one line of cells per row ('#'
 * wall, '.' floor, 'B' bed, 'E' exit, 'P' farm plot), then one line per exit
 * ("exit col row map toCol toRow dir"), person ("person col row look dir script"), farm plot
 * ("plot col row slot"), encounter rate in percent per step ("encounter rate") and enemy group
 * ("group id id id"). dir is 0 up, 1 down, 2 left, 3 right.
 */
public final class GameMap {
  public static final int TILE = 16;
  public int cols;
  public int rows;
  public int encounterRate;
  public MapView view;
  /** int[] { col, row, map, toCol, toRow, dir } */
  public Vector exits = new Vector();
  /** int[] { col, row, look, dir, script } */
  public Vector people = new Vector();
  /** int[] { col, row, slot } */
  public Vector plots = new Vector();
  /** int[] enemy ids */
  public Vector groups = new Vector();
  private String[] cells;

  public GameMap(int id) {
    String text = Resources.map(id);
    Vector lines = Resources.split(text, '\n');
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      // Every line read here must have only integers after its first word. The cell rows are taken
      // by the inner loop and never reach numbers.
      int[] args = numbers(line);
      // size must come before cells, which fills the array that size makes.
      if (line.startsWith("size")) {
        cols = args[0];
        rows = args[1];
        cells = new String[rows];
      } else if (line.startsWith("cells")) {
        for (int row = 0; row < rows; row++) {
          // Takes the next rows lines as cell rows and moves i past them.
          cells[row] = (String) lines.elementAt(++i);
        }
      } else if (line.startsWith("exit")) {
        exits.addElement(args);
      } else if (line.startsWith("person")) {
        people.addElement(args);
      } else if (line.startsWith("plot")) {
        plots.addElement(args);
      } else if (line.startsWith("encounter")) {
        encounterRate = args[0];
      } else if (line.startsWith("group")) {
        groups.addElement(args);
      }
    }
    view = new MapView(this);
  }

  /** The numbers after the first word of line */
  private static int[] numbers(String line) {
    Vector words = Resources.split(line, ' ');
    int[] result = new int[words.size() - 1];
    for (int i = 0; i < result.length; i++) {
      result[i] = Integer.parseInt((String) words.elementAt(i + 1));
    }
    return result;
  }

  /** The cell at col, row; outside the map is wall */
  public char cell(int col, int row) {
    // Everything outside the map counts as wall, so no step or look leaves it.
    if (col < 0 || row < 0 || col >= cols || row >= rows) {
      return '#';
    }
    return cells[row].charAt(col);
  }

  public int width() {
    return cols * TILE;
  }

  public int height() {
    return rows * TILE;
  }

  public int offsetX() {
    return MapView.screenX;
  }

  public int offsetY() {
    return MapView.screenY;
  }
}
