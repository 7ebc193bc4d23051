/*
 * Plays wave 1 on one phone. Two cleared stages each lead to a battle, and the third stage brings
 * a boss whose health bar is checked. After its defeat the test checks the score screen and then
 * wave 2's story. rowCount reads 11, 12 and 13 through the stages, and 21 after the boss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: stage x1 leads to x2 and x3, whose boss's defeat shows the scores and the next wave. */
public class StageFlowTest {
  @Test
  public void clearedStagesLeadToTheBossAndItsDefeatToTheNextWave() throws Exception {
    Phone p = Phone.start();
    p.mainMenu();
    p.newGame();
    for (int stage = 1; stage <= 2; stage++) {
      assertEquals(10 + stage, p.num("GameMidlet", "rowCount"));
      p.clearStage();
      assertEquals(2, p.num("StageScreen", "currentLaneIndex"));
      p.battle();
    }
    assertEquals(13, p.num("GameMidlet", "rowCount"));
    p.clearStage();
    assertTrue((Boolean) p.get("StageScreen", "bossActive"));
    Object boss = p.get("StageScreen", "mainUnit");
    p.frames(2);
    // The bar drawn by the kind-8 command at 40,200 is half the boss's maxHp wide: for example, 60
    // for a maxHp of 120.
    assertEquals(Phone.numOf(boss, "maxHp") / 2, ((short[]) p.get("GameMidlet", "widths"))[p.drawn(8, 40, 200)]);

    p.defeatBoss();
    p.waitScene(1, 91);
    p.frames(2);
    String texts = p.texts();
    assertTrue(texts.contains("本关得分：") && texts.contains("累计得分："));
    int[] values = (int[]) p.get("GameMidlet", "values");
    int total = p.num("GameMidlet", "score");
    assertTrue(total > 0);
    // The total score is drawn at y 119.
    assertEquals(total, values[p.drawn(2, 83, 119)]);
    // The stage score at y 89 is the total minus the score held when the stage began.
    assertEquals(total - p.num("GameMidlet", "stageStartScore"), values[p.drawn(2, 83, 89)]);
    assertEquals(21, p.num("GameMidlet", "rowCount"));

    p.press(Phone.SOFT_LEFT);
    p.waitFor("wave 2's story", () -> p.scene() == 73 && p.texts().startsWith("恭喜您首战告  \n"));
  }
}
