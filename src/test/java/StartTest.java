/*
 * Follows one start from loading to the main menu by polling the game's fields. While the first
 * logo loads, it samples the x of draw slot 0 whenever that slot is active with kind 18, and
 * expects 3, 7 and 9 among the samples. It then checks the loaded tables and images, the two logo
 * widths, the title animations 145 and 146, the one-item title menu, and the main menu's first
 * lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the loading bar, the two logos, the title scenes and the main menu. */
public class StartTest {
  @Test
  public void loadingLogosTitleThenMainMenu() throws Exception {
    Phone p = Phone.start();
    // A TreeSet keeps the samples sorted and without repeats, for the failure message.
    Set<Integer> steps = new TreeSet<>();
    p.waitFor("logo1", () -> {
      byte[] kinds = (byte[]) p.get("GameMidlet", "kinds");
      if (((boolean[]) p.get("GameMidlet", "activeFlags"))[0] && kinds[0] == 18) {
        steps.add(((int[]) p.get("GameMidlet", "xs"))[0]);
      }
      // Finishes once introTicks has passed 10 and a logo image is set.
      return Phone.numOf(p.midlet, "introTicks") > 10 && p.get("GameMidlet", "logoImage") != null;
    });
    assertTrue("loading steps " + steps, steps.contains(3) && steps.contains(7) && steps.contains(9));
    assertEquals(160, ((byte[][]) p.get("GameMidlet", "actionFrames")).length);
    Object[] images = (Object[]) p.get("GameMidlet", "images");
    assertNotNull(images[18]);
    // At this point image 18 is loaded and image 11 is not.
    assertNull(images[11]);
    assertEquals(120, ((Image) p.get("GameMidlet", "logoImage")).getWidth());

    // any key skips each logo
    p.press(Phone.FIRE);
    p.waitFor("logo2", () -> {
      Image logo = (Image) p.get("GameMidlet", "logoImage");
      // The second logo is told apart from the first by its width: 176 against 120.
      return logo != null && logo.getWidth() == 176;
    });
    // introTicks starts low again for the second logo.
    assertTrue(Phone.numOf(p.midlet, "introTicks") < 10);
    p.press(Phone.FIRE);

    // the title plays 145, then 146 under the one-item menu
    p.waitFor("title animation 145", () -> p.num("GameMidlet", "selectedIndex") == 145);
    // While animation 145 plays, the scene is still -1.
    assertEquals(-1, p.scene());
    p.waitFor("the title menu", () -> p.texts().contains("<新游戏>"));
    assertEquals(146, ((int[]) p.get("GameMidlet", "slotSprite"))[0]);
    p.press(Phone.RIGHT);
    // RIGHT replaces the single shown item rather than adding a line; LEFT brings the first one
    // back.
    assertEquals("<选择关卡>\n", p.texts());
    p.press(Phone.LEFT);
    assertEquals("<新游戏>\n", p.texts());

    // the item opened there works, and back from it is the main menu
    p.press(Phone.SOFT_LEFT);
    p.waitScene(0, 19);
    p.press(Phone.BACK);
    p.waitScene(0, 5);
    p.frames(2);
    // The main menu opens with the new-game item, then the labels of both soft keys, each listed
    // twice.
    assertTrue(p.texts().startsWith("<新游戏>\n确定\n确定\n退出\n退出\n"));
  }
}
