/*
 * Turns sound off at the title and backs out, then checks that effects stay on and the menu click
 * still plays. After a restart it turns sound off again and confirms, and no play line may follow.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the sound setting, kept on confirm and left as it was on -11. */
public class SettingsTest {
  @Test
  public void soundOffIsKeptOnConfirmOnly() throws Exception {
    Phone p = Phone.start();
    Object soundPlayer = p.get("GameMidlet", "soundPlayer");
    p.switchSoundAtTitle();
    p.press(Phone.BACK);
    p.waitScene(0, 5);
    assertTrue((Boolean) Phone.of(soundPlayer, "effectsEnabled"));
    int mark = Phone.printed.length();
    p.press(Phone.SOFT_RIGHT);
    // Output is read only from the mark taken just before the press.
    p.waitFor("the menu click", () -> Phone.since(mark).contains("Sound: play other_menu"));

    p.restart();
    // The restart brings a new sound player, so its flag is read from that object.
    Object restarted = p.get("GameMidlet", "soundPlayer");
    p.switchSoundAtTitle();
    p.press(Phone.FIRE);
    p.waitScene(0, 5);
    assertFalse((Boolean) Phone.of(restarted, "effectsEnabled"));
    int quiet = Phone.printed.length();
    p.press(Phone.RIGHT);
    p.press(Phone.FIRE);
    p.waitScene(0, 15);
    p.frames(5);
    // Five frames into the help scene, not one play line has been written.
    assertFalse(Phone.since(quiet).contains("Sound: play"));
  }
}
