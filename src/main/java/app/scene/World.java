package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.core.res.ImageBank;
import app.dialog.Display;
import app.dialog.MessageBox;

/**
 * The world of a game: the party, the map the current hero walks on and its people, the bag, the
 * gold and the farm plots. heroes holds the party (0 to 2), then the people of the map, then one
 * hidden character per enemy group of the map.
 */
public final class World {
  /** Frames a sown plot grows before it is ripe */
  private static final int GROW_TIME = 300;
  /** Crops a ripe plot gives */
  private static final int YIELD = 3;
  /** Steps the hero walks each frame */
  private static final int SPEED = 4;
  /** Bag cells */
  private static final int BAG = 12;
  public static int playerCount;
  public static boolean easyMode;
  /** Random encounters happen */
  public static boolean encounters = true;
  /** The people stand where the map puts them; cleared, the next frame puts them back */
  public static boolean ready = true;
  public Actor[] heroes = new Actor[3];
  public Vector items = new Vector();
  public Skill[] skills = new Skill[14];
  public Slot[] slots = new Slot[8];
  public GameMap map;
  public int mapId;
  public int mapTarget;
  public int gold;
  public int score;
  /** The enemy group of a random encounter, an index into heroes */
  public int leader;
  /** The plot spoken to */
  public int tempSlot;
  /** The crops of the plot spoken to */
  public int amount;
  /** While locked the player's keys do nothing on the map */
  public boolean locked;
  /** While set the crops do not grow */
  public boolean growthStopped;
  /** The roaming music plays */
  public boolean sound = true;
  /** The level of the roaming music, 0 to 100 */
  public int volume = 33;
  GameScene scene;
  private int current;
  /** The result of the last plot command: 0 done, -1 no such plot, -2 too few crops */
  private int error;
  /** The cell the hero stood on last frame, col * 1000 + row */
  private int lastCell = -1;

  public World(GameScene scene) {
    this.scene = scene;
  }

  /** A new game: the party at level 1 at home */
  public void start() {
    // A new game fights with two heroes.
    playerCount = 2;
    for (int i = 0; i < 3; i++) {
      Actor hero = new Actor(i);
      hero.str = Data.baseStr[i];
      hero.intel = Data.baseInt[i];
      hero.vit = Data.baseVit[i];
      hero.spd = Data.baseSpd[i];
      hero.hp = hero.maxHp();
      hero.sp = hero.maxSp();
      heroes[i] = hero;
    }
    for (int i = 0; i < skills.length; i++) {
      skills[i] = new Skill(i);
    }
    for (int i = 0; i < slots.length; i++) {
      slots[i] = new Slot();
    }
    gold = 100;
    addItem(0, 3);
    current = 0;
    // The centre of cell 5, 6: 5 * 16 + 8 = 88 and 104.
    heroes[0].startX = 5 * GameMap.TILE + 8;
    heroes[0].startY = 6 * GameMap.TILE + 8;
    heroes[0].startDir = 1;
    // Map 3 is 大雄家 in Assets.mapNames.
    mapId = mapTarget = 3;
    heroes[0].mapX = heroes[0].startX;
    heroes[0].mapY = heroes[0].startY;
    heroes[0].face(heroes[0].startDir);
    refreshHeroes();
    follow();
  }

  public int currentIndex() {
    return current;
  }

  public void selectHero(int index) {
    current = index;
  }

  /** Makes map mapId the map walked on and puts its people and enemy groups after the party */
  public void refreshHeroes() {
    map = new GameMap(mapId);
    if (Data.npcImages == null) {
      Data.npcImages = new ImageBank("npc", 24, 0);
    }
    // Everything after the party is rebuilt for each map, so indices above 2, leader among them,
    // hold only for the current map.
    Actor[] all = new Actor[3 + map.people.size() + map.groups.size()];
    System.arraycopy(heroes, 0, all, 0, 3);
    for (int i = 0; i < map.people.size(); i++) {
      all[3 + i] = new Actor(((int[]) map.people.elementAt(i))[2]);
    }
    for (int i = 0; i < map.groups.size(); i++) {
      // A group is a hidden actor carrying the group's enemy ids.
      Actor group = new Actor(0);
      group.visible = false;
      group.enemyIds = (int[]) map.groups.elementAt(i);
      all[3 + map.people.size() + i] = group;
    }
    heroes = all;
    leader = 0;
    reload();
  }

  /** Puts the people of the map back where the map has them */
  public void reload() {
    for (int i = 0; i < map.people.size(); i++) {
      int[] person = (int[]) map.people.elementAt(i);
      Actor actor = heroes[3 + i];
      actor.mapX = person[0] * GameMap.TILE + GameMap.TILE / 2;
      actor.mapY = person[1] * GameMap.TILE + GameMap.TILE / 2;
      actor.face((byte) person[3]);
      actor.script = person[4];
      actor.visible = true;
    }
    // The cell stood on counts as entered, so only a step to another cell can trigger an exit or
    // an encounter.
    heroes[current].stopMoving();
    lastCell = cellOf(heroes[current]);
    ready = true;
  }

  public void dispose() {
    map = null;
    items.removeAllElements();
  }

  /** Keeps GameState's copy of the hero's place */
  public void syncVars() {
    scene.savePosition();
  }

  /** The hero walks while an arrow is held */
  public void handleHeld(int key) {
    Actor hero = heroes[current];
    int dir = direction(key);
    if (dir < 0) {
      hero.stopMoving();
      return;
    }
    hero.face((byte) dir);
    // A frozen hero turns but does not walk.
    if (!hero.frozen) {
      hero.moving = true;
      hero.action = 1;
    }
  }

  public void handleReleased(int key) {
    // Releasing an arrow other than the one being walked keeps the walk going.
    if (direction(key) == heroes[current].dir) {
      heroes[current].stopMoving();
    }
  }

  /** 0 up, 1 down, 2 left, 3 right, -1 for other keys */
  private static int direction(int key) {
    switch (key) {
      case -1:
      case 50:
        return 0;
      case -2:
      case 56:
        return 1;
      case -3:
      case 52:
        return 2;
      case -4:
      case 54:
        return 3;
    }
    return -1;
  }

  /** One frame: the hero's step, a map exit or an encounter on a new cell, the crops, the camera */
  public void finish() {
    if (map == null) {
      return;
    }
    if (!ready) {
      reload();
    }
    if (!growthStopped) {
      for (int i = 0; i < slots.length; i++) {
        // After 300 frames the seed becomes its crop, id plus 2 (萝卜种子 4 to 萝卜 6), and amount
        // becomes the 3 crops to take.
        if (slots[i].state == 2 && ++slots[i].amount >= GROW_TIME) {
          slots[i].state = 3;
          slots[i].itemId += 2;
          slots[i].amount = YIELD;
        }
      }
    }
    Actor hero = heroes[current];
    if (hero.moving && !locked) {
      int x = hero.mapX + dx(hero.dir) * SPEED;
      int y = hero.mapY + dy(hero.dir) * SPEED;
      // The point 6 pixels past the new position must be free, so the hero's front stays out of
      // walls and people. Walking right from x 88 tests x 98. A blocked step moves nothing.
      if (free(x + dx(hero.dir) * 6, y + dy(hero.dir) * 6)) {
        hero.mapX = x;
        hero.mapY = y;
      }
      int cell = cellOf(hero);
      if (cell != lastCell) {
        lastCell = cell;
        enterCell(cell / 1000, cell % 1000);
      }
    }
    follow();
  }

  private void enterCell(int col, int row) {
    // While a script runs, exits and encounters do nothing.
    if (scene.host.funActive) {
      return;
    }
    for (int i = 0; i < map.exits.size(); i++) {
      int[] exit = (int[]) map.exits.elementAt(i);
      if (exit[0] == col && exit[1] == row) {
        scene.enterLevel(exit[2], exit[3] * GameMap.TILE + GameMap.TILE / 2, exit[4] * GameMap.TILE + GameMap.TILE / 2, (byte) exit[5]);
        return;
      }
    }
    // Each new cell rolls once: a rate of 10 is a 10 percent chance.
    if (encounters && map.groups.size() > 0 && Display.randomBelow(100) < map.encounterRate) {
      leader = 3 + map.people.size() + Display.randomBelow(map.groups.size());
      heroes[current].stopMoving();
      // Clearing the held key keeps the walk from going on after the fight.
      Display.heldKey = Display.NO_KEY;
      scene.selected = -1;
      scene.queueState(5);
    }
  }

  /** A map point the hero may stand on: a floor or exit cell with no person on it */
  private boolean free(int x, int y) {
    char c = map.cell(x / GameMap.TILE, y / GameMap.TILE);
    // Only floor and exit can be stood on; beds and plots block.
    if (c != '.' && c != 'E') {
      return false;
    }
    return personAt(x / GameMap.TILE, y / GameMap.TILE) < 0;
  }

  /** The heroes index of the visible person on a cell, -1 none */
  private int personAt(int col, int row) {
    // Only people are looked at; the group actors after them have no place.
    for (int i = 3; i < 3 + map.people.size(); i++) {
      if (heroes[i].visible && heroes[i].mapX / GameMap.TILE == col && heroes[i].mapY / GameMap.TILE == row) {
        return i;
      }
    }
    return -1;
  }

  private static int cellOf(Actor actor) {
    return actor.mapX / GameMap.TILE * 1000 + actor.mapY / GameMap.TILE;
  }

  private static int dx(int dir) {
    return dir == 2 ? -1 : dir == 3 ? 1 : 0;
  }

  private static int dy(int dir) {
    return dir == 0 ? -1 : dir == 1 ? 1 : 0;
  }

  /** The camera on the hero, within the map; a map smaller than the screen is centred */
  private void follow() {
    // Keeps the hero at the screen centre where the map allows. On a map 320 wide with the hero at
    // x 300, the camera stops at 320 - 208 = 112.
    MapView.screenX = clamp(heroes[current].mapX - 104, map.width());
    MapView.screenY = clamp(heroes[current].mapY - 104, map.height());
  }

  private static int clamp(int pos, int size) {
    if (size < 208) {
      // A map 160 wide gets -24 and is drawn 24 pixels in.
      return -(208 - size) / 2;
    }
    return pos < 0 ? 0 : pos > size - 208 ? size - 208 : pos;
  }

  /** 5 or fire: speaks to the person, the bed or the farm plot the hero faces */
  public void advance() {
    Actor hero = heroes[current];
    int col = hero.mapX / GameMap.TILE + dx(hero.dir);
    int row = hero.mapY / GameMap.TILE + dy(hero.dir);
    int person = personAt(col, row);
    if (person >= 0) {
      // dir ^ 1 swaps 0 with 1 and 2 with 3, so the person faces the hero.
      heroes[person].face((byte) (hero.dir ^ 1));
      scene.host.startFun(heroes[person].script, true);
      return;
    }
    if (map.cell(col, row) == 'B') {
      MessageBox.showConfirm("要休息一下吗？", "是", "否");
      MessageBox.stage = 100;
      return;
    }
    for (int i = 0; i < map.plots.size(); i++) {
      int[] plot = (int[]) map.plots.elementAt(i);
      Slot slot = slots[plot[2]];
      // A disabled plot is passed over as if absent.
      if (plot[0] == col && plot[1] == row && slot.enabled) {
        tempSlot = plot[2];
        if (slot.state == 0) {
          MessageBox.showOptions("种点什么呢？", new String[] { new Item(4).name, new Item(5).name, "取消" });
          MessageBox.stage = 200;
        } else if (slot.state == 3) {
          amount = slot.amount;
          MessageBox.showConfirm(new StringBuffer().append(currentItem().name).append("成熟了，收获吗？").toString(), "是", "否");
          MessageBox.stage = 500;
        } else {
          MessageBox.showMessage("还没有成熟。", 20);
        }
        return;
      }
    }
  }

  /** The item of the plot spoken to */
  public Item currentItem() {
    return new Item(slots[tempSlot].itemId);
  }

  /** Adds count of item id to the bag, which has twelve cells */
  public void addItem(int id, int count) {
    Item item = find(id);
    if (item != null) {
      // A stack holds at most 99. A new kind is not added when the bag already has 12 stacks.
      item.count = (byte) Math.min(99, item.count + count);
    } else if (items.size() < BAG) {
      item = new Item(id);
      item.count = (byte) Math.min(99, count);
      items.addElement(item);
    }
  }

  /** How many of item id the bag holds */
  public int slotCount(int id) {
    Item item = find(id);
    return item == null ? 0 : item.count;
  }

  /** The bag's stack of item id, null when there is none */
  private Item find(int id) {
    for (int i = 0; i < items.size(); i++) {
      if (((Item) items.elementAt(i)).id == id) {
        return (Item) items.elementAt(i);
      }
    }
    return null;
  }

  /**
   * The plot spoken to takes count of item id: from its own ripe crop when that is id, emptying
   * the plot when none are left; an empty plot takes a seed from the bag.
   */
  public void addToSlot(int id, int count) {
    Slot slot = slots[tempSlot];
    // A harvest takes from the ripe crop; taking all or more empties the plot.
    if (slot.state == 3 && slot.itemId == id) {
      slot.amount -= count;
      if (slot.amount <= 0) {
        slot.state = 0;
        slot.amount = 0;
      }
    } else if (slot.state == 0 && new Item(id).type == 1) {
      // Sowing only takes count seeds from the bag. setItemPair drops the stack when this leaves 0
      // or fewer.
      setItemPair(id, slotCount(id) - count);
    }
  }

  public void draw(Graphics g) {
    if (map == null) {
      return;
    }
    map.view.draw(g);
    for (int i = 0; i < map.plots.size(); i++) {
      int[] plot = (int[]) map.plots.elementAt(i);
      Slot slot = slots[plot[2]];
      if (slot.state > 0) {
        // A growing plot shows 2 to 7 pixels and a ripe one 10. At 150 frames the size is 2 + 900
        // / 300 = 5.
        int size = slot.state == 3 ? 10 : 2 + slot.amount * 6 / GROW_TIME;
        g.setColor(slot.state == 3 ? 0xE03C28 : 0x3CB43C);
        g.fillRect(plot[0] * GameMap.TILE + 8 - size / 2 - MapView.screenX, plot[1] * GameMap.TILE + 8 - size / 2 - MapView.screenY, size, size);
      }
    }
    for (int i = 3; i < 3 + map.people.size(); i++) {
      if (heroes[i].visible) {
        heroes[i].draw(-MapView.screenX, -MapView.screenY, heroes[i].dir);
      }
    }
    // The walking hero is drawn last, over the people.
    heroes[current].draw(-MapView.screenX, -MapView.screenY, heroes[current].dir);
    scene.drawDialogActors(g);
  }

  /** Script command: plot slot holds count of item id in state */
  public void setSlot(int slot, int id, int count, byte state) {
    if (plot(slot) != null) {
      slots[slot].itemId = id;
      slots[slot].amount = count;
      slots[slot].state = state;
    }
  }

  /** Script command: count crops go from plot from to plot to, which then holds id in state */
  public void moveSlot(int from, int to, int count, byte state, int id) {
    if (plot(from) != null && plot(to) != null) {
      // Too few crops set error -2 and move nothing.
      if (slots[from].amount < count) {
        error = -2;
        return;
      }
      slots[from].amount -= count;
      slots[to].amount += count;
      slots[to].state = state;
      slots[to].itemId = id;
    }
  }

  /** Script command: moveSlot, then plot from holds fromId in fromState */
  public void moveSlotTo(int from, int to, int count, byte state, int id, int fromState, int fromId) {
    moveSlot(from, to, count, state, id);
    // error is 0 here only when both plots exist and the first had enough crops.
    if (error == 0) {
      slots[from].state = fromState;
      slots[from].itemId = fromId;
    }
  }

  /** Script command: empties plot slot */
  public void clearSlot(int slot) {
    setSlot(slot, 0, 0, (byte) 0);
  }

  /** Empties count plots from first on */
  public void clearSlots(int first, int count) {
    for (int i = first; i < first + count; i++) {
      clearSlot(i);
    }
  }

  public void setSlotCount(int slot, int count) {
    if (plot(slot) != null) {
      slots[slot].amount = count;
    }
  }

  public void setSlotState(int slot, byte state) {
    if (plot(slot) != null) {
      slots[slot].state = state;
    }
  }

  public void setSlotEnabled(int slot, boolean enabled) {
    if (plot(slot) != null) {
      slots[slot].enabled = enabled;
    }
  }

  /** Makes plot slot the one spoken to */
  public void selectSlot(int slot) {
    if (plot(slot) != null) {
      tempSlot = slot;
    }
  }

  /** The result of the last plot command */
  public int getError() {
    return error;
  }

  /** Plot slot, setting error to 0, or to -1 and null when there is no such plot */
  private Slot plot(int slot) {
    // Only plots 0 to 7 exist.
    error = slot >= 0 && slot < slots.length ? 0 : -1;
    return error == 0 ? slots[slot] : null;
  }

  /** Script command: locks the player's keys or frees them; a cell col >= 0 puts the hero there */
  public void configure(boolean locked, int col, int row) {
    this.locked = locked;
    if (col >= 0) {
      heroes[current].mapX = col * GameMap.TILE + GameMap.TILE / 2;
      heroes[current].mapY = row * GameMap.TILE + GameMap.TILE / 2;
      // The new cell counts as entered, so being placed on an exit does not take it.
      lastCell = cellOf(heroes[current]);
    }
  }

  /** Script command: the roaming music on (status != 0) or off */
  public void setSoundState(int status) {
    sound = status != 0;
    refresh();
  }

  /** Plays the roaming music again at volume, or stops it */
  public void refresh() {
    // The music is always stopped, then started again only while sound is on.
    GameScreen.pauseSound();
    if (sound) {
      Display.soundGain = volume;
      scene.playBgm();
    }
  }

  /** Script command: the bag holds count of item id, none when count is 0 */
  public void setItemPair(int id, int count) {
    Item item = find(id);
    // A count of 0 or less removes the stack. A missing stack is added through addItem, with its
    // cap and bag limit.
    if (item != null && count > 0) {
      item.setValue(count);
    } else if (item != null) {
      items.removeElement(item);
    } else if (count > 0) {
      addItem(id, count);
    }
  }

  /** Script command: bag cell index holds item id instead, as many as before */
  public void setItemSlot(int index, int id) {
    Item item = new Item(id);
    // index must be a filled bag cell.
    item.count = ((Item) items.elementAt(index)).count;
    items.setElementAt(item, index);
  }
}
