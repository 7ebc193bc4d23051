/*
 * Starts a game and leaves to the menu, then opens stage select twice. The first time, through the
 * soft key, reads stageCount. The second time, through the menu item, walks the page index and
 * plays wave 5 from its story.
 */
import static org.junit.Assert.assertEquals;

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
    assertEquals(5, unlocked);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);

    p.press(Phone.RIGHT);
    p.press(Phone.RIGHT);
    p.press(Phone.FIRE);
    p.waitScene(0, 17);
    p.press(Phone.LEFT);
    assertEquals(1, p.num("GameTitle", "pageIndex"));
    // From page 1, unlocked + 1 presses would pass the end, so the index must stop at unlocked:
    // page 5 for 5 unlocked waves.
    for (int i = 0; i < unlocked + 1; i++) {
      p.press(Phone.RIGHT);
    }
    assertEquals(unlocked, p.num("GameTitle", "pageIndex"));
    p.frames(2);
    // The number drawn at 28,122 matches the chosen page.
    assertEquals(5, ((int[]) p.get("GameMidlet", "values"))[p.drawn(2, 28, 122)]);
    p.press(Phone.FIRE);
    p.waitFor("wave 5's story", () -> p.scene() == 73 && p.texts().startsWith("最后的胜利即  \n"));
    // Wave 5 starts at rowCount 51, its first stage.
    assertEquals(51, p.num("GameMidlet", "rowCount"));
    p.press(Phone.FIRE);
    p.battle();
  }
}
