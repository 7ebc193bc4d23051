/*
 * Runs in name order on one phone opened at the main menu. The first test plays a new game and
 * checks the sound and vibration lines that reach standard output: the menu click, an attack, a
 * pickup, three player deaths and the losing tune. The second test depends on the scene the first
 * leaves. It pauses the MIDlet as the host would, covers the display with a form, restarts it, and
 * expects the same canvas to come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 15 and 16: the game's sounds and vibration, and the host pausing the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
  /**
   * Shared in order: the second test works from the state the first leaves.
   */
  private static Phone p;

  @BeforeClass
  public static void start() throws Exception {
    p = Phone.start();
    p.mainMenu();
  }

  private static void hears(String line, int mark) throws Exception {
    p.waitFor(line, () -> Phone.since(mark).contains(line));
  }

  @Test
  public void gameSoundsAndVibrationReachTheSoundApi() throws Exception {
    int mark = Phone.printed.length();
    p.newGame();
    hears("Sound: play other_menu", mark);

    Object player = p.player();
    mark = Phone.printed.length();
    // FIRE is pressed only after the player's busy flag clears.
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy"));
    p.press(Phone.FIRE);
    hears("Sound: play shot_jian", mark);

    mark = Phone.printed.length();
    p.walkTo(128, 138);
    hears("Sound: play other_getprop", mark);

    for (Object enemy : (Object[]) p.get("StageScreen", "enemies")) {
      // With every enemy's hp at 0, the only deaths that follow are the ones this test causes.
      Phone.setOf(enemy, "hp", 0);
    }
    // One pass per remaining life, at 2, 1 and 0. Each pass waits for the player to be up with
    // that lives count, sets its hp to 0, then expects the death sound and a vibration line.
    for (int lives = 2; lives >= 0; lives--) {
      mark = Phone.printed.length();
      int count = lives;
      p.waitFor("the player to be up", () -> !(Boolean) Phone.of(player, "idle") && p.num("GameMidlet", "lives") == count);
      Phone.setOf(player, "hp", 0);
      hears("Sound: play boss_d", mark);
      hears("DeviceControl: vibrate", mark);
    }
    hears("Sound: play bg_lose", mark);
    p.waitScene(1, 32);
  }

  @Test
  public void hostPauseStopsTheSoundAndStartPutsTheCanvasBack() throws Exception {
    Object canvas = Display.getDisplay(p.midlet).getCurrent();
    int mark = Phone.printed.length();
    // Pauses through the emulator's MIDlet access, the path the host uses.
    MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
    hears("Sound: stop", mark);
    // Another screen goes up so that startApp has something to replace.
    Display.getDisplay(p.midlet).setCurrent(new Form("paused"));
    p.waitFor("the host's screen", () -> Display.getDisplay(p.midlet).getCurrent() != canvas);
    MIDletBridge.getMIDletAccess(p.midlet).startApp();
    // startApp must bring back the very canvas object that was current before the pause.
    p.waitFor("the canvas", () -> Display.getDisplay(p.midlet).getCurrent() == canvas);
    p.press(Phone.SOFT_LEFT);
    p.waitScene(1, 73);
    assertEquals(2, p.num("GameMidlet", "lives"));
    assertTrue(Phone.since(mark).contains("Sound: stop"));
  }
}
