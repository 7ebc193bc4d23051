import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: stage select picks a wave up to the unlocked count and plays it from its story. */
public class StageSelectTest {
  @Test
  public void pickedWavePlaysFromItsStory() throws Exception {
    Phone p = Phone.start();
    p.mainMenu();
    p.newGame();
    p.leaveForMenu();
    p.press(Phone.RIGHT);
    p.press(Phone.RIGHT);
    p.press(Phone.SOFT_LEFT);
    p.waitScene(0, 17);
    int unlocked = p.num("GameTitle", "stageCount");
    assertEquals(10, unlocked);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);

    p.press(Phone.RIGHT);
    p.press(Phone.RIGHT);
    p.press(Phone.FIRE);
    p.waitScene(0, 17);
    p.press(Phone.LEFT);
    assertEquals(1, p.num("GameTitle", "pageIndex"));
    for (int i = 0; i < unlocked + 1; i++) {
      p.press(Phone.RIGHT);
    }
    assertEquals(unlocked, p.num("GameTitle", "pageIndex"));
    while (p.num("GameTitle", "pageIndex") > 3) {
      p.press(Phone.LEFT);
    }
    p.frames(2);
    assertEquals(3, ((int[]) p.get("GameMidlet", "values"))[p.drawn(2, 28, 122)]);
    p.press(Phone.FIRE);
    p.waitFor("wave 3's story", () -> p.scene() == 73 && p.texts().startsWith("敌人全线溃逃  \n"));
    assertEquals(31, p.num("GameMidlet", "rowCount"));
    p.press(Phone.FIRE);
    p.waitScene(2, 12);
    assertTrue((Boolean) p.get("GameMidlet", "logging"));
  }
}
