/*
 * Plays wave 5 to the end of the game in the shared emulator. Stage select loads wave 5, and its
 * three stages are each fought through with clearStage(). defeatBoss() then leaves the boss 1
 * health and strikes it. The test follows the final text, the credits and SOFT_RIGHT back to the
 * menu, where rowCount is 0 and the game has stopped running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: after the wave 5 boss the final text scrolls, then the credits, then the menu. */
public class EndingTest {
  @Test
  public void lastBossLeadsToTheFinalTextCreditsAndMenu() throws Exception {
    Phone p = Phone.start();
    p.mainMenu();
    p.selectWave(5);
    assertEquals(51, p.num("GameMidlet", "rowCount"));
    p.press(Phone.FIRE);
    // Each pass waits for the battle and then fights until rowCount changes or the boss arrives.
    for (int stage = 1; stage <= 3; stage++) {
      p.battle();
      p.clearStage();
    }
    p.defeatBoss();
    p.waitFor("the final text", () -> p.scene() == 91 && p.texts().startsWith("地球从死亡的  \n"));
    assertEquals(61, p.num("GameMidlet", "rowCount"));
    p.waitScene(1, 42);
    // the credits picture
    assertEquals(271, ((short[]) p.get("GameMidlet", "params"))[p.drawn(6, 36, 72)]);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
    assertEquals(0, p.num("GameMidlet", "rowCount"));
    assertFalse((Boolean) p.get("GameMidlet", "running"));
    p.frames(2);
    assertTrue(p.texts().startsWith("<新游戏>\n"));
  }
}
