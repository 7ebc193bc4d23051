/*
 * Tests SoundPlayer directly, with no game running. addHighScore keeps five scores in descending
 * order, and writeState and readState share one 26-byte layout. offerSound and offerPrioritySound
 * decide by priority whether a tone replaces the one playing. The sound test captures standard
 * output first, then watches the play and stop lines and polls the private state and
 * candidateSound fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** SoundPlayer's rules: the high-score insert, the saved state and the sound priorities. */
public class SoundPlayerTest {
  @Test
  public void highScoresKeepTheFiveBestInOrder() {
    SoundPlayer sounds = new SoundPlayer();
    // Five inserts in mixed order fill the table, and 0 still takes a place.
    for (int score : new int[] {50, 90, 70, 0, 60}) {
      sounds.addHighScore(score);
    }
    assertArrayEquals(new int[] {90, 70, 60, 50, 0}, sounds.getHighScores());
    // A second 70 goes in beside the first and pushes out the lowest score, 0.
    sounds.addHighScore(70);
    assertArrayEquals(new int[] {90, 70, 70, 60, 50}, sounds.getHighScores());
    // 20 is below all five kept scores, so nothing changes.
    sounds.addHighScore(20);
    assertArrayEquals(new int[] {90, 70, 70, 60, 50}, sounds.getHighScores());
  }

  @Test
  public void savedStateReadsBackAllButTheMusicFlag() throws Exception {
    SoundPlayer saved = new SoundPlayer();
    saved.setPlaybackEnabled(false);
    saved.setEffectsEnabled(false);
    saved.setMusicEnabled(false);
    saved.updateMaxWave(4);
    // A lower wave does not replace the maximum, so 4 stays.
    saved.updateMaxWave(2);
    saved.addHighScore(33);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    saved.writeState(new DataOutputStream(bytes));
    assertEquals(26, bytes.size());

    SoundPlayer read = new SoundPlayer();
    read.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertFalse(read.getPlaybackEnabled());
    assertFalse(read.getEffectsEnabled());
    // The music flag is not restored from the stream, so the new player keeps its own value.
    assertTrue(read.getMusicEnabled());
    assertEquals(4, read.getMaxWave());
    // Only one score was added, so the other four places read 0.
    assertArrayEquals(new int[] {33, 0, 0, 0, 0}, read.getHighScores());
  }

  @Test
  public void aSoundIsReplacedOnlyByAHigherPriority() throws Exception {
    Phone.capture();
    SoundPlayer sounds = new SoundPlayer();
    int mark = Phone.printed.length();
    sounds.offerPrioritySound(7);
    plays(sounds, "Sound: play shot_jian", mark);
    // the menu click (100) is below a shot (210); a priority offer of an equal one restarts
    sounds.offerPrioritySound(17);
    assertEquals(7, Phone.numOf(sounds, "candidateSound"));
    sounds.offerPrioritySound(8);
    plays(sounds, "Sound: play shot_zhua", mark);
    // a plain offer needs a strictly higher priority
    sounds.offerSound(9);
    // 9 does not win a plain offer against the playing 8, so the candidate stays 8.
    assertEquals(8, Phone.numOf(sounds, "candidateSound"));
    sounds.offerSound(6);
    waitFor("Sound: play shot_bisha", mark);
    // The menu click offered earlier never reached the output.
    assertFalse(Phone.since(mark).contains("other_menu"));

    // with both switches off, nothing is taken
    sounds.setEffectsEnabled(false);
    sounds.setPlaybackEnabled(false);
    waitFor("Sound: stop shot_bisha", mark);
    new Phone().waitFor("the player to idle", () -> Phone.numOf(sounds, "state") == 2000);
    sounds.offerPrioritySound(16);
    sounds.offerSound(14);
    // With effects and playback both off, neither kind of offer moves the state off the idle
    // value.
    assertEquals(2000, Phone.numOf(sounds, "state"));
  }

  /** Waits for the line, and for the player to have taken up what it plays. */
  private static void waitFor(String line, int mark) throws Exception {
    // Polls the output written after mark until it holds the line.
    new Phone().waitFor(line, () -> Phone.since(mark).contains(line));
  }

  private static void plays(SoundPlayer sounds, String line, int mark) throws Exception {
    waitFor(line, mark);
    // Also waits for state 2002, so the next offer meets a tone already taken up, not one still on
    // its way.
    new Phone().waitFor("the playing state", () -> Phone.numOf(sounds, "state") == 2002);
  }
}
