/*
 * Drives one phone, opened at the main menu once for the whole class, into the score table and
 * then the help pages. The score check reads the game's pool of number draw commands through
 * numbersAt. It matches the rank column at x -21 and the value column at x 65 against the sound
 * player's highScores array. The help check compares the screen text with the labels array, page
 * by page. Both tests end with the right soft key and scene 0,5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11 and 12: the high scores and the help pages, each left with the right soft key. */
public class ScoresHelpTest {
  /**
   * Shared by both tests, so each one starts from wherever the other left the phone.
   */
  private static Phone p;

  @BeforeClass
  public static void start() throws Exception {
    p = Phone.start();
    p.mainMenu();
  }

  /** The values of the number commands drawn at x. */
  private static int[] numbersAt(int x) throws Exception {
    boolean[] active = (boolean[]) p.get("GameMidlet", "activeFlags");
    byte[] kinds = (byte[]) p.get("GameMidlet", "kinds");
    int[] xs = (int[]) p.get("GameMidlet", "xs");
    int[] values = (int[]) p.get("GameMidlet", "values");
    // Scans slots 0 to 99 of the parallel arrays and keeps a slot only if it is active, has kind 2
    // and sits at x. Values come out in slot order, which the array assertions depend on.
    return java.util.stream.IntStream.range(0, 100).filter(i -> active[i] && kinds[i] == 2 && xs[i] == x)
        .map(i -> values[i]).toArray();
  }

  @Test
  public void highScoresShowTheFiveBest() throws Exception {
    p.press(Phone.LEFT);
    p.press(Phone.FIRE);
    p.waitScene(0, 13);
    // Two frames let the scene fill the draw pool before it is read.
    p.frames(2);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, numbersAt(-21));
    assertArrayEquals((int[]) Phone.of(p.get("GameMidlet", "soundPlayer"), "highScores"), numbersAt(65));
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
  }

  @Test
  public void helpPagesFiveLinesAtATime() throws Exception {
    p.press(Phone.RIGHT);
    p.press(Phone.FIRE);
    p.waitScene(0, 15);
    p.frames(2);
    String[] lines = (String[]) p.get("GameMidlet", "labels");
    // The first page is labels 0 to 4, then the soft-key label, one per line.
    assertTrue(p.texts().startsWith(lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n" + lines[3] + "\n" + lines[4] + "\n返回"));
    p.press(Phone.UP);
    // UP on the first page leaves the page index at 0.
    assertEquals(0, p.num("GameTitle", "pageIndex"));
    p.press(Phone.DOWN);
    assertTrue(p.texts().startsWith(lines[5] + "\n"));
    assertFalse(p.texts().contains(lines[0]));
    p.press(Phone.UP);
    assertTrue(p.texts().startsWith(lines[0] + "\n"));
    // Last page index at five labels per page: with 12 labels, (12 - 1) / 5 = 2, and that page
    // starts at label 10.
    int last = (lines.length - 1) / 5;
    // This presses DOWN one more time than needed, so the index must stop at the last page.
    for (int i = 0; i <= last; i++) {
      p.press(Phone.DOWN);
    }
    assertEquals(last, p.num("GameTitle", "pageIndex"));
    assertTrue(p.texts().startsWith(lines[last * 5] + "\n"));
    assertTrue(p.texts().contains(lines[lines.length - 1]));
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
  }
}
