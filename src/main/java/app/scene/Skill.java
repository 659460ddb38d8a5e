package app.scene;

/**
 * One of the fourteen skills, seven for each of heroes 0 and 1 (hero * 7 + n). A fight skill
 * hits for power percent of the hero's attack, all enemies when all is set.
 */
public final class Skill {
  private static final String[] NAMES = { "猛击", "连打", "旋风", "冲撞", "重击", "乱舞", "必杀",
          "空气炮", "冰冻光线", "缩小灯", "放大灯", "竹蜻蜓突袭", "时光布", "万能光线" };
  private static final int[] COSTS = { 4, 6, 10, 8, 14, 20, 30, 5, 8, 12, 12, 16, 24, 35 };
  private static final int[] LEVELS = { 1, 2, 4, 6, 8, 10, 12, 1, 2, 4, 6, 8, 10, 12 };
  private static final int[] POWERS = { 150, 180, 120, 220, 260, 160, 400, 160, 140, 120, 240, 170, 300, 380 };
  private static final boolean[] ALL = { false, false, true, false, false, true, false, false, true, true, false, true, false, true };
  public String name;
  public String desc;
  public int spCost;
  public int levelRequired;
  public int icon;
  public boolean locked;
  public int power;
  public boolean all;

  /**
   * index runs from 0 to 13, and icon is the index. Power 150 on one enemy gives the desc
   * 攻击一个敌人，威力为普通攻击的150%。
   */
  public Skill(int index) {
    name = NAMES[index];
    spCost = COSTS[index];
    levelRequired = LEVELS[index];
    power = POWERS[index];
    all = ALL[index];
    icon = index;
    // the last skill of each hero is not open in this part of the story
    locked = index % 7 == 6;
    desc = new StringBuffer().append(all ? "攻击全部敌人，" : "攻击一个敌人，").append("威力为普通攻击的").append(power).append("%。").toString();
  }
}
