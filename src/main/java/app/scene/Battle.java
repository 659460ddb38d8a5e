package app.scene;

import javax.microedition.lcdui.Graphics;

import app.core.res.ImageBank;
import app.dialog.Display;
import app.dialog.MessageBox;

/**
 * A turn-based fight of heroes 0 to count - 1 against up to three enemies. Fighters 0 to 2 are
 * the heroes, 3 to 5 the enemy slots. Each round the living fighters act by speed, fastest first
 * (heroes before enemies of the same speed): a hero chooses 攻击 or 技能 with up and down and an
 * enemy with left and right, an enemy hits a random living hero.
 */
public final class Battle {
  /** A hero chooses a command */
  private static final int COMMAND = 0;
  /** The skills page of the in-game menu is open */
  private static final int SKILL = 1;
  /** An action is shown for a few frames, then the next fighter acts */
  private static final int ACTION = 2;
  /** The result message is shown */
  private static final int OVER = 3;
  /** The fight has handed back to the scene */
  private static final int DONE = 4;
  /** Frames an action is shown */
  private static final int SHOW_TIME = 10;
  /** Enemy body colours by slot */
  private static final int[] COLORS = { 0x9C6B3C, 0x6B5A9C, 0x3C8C6B };
  /**
   * The state the fight was in when the skills page opened.
   */
  public int lastState;
  private World world;
  private int count;
  private int level;
  /** The enemies by slot: id (-1 empty), hp and stats */
  private int[] ids = new int[3];
  private int[] hp = new int[3];
  private int[] maxHp = new int[3];
  private int[] str = new int[3];
  private int[] vit = new int[3];
  private int[] spd = new int[3];
  /** The living fighters of the round, fastest first, and the place of the one acting */
  private int[] order = new int[6];
  private int orderCount;
  private int turn;
  private int state = ACTION;
  private int timer = SHOW_TIME;
  /** The acting hero's command, 0 攻击 or 1 技能, and the enemy slot aimed at */
  private int command;
  private int target;
  /** The skill chosen on the skills page, -1 none */
  private int skill = -1;
  private boolean won;
  /** The last action in words, and the damage each fighter took from it, -1 none */
  private String log = "遭遇敌人！";
  private int[] shown = new int[6];

  /**
   * enemies holds three ids, -1 for an empty slot. Each level above 1 adds 25 percent to hp, str
   * and vit, and spd stays. At level 3, hp 20 becomes 20 + 20 * 2 * 25 / 100 = 30.
   */
  public Battle(World world, int count, int[] enemies, int level) {
    this.world = world;
    this.count = count;
    this.level = level;
    for (int i = 0; i < 3; i++) {
      ids[i] = enemies[i];
      if (ids[i] >= 0) {
        int row = Data.enemyRow(ids[i]);
        hp[i] = maxHp[i] = Data.scale(Data.enemyHp[row], level, 25);
        str[i] = Data.scale(Data.enemyStr[row], level, 25);
        vit[i] = Data.scale(Data.enemyVit[row], level, 25);
        spd[i] = Data.enemySpd[row];
      }
    }
    // Loaded once and kept across fights; Data.reset drops it.
    if (Data.minerImages == null) {
      Data.minerImages = new ImageBank("miner", 32, 0);
    }
    clearShown();
    // Searching on from slot 2 aims at the leftmost living enemy: (2 + 1 + 6) % 3 = 0. turn is
    // then set past any orderCount, so the first nextTurn starts a round.
    target = nextTarget(2, 1);
    // the opening is shown as an action; the first round starts after it
    turn = order.length;
  }

  /** The skills page has closed: the chosen skill is carried out, else the hero chooses again */
  public void setState(int state) {
    // The skills page hands back COMMAND. When a skill was chosen, it is used at once instead of
    // letting the hero choose again.
    if (state == COMMAND && skill >= 0) {
      useSkill();
    } else {
      this.state = state;
    }
  }

  public void pressKey(int key) {
    if (state == COMMAND) {
      switch (key) {
        case -1:
        case 50:
        case -2:
        case 56:
          // Up and down flip the command between 0 and 1.
          command ^= 1;
          break;
        case -3:
        case 52:
          target = nextTarget(target, -1);
          break;
        case -4:
        case 54:
          target = nextTarget(target, 1);
          break;
        case -5:
        case 53:
          if (command == 0) {
            attack();
          } else if (order[turn] > 1) {
            MessageBox.showMessage("没有可用的技能。", 15);
          } else {
            openSkills(order[turn]);
          }
          break;
      }
    } else if (state == SKILL && world.scene.shopOpen) {
      switch (key) {
        case -5:
        case 53:
          if (world.scene.isSkillLocked()) {
            MessageBox.showMessage("该技能尚未开放。", 15);
          } else if (world.scene.isLevelTooLow()) {
            MessageBox.showMessage("等级不足。", 15);
          } else if (world.scene.isSpTooLow()) {
            MessageBox.showMessage("SP不足。", 15);
          } else {
            // Hero 1's third skill is 1 * 7 + 2 = 9.
            skill = world.scene.heroIndex * 7 + world.scene.skillIndex;
            world.scene.shopOpen = false;
          }
          break;
        case -7:
          // With no skill chosen, the next setState(COMMAND) lets the hero choose again.
          skill = -1;
          world.scene.shopOpen = false;
          break;
      }
    }
  }

  public void tick() {
    // The timer runs only while an action is shown.
    if (state == ACTION && --timer <= 0) {
      nextTurn();
    } else if (state == OVER && !MessageBox.isVisible()) {
      state = DONE;
      if (won) {
        world.scene.queueState(2);
        if (world.scene.host.funActive) {
          world.scene.host.resetFun();
        }
      } else {
        // a retry starts healthy
        for (int i = 0; i < 3; i++) {
          // All three heroes are healed, also those not in the fight.
          world.heroes[i].hp = world.heroes[i].maxHp();
          world.heroes[i].sp = world.heroes[i].maxSp();
        }
        world.scene.queueState(12);
      }
    }
  }

  /** The skills page of the menu over the fight, for hero */
  private void openSkills(int hero) {
    lastState = state;
    state = SKILL;
    skill = -1;
    world.scene.init();
    world.scene.subMenu = 1;
    world.scene.skillMode = true;
    world.scene.heroIndex = hero;
    world.scene.skillIndex = 0;
    world.scene.lastSkill = -1;
  }

  /** The next living fighter acts; a new round starts when all have acted */
  private void nextTurn() {
    clearShown();
    // Enemies are checked first, so the fight is won when both sides are down.
    if (!anyAlive(3)) {
      end(true);
      return;
    }
    if (!anyAlive(0)) {
      end(false);
      return;
    }
    // Skips fighters beaten since the round was ordered. The loop ends because both sides have a
    // living fighter here, so a new round is never empty.
    do {
      if (++turn >= orderCount) {
        newRound();
      }
    } while (!alive(order[turn]));
    int fighter = order[turn];
    if (fighter < 3) {
      state = COMMAND;
      command = 0;
      // When the aimed enemy has been beaten, the aim moves to the next living one on its right.
      if (!alive(target + 3)) {
        target = nextTarget(target, 1);
      }
    } else {
      enemyAttack(fighter - 3);
    }
  }

  /** Orders the living fighters by speed, heroes first among equals */
  private void newRound() {
    // An insertion sort by falling speed. The strict < never moves a fighter past an equal one, so
    // lower numbers win ties: a hero and an enemy both at speed 4 act hero first.
    orderCount = 0;
    turn = 0;
    for (int f = 0; f < 6; f++) {
      if (alive(f)) {
        int i = orderCount++;
        while (i > 0 && speed(order[i - 1]) < speed(f)) {
          order[i] = order[i - 1];
          i--;
        }
        order[i] = f;
      }
    }
  }

  private void attack() {
    Actor hero = world.heroes[order[turn]];
    int damage = hitEnemy(target, hero, 100);
    log = hitText(order[turn], target + 3, damage);
    act();
  }

  /** Carries out the chosen skill: spCost SP, power percent of an attack on the target or all */
  private void useSkill() {
    // SP was checked on the skills page; the cost is paid before the hits.
    Skill chosen = world.skills[skill];
    Actor hero = world.heroes[order[turn]];
    skill = -1;
    hero.sp -= chosen.spCost;
    StringBuffer text = new StringBuffer().append(name(order[turn])).append("使用").append(chosen.name);
    for (int e = 0; e < 3; e++) {
      if (alive(e + 3) && (chosen.all || e == target)) {
        int damage = hitEnemy(e, hero, chosen.power);
        // Only a one-enemy skill puts its damage into the words.
        if (!chosen.all) {
          text.append("，伤害").append(damage);
        }
      }
    }
    log = text.toString();
    act();
  }

  private int hitEnemy(int slot, Actor hero, int percent) {
    // The hero's attack is str plus level.
    int damage = damage(hero.str + hero.level, vit[slot], percent);
    hp[slot] = Math.max(0, hp[slot] - damage);
    shown[slot + 3] = damage;
    return damage;
  }

  /** Enemy slot hits a random living hero; easy mode halves the damage */
  private void enemyAttack(int slot) {
    int hero;
    // Ends because nextTurn reaches an enemy's turn only while a hero lives.
    do {
      hero = Display.randomBelow(count);
    } while (!alive(hero));
    Actor actor = world.heroes[hero];
    int damage = damage(str[slot] + level, actor.vit, 100);
    if (World.easyMode) {
      // Halving never takes a hit below 1.
      damage = Math.max(1, damage / 2);
    }
    actor.hp = Math.max(0, actor.hp - damage);
    shown[hero] = damage;
    log = hitText(slot + 3, hero, damage);
    act();
  }

  private String hitText(int from, int to, int damage) {
    return new StringBuffer().append(name(from)).append("攻击").append(name(to)).append("，伤害").append(damage).toString();
  }

  /** A hit of attack against defence at percent of a normal hit, a tenth up or down, at least 1 */
  private static int damage(int attack, int defence, int percent) {
    // With attack 10, defence 4 and percent 150: (20 - 4) * 150 / 100 = 24, then 90 to 110 percent
    // of that, about 21 to 26. A defence above twice the attack still hits for 1.
    int base = (attack * 2 - defence) * percent / 100;
    return Math.max(1, base * Display.randomRange(90, 110) / 100);
  }

  private void act() {
    state = ACTION;
    timer = SHOW_TIME;
  }

  /** Shows the result; a win gives each fighting hero the experience and the party the gold */
  private void end(boolean won) {
    this.won = won;
    state = OVER;
    if (!won) {
      MessageBox.showMessage("全军覆没……", -1);
      return;
    }
    // Each enemy gives exp and gold with 50 percent more per level above 1. Exp 8 at level 3 is 8
    // + 8 * 2 * 50 / 100 = 16. Every fighting hero gets the whole exp.
    int exp = 0;
    int gold = 0;
    for (int i = 0; i < 3; i++) {
      if (ids[i] >= 0) {
        exp += Data.scale(Data.enemyExp[Data.enemyRow(ids[i])], level, 50);
        gold += Data.scale(Data.enemyGold[Data.enemyRow(ids[i])], level, 50);
      }
    }
    world.gold += gold;
    StringBuffer text = new StringBuffer().append("战斗胜利！\n经验+").append(exp).append("，金钱+").append(gold);
    for (int i = 0; i < count; i++) {
      Actor hero = world.heroes[i];
      hero.exp += exp;
      // a fallen hero gets up with 1 HP
      hero.hp = Math.max(1, hero.hp);
      int before = hero.level;
      // One win can give several levels; each gives 3 free points and full HP and SP.
      while (hero.exp >= Data.expForLevel(hero.level + 1)) {
        hero.level++;
        hero.freePoints += 3;
        hero.hp = hero.maxHp();
        hero.sp = hero.maxSp();
      }
      if (hero.level > before) {
        text.append('\n').append(name(i)).append("升到").append(hero.level).append("级！");
      }
    }
    MessageBox.showMessage(text.toString(), -1);
  }

  private boolean alive(int f) {
    if (f < 3) {
      // Hero places from count on are never alive.
      return f < count && world.heroes[f].hp > 0;
    }
    // An empty enemy slot, id -1, is never alive.
    return ids[f - 3] >= 0 && hp[f - 3] > 0;
  }

  /** A living fighter among the three from first on */
  private boolean anyAlive(int first) {
    return alive(first) || alive(first + 1) || alive(first + 2);
  }

  private int speed(int f) {
    return f < 3 ? world.heroes[f].spd : spd[f - 3];
  }

  private String name(int f) {
    if (f < 3) {
      return Assets.heroNames[world.heroes[f].nameIndex];
    }
    return Data.enemyNames[Data.enemyRow(ids[f - 3])];
  }

  /** The next living enemy slot from slot in direction step, slot itself when there is none */
  private int nextTarget(int slot, int step) {
    for (int i = 1; i <= 3; i++) {
      // The + 6 keeps the sum from going below 0 for step -1. At i = 3 the search reaches slot
      // itself, so a lone living enemy returns itself.
      int next = (slot + step * i + 6) % 3;
      if (alive(next + 3)) {
        return next;
      }
    }
    return slot;
  }

  private void clearShown() {
    for (int i = 0; i < shown.length; i++) {
      shown[i] = -1;
    }
  }

  public void render(Graphics g) {
    int rowH = Display.fontHeight + 2;
    // The hero rows stack up from y 204. A font height of 12 gives rowH 14, and with two heroes
    // panelY is 176.
    int panelY = 204 - count * rowH;
    g.setColor(0x304C7C);
    g.fillRect(0, 0, 208, 208);
    g.setColor(0x4C7C38);
    g.fillRect(0, 70, 208, 138);
    // the enemies, the one aimed at marked while a hero chooses, one just beaten while its hit
    // is shown
    for (int i = 0; i < 3; i++) {
      // A just-beaten enemy is still drawn while its hit is shown.
      if (!alive(i + 3) && shown[i + 3] < 0) {
        continue;
      }
      int x = 40 + i * 64;
      int y = 100;
      // The hit enemy flashes white every other frame.
      g.setColor(shown[i + 3] >= 0 && timer % 2 == 0 ? 0xFFFFFF : COLORS[i]);
      g.fillArc(x - 18, y - 30, 36, 30, 0, 360);
      g.setColor(0);
      g.drawArc(x - 18, y - 30, 36, 30, 0, 360);
      g.fillRect(x - 7, y - 22, 3, 4);
      g.fillRect(x + 4, y - 22, 3, 4);
      g.drawImage(Data.minerImages.get(ids[i]), x, y, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(name(i + 3), x, y + 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0x600000);
      g.fillRect(x - 16, y + rowH + 2, 32, 4);
      g.setColor(0xF03C28);
      g.fillRect(x - 16, y + rowH + 2, 32 * hp[i] / maxHp[i], 4);
      if (state == COMMAND && i == target) {
        g.setColor(0xFFE000);
        g.fillTriangle(x - 6, y - 44, x + 6, y - 44, x, y - 36);
      }
      if (shown[i + 3] >= 0) {
        // The damage number rises one pixel for each frame shown.
        int rise = SHOW_TIME - timer;
        GameScreen.drawNumber(g, Assets.images.get(45), 6, shown[i + 3], 0, x, y - 34 - rise, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    // the line of words: the hero to choose or the last action
    g.setColor(0);
    g.fillRect(0, 0, 208, rowH);
    g.setColor(0xFFFFFF);
    String line = log;
    if (state == COMMAND || state == SKILL) {
      line = new StringBuffer().append(name(order[turn])).append("的回合").toString();
    }
    g.drawString(line, 104, 1, Graphics.TOP | Graphics.HCENTER);
    // the heroes: name, HP and SP, the one acting on a yellow row
    g.setColor(0x1C243C);
    g.fillRect(0, panelY - 4, 208, 212 - panelY);
    g.setColor(0xFFFFFF);
    g.drawRect(1, panelY - 3, 205, 209 - panelY);
    for (int i = 0; i < count; i++) {
      Actor hero = world.heroes[i];
      int y = panelY + i * rowH;
      if ((state == COMMAND || state == SKILL) && order[turn] == i) {
        g.setColor(0x6C5C10);
        g.fillRect(3, y, 202, rowH);
      }
      g.setColor(hero.hp > 0 ? 0xFFFFFF : 0x808080);
      g.drawString(name(i), 6, y + 1, Graphics.TOP | Graphics.LEFT);
      String text = new StringBuffer().append("HP").append(hero.hp).append('/').append(hero.maxHp()).toString();
      g.drawString(text, 70, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(new StringBuffer().append("SP").append(hero.sp).toString(), 202, y + 1, Graphics.TOP | Graphics.RIGHT);
      if (shown[i] >= 0) {
        g.setColor(0xF03C28);
        g.fillRect(3, y + rowH - 2, 202, 2);
        GameScreen.drawNumber(g, Assets.images.get(45), 6, shown[i], 0, 60, y + 1, Graphics.TOP | Graphics.RIGHT);
      }
    }
    // the commands
    if (state == COMMAND) {
      int y = panelY - 8 - 2 * rowH;
      g.setColor(0x1C243C);
      g.fillRect(4, y - 2, 54, 2 * rowH + 4);
      g.setColor(0xFFFFFF);
      g.drawRect(4, y - 2, 54, 2 * rowH + 4);
      for (int i = 0; i < 2; i++) {
        g.setColor(i == command ? 0xFFE000 : 0xFFFFFF);
        g.drawString(i == 0 ? "攻击" : "技能", 22, y + i * rowH + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xFFE000);
      int cy = y + command * rowH + rowH / 2;
      g.fillTriangle(9, cy - 4, 9, cy + 4, 16, cy);
    }
    if (state == SKILL) {
      world.scene.drawMenu(g);
    }
  }
}
