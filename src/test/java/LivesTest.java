/*
 * Plays a game from its first score to game over, twice. die() sets the player's health to 0 and
 * waits for the death; if lives were left, it checks that one was spent and that the player came
 * back at 100 health. Three deaths from 2 lives end each game. The first game over keeps the score
 * as the top high score and resets the score; retry reloads the wave with 2 lives, and the second
 * game over leaves for the menu with the game stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a death costs a life, and with none left the score is kept and retry is offered. */
public class LivesTest {
  private static void die(Phone p) throws Exception {
    Object player = p.player();
    int lives = p.num("GameMidlet", "lives");
    Phone.setOf(player, "hp", 0);
    p.waitFor("the death", () -> (Boolean) Phone.of(player, "idle"));
    // The lives count is read before the death; with none left there is no respawn to wait for.
    if (lives > 0) {
      p.waitFor("the respawn", () -> !(Boolean) Phone.of(player, "idle"));
      assertEquals(lives - 1, p.num("GameMidlet", "lives"));
      assertEquals(100, Phone.numOf(player, "hp"));
    }
  }

  @Test
  public void deathsCostLivesThenGameOverKeepsTheScoreAndOffersRetry() throws Exception {
    Phone p = Phone.start();
    p.mainMenu();
    p.newGame();
    p.walkTo(128, 138);
    p.waitFor("the pickup's score", () -> p.num("GameMidlet", "score") > 0);
    // Six frames let the pickup's score settle before it is read.
    p.frames(6);
    int score = p.num("GameMidlet", "score");
    die(p);
    die(p);
    die(p);
    p.waitScene(1, 32);
    // The high scores are read from the soundPlayer object.
    assertEquals(score, ((int[]) Phone.of(p.get("GameMidlet", "soundPlayer"), "highScores"))[0]);
    assertEquals(0, p.num("GameMidlet", "score"));
    p.drawn(6, 36, 72); // waits for the retry picture

    // replay starts the wave again with two lives
    p.press(Phone.SOFT_LEFT);
    p.waitScene(1, 73);
    assertEquals(2, p.num("GameMidlet", "lives"));
    assertEquals(11, p.num("GameMidlet", "rowCount"));
    p.press(Phone.FIRE);
    p.battle();
    die(p);
    die(p);
    die(p);
    p.waitScene(1, 32);
    p.press(Phone.SOFT_RIGHT);
    p.waitScene(0, 5);
    p.frames(2);
    assertFalse((Boolean) p.get("GameMidlet", "running"));
    assertTrue(p.texts().startsWith("<新游戏>\n"));
  }
}
