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
  public static final int KEY_1 = 49, KEY_3 = 51, STAR = 42, POUND = 35;
  /** Everything the program printed since the emulator started. */
  public static final StringBuffer printed = new StringBuffer();
  private static Phone phone;
  public MIDlet midlet;
  private Canvas canvas;

  /** Starts the emulator once per JVM, with a record store of its own. */
  public static synchronized Phone start() throws Exception {
    if (phone == null) {
      final PrintStream console = System.out;
      System.setOut(new PrintStream(new OutputStream() {
        public void write(int b) {
          printed.append((char) b);
          console.write(b);
        }
      }, true));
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

  public void set(String type, String name, Object value) throws Exception {
    field(type(type), name).set(null, value);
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

  /** Presses and releases a key once the game has latched the press. */
  public void press(int code) throws Exception {
    down(code);
    if (code == SOFT_LEFT || code == SOFT_RIGHT) {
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
    frames(1);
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
}
