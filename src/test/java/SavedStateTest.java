import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: exit ends the loop and the sound worker and saves the state; the next start reads it. */
public class SavedStateTest {
  @Test
  public void exitSavesSettingsUnlockedStagesAndHighScores() throws Exception {
    Phone p = Phone.start();
    p.switchSoundAtTitle();
    p.press(Phone.SOFT_LEFT);
    p.waitScene(0, 5);

    // a game scores on the pickup, then goes back to the menu and exits
    p.newGame();
    p.walkTo(128, 138);
    p.waitFor("the pickup's score", () -> p.num("GameMidlet", "score") > 0);
    p.frames(6);
    int score = p.num("GameMidlet", "score");
    p.leaveForMenu();
    Object midlet = p.midlet;
    p.press(Phone.SOFT_RIGHT);
    Object oldSoundPlayer = p.get("GameMidlet", "soundPlayer");
    p.waitFor("the loop to end", () -> (Boolean) p.get("GameMidlet", "exiting"));
    p.waitFor("the sound worker to end", () -> (Boolean) Phone.of(oldSoundPlayer, "workerDone"));

    p.restart();
    assertNotSame(midlet, p.midlet);
    p.waitFor("the title menu", () -> p.texts().contains("<新游戏>"));
    Object soundPlayer = p.get("GameMidlet", "soundPlayer");
    assertFalse((Boolean) Phone.of(soundPlayer, "effectsEnabled"));
    assertEquals(5, Phone.numOf(soundPlayer, "maxWave"));
    int[] scores = (int[]) Phone.of(soundPlayer, "highScores");
    assertEquals(score, scores[0]);
    assertEquals(0, scores[1]);
    // with stages unlocked, stage select is the next item after new game
    p.mainMenu();
    p.press(Phone.RIGHT);
    assertTrue(p.texts().startsWith("<选择关卡>\n"));
  }
}
