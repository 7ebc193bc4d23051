import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's Swing window, the way the README does, presses keys on its
 * canvas and reads the game's state by reflection on the classes the MIDlet class loader made.
 */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -11;
  public static final int KEY_1 = 49, STAR = 42, POUND = 35;
  /** Everything the program printed since the emulator started. */
  public static final StringBuffer printed = new StringBuffer();
  private static Phone phone;
  private static boolean capturing;
  public MIDlet midlet;
  private Canvas canvas;

  /** Keeps what the program prints in printed, as well as showing it. */
  public static synchronized void capture() {
    if (!capturing) {
      capturing = true;
      final PrintStream console = System.out;
      System.setOut(new PrintStream(new OutputStream() {
        public void write(int b) {
          printed.append((char) b);
          console.write(b);
        }
      }, true));
    }
  }

  /** Starts the emulator once per JVM, with a record store of its own. */
  public static synchronized Phone start() throws Exception {
    if (phone == null) {
      capture();
      System.setProperty("user.home", Files.createTempDirectory("phone").toString());
      String classes = System.getProperty("midlet.classes", new File("target/classes").getAbsolutePath());
      org.microemu.app.Main.main(new String[] {"--appclasspath", classes, "GameTitle"});
      phone = new Phone();
      phone.attach();
    }
    return phone;
  }

  private void attach() throws Exception {
    waitFor("the MIDlet and its canvas", () -> {
      midlet = MIDletBridge.getCurrentMIDlet();
      return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Canvas;
    });
    canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
  }

  /** Starts the MIDlet again, as the launcher does, after it destroyed itself. */
  public void restart() throws Exception {
    MIDlet old = midlet;
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old);
    ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old);
    attach();
  }

  public Class<?> type(String name) throws Exception {
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  private static Field field(Class<?> type, String name) throws Exception {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A static field of one of the game's classes. */
  public Object get(String type, String name) throws Exception {
    return field(type(type), name).get(null);
  }

  public int num(String type, String name) throws Exception {
    return ((Number) get(type, name)).intValue();
  }

  /** A field of an object of the game. */
  public static Object of(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  public static int numOf(Object target, String name) throws Exception {
    return ((Number) of(target, name)).intValue();
  }

  public static void setOf(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  public int scene() throws Exception {
    return num("GameMidlet", "sceneIndex");
  }

  public int screen() throws Exception {
    return num("GameMidlet", "screenState");
  }

  /** The texts of the draw commands now in the draw list. */
  public String texts() throws Exception {
    boolean[] active = (boolean[]) get("GameMidlet", "activeFlags");
    String[] texts = (String[]) get("GameMidlet", "texts");
    byte[] kinds = (byte[]) get("GameMidlet", "kinds");
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < active.length; i++) {
      if (active[i] && kinds[i] >= 9 && kinds[i] <= 12) {
        all.append(texts[i]).append('\n');
      }
    }
    return all.toString();
  }

  private void key(String method, int code) throws Exception {
    Method m = Canvas.class.getDeclaredMethod(method, int.class);
    m.setAccessible(true);
    m.invoke(canvas, code);
  }

  public void down(int code) throws Exception {
    key("keyPressed", code);
  }

  public void up(int code) throws Exception {
    key("keyReleased", code);
  }

  /** Presses a key, releases it once the game has latched it, and lets two frames pass. */
  public void press(int code) throws Exception {
    boolean soft = code == SOFT_LEFT || code == SOFT_RIGHT;
    if (soft) {
      // A soft-key flag set after runScreen has read it is cleared unread at the frame's end, so
      // the press waits for a frame to start and its screen logic to pass.
      frames(1);
      Thread.sleep(20);
    }
    down(code);
    if (soft) {
      String pending = code == SOFT_LEFT ? "leftKeyPending" : "rightKeyPending";
      waitFor("the soft key to be taken", () -> !(Boolean) get("GameMidlet", pending));
    } else {
      waitFor("the key to be latched", () -> {
        for (boolean latched : (boolean[]) get("GameMidlet", "keyLatched")) {
          if (latched) {
            return false;
          }
        }
        return true;
      });
    }
    up(code);
    frames(2);
  }

  /** Waits until the canvas has painted the given number of frames more. */
  public void frames(int count) throws Exception {
    for (int i = 0; i < count; i++) {
      Object before = of(canvas, "frameStartTime");
      waitFor("a frame", () -> !of(canvas, "frameStartTime").equals(before));
    }
  }

  public void waitFor(String what, Callable<Boolean> condition) throws Exception {
    waitFor(what, condition, 60000);
  }

  public void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(5);
    }
  }

  public void waitScene(int screen, int scene) throws Exception {
    waitFor("screen " + screen + " scene " + scene, () -> screen() == screen && scene() == scene);
  }

  /** Lines the program printed since the mark, which is a length of printed. */
  public static String since(int mark) {
    return printed.substring(mark);
  }

  /** From the start: the title menu, then the story of a new game left with -11, to the main menu. */
  public void mainMenu() throws Exception {
    waitFor("the title menu", () -> texts().contains("<新游戏>"));
    press(SOFT_LEFT);
    waitScene(0, 19);
    press(BACK);
    waitScene(0, 5);
  }

  /** From "new game" in the main menu: the story skipped, the wave's story, then the battle. */
  public void newGame() throws Exception {
    press(FIRE);
    waitScene(0, 19);
    press(FIRE);
    waitScene(1, 73);
    press(FIRE);
    battle();
  }

  /** Waits for the battlefield and the end of the player's walk-in. */
  public void battle() throws Exception {
    waitScene(1, 4);
    waitFor("the intro", () -> !(Boolean) get("StageScreen", "roundStarted"));
  }

  public Object player() throws Exception {
    return get("StageScreen", "player");
  }

  /** Holds a key for a few frames; a block in the way of a step right is attacked. */
  public void step(int key) throws Exception {
    Object player = player();
    int x = numOf(player, "posX");
    down(key);
    frames(2);
    up(key);
    if (key == RIGHT && numOf(player, "posX") == x) {
      press(FIRE);
      frames(6);
    }
  }

  /** Walks the player to y, then to x, within a few pixels. */
  public void walkTo(int x, int y) throws Exception {
    Object player = player();
    for (int i = 0; i < 60 && Math.abs(numOf(player, "posY") - y) > 3; i++) {
      step(numOf(player, "posY") < y ? DOWN : UP);
    }
    for (int i = 0; i < 200 && Math.abs(numOf(player, "posX") - x) > 5; i++) {
      step(numOf(player, "posX") < x ? RIGHT : LEFT);
    }
  }

  /**
   * Fights through the battle stage: each enemy that has walked in loses its health, and the
   * player walks right through the lanes until the next stage loads or the boss comes.
   */
  public void clearStage() throws Exception {
    int row = num("GameMidlet", "rowCount");
    for (int i = 0; i < 1000 && num("GameMidlet", "rowCount") == row && !(Boolean) get("StageScreen", "bossActive"); i++) {
      for (Object enemy : (Object[]) get("StageScreen", "enemies")) {
        if (!(Boolean) of(enemy, "idle") && (Boolean) of(enemy, "arrived")) {
          setOf(enemy, "hp", 0);
        }
      }
      step(RIGHT);
    }
  }

  /** From the battle: the pause menu's last item, back to the main menu. */
  public void leaveForMenu() throws Exception {
    press(SOFT_LEFT);
    waitScene(1, 12);
    press(UP);
    press(FIRE);
    waitScene(0, 5);
  }

  /** From the title menu: the settings, with the sound switched from on to off, not yet kept. */
  public void switchSoundAtTitle() throws Exception {
    waitFor("the title menu", () -> texts().contains("<新游戏>"));
    for (int i = 0; i < 3; i++) {
      press(RIGHT);
    }
    press(SOFT_LEFT);
    waitScene(0, 11);
    waitFor("sound on", () -> texts().contains("音效【开】"));
    press(LEFT);
    waitFor("sound off", () -> texts().contains("音效【关】"));
  }

  /** From "new game" in the main menu: a game, back to the menu, and stage select on the wave. */
  public void selectWave(int wave) throws Exception {
    newGame();
    leaveForMenu();
    press(RIGHT);
    press(RIGHT);
    press(FIRE);
    waitScene(0, 17);
    for (int i = 1; i < wave; i++) {
      press(RIGHT);
    }
    press(FIRE);
    waitScene(1, 73);
  }

  /** Lines the player up with the target and attacks until the target's health drops. */
  public void strike(Object target) throws Exception {
    Object player = player();
    int hp = numOf(target, "hp");
    for (int i = 0; i < 600 && numOf(target, "hp") >= hp && numOf(target, "hp") > 0; i++) {
      int dx = numOf(target, "posX") - numOf(player, "posX");
      int dy = numOf(target, "posY") - numOf(player, "posY");
      if (dy > 5 || dy < -5) {
        step(dy > 0 ? DOWN : UP);
      } else if (dx > -15 && dx < 15) {
        step(dx > 0 ? LEFT : RIGHT);
      } else if (dx > 55 || dx < -55 || (Boolean) of(player, "facingRight") != dx > 0) {
        step(dx > 0 ? RIGHT : LEFT);
      } else {
        press(FIRE);
      }
    }
  }

  /** Once the boss has walked in, it is left one point of health and the player strikes it. */
  public void defeatBoss() throws Exception {
    Object boss = get("StageScreen", "mainUnit");
    waitFor("the boss to walk in", () -> (Boolean) of(boss, "arrived"));
    setOf(boss, "hp", 1);
    strike(boss);
  }

  /**
   * The index of the active draw command of that kind at x, y. The game thread clears and
   * refills the list each frame, so a read that falls between the two is tried again.
   */
  public int drawn(int kind, int x, int y) throws Exception {
    int[] index = {-1};
    waitFor("a draw command of kind " + kind + " at " + x + "," + y,
        () -> (index[0] = find(kind, x, y)) >= 0);
    return index[0];
  }

  private int find(int kind, int x, int y) throws Exception {
    boolean[] active = (boolean[]) get("GameMidlet", "activeFlags");
    byte[] kinds = (byte[]) get("GameMidlet", "kinds");
    int[] xs = (int[]) get("GameMidlet", "xs");
    int[] ys = (int[]) get("GameMidlet", "ys");
    for (int i = 0; i < active.length; i++) {
      if (active[i] && kinds[i] == kind && xs[i] == x && ys[i] == y) {
        return i;
      }
    }
    return -1;
  }
}
