package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import app.dialog.MessageBox;
import app.dialog.Painter;
import app.scene.Actor;
import app.scene.Assets;
import app.scene.Battle;
import app.scene.Data;
import app.scene.GameScene;
import app.scene.World;

/** A fight as a script starts it in the running game, then the rules on fights driven by hand */
public class BattleTest {
  /** Battle states */
  private static final int COMMAND = 0, SKILL = 1, OVER = 3;
  /**
   * One running game is shared by every test, and each test resets the heroes it uses through
   * hero().
   */
  private static GameScene scene;
  private static World world;

  @BeforeClass
  public static void startGame() {
    scene = newGame();
    world = scene.world;
  }

  @Test
  public void aScriptedFightIsWonWithKeys() {
    Actor first = hero(0, 60, 5, 9);
    Actor second = hero(1, 60, 5, 9);
    int gold = world.gold;
    screen().startBattle(0, 1);
    // The scene stays in state 5 for the whole fight.
    waitFor(() -> scene.battle != null && sceneState() == 5 && state(scene.battle) == COMMAND, 10000);
    Battle battle = scene.battle;
    // the faster heroes act first; with no SP the skills page refuses the skill and stays open
    assertEquals(0, ((int[]) field(battle, "order"))[(Integer) field(battle, "turn")]);
    first.sp = 0;
    press(DOWN);
    press(FIRE);
    // Keys only count once the panel has grown to 251.
    waitFor(() -> (Integer) field(scene, "panelHeight") == 251, 5000);
    press(FIRE);
    assertTrue(MessageBox.isVisible());
    assertEquals(SKILL, state(battle));
    waitFor(() -> !MessageBox.isVisible(), 5000);
    press(RIGHT_SOFT);
    waitFor(() -> state(battle) == COMMAND, 5000);
    assertEquals(0, first.sp);
    // with SP the first skill is used on the first enemy when the page has closed
    first.sp = first.maxSp();
    press(FIRE);
    waitFor(() -> (Integer) field(scene, "panelHeight") == 251, 5000);
    press(FIRE);
    waitFor(() -> state(battle) != SKILL, 5000);
    assertEquals(first.maxSp() - world.skills[0].spCost, first.sp);
    assertEquals(0, ((int[]) field(battle, "hp"))[0]);
    // the next hero's skills page shows that hero's first skill
    waitFor(() -> state(battle) == COMMAND && ((int[]) field(battle, "order"))[(Integer) field(battle, "turn")] == 1, 5000);
    press(DOWN);
    press(FIRE);
    waitFor(() -> (Integer) field(scene, "panelHeight") == 251, 5000);
    frames(2);
    assertTrue(((Painter) field(scene, "descPainter")).getString(0).startsWith(world.skills[7].name));
    press(RIGHT_SOFT);
    waitFor(() -> state(battle) == COMMAND, 5000);
    // Back from the skills row to attack, so the loop's presses of fire attack.
    press(UP);
    // attacks finish the fight; the result message closes back to roaming
    long end = System.currentTimeMillis() + 20000;
    while (sceneState() == 5) {
      assertTrue("fight not over", System.currentTimeMillis() < end);
      if (MessageBox.isVisible() || state(battle) == COMMAND) {
        press(FIRE);
      } else {
        frames(1);
      }
    }
    waitFor(() -> sceneState() == 2, 5000);
    assertTrue(first.exp > 0);
    assertEquals(first.exp, second.exp);
    assertTrue(world.gold > gold);
  }

  @Test
  public void damageIsAtLeastOneAndEasyModeHalvesIt() {
    Actor hero = hero(0, 1, 0, 9);
    hero.hp = 100000;
    // The order has indices 0 to 2 for heroes and 3 to 5 for the enemy slots; -1 leaves a slot
    // empty. The last argument is the enemy level.
    Battle battle = new Battle(world, 1, new int[] { 18, -1, -1 }, 1);
    int[] hp = (int[]) field(battle, "hp");
    // a hit of attack (1 + level) * 2 = 4 against vitality 1000 still takes 1
    ((int[]) field(battle, "vit"))[0] = 1000;
    // the enemy's attack (49 + level) * 2 = 100 against vitality 0: 90 to 110, halved 45 to 55
    ((int[]) field(battle, "str"))[0] = 49;
    hp[0] = 1000;
    assertEquals(COMMAND, untilHero(battle));
    try {
      for (int round = 0; round < 20; round++) {
        World.easyMode = round % 2 == 1;
        int before = hero.hp;
        battle.pressKey(FIRE);
        // Each hero hit takes exactly 1 from the 1000 HP.
        assertEquals(999 - round, hp[0]);
        assertEquals(COMMAND, untilHero(battle));
        int taken = before - hero.hp;
        int low = World.easyMode ? 45 : 90;
        // 90 * 11 / 9 = 110 and 45 * 11 / 9 = 55.
        assertTrue("took " + taken, taken >= low && taken <= low * 11 / 9);
      }
    } finally {
      // The flag is static, so restoring it keeps later tests from being halved.
      World.easyMode = false;
    }
  }

  @Test
  public void theFastestActFirstAndHeroesBeforeEnemiesOfTheirSpeed() {
    hero(0, 1, 50, 3).hp = 100000;
    hero(1, 1, 50, 8).hp = 100000;
    // enemy speeds: 18 is 3, 21 is 7, 22 is 5
    Battle battle = new Battle(world, 2, new int[] { 18, 21, 22 }, 1);
    assertEquals(COMMAND, untilHero(battle));
    int[] order = Arrays.copyOf((int[]) field(battle, "order"), 5);
    // The speeds are hero 1 at 8, enemy 21 (index 4) at 7, enemy 22 (index 5) at 5, then hero 0
    // and enemy 18 (index 3) at 3. At equal speed the hero comes first.
    assertArrayEquals(new int[] { 1, 4, 5, 0, 3 }, order);
    assertEquals(0, field(battle, "turn"));
    int hp = world.heroes[0].hp + world.heroes[1].hp;
    battle.pressKey(FIRE);
    assertEquals(COMMAND, untilHero(battle));
    // the two faster enemies hit before hero 0's turn, the slowest enemy after it
    assertEquals(3, field(battle, "turn"));
    assertTrue(world.heroes[0].hp + world.heroes[1].hp < hp);
  }

  @Test
  public void aWinGivesExperienceLevelsAndFreePoints() {
    Actor first = hero(0, 10, 5, 9);
    Actor second = hero(1, 10, 5, 9);
    // With 8 more experience, one point short of level 3 crosses two levels. 6 free points means 3
    // per level, and the level-up refills HP and SP.
    first.exp = Data.expForLevel(3) - 1;
    first.hp = 5;
    first.sp = 0;
    int gold = world.gold;
    Battle battle = new Battle(world, 2, new int[] { 18, -1, -1 }, 1);
    ((int[]) field(battle, "hp"))[0] = 1;
    assertEquals(COMMAND, untilHero(battle));
    battle.pressKey(FIRE);
    assertEquals(OVER, untilHero(battle));
    // 8 experience and 5 gold for a level 1 enemy 18: two levels for hero 0, none for hero 1
    assertEquals(3, first.level);
    assertEquals(6, first.freePoints);
    assertEquals(first.maxHp(), first.hp);
    assertEquals(first.maxSp(), first.sp);
    assertEquals(1, second.level);
    assertEquals(8, second.exp);
    assertEquals(0, second.freePoints);
    assertEquals(gold + 5, world.gold);
    // the message waits for fire once it has opened
    waitFor(() -> {
      press(FIRE);
      return !MessageBox.isVisible();
    }, 10000);
  }

  @Test
  public void aLossRefillsThePartyForTheRetryScreen() throws Exception {
    // as after a story skipped on page 0, then another text in the painter the story shares
    Field last = GameScene.class.getDeclaredField("frameLast");
    last.setAccessible(true);
    last.setInt(scene, 0);
    Painter desc = (Painter) field(scene, "descPainter");
    desc.setText("空气炮");
    Actor first = hero(0, 10, 0, 0);
    first.hp = 1;
    first.sp = 0;
    // With speed 0 and 1 HP, the level 5 enemy acts first and the fight is over before any choice.
    Battle battle = new Battle(world, 1, new int[] { 23, -1, -1 }, 5);
    assertEquals(OVER, untilHero(battle));
    assertEquals(0, first.hp);
    waitFor(() -> {
      press(FIRE);
      return !MessageBox.isVisible();
    }, 10000);
    // One more tick after the box closes moves the scene to the retry screen, state 12.
    battle.tick();
    waitFor(() -> sceneState() == 12, 5000);
    assertEquals(first.maxHp(), first.hp);
    assertEquals(first.maxSp(), first.sp);
    // 重新挑战 replays the story from its page 0
    waitFor(() -> {
      press(FIRE);
      return sceneState() == 6;
    }, 10000);
    waitFor(() -> (Integer) field(scene, "phase6") == 1, 5000);
    frames(2);
    assertEquals(Assets.storyText.getString(0), desc.getString(0));
    // Back to roaming so later tests start from a quiet scene.
    scene.queueState(2);
    waitFor(() -> sceneState() == 2, 5000);
  }

  /** Hero i at level 1 with these stats, full HP and SP */
  private static Actor hero(int i, int str, int vit, int spd) {
    Actor hero = world.heroes[i];
    hero.level = 1;
    hero.exp = 0;
    hero.freePoints = 0;
    hero.str = str;
    hero.vit = vit;
    hero.spd = spd;
    hero.hp = hero.maxHp();
    hero.sp = hero.maxSp();
    return hero;
  }

  /** Ticks a fight driven by hand until a hero chooses or it is over */
  private static int untilHero(Battle battle) {
    // The 500-tick cap returns whatever state a stuck fight is in, instead of hanging.
    for (int i = 0; i < 500 && state(battle) != COMMAND && state(battle) != OVER; i++) {
      battle.tick();
    }
    return state(battle);
  }

  private static int state(Battle battle) {
    return (Integer) field(battle, "state");
  }

  private static int sceneState() {
    return (Integer) field(scene, "state");
  }
}
