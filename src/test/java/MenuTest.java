import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2: the main menu, and the rules it rests on: the items it skips and the key latching. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  private static Phone p;

  @BeforeClass
  public static void start() throws Exception {
    p = Phone.start();
    p.mainMenu();
  }

  private static int item() throws Exception {
    return p.num("GameTitle", "menuIndex");
  }

  @Test
  public void keysLatchOncePerPressAndSoftKeysNeedALabel() throws Exception {
    // a tap released before the next frame still counts, once
    p.down(Phone.RIGHT);
    p.up(Phone.RIGHT);
    p.frames(3);
    assertEquals(3, item());
    // a held key steps once, though it stays held
    p.down(Phone.LEFT);
    p.frames(4);
    assertTrue(((boolean[]) p.get("GameMidlet", "keyHeld"))[3]);
    p.up(Phone.LEFT);
    p.frames(2);
    assertEquals(0, item());
    assertFalse(((boolean[]) p.get("GameMidlet", "keyHeld"))[3]);
    // the scores screen shows no left label, so the left soft key does nothing there
    p.press(Phone.LEFT);
    p.press(Phone.FIRE);
    p.waitScene(0, 13);
    p.press(Phone.SOFT_LEFT);
    p.frames(3);
    assertEquals(13, p.scene());
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
  }

  @Test
  public void menuStepsOverContinueAndStageSelectAndOpensItems() throws Exception {
    assertEquals(0, item());
    int[] right = {3, 5, 0};
    for (int expected : right) {
      p.press(Phone.RIGHT);
      assertEquals(expected, item());
    }
    int[] left = {5, 3, 0};
    for (int expected : left) {
      p.press(Phone.LEFT);
      assertEquals(expected, item());
    }
    p.press(Phone.LEFT);
    assertTrue(p.texts().startsWith("<积分榜>\n"));
    p.press(Phone.SOFT_LEFT);
    p.waitScene(0, 13);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
    p.press(Phone.RIGHT);
    assertTrue(p.texts().startsWith("<游戏帮助>\n"));
    p.press(Phone.FIRE);
    p.waitScene(0, 15);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
  }

  @Test
  public void runningGameAndUnlockedStagesJoinTheMenu() throws Exception {
    p.newGame();
    p.leaveForMenu();
    p.frames(2);
    int[] right = {1, 2, 3, 5, 0};
    for (int expected : right) {
      p.press(Phone.RIGHT);
      assertEquals(expected, item());
    }
    assertTrue(p.texts().startsWith("<新游戏>\n"));
    p.press(Phone.RIGHT);
    assertTrue(p.texts().startsWith("<继续游戏>\n"));
    p.press(Phone.RIGHT);
    assertTrue(p.texts().startsWith("<选择关卡>\n"));
  }
}
