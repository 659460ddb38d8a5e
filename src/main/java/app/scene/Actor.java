package app.scene;

import javax.microedition.lcdui.Graphics;

import app.dialog.Display;

/**
 * A character of the world: one of the party (heroes 0 to 2) or a person of the map. Positions
 * are map pixels at the character's feet; dir is 0 up, 1 down, 2 left, 3 right.
 */
public final class Actor {
  /** Body colours by look */
  private static final int[] COLORS = { 0xF0C828, 0x3CA0F0, 0xF07896, 0x78C850, 0xA078C8, 0xC8643C };
  public int mapX;
  public int mapY;
  public int startX;
  public int startY;
  public byte dir;
  public byte startDir;
  public boolean flipped;
  public boolean moving;
  public boolean frozen;
  public boolean visible = true;
  /** 0 standing, 1 walking */
  public int action;
  /** The look: the name plate of a hero, the colour and npc image of a person */
  public int nameIndex;
  /** The script a person starts when spoken to, -1 none */
  public int script = -1;
  /** The enemies of an encounter group */
  public int[] enemyIds;
  public int level = 1;
  public int exp;
  public int hp;
  public int sp;
  public int str;
  public int intel;
  public int vit;
  public int spd;
  public int freePoints;
  /** Animation frame of the portrait in the menu */
  public int menuFrame;

  public Actor(int nameIndex) {
    this.nameIndex = nameIndex;
  }

  public int maxHp() {
    // Example: vit 5 at level 3 gives 30 + 30 + 12 = 72.
    return 30 + vit * 6 + level * 4;
  }

  public int maxSp() {
    // Example: intel 4 at level 2 gives 10 + 12 + 4 = 26.
    return 10 + intel * 3 + level * 2;
  }

  public void restoreHp(int amount) {
    // Capped at the maximum; a negative amount lowers hp with no floor.
    hp = Math.min(maxHp(), hp + amount);
  }

  public void restoreSp(int amount) {
    sp = Math.min(maxSp(), sp + amount);
  }

  public void reset(byte action) {
    this.action = action;
    moving = false;
    menuFrame = 0;
  }

  public void face(byte dir) {
    this.dir = dir;
    // Only facing right mirrors the image.
    flipped = dir == 3;
  }

  public void stopMoving() {
    moving = false;
    action = 0;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setState(byte action) {
    this.action = action;
  }

  /** Draws the character with the map origin at x, y, facing dir */
  public void draw(int x, int y, int facing) {
    Graphics g = Display.graphics;
    int left = x + mapX - 7;
    // The 14 by 20 body is centred on mapX and ends 2 pixels above the feet. Walking raises or
    // lowers it by 1 pixel at random each frame.
    int top = y + mapY - 22 + (action == 1 ? Display.randomBelow(2) : 0);
    // Looks past the end of the colour table wrap around: look 7 gets colour 1.
    g.setColor(COLORS[nameIndex % COLORS.length]);
    g.fillRoundRect(left, top, 14, 20, 6, 6);
    g.setColor(0);
    g.drawRoundRect(left, top, 14, 20, 6, 6);
    // the eyes show the facing
    if (facing != 0) {
      // Facing up (0) shows the back, so no eyes are drawn. Left and right shift the eyes toward
      // that side.
      int eyes = facing == 2 ? left + 2 : facing == 3 ? left + 7 : left + 4;
      g.fillRect(eyes, top + 5, 2, 3);
      g.fillRect(eyes + 4, top + 5, 2, 3);
    }
    if (Data.npcImages != null) {
      // Transform 2 is Sprite.TRANS_MIRROR; the bottom centre of the image sits at the feet.
      Display.drawImageAt(Data.npcImages.get(nameIndex), x + mapX, y + mapY, Graphics.BOTTOM | Graphics.HCENTER, flipped ? 2 : 0);
    }
  }

  /** The menu portrait centred at x, y; the selected one bobs */
  public void drawPortrait(int x, int y, boolean selected) {
    Graphics g = Display.graphics;
    // menuFrame rises on each draw while selected: frames 0 to 2 bob 0, and frames 3 to 5 bob 1.
    int bob = selected ? (menuFrame++ / 3) % 2 : 0;
    g.setColor(COLORS[nameIndex % COLORS.length]);
    g.fillRoundRect(x - 12, y - 36 - bob, 24, 32, 8, 8);
    g.setColor(0);
    g.drawRoundRect(x - 12, y - 36 - bob, 24, 32, 8, 8);
    g.fillRect(x - 6, y - 28 - bob, 3, 4);
    g.fillRect(x + 3, y - 28 - bob, 3, 4);
  }
}
