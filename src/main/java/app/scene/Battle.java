package app.scene;

import javax.microedition.lcdui.Graphics;

public final class Battle {
  public int lastState;

  public Battle(World world, int count, int[] enemies, int level) {
  }

  public void pressKey(int key) {
  }

  public void tick() {
  }

  public void render(Graphics g) {
  }

  public void setState(int state) {
  }
}
