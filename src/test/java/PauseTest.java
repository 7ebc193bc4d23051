import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the battle's pause menu, and "continue game" from the main menu. */
public class PauseTest {
  @Test
  public void pauseMenuContinuesShowsHelpAndLeavesForTheMenu() throws Exception {
    Phone p = Phone.start();
    p.mainMenu();
    p.newGame();
    p.press(Phone.SOFT_LEFT);
    p.waitScene(1, 12);
    p.frames(2);
    assertTrue(p.texts().contains("继续游戏\n帮助信息\n回主菜单\n"));

    // help returns to the pause menu
    p.press(Phone.DOWN);
    p.press(Phone.FIRE);
    p.waitScene(0, 15);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(1, 12);
    p.press(Phone.FIRE);
    p.waitScene(1, 4);

    // back to the main menu, whose "continue game" resumes the battle as it was
    Object player = p.player();
    p.step(Phone.RIGHT);
    int x = Phone.numOf(player, "posX");
    p.leaveForMenu();
    p.press(Phone.RIGHT);
    assertTrue(p.texts().startsWith("<继续游戏>\n"));
    p.press(Phone.FIRE);
    p.waitScene(1, 4);
    assertEquals(x, Phone.numOf(player, "posX"));
    assertEquals(11, p.num("GameMidlet", "rowCount"));
  }
}
