/*
 * Runs a phone game on a background thread: it allocates shared arrays, loads packed animation and
 * sprite files, plays a two-logo intro, then loops and dispatches to one of three screen handlers
 * chosen by screenState. Screen code never draws directly. It fills numbered entries of a
 * 100-entry draw list held in parallel static arrays, and GameCanvas.paint walks that list in
 * index order, so higher entries paint over lower ones. Key events from the canvas are buffered,
 * then copied once per loop pass into keyHeld and keyTapped by latchKeys. Animation slots advance
 * on every paint, and each level loads tile data, a prop table and an occupancy grid. The sound
 * player's state is read from a single record store record at start and written back when the loop
 * ends.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the Runnable for the game thread; nearly all state is static so the nested
 * canvas and the screen classes reach it directly.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
  public static final boolean DEBUG = false;
  private static GameCanvas canvas;
  public static SoundPlayer soundPlayer;
  private static Font titleFont;
  private static Font smallFont;
  /**
   * Ends the run loop when set; runScreen sets it for an unknown screenState, after which run
   * saves, releases and destroys the app.
   */
  public static boolean exiting;
  public static boolean helpFromPause;
  public static boolean logging;
  public static int rowCount;
  public static int screenState;
  public static int sceneIndex;
  /**
   * Frame clock advanced by tickIdle and reset to 0 by run whenever sceneIndex changes;
   * setPropAnimation derives prop frames from it.
   */
  public static int idleTicks = 0;
  public static int lives;
  public static int score;
  public static int stageStartScore;
  public static boolean running = false;
  public static String[] labels;
  /**
   * Fixed canvas size used for clips, centring and the wipe effects; drawTiles and setTextShadow
   * use its halves, 88 and 104, as literals.
   */
  public static final int screenWidth = 176;
  public static final int screenHeight = 208;
  public static int drawCount;
  private static Random random;
  /**
   * Per image, a table indexed [field][frame]; fields 0-3 are source x, y, width and height inside
   * images[i], as read by drawFrame and both part drawers.
   */
  private static short[][][] sprites;
  private static Image[] images;
  private static Image logoImage;
  private static final int maxItems = 100;
  /**
   * Draw list: entry i is painted only while activeFlags[i] is true, and kinds[i] decides how the
   * other arrays at index i are read; entries stay active across frames until clearDrawQueue runs
   * or the index is overwritten.
   */
  private static boolean[] activeFlags;
  private static byte[] kinds;
  private static int[] xs;
  private static int[] ys;
  private static short[] widths;
  private static short[] heights;
  private static short[] groupIds;
  private static short[] params;
  private static int[] values;
  private static int[] extras;
  private static String[] texts;
  private static byte[] angles;
  /**
   * keyDown is live state written by the canvas key handlers; keyLatched records any press since
   * the last latchKeys, so a key pressed and released between two passes still counts as one tap.
   */
  private static boolean[] keyDown;
  private static boolean[] keyLatched;
  /**
   * Snapshots rebuilt by latchKeys at the start of each pass; index 13 stands for any key.
   */
  public static boolean[] keyHeld;
  public static boolean[] keyTapped;
  public static boolean unusedFlag = false;
  public static int frameLag = 0;
  /**
   * Remaining vibration budget, lowered by vibrateStep on each updateVibration call; 0 means no
   * vibration is running.
   */
  public static int vibrateTicks = 0;
  public static int vibrateStep = 100;
  public static Display display;
  private static boolean threadStarted = false;
  private int introTicks;
  public static String leftLabel;
  public static String rightLabel;
  /**
   * Soft-key presses, set by keyPressed only while the matching label is shown and cleared after
   * every loop pass, so screen code sees each press for one pass.
   */
  public static boolean leftKeyPending;
  public static boolean rightKeyPending;
  /**
   * Set by tickFrame when a repaint did not reach paint; while set, run skips runScreen, and the
   * next real paint clears it.
   */
  public static boolean selectPending = false;
  /**
   * Largest step of both wipes: at 19 the grid blocks fill their 19-pixel cells and each black
   * band reaches half the screen height.
   */
  private static final int countdownMax = 19;
  private static int countdown;
  private static int idCounter;
  /**
   * Animation slots: slotSprite holds the running action (-1 after freeSlot), slotFrame and
   * slotTicks the current frame and the paints left on it, and slotFree whether the slot is idle;
   * allocateArrays makes 40 of each.
   */
  private static boolean[] slotFree;
  private static int[] slotSprite;
  private static int[] slotFrame;
  private static int[] slotTicks;
  public static final int tileWidth = 40;
  public static final int tileHeight = 40;
  public static final int listRowHeight = 20;
  public static final int iconSize = 20;
  public static final int slotCount = 6;
  public static final int boardCols = 20;
  public static final int boardRows = 12;
  public static final int cellSize = 40;
  /**
   * Per-level data: image names, their loaded images, cell layers [layer][row][column], the prop
   * id per map cell, the prop property table, and the grid of cells covered by solid props.
   */
  private static String[] dataFiles;
  private static Image[] cellImages;
  private static int[][][] cellData;
  private static int[][] mapLayout;
  private static int[][] propTable;
  private static int[][] occupancy;
  private static int spareCounter;
  public static int[][] mapLayer;
  public static final int KIND_EMPTY = 0;
  public static final int KIND_BLOCK = 1;
  public static final int KIND_ITEM = 2;
  public static final int KIND_ENEMY = 3;
  public static final int KIND_WALL = 4;
  public static final int KIND_DOOR = 5;
  public static final int KIND_EXIT = 6;
  /**
   * actionFrames[action][frame] is that frame's part count; the arrays below hold, per frame, its
   * duration in paints and, per part, its packed sprite id and x and y offsets.
   */
  private static byte[][] actionFrames;
  private static short[][] frameDurations;
  private static short[][][] partIds;
  private static short[][][] partOffsetX;
  private static short[][][] partOffsetY;
  private static int menuDelay = 20;
  /**
   * Evaluated during class initialisation while idCounter is still 0, so uniqueId is 0 and
   * idCounter is left at 1; resetQueue frees the slot with this number.
   */
  public static final int uniqueId = nextUniqueId();
  public static int selectedIndex = -1;
  /**
   * Ring buffer state for the 10-entry queue: head is the next read, tail the next write, size the
   * count held.
   */
  private static int queueTail;
  private static int queueHead;
  private static int queueSize;
  private static int[] queue = new int[10];
  /**
   * Cycles 0-3 on each showProgress call to pick how many dots follow the waiting text.
   */
  private static int dotPhase;

  public GameMidlet() {
    // The display is obtained once here; startApp and run still call Display.getDisplay again when
    // switching to the canvas.
    display = Display.getDisplay(this);
  }

  /**
   * Must run before any draw-list, key or slot access, which is why run calls it first; the Random
   * is seeded from the clock, so each launch gives a different sequence.
   */
  private static void allocateArrays() {
    random = new Random(System.currentTimeMillis());
    activeFlags = new boolean[maxItems];
    kinds = new byte[maxItems];
    xs = new int[maxItems];
    ys = new int[maxItems];
    widths = new short[maxItems];
    heights = new short[maxItems];
    params = new short[maxItems];
    values = new int[maxItems];
    extras = new int[maxItems];
    texts = new String[maxItems];
    groupIds = new short[maxItems];
    angles = new byte[maxItems];
    keyDown = new boolean[14];
    keyLatched = new boolean[14];
    keyHeld = new boolean[14];
    keyTapped = new boolean[14];
    dataFiles = new String[5];
    cellImages = new Image[5];
    cellData = new int[4][6][20];
    mapLayout = new int[12][40];
    propTable = new int[20][10];
    occupancy = new int[12][40];
    mapLayer = new int[12][40];
    slotFree = new boolean[40];
    slotSprite = new int[40];
    slotFrame = new int[40];
    slotTicks = new int[40];
  }

  public void startApp() {
    // startApp runs at launch and on every resume; the flag makes sure only one game thread is
    // ever started.
    if (false == threadStarted) {
      threadStarted = true;
      Thread thread = new Thread(this);
      thread.start();
    }

    // On resume the canvas is shown again; at first launch it is still null here because run
    // creates it.
    if (canvas != null) {
      Display.getDisplay(this).setCurrent(canvas);
    }

  }

  public void pauseApp() {
    // Stops sound while paused; the player may be null if run has not reached its creation yet.
    if (soundPlayer != null) {
      soundPlayer.requestStop();
    }

  }

  public void destroyApp(boolean unconditional) {
    this.notifyDestroyed();
  }

  public void run() {
    // Allocation, slot reset and the sound player must exist before the canvas, because loading
    // steps paint through the canvas and paint reads these arrays.
    allocateArrays();
    initSlots();
    soundPlayer = new SoundPlayer();
    canvas = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Startup loading paints progress through the canvas, so the canvas must be current before
    // this call; the saved sound state is read after it.
    this.loadStartup();
    loadGame();
    // Screen 0 first resets its scene to 0; the second call then moves it to the title's loading
    // state.
    setScreen(0);
    setScene(GameTitle.STATE_LOADING);

    while(!exiting) {
      try {
        Thread.sleep(1L);
      } catch (Exception e) {
      }

      // Each pass rebuilds the draw list from entry 0; entries above the new drawCount from
      // earlier passes stay active unless a screen clears them.
      drawCount = 0;
      int previousScene = sceneIndex;
      // Key snapshots are taken before any screen logic so that one pass sees consistent key
      // state.
      canvas.latchKeys();
      // The intro takes priority over screens; while selectPending is set the screen logic is
      // frozen, but the loop keeps painting so the next successful paint can clear it.
      if (this.introTicks > 0) {
        this.playIntro();
      } else if (!selectPending) {
        runScreen();
      }

      // Soft-key presses last exactly one pass whether or not the screen read them.
      leftKeyPending = false;
      rightKeyPending = false;
      canvas.tickFrame();
      // A scene change restarts idleTicks and frameLag, so per-scene timers start from 0.
      if (previousScene != sceneIndex) {
        idleTicks = 0;
        frameLag = 0;
      }

      try {
        Thread.sleep(1L);
      } catch (Exception e) {
      }
    }

    // Shutdown runs in this order: the sound state is saved before the player is released.
    running = false;
    saveGame();
    soundPlayer.release();
    this.releaseImages();
    this.destroyApp(true);
  }

  public static void tickIdle() {
    // The counter wraps: the call that takes it to 100001 sets it back to 0.
    ++idleTicks;
    if (idleTicks > 100000) {
      idleTicks = 0;
    }

  }

  private static void runScreen() {
    // Screens 0, 1 and 2 each have a handler; any other value ends the game loop.
    switch(screenState) {
    case 0:
      GameTitle.dispatchState();
      break;
    case 1:
      StageScreen.updateState();
      break;
    case 2:
      GameScene.runState();
      break;
    default:
      exiting = true;
    }

  }

  private void loadStartup() {
    // Both loaders paint progress through draw kind 18, which loads load.png into logoImage;
    // dropping it afterwards makes playIntro load the first logo instead, and 20 ticks give ten
    // per logo.
    loadActions();
    loadSprites("/pngInfo.txt");
    logoImage = null;
    this.introTicks = 20;
  }

  // Shows logo1 for the first ten ticks and logo2 for the last ten; any key skips ahead.
  private void playIntro() {
    // White (0xFFFFFF) full-screen background at entry drawCount, which run has just reset to 0;
    // the logo goes into entry 1 above it.
    setFillRect(drawCount++, 0, 0, 16777215, screenWidth, screenHeight);
    int width;
    int height;
    int left;
    if (this.introTicks > 10) {
      if (logoImage == null) {
        logoImage = loadImage("logo1.png");
      }

      --this.introTicks;
      // keyTapped[13] is the any-key flag; setting 10 makes the next call take the second branch,
      // which loads the second logo.
      if (keyTapped[13]) {
        this.introTicks = 10;
      }

      width = logoImage.getWidth();
      height = logoImage.getHeight();
      // Centres the first logo; a 100 by 60 logo on the 176 by 208 screen gives left 38 and top
      // 74.
      left = (screenWidth - width) / 2;
      int top = (screenHeight - height) / 2;
      setImage(1, left, top);
    } else if (this.introTicks <= 10) {
      if (this.introTicks == 10) {
        // Dropping the first logo and collecting garbage before loading the second keeps only one
        // logo image in memory.
        logoImage = null;
        System.gc();
        logoImage = loadImage("logo2.png");
      }

      --this.introTicks;
      // Retries the load when it returned null on the earlier attempt.
      if (logoImage == null) {
        logoImage = loadImage("logo2.png");
      }

      if (keyTapped[13]) {
        this.introTicks = 0;
      }

      // The second logo is drawn at the top-left corner rather than centred.
      setImage(1, 0, 0);
    }

    // playIntro paints its own frame; run then calls tickFrame again for the same pass.
    canvas.tickFrame();
  }

  public static void setLabels(String left, String right) {
    leftLabel = left;
    rightLabel = right;
  }

  public static void clearLabels() {
    leftLabel = null;
    rightLabel = null;
  }

  public static void setScreen(int screen) {
    // Switching screens always starts the new screen at scene 0.
    screenState = screen;
    setScene(0);
  }

  public static void setScene(int scene) {
    // Clears all key state so a press made in the old scene is not read as input by the new one.
    canvas.resetKeys();
    sceneIndex = scene;
  }

  private static RecordStore openStore() {
    // Opens the store, creating it if needed; returns null on failure, and the callers' try blocks
    // absorb the resulting exception.
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("20060228", true);
    } catch (Exception e) {
    }

    return store;
  }

  private static void saveRecord(ByteArrayOutputStream output) {
    // Keeps a single record: the first record found is overwritten, otherwise one is added to the
    // empty store.
    try {
      RecordStore store = openStore();
      byte[] data = output.toByteArray();
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        store.setRecord(recordId, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  private static DataInputStream loadRecord() {
    // Returns a stream over the first record's bytes after closing the store, or null when the
    // store is empty or cannot be read.
    try {
      RecordStore store = openStore();
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (!records.hasNextElement()) {
        store.closeRecordStore();
        return null;
      } else {
        int recordId = records.nextRecordId();
        byte[] data = store.getRecord(recordId);
        store.closeRecordStore();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        return stream;
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static void loadGame() {
    // Only the sound player's state is restored; when there is no record the close fails and the
    // exception is caught, leaving defaults.
    try {
      DataInputStream stream = loadRecord();
      if (stream != null) {
        soundPlayer.readState(stream);
      }

      stream.close();
      stream = null;
      System.gc();
    } catch (Exception e) {
    }

  }

  private static void saveGame() {
    // Writes only the sound player's state and stores it through saveRecord; any failure leaves
    // the previous record as it was.
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);
      soundPlayer.writeState(stream);
      saveRecord(output);

      try {
        stream.close();
      } catch (Exception e) {
      }

      try {
        output.close();
      } catch (Exception e) {
      }

      output = null;
      stream = null;
      System.gc();
    } catch (Exception e) {
    }

  }

  static int randomRange(int min, int max) {
    // Both ends are inclusive: >>> 1 makes the random value non-negative before the modulo, so
    // with min 3 and max 5 the result is 3 + (0..2), one of 3, 4 or 5.
    int result = (random.nextInt() >>> 1) % (max + 1 - min) + min;
    if (result < min) {
      result = min;
    }

    if (max < result) {
      result = max;
    }

    return result;
  }

  /**
   * Reads a UTF-8 resource into lines; returns null when reading fails, and at most 100 lines fit
   * in the working array.
   */
  public static String[] readLines(String path, boolean expandTicks) {
    InputStreamReader reader = null;
    String[] lines = new String[100];
    int count = 0;

    try {
      StringBuffer buffer = new StringBuffer();
      reader = new InputStreamReader(buffer.getClass().getResourceAsStream(path), "UTF-8");
      // the first character of the file is skipped
      reader.read();
      int read;
      while ((read = reader.read()) != -1) {
        char ch = (char)read;
        // With expandTicks each backtick becomes two spaces.
        if (ch == '`' && expandTicks) {
          buffer.append(' ');
          buffer.append(' ');
        } else if (ch == '\r') {
          // A carriage return ends a line; line feeds are dropped, so CRLF gives one break and a
          // lone LF does not split.
          lines[count++] = buffer.toString();
          buffer.delete(0, buffer.length());
        } else if (ch != '\n') {
          buffer.append(ch);
        }
      }

      // Text after the last carriage return still becomes a final line.
      if (buffer.length() > 0) {
        lines[count++] = buffer.toString();
      }
    } catch (Exception e) {
      // A failed read still reaches the close below, then returns null.
      lines = null;
    }

    if (reader != null) {
      try {
        reader.close();
        reader = null;
      } catch (Exception e) {
      }
    }

    if (lines == null) {
      return null;
    }

    // Trims the result to the lines actually read, so an empty file gives an empty array.
    String[] result = new String[count];

    for(int i = 0; i < result.length; ++i) {
      result[i] = lines[i];
    }

    return result;
  }

  /**
   * Reads shorts column by column: every row of column 0 first, then column 1; the table must
   * already have its final shape.
   */
  private static void loadShortTable(short[][] table, String path) {
    try {
      Object owner = new Object();
      InputStream input = null;
      DataInputStream stream = null;
      input = owner.getClass().getResourceAsStream(path);
      stream = new DataInputStream(input);
      if (stream != null) {
        for(int column = 0; column < table[0].length; ++column) {
          for(int row = 0; row < table.length; ++row) {
            table[row][column] = stream.readShort();
          }
        }
      }

      try {
        stream.close();
      } catch (Exception e) {
      }

      try {
        input.close();
      } catch (Exception e) {
      }

      owner = null;
      input = null;
      stream = null;
      Thread.sleep(10L);
    } catch (Exception e) {
    }

  }

  /**
   * The file gives depth, rows and columns before the values; these must fit the preallocated
   * cube, or the read stops at the first out-of-range index with the exception swallowed and the
   * cube partly filled.
   */
  private static void readIntCube(int[][][] cube, DataInputStream stream) {
    try {
      int depth = stream.readInt();
      int rows = stream.readInt();
      int columns = stream.readInt();

      for(int layer = 0; layer < depth; ++layer) {
        for(int row = 0; row < rows; ++row) {
          for(int column = 0; column < columns; ++column) {
            cube[layer][row][column] = stream.readInt();
          }
        }
      }
    } catch (Exception e) {
    }

  }

  /**
   * Header rows and columns precede the values, read row by row; they must fit table, and any
   * exception leaves it partly filled.
   */
  private static void loadIntTable(int[][] table, String path) {
    try {
      Object owner = new Object();
      InputStream input = null;
      DataInputStream stream = null;
      input = owner.getClass().getResourceAsStream(path);
      stream = new DataInputStream(input);
      if (stream != null) {
        int rows = stream.readInt();
        int columns = stream.readInt();

        for(int row = 0; row < rows; ++row) {
          for(int column = 0; column < columns; ++column) {
            table[row][column] = stream.readInt();
          }
        }

        try {
          stream.close();
        } catch (Exception e) {
        }

        try {
          input.close();
        } catch (Exception e) {
        }

        owner = null;
        input = null;
        stream = null;
      }

      Thread.sleep(10L);
    } catch (Exception e) {
    }

  }

  /**
   * Same row-major layout as loadIntTable but reads from an already open stream, so several tables
   * can follow each other in one file.
   */
  private static void readIntTable(int[][] table, DataInputStream stream) {
    try {
      int rows = stream.readInt();
      int columns = stream.readInt();

      for(int row = 0; row < rows; ++row) {
        for(int column = 0; column < columns; ++column) {
          table[row][column] = stream.readInt();
        }
      }
    } catch (Exception e) {
    }

  }

  // Each entry: image file name, frame count, field count, then the frame table (x, y, width, height, ...).
  private static void loadSprites(String path) {
    try {
      Object owner = new Object();
      InputStream input = null;
      DataInputStream stream = null;
      input = owner.getClass().getResourceAsStream(path);
      stream = new DataInputStream(input);
      // The first short is the number of image entries; each entry's table follows its name and
      // sizes in the stream.
      short count = stream.readShort();
      short[][][] tables = new short[count][][];
      Image[] loaded = new Image[count];

      for(int i = 0; i < count; ++i) {
        String file = stream.readUTF();
        short frames = stream.readShort();
        short fields = stream.readShort();
        // Entry 11 gets a table but no image; the drawers skip a null image.
        if (i != 11) {
          loaded[i] = loadImage(file);
        }

        // After entry 8 the progress bar is repainted at step 7 for each further entry.
        if (i > 8) {
          showLoadStep(7);
        }

        // Values arrive frame by frame, each frame giving all its fields, but are stored
        // [field][frame] so field 0 of every frame sits in one array.
        tables[i] = new short[fields][frames];

        int frame;
        int field;
        for(frame = 0; frame < frames; ++frame) {
          for(field = 0; field < fields; ++field) {
            tables[i][field][frame] = stream.readShort();
          }
        }
      }

      try {
        stream.close();
      } catch (Exception e) {
      }

      try {
        input.close();
      } catch (Exception e) {
      }

      showLoadStep(9);
      owner = null;
      input = null;
      stream = null;
      System.gc();
      // The shared arrays are replaced only after the whole file was read; a failure partway
      // leaves the previous values in place.
      sprites = tables;
      images = loaded;
    } catch (Exception e) {
    }

  }

  /**
   * The count comes from the stream and must not exceed the array length (5 for dataFiles).
   */
  private static void readStrings(String[] strings, DataInputStream stream) {
    try {
      int count = stream.readInt();

      for(int i = 0; i < count; ++i) {
        strings[i] = stream.readUTF();
      }
    } catch (Exception e) {
    }

  }

  private static void setCommand(int index, int kind, int x, int y) {
    // Shared tail of most setters: stores kind and position, then activates the entry.
    kinds[index] = (byte)kind;
    xs[index] = x;
    ys[index] = y;
    setActive(index, true);
  }

  public static void setActive(int index, boolean active) {
    activeFlags[index] = active;
  }

  public static void setNumber(int index, int x, int y, int value) {
    // Kind 2 draws up to six digits right-aligned in 11-pixel steps, kind 15 in 6-pixel steps, and
    // kind 16 only the lowest digit.
    values[index] = value;
    setCommand(index, 2, x, y);
  }

  public static void setNumberRight(int index, int x, int y, int value) {
    values[index] = value;
    setCommand(index, 15, x, y);
  }

  public static void setNumberCenter(int index, int x, int y, int value) {
    values[index] = value;
    setCommand(index, 16, x, y);
  }

  public static void setBar(int index, int x, int y, int width, int height, int percent, int extra) {
    kinds[index] = 13;
    xs[index] = x;
    ys[index] = y;
    widths[index] = (short)width;
    heights[index] = (short)height;
    // Scales the percentage to 0-255; 50 gives 127, and a 100-pixel bar then paints 100 * 127 /
    // 255 = 49 pixels in the colour passed as extra.
    values[index] = percent * 255 / 100;
    extras[index] = extra;
    activeFlags[index] = true;
  }

  public static void setClipRect(int index, int x, int y, int width, int height) {
    // Sets the clip for every later entry in the same paint until an entry resets it; kind 23 from
    // setClipRegion does the same.
    kinds[index] = 14;
    activeFlags[index] = true;
    xs[index] = x;
    ys[index] = y;
    widths[index] = (short)width;
    heights[index] = (short)height;
  }

  public static void drawLabels(int index) {
    // Kind 17 draws the soft-key labels currently set by setLabels.
    kinds[index] = 17;
    activeFlags[index] = true;
  }

  public static void setClipRegion(int index, int x, int y, int width, int height) {
    widths[index] = (short)width;
    heights[index] = (short)height;
    setCommand(index, 23, x, y);
  }

  public static void setImageRef(int index, int x, int y, int frame) {
    // The frame code uses drawFrame's packing: image index in bits 8-15, frame in bits 0-7.
    params[index] = (short)frame;
    kinds[index] = 6;
    xs[index] = x;
    ys[index] = y;
    activeFlags[index] = true;
  }

  public static void setLoadingBar(int index, int step) {
    kinds[index] = 18;
    // The step count is stored in xs; kind 18 paints that many 12-pixel progress strips.
    xs[index] = step;
    activeFlags[index] = true;
  }

  public static void setImage(int index, int x, int y) {
    // Kind 25 always draws whatever logoImage currently holds.
    kinds[index] = 25;
    xs[index] = x;
    ys[index] = y;
    activeFlags[index] = true;
  }

  public static void setSpriteImage(int index, int x, int y, int imageIndex) {
    // Kind 4 draws the whole image at index imageIndex, not one frame of it.
    params[index] = (short)imageIndex;
    kinds[index] = 4;
    xs[index] = x;
    ys[index] = y;
    activeFlags[index] = true;
  }

  public static void setText(int index, int x, int y, int color, String text) {
    // Kind 9 does not reset the clip, so it draws inside whatever clip an earlier entry left.
    values[index] = color;
    texts[index] = text;
    setCommand(index, 9, x, y);
  }

  public static void setTextShadow(int index, int y, int color, String text) {
    // Always horizontally centred on x 88, the screen's middle; kind 10 draws the text once,
    // anchored at its top centre.
    values[index] = color;
    texts[index] = text;
    setCommand(index, 10, 88, y);
  }

  public static void setOutlinedText(int index, int x, int y, int color, int outlineColor, String text) {
    // Kind 11 draws the text eight times in the outline colour around the final copy.
    values[index] = color;
    extras[index] = outlineColor;
    texts[index] = text;
    setCommand(index, 11, x, y);
  }

  public static void setSmallOutlinedText(int index, int y, int color, int outlineColor, String text) {
    // Centred on x 88; kind 12 draws four outline copies, each one pixel off, before the text
    // itself.
    values[index] = color;
    extras[index] = outlineColor;
    texts[index] = text;
    setCommand(index, 12, 88, y);
  }

  public static void setRoundRect(int index, int x, int y, int width, int height, int color, int arc) {
    // The arc value is used for both the arc width and the arc height.
    values[index] = color;
    extras[index] = arc;
    widths[index] = (short)width;
    heights[index] = (short)height;
    setCommand(index, 21, x, y);
  }

  public static void setFillRect(int index, int x, int y, int color, int width, int height) {
    values[index] = color;
    widths[index] = (short)width;
    heights[index] = (short)height;
    setCommand(index, 7, x, y);
  }

  public static void setRect(int index, int x, int y, int color, int width, int height) {
    // Kind 8 draws the outline with width - 1 and height - 1 so that it covers exactly width by
    // height pixels.
    widths[index] = (short)width;
    heights[index] = (short)height;
    values[index] = color;
    setCommand(index, 8, x, y);
  }

  public static void setTriangle(int index, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
    values[index] = color;
    // The second point is kept in widths and heights as shorts and the third x in angles as a
    // byte, so x3 must lie in -128..127 to survive the cast; the colour is passed to
    // DirectGraphics as an ARGB value.
    widths[index] = (short)x2;
    heights[index] = (short)y2;
    angles[index] = (byte)x3;
    extras[index] = y3;
    setCommand(index, 22, x1, y1);
  }

  private static void setGridFill(int index, int size) {
    // Kind 5 covers the screen with a 9 by 11 grid of black blocks of the given size.
    activeFlags[index] = true;
    kinds[index] = 5;
    xs[index] = size;
  }

  private static void setBlackBands(int index, int size) {
    // Kind 19 paints black bands from the top and bottom whose height grows with size.
    activeFlags[index] = true;
    kinds[index] = 19;
    xs[index] = size;
  }

  public static void startCountdown(int step) {
    // Plays the closing half synchronously, painting one frame per size; with step 2 the sizes are
    // 1, 3, ... 19, ten frames, always drawn in the topmost entry 99.
    clearLabels();
    clearDrawQueue();

    for(int size = 1; size <= countdownMax; size += step) {
      setGridFill(99, size);
      canvas.tickFrame();
    }

    clearDrawQueue();
    // Leaves the countdown at full size so that advanceCountdown can replay the grid shrinking.
    countdown = countdownMax;
  }

  public static void advanceCountdown(int step) {
    // Each call draws one shrinking step into entry 99 and lowers countdown by step; once it
    // reaches 0 or below nothing more is drawn, but entry 99 stays active until the list is
    // cleared.
    if (countdown > 0) {
      setGridFill(99, countdown);
      countdown -= step;
    }

  }

  public static void startBandWipe(int step) {
    clearLabels();
    clearDrawQueue();

    try {
      // Same sequence as startCountdown, drawn as growing black bands instead of the grid.
      for(int size = 1; size <= countdownMax; size += step) {
        setBlackBands(99, size);
        canvas.tickFrame();
      }
    } catch (Exception e) {
      System.out.println("aa");
    }

    clearDrawQueue();
    countdown = countdownMax;
  }

  public static void advanceBandWipe(int step) {
    // Shrinks the bands one step per call until the countdown runs out.
    if (countdown > 0) {
      setBlackBands(99, countdown);
      countdown -= step;
    }

  }

  private void releaseImages() {
    // Drops the sprite images before the app is destroyed.
    for(int i = 0; i < images.length; ++i) {
      images[i] = null;
    }

  }

  public static void clearDrawQueue() {
    // Deactivates every entry and restarts drawCount, so the next paint shows only what is set
    // after this call.
    for(int i = 0; i < maxItems; ++i) {
      activeFlags[i] = false;
    }

    drawCount = 0;
  }

  private static void showLoadStep(int step) {
    // Replaces the whole draw list with the loading bar at the given step and paints it at once.
    clearDrawQueue();
    setLoadingBar(0, step);
    canvas.tickFrame();
  }

  private static Image loadImage(String file) {
    Image image = null;

    try {
      // The leading slash makes the name an absolute resource path; on failure the error is
      // printed and null is returned.
      image = Image.createImage("/" + file);
    } catch (Exception e) {
      System.out.println("loadErr:" + file + e.toString());
    }

    return image;
  }

  private static void initSlots() {
    // Every slot starts free with no action.
    for(int i = 0; i < slotSprite.length; ++i) {
      slotSprite[i] = -1;
      slotFree[i] = true;
    }

  }

  public static int nextUniqueId() {
    // Post-increment: returns the current value and then advances the counter.
    return idCounter++;
  }

  public static void resetIdCounter() {
    // Restarts numbering at 4.
    idCounter = 4;
  }

  // Restarts the slot's animation when the slot was free or showed another action.
  public static void setAnimation(int index, int slot, int x, int y, int action, boolean unflipped, boolean flag) {
    // Out-of-range actions or slots are ignored, leaving the entry unchanged.
    if (action >= 0 && action < actionFrames.length) {
      if (slot >= 0 && slot < slotSprite.length) {
        // Re-issuing the same action on a busy slot keeps its current frame, so a caller can set
        // the entry every frame without restarting the animation.
        if (slotFree[slot] || slotSprite[slot] != action) {
          slotSprite[slot] = action;
          slotFrame[slot] = 0;
          // The first frame's duration is counted in paints; drawAnimated lowers it once per
          // paint.
          slotTicks[slot] = frameDurations[action][0];
          slotFree[slot] = false;
        }

        // Kind 3 stores only the slot; the action drawn comes from slotSprite at paint time.
        activeFlags[index] = true;
        kinds[index] = 3;
        groupIds[index] = (short)action;
        params[index] = (short)slot;
        xs[index] = x;
        ys[index] = y;
        values[index] = unflipped ? 1 : 0;
        extras[index] = flag ? 1 : 0;
      }
    }
  }

  // frameCode packs the action as frameCode / 32 and the frame as frameCode % 32.
  public static void setStaticFrame(int index, int x, int y, int frameCode, boolean unflipped, boolean flag) {
    activeFlags[index] = true;
    kinds[index] = 1;
    groupIds[index] = (short)(frameCode / 32);
    params[index] = (short)(frameCode % 32);
    xs[index] = x;
    ys[index] = y;
    values[index] = unflipped ? 1 : 0;
    extras[index] = flag ? 1 : 0;
  }

  public static void setFrameBySeq(int index, int x, int y, int action, boolean unflipped, boolean flag) {
    // Picks the last frame of the action: an action with 5 frames at index 2 gives 2 * 32 + 4 =
    // 68; frame numbers must stay below 32 for this packing.
    int frameCode = action * 32 + (actionFrames[action].length - 1);
    setStaticFrame(index, x, y, frameCode, unflipped, flag);
  }

  /**
   * Props hold no slot: the frame of their looping action follows idleTicks.
   */
  public static void setPropAnimation(int index, int x, int y, int action, boolean unflipped, boolean flag) {
    // With idleTicks 7 and a 3-frame action the frame is 7 % 3 = 1.
    setStaticFrame(index, x, y, action * 32 + idleTicks % actionFrames[action].length, unflipped, flag);
  }

  public static void setFrameSimple(int index, int x, int y, int frameCode, boolean unflipped) {
    setStaticFrame(index, x, y, frameCode, unflipped, false);
  }

  public static boolean isSlotFree(int slot) {
    return slotFree[slot];
  }

  public static void freeSlot(int slot) {
    slotFree[slot] = true;
    slotSprite[slot] = -1;
  }

  public static boolean isSlotAt(int slot, int action) {
    // True only when the slot is free and still records action; a slot freed by drawAnimated keeps
    // its action number, one freed by freeSlot holds -1.
    return slotFree[slot] && action == slotSprite[slot];
  }

  public static int getSlotSprite(int slot) {
    // Out-of-range slots report -1 instead of throwing.
    return slot >= 0 && slot < slotSprite.length ? slotSprite[slot] : -1;
  }

  public static void setCellDraw(int index, int layer, int x, int y) {
    activeFlags[index] = true;
    kinds[index] = 0;
    // An out-of-range layer falls back to layer 0; x and y are the camera position that drawTiles
    // centres on screen.
    if (layer >= 0 && layer < cellData.length) {
      values[index] = layer;
    } else {
      values[index] = 0;
    }

    xs[index] = x;
    ys[index] = y;
  }

  public static int[][] getMapLayout() {
    return mapLayout;
  }

  public static int[][] getOccupancy() {
    return occupancy;
  }

  public static int getPropKind(int prop) {
    // Prop ids outside the table give 0; column 0 of a prop row is its kind, 1 and 2 its span in
    // columns and rows, 3 the solid flag, 4 the power and 5 the limit.
    return prop >= 0 && prop < propTable.length ? propTable[prop][0] : 0;
  }

  public static int getPropColumns(int prop) {
    return prop >= 0 && prop < propTable.length ? propTable[prop][1] : 0;
  }

  public static int getPropRows(int prop) {
    return prop >= 0 && prop < propTable.length ? propTable[prop][2] : 0;
  }

  public static int getPropLimit(int prop) {
    return prop >= 0 && prop < propTable.length ? propTable[prop][5] : 0;
  }

  public static int getPropPower(int prop) {
    return prop >= 0 && prop < propTable.length ? propTable[prop][4] : 0;
  }

  public static void loadLevel(int level) {
    // Progress steps 0, 2, 4, 9 and 10 are painted as loading advances; old names and cell images
    // are dropped first.
    showProgress(0);

    for(int i = 0; i < dataFiles.length; ++i) {
      dataFiles[i] = null;
    }

    for(int i = 0; i < cellImages.length; ++i) {
      cellImages[i] = null;
    }

    loadIntTable(propTable, "/props.txt");
    showProgress(2);
    Object owner = new Object();
    InputStream input = null;
    DataInputStream stream = null;
    // For level 3 the file is /data3.txt; it holds image names, then the cell cube, then mapLayout
    // and mapLayer, read in that order.
    input = owner.getClass().getResourceAsStream("/data" + level + ".txt");
    stream = new DataInputStream(input);
    readStrings(dataFiles, stream);
    readIntCube(cellData, stream);
    readIntTable(mapLayout, stream);
    readIntTable(mapLayer, stream);
    showProgress(4);

    try {
      stream.close();
    } catch (Exception e) {
    }

    try {
      input.close();
    } catch (Exception e) {
    }

    owner = null;
    input = null;
    stream = null;

    // Images are loaded only after the stream is closed; a missing name leaves its slot null and
    // drawTiles skips it.
    for(int i = 0; i < dataFiles.length && i < cellImages.length; ++i) {
      if (dataFiles[i] != null) {
        cellImages[i] = loadImage(dataFiles[i]);
      }
    }

    showProgress(9);
    // The occupancy grid depends on mapLayout and propTable, so it is rebuilt after both are read.
    rebuildOccupancy();
    showProgress(10);
  }

  private static void loadActions() {
    // Memory is collected before and after, since this load allocates many small arrays.
    System.gc();
    System.gc();

    try {
      Object owner = new Object();
      InputStream input = null;
      DataInputStream stream = null;
      input = owner.getClass().getResourceAsStream("/actJ2me.txt");
      stream = new DataInputStream(input);
      // The action count is read as an unsigned byte, so up to 255 actions.
      int count = stream.readByte() & 255;
      actionFrames = new byte[count][];

      // File order: the frame count of each action, then each frame's part count, then all
      // durations, then all part ids, x offsets and y offsets, each walked action by action and
      // frame by frame.
      for(int action = 0; action < actionFrames.length; ++action) {
        byte frames = stream.readByte();
        actionFrames[action] = new byte[frames];
      }

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          byte parts = stream.readByte();
          actionFrames[action][frame] = parts;
        }
      }

      showLoadStep(1);
      frameDurations = new short[count][];
      partIds = new short[count][][];
      partOffsetX = new short[count][][];
      partOffsetY = new short[count][][];

      // Arrays are shaped from the counts before any value is read, since the values come in
      // separate passes.
      for(int action = 0; action < actionFrames.length; ++action) {
        int frames = actionFrames[action].length;
        frameDurations[action] = new short[frames];
        partIds[action] = new short[frames][];
        partOffsetX[action] = new short[frames][];
        partOffsetY[action] = new short[frames][];
      }

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          byte parts = actionFrames[action][frame];
          partIds[action][frame] = new short[parts];
          partOffsetX[action][frame] = new short[parts];
          partOffsetY[action][frame] = new short[parts];
        }
      }

      showLoadStep(2);

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          short duration = stream.readShort();
          frameDurations[action][frame] = duration;
        }
      }

      showLoadStep(3);

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          for(int part = 0; part < actionFrames[action][frame]; ++part) {
            short partId = stream.readShort();
            partIds[action][frame][part] = partId;
          }
        }
      }

      showLoadStep(4);

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          for(int part = 0; part < actionFrames[action][frame]; ++part) {
            short offsetX = stream.readShort();
            partOffsetX[action][frame][part] = offsetX;
          }
        }
      }

      showLoadStep(5);

      for(int action = 0; action < actionFrames.length; ++action) {
        for(int frame = 0; frame < actionFrames[action].length; ++frame) {
          for(int part = 0; part < actionFrames[action][frame]; ++part) {
            short offsetY = stream.readShort();
            partOffsetY[action][frame][part] = offsetY;
          }
        }
      }

      showLoadStep(6);

      try {
        stream.close();
      } catch (Exception e) {
      }

      try {
        input.close();
      } catch (Exception e) {
      }

      owner = null;
      input = null;
      stream = null;
    } catch (Exception e) {
    }

    System.gc();
    System.gc();
  }

  public static void rebuildOccupancy() {
    int row;
    int column;
    // The grid is cleared first so cells no longer covered read 0.
    for(row = 0; row < occupancy.length; ++row) {
      for(column = 0; column < occupancy[0].length; ++column) {
        occupancy[row][column] = 0;
      }
    }

    // Props are marked in row-major order, so where spans overlap the later prop's id wins.
    for(row = 0; row < occupancy.length; ++row) {
      for(column = 0; column < occupancy[0].length; ++column) {
        markOccupancy(mapLayout[row][column], row, column);
      }
    }

  }

  // Fills the area covered by a solid prop (propTable[prop][3] != 0) with its id.
  private static void markOccupancy(int prop, int row, int column) {
    // A solid prop 5 spanning 2 columns and 3 rows at row 4, column 10 marks rows 4-6 and columns
    // 10-11 with 5; covered cells outside the 12 by 40 grid are skipped.
    if (propTable[prop][3] != 0) {
      int spanColumns = propTable[prop][1];
      int spanRows = propTable[prop][2];

      for(int dx = 0; dx < spanColumns; ++dx) {
        for(int dy = 0; dy < spanRows; ++dy) {
          if (row + dy >= 0 && row + dy < occupancy.length && column + dx >= 0 && column + dx < occupancy[0].length) {
            occupancy[row + dy][column + dx] = prop;
          }
        }
      }
    }

  }

  public static void enqueueKey(int key) {
    // Key codes are queued with tag 0.
    enqueue(key, 0);
  }

  // Ring buffer of 10 entries; the value sits in the low 16 bits, the tag in the high 16 bits.
  private static void enqueue(int value, int tag) {
    // When all 10 entries are used the new value is dropped silently; 70000 would be stored as
    // 70000 & 0xffff = 4464.
    if (queueSize < 10) {
      queue[queueTail] = value & 0xffff | tag << 16;
      ++queueTail;
      ++queueSize;
      queueTail %= 10;
    }

  }

  public static int dequeue() {
    // Returns the low 16 bits of the oldest entry, always 0..65535, so -1 unambiguously means
    // empty.
    if (queueSize > 0) {
      int entry = queue[queueHead];
      ++queueHead;
      --queueSize;
      queueHead %= 10;
      int tag = entry >> 16 & 0xffff;
      return entry & 0xffff;
    } else {
      return -1;
    }
  }

  public static void resetQueue() {
    // Empties the queue, clears the selection and frees slot uniqueId.
    selectedIndex = -1;
    queueTail = 0;
    queueHead = 0;
    queueSize = 0;
    freeSlot(uniqueId);
  }

  private static void showProgress(int step) {
    // Steps outside 0..10 are ignored; otherwise the draw list is replaced and painted at once.
    if (step >= 0 && step <= 10) {
      clearDrawQueue();
      // Frame code 4715 traces through setStaticFrame as action 4715 / 32 = 147, frame 4715 % 32 =
      // 11.
      setStaticFrame(drawCount++, 0, 0, 4715, true, false);
      // The fill grows 10 pixels per step inside a 100-pixel white outline, full at step 10.
      setFillRect(drawCount++, 38, 130, 16108044, 10 * step, 10);
      setRect(drawCount++, 38, 130, 16777215, 100, 10);
      ++dotPhase;
      dotPhase %= 4;
      // The same text gets zero to three trailing dots, one more on each call.
      switch(dotPhase) {
      case 0:
        setOutlinedText(drawCount++, 64, 100, 16777215, 0, "请稍等");
        break;
      case 1:
        setOutlinedText(drawCount++, 64, 100, 16777215, 0, "请稍等.");
        break;
      case 2:
        setOutlinedText(drawCount++, 64, 100, 16777215, 0, "请稍等..");
        break;
      case 3:
        setOutlinedText(drawCount++, 64, 100, 16777215, 0, "请稍等...");
        break;
      default:
        break;
      }

      canvas.tickFrame();
    }
  }

  public static void updateVibration() {
    // With vibrateTicks 300 and step 100 the calls vibrate at 300, 200 and 100; the third reaches
    // 0 and stops.
    if (vibrateTicks != 0) {
      vibrate();
      vibrateTicks -= vibrateStep;
      if (vibrateTicks <= 0) {
        stopVibration();
      }
    }

  }

  public static void vibrate() {
    // The music-enabled flag also gates vibration; if the device call throws, the flag is turned
    // off, so later calls skip it.
    if (soundPlayer.getMusicEnabled()) {
      try {
        DeviceControl.startVibra(50, 200L);
      } catch (Exception e) {
        System.out.println(e.toString());
        soundPlayer.setMusicEnabled(false);
      }
    }

  }

  public static void stopVibration() {
    if (soundPlayer.getMusicEnabled()) {
      try {
        DeviceControl.stopVibra();
      } catch (Exception e) {
      }
    }

    // Clears the budget even when vibration was disabled.
    vibrateTicks = 0;
  }

  /**
   * Paints the draw list and turns key events into the shared key arrays; tickFrame is how the
   * game thread requests a synchronous paint and paces frames.
   */
  public static class GameCanvas extends FullCanvas {
    private long leftPressedTick;
    private boolean paintedFlag;
    /**
     * Scratch digits filled by splitDigits, lowest first.
     */
    private int[] digits;
    /**
     * Set to 1 while the left soft key is shown pressed; kind 17 draws the pressed look once and
     * resets it, and hintIndex does the same for the right key.
     */
    private int digitCursor;
    private int hintIndex;
    /**
     * Pixel buffers of 4900 entries, enough for a 70 by 70 area.
     */
    private int[] pixelsArgb;
    private int[] pixelsOut;
    private long frameStartTime;
    /**
     * Holds the whole second of the latest frame start; lastFrames keeps the count of frames in
     * the previous second.
     */
    private long slowestFrame;
    private int frameCounter;
    /**
     * Minimum time between frames in milliseconds, about 12 frames a second.
     */
    private long targetFrameMs;
    private int lastFrames;
    /**
     * True from tickFrame's repaint request until drawCommands finishes, so a value still true
     * afterwards means paint never ran.
     */
    private boolean lastFrameTime;
    /**
     * Sound captured when a paint was missed, offered back on the next real paint; -1 means none.
     */
    private int pendingSelect;
    private String label;
    private boolean paused;
    private final GameMidlet outer;

    public GameCanvas(GameMidlet midlet) {
      this.outer = midlet;
      this.digits = new int[6];
      this.pixelsArgb = new int[4900];
      this.pixelsOut = new int[4900];
      this.targetFrameMs = 83L;
      this.lastFrameTime = false;
      this.pendingSelect = -1;
      this.paused = false;
    }

    // frameCode packs the image index in bits 8-15 and the frame index in bits 0-7.
    private void drawFrame(Graphics g, int frameCode, int x, int y) {
      // Frame code 2571 gives image 2571 >> 8 = 10 and frame 2571 & 255 = 11.
      int imageIndex = frameCode >> 8 & 255;
      int frame = frameCode & 255;
      if (imageIndex >= 0 && imageIndex < GameMidlet.images.length && imageIndex < GameMidlet.sprites.length) {
        Image image = GameMidlet.images[imageIndex];
        short[][] table = GameMidlet.sprites[imageIndex];
        if (null != image && null != table && frame < table[0].length) {
          short srcX = table[0][frame];
          short srcY = table[1][frame];
          short width = table[2][frame];
          short height = table[3][frame];
          // Clips to the frame's size and shifts the whole image so that its source rectangle
          // lands at x, y.
          g.setClip(x, y, width, height);
          g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
      }

      // Every path ends with the full-screen clip so later entries are not cut.
      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    // Stores the decimal digits of value in digits (lowest first) and returns how many there are.
    private int splitDigits(int value) {
      // For 305 the digits are 5, 0, 3 and the count 3; above 999999 only the lowest six digits
      // are kept.
      int length = this.digits.length;
      if (value >= 0) {
        for(int i = 0; i < length; ++i) {
          this.digits[i] = value % 10;
          value /= 10;
          if (value == 0) {
            return i + 1;
          }
        }
      }

      return length;
    }

    public void paint(Graphics g) {
      this.drawCommands(g);
      this.paintedFlag = true;
    }

    private void drawCommands(Graphics g) {
      // A paint that runs while selectPending is set marks the app as painting again and offers
      // the remembered sound back to the player.
      if (GameMidlet.selectPending) {
        GameMidlet.selectPending = false;
        if (this.pendingSelect >= 0) {
          GameMidlet.soundPlayer.offerSound(this.pendingSelect);
        }
      }

      try {
        // Every text entry uses the small font.
        g.setFont(GameMidlet.smallFont);

        // Entries paint in index order; the clip left by one entry carries into the next unless
        // that entry sets its own.
        for(int i = 0; i < GameMidlet.maxItems; ++i) {
          if (GameMidlet.activeFlags[i]) {
            switch(GameMidlet.kinds[i]) {
            case 0:
              this.drawTiles(g, GameMidlet.values[i], GameMidlet.xs[i], GameMidlet.ys[i]);
              break;
            case 1: {
              boolean unflipped = GameMidlet.values[i] == 1;
              boolean flag = GameMidlet.extras[i] == 1;
              this.drawPartSet(g, GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.groupIds[i], GameMidlet.params[i], unflipped, flag);
              break;
            }
            case 2: {
              // Digit 0 lands at x + 55 and each higher digit 11 pixels further left, so 305 puts
              // 3 at x + 33, 0 at x + 44 and 5 at x + 55.
              int digitCount = this.splitDigits(GameMidlet.values[i]);
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];

              for(int digit = digitCount - 1; digit >= 0; --digit) {
                this.drawFrame(g, 2571 + this.digits[digit], x + 55 - digit * 11, y);
              }
              break;
            }
            case 3: {
              short slot = GameMidlet.params[i];
              boolean unflipped = GameMidlet.values[i] == 1;
              boolean flag = GameMidlet.extras[i] == 1;
              // Nothing is drawn once the slot has finished or been freed.
              int action = GameMidlet.slotSprite[slot];
              if (!GameMidlet.slotFree[slot] && action >= 0) {
                // these actions are drawn with the opposite orientation
                if (action == 63 || action == 64 || action == 65 || action == 66 || action == 70 || action == 71 || action == 72 || action == 123 || action == 124 || action == 125 || action == 126 || action == 127 || action == 131 || action == 132 || action == 140) {
                  unflipped = !unflipped;
                }

                this.drawAnimated(g, GameMidlet.xs[i], GameMidlet.ys[i], action, slot, unflipped, flag);
              }
              break;
            }
            case 4: {
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];
              int imageIndex = GameMidlet.params[i];
              // Whole-image entries with a bad index or a missing image are skipped.
              if (imageIndex >= 0 && imageIndex < GameMidlet.images.length && GameMidlet.images[imageIndex] != null) {
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.drawImage(GameMidlet.images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
              }
              break;
            }
            case 5: {
              int size = GameMidlet.xs[i];
              // A size of 0 or less draws nothing; at 19 the 9 by 11 grid of 19-pixel cells covers
              // 171 by 209 pixels, the whole screen.
              if (size > 0) {
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.setColor(0);

                for(int column = 0; column < 9; ++column) {
                  for(int row = 0; row < 11; ++row) {
                    // Each block is centred in its cell, shifted by half the column number, and
                    // one pixel wider than it is tall.
                    int left = column * 19 + (19 - size + column) / 2;
                    int top = row * 19 + (19 - size) / 2;
                    g.fillRect(left, top, size + 1, size);
                  }
                }
              }
              break;
            }
            case 6:
              this.drawFrame(g, GameMidlet.params[i], GameMidlet.xs[i], GameMidlet.ys[i]);
              break;
            case 7:
              // A 300 by 300 clip covers the whole screen.
              g.setClip(0, 0, 300, 300);
              g.setColor(GameMidlet.values[i]);
              g.fillRect(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i], GameMidlet.heights[i]);
              break;
            case 8:
              g.setClip(0, 0, 300, 300);
              g.setColor(GameMidlet.values[i]);
              g.drawRect(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i] - 1, GameMidlet.heights[i] - 1);
              break;
            case 9:
              g.setColor(GameMidlet.values[i]);
              g.drawString(GameMidlet.texts[i], GameMidlet.xs[i], GameMidlet.ys[i], Graphics.TOP | Graphics.LEFT);
              break;
            case 10:
              g.setClip(0, 0, 300, 300);
              g.setColor(GameMidlet.values[i]);
              g.drawString(GameMidlet.texts[i], GameMidlet.xs[i], GameMidlet.ys[i], Graphics.TOP | Graphics.HCENTER);
              break;
            case 11: {
              int color = GameMidlet.values[i];
              int outline = GameMidlet.extras[i];
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];
              g.setColor(outline);
              g.drawString(GameMidlet.texts[i], x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x + 1, y + 0, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x - 1, y + 0, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x + 0, y + 1, Graphics.TOP | Graphics.LEFT);
              g.drawString(GameMidlet.texts[i], x + 0, y - 1, Graphics.TOP | Graphics.LEFT);
              g.setColor(color);
              g.drawString(GameMidlet.texts[i], x, y, Graphics.TOP | Graphics.LEFT);
              break;
            }
            case 12: {
              g.setClip(0, 0, 300, 300);
              int color = GameMidlet.values[i];
              int outline = GameMidlet.extras[i];
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];
              g.setColor(outline);
              g.drawString(GameMidlet.texts[i], x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
              g.drawString(GameMidlet.texts[i], x - 1, y + 0, Graphics.TOP | Graphics.HCENTER);
              g.drawString(GameMidlet.texts[i], x + 1, y + 0, Graphics.TOP | Graphics.HCENTER);
              g.drawString(GameMidlet.texts[i], x + 0, y + 1, Graphics.TOP | Graphics.HCENTER);
              g.setColor(color);
              g.drawString(GameMidlet.texts[i], x, y, Graphics.TOP | Graphics.HCENTER);
              break;
            }
            case 13:
              // The bar fills values / 255 of its width in the colour kept in extras.
              g.setClip(0, 0, 300, 300);
              g.setColor(GameMidlet.extras[i]);
              // A 100-pixel bar with value 127 paints 49 pixels.
              g.fillRect(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i] * GameMidlet.values[i] / 255, GameMidlet.heights[i]);
              break;
            case 14:
              g.setClip(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i], GameMidlet.heights[i]);
              break;
            case 15: {
              int digitCount = this.splitDigits(GameMidlet.values[i]);
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];

              for(int digit = digitCount - 1; digit >= 0; --digit) {
                // Digits step 6 pixels left from x + 24 and use frames 1-10 of image 10, since
                // 2561 = 10 * 256 + 1.
                this.drawFrame(g, 2561 + this.digits[digit], x + 24 - digit * 6, y);
              }
              break;
            }
            case 16:
              // Only the lowest digit is drawn.
              this.splitDigits(GameMidlet.values[i]);
              this.drawFrame(g, 2561 + this.digits[0], GameMidlet.xs[i], GameMidlet.ys[i]);
              break;
            case 17:
              // A pressed label is drawn in grey, one pixel right and down, for a single paint.
              g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
              if (null != GameMidlet.leftLabel) {
                if (this.digitCursor == 0) {
                  g.setColor(16777215);
                  g.drawString(GameMidlet.leftLabel, 3, 189, Graphics.TOP | Graphics.LEFT);
                } else {
                  g.setColor(14540253);
                  g.drawString(GameMidlet.leftLabel, 4, 190, Graphics.TOP | Graphics.LEFT);
                }
              }

              if (null != GameMidlet.rightLabel) {
                if (this.hintIndex == 0) {
                  g.setColor(16777215);
                  g.drawString(GameMidlet.rightLabel, 143, 189, Graphics.TOP | Graphics.LEFT);
                } else {
                  g.setColor(14540253);
                  g.drawString(GameMidlet.rightLabel, 144, 190, Graphics.TOP | Graphics.LEFT);
                }
              }

              // The pressed look lasts one paint.
              this.digitCursor = 0;
              this.hintIndex = 0;
              break;
            case 18: {
              // Fills the screen, then shows load.png clipped to 128 by 34 at 24, 88; the image is
              // kept in logoImage and loaded on first use.
              g.setColor(15);
              g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
              if (GameMidlet.logoImage == null) {
                GameMidlet.logoImage = GameMidlet.loadImage("load.png");
              }

              g.setClip(24, 88, 128, 34);
              if (GameMidlet.logoImage != null) {
                g.drawImage(GameMidlet.logoImage, 24, 88, Graphics.TOP | Graphics.LEFT);
              }

              int steps = GameMidlet.xs[i];

              for(int step = 0; step < steps; ++step) {
                // Each strip shows image columns 128-139 at screen x 28 + 12 * step, so step 7
                // fills strips from x 28 to 112.
                g.setClip(28 + step * 12, 88, 12, 34);
                if (GameMidlet.logoImage != null) {
                  g.drawImage(GameMidlet.logoImage, 28 + step * 12 - 128, 88, Graphics.TOP | Graphics.LEFT);
                }
              }

              g.setClip(0, 0, 300, 300);
              break;
            }
            case 19: {
              int size = GameMidlet.xs[i];
              if (size > 0) {
                // Each band is size * 208 / 19 / 2 pixels: 5 at size 1, 104 at size 19, where the
                // two bands meet mid-screen.
                int band = size * GameMidlet.screenHeight / GameMidlet.countdownMax / 2;
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameMidlet.screenWidth, band);
                g.fillRect(0, GameMidlet.screenHeight - band, GameMidlet.screenWidth, band);
              }
              break;
            }
            case 21:
              g.setClip(0, 0, 300, 300);
              g.setColor(GameMidlet.values[i]);
              g.fillRoundRect(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i], GameMidlet.heights[i], GameMidlet.extras[i], GameMidlet.extras[i]);
              break;
            case 22:
              g.setClip(0, 0, 300, 300);
              DirectUtils.getDirectGraphics(g).fillTriangle(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i], GameMidlet.heights[i], GameMidlet.angles[i], GameMidlet.extras[i], GameMidlet.values[i]);
              break;
            case 23:
              g.setClip(GameMidlet.xs[i], GameMidlet.ys[i], GameMidlet.widths[i], GameMidlet.heights[i]);
              break;
            // Draws the current logoImage at the entry's position.
            case 25: {
              int x = GameMidlet.xs[i];
              int y = GameMidlet.ys[i];
              if (GameMidlet.logoImage != null) {
                g.drawImage(GameMidlet.logoImage, x, y, Graphics.TOP | Graphics.LEFT);
              }
              break;
            }
            default:
              break;
            }
          }
        }
      } catch (Exception e) {
        // An exception ends the rest of the list for this paint; the flag below is still cleared.
        System.out.println("drawi[date");
        e.printStackTrace();
      }

      // Tells tickFrame this paint ran.
      this.lastFrameTime = false;
    }

    public void tickFrame() {
      // The flag is raised before the repaint; serviceRepaints makes paint run before it returns,
      // if it runs at all.
      this.paintedFlag = false;
      this.lastFrameTime = true;
      this.repaint();
      this.serviceRepaints();
      // still set means paint did not run for this frame
      if (this.lastFrameTime && !GameMidlet.selectPending) {
        // The playing sound is remembered and reset; until a later paint succeeds, run skips
        // screen logic.
        GameMidlet.selectPending = true;
        this.pendingSelect = GameMidlet.soundPlayer.getPlayingSound();
        GameMidlet.soundPlayer.requestReset();
      }

      try {
        Thread.sleep(10L);
      } catch (Exception e) {
      }

      // Counts frames per second: on the first frame of a new second the old count moves to
      // lastFrames and counting restarts at 1.
      if (this.slowestFrame < this.frameStartTime / 1000L) {
        this.slowestFrame = this.frameStartTime / 1000L;
        this.lastFrames = this.frameCounter;
        this.frameCounter = 1;
      } else {
        ++this.frameCounter;
      }

      // wait until targetFrameMs have passed since the last frame, at most 40 tries
      for(int attempt = 0; attempt < 40; ++attempt) {
        long now = System.currentTimeMillis();
        // At most 40 sleeps of 5 milliseconds are spent waiting, so a slow device stops waiting
        // even if 83 milliseconds have not passed.
        if (now - this.frameStartTime >= this.targetFrameMs) {
          this.frameStartTime = now;
          break;
        }

        try {
          Thread.sleep(5L);
        } catch (Exception e) {
        }
      }

    }

    protected void keyPressed(int keyCode) {
      // Codes 21 and -6 act as the left soft key and 22 and -7 as the right; a press without a
      // label is ignored.
      if (keyCode == 21) {
        if (GameMidlet.leftLabel != null) {
          GameMidlet.leftKeyPending = true;
          this.digitCursor = 1;
        }

      } else if (keyCode == 22) {
        if (GameMidlet.rightLabel != null) {
          GameMidlet.rightKeyPending = true;
          this.hintIndex = 1;
        }

      } else if (keyCode == -6) {
        if (GameMidlet.leftLabel != null) {
          GameMidlet.leftKeyPending = true;
          this.digitCursor = 1;
        }

      } else if (keyCode == -7) {
        if (GameMidlet.rightLabel != null) {
          GameMidlet.rightKeyPending = true;
          this.hintIndex = 1;
        }

      } else {
        this.setKey(keyCode, true);
      }
    }

    protected void keyReleased(int keyCode) {
      // Soft keys have no held state, so their releases are ignored.
      if (keyCode == 21 || keyCode == 22 || keyCode == -6 || keyCode == -7) {
        return;
      }

      this.setKey(keyCode, false);
    }

    /**
     * A game action (UP to 1, DOWN to 2, LEFT to 3, RIGHT to 4, FIRE to 5) overrides the key-code
     * mapping when the device reports one for the code.
     */
    private void setKey(int keyCode, boolean pressed) {
      // Unmapped codes leave key at -1 and change nothing; -11 maps to index 12.
      int key = -1;
      switch(keyCode) {
      case -11:
        key = 12;
        break;
      case KEY_POUND:
        key = 10;
        break;
      case KEY_STAR:
        key = 11;
        break;
      case KEY_NUM1:
        key = 6;
        break;
      case KEY_NUM3:
        key = 7;
        break;
      case KEY_NUM7:
        key = 8;
        break;
      case KEY_NUM9:
        key = 9;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
        key = 1;
        break;
      case LEFT:
        key = 3;
        break;
      case RIGHT:
        key = 4;
        break;
      case DOWN:
        key = 2;
        break;
      case FIRE:
        key = 5;
        break;
      default:
        break;
      }

      if (key != -1) {
        // A press also latches, so it is seen by latchKeys even after release.
        GameMidlet.keyDown[key] = pressed;
        if (pressed) {
          GameMidlet.keyLatched[key] = true;
        }
      }

    }

    public void resetKeys() {
      // Clears live, latched and snapshot state for all 14 indices.
      for(int i = 0; i < 14; ++i) {
        GameMidlet.keyDown[i] = false;
        GameMidlet.keyHeld[i] = false;
        GameMidlet.keyLatched[i] = false;
        GameMidlet.keyTapped[i] = false;
      }

    }

    // Index 13 is set when any of keys 0-12 is held or tapped.
    public void latchKeys() {
      GameMidlet.keyHeld[13] = false;
      GameMidlet.keyTapped[13] = false;

      // Latched presses are consumed here, so each tap appears in keyTapped for exactly one pass.
      for(int i = 0; i < 13; ++i) {
        GameMidlet.keyHeld[i] = GameMidlet.keyLatched[i] | GameMidlet.keyDown[i];
        GameMidlet.keyTapped[i] = GameMidlet.keyLatched[i];
        GameMidlet.keyLatched[i] = false;
        if (GameMidlet.keyHeld[i]) {
          GameMidlet.keyHeld[13] = true;
        }

        if (GameMidlet.keyTapped[i]) {
          GameMidlet.keyTapped[13] = true;
        }
      }

    }

    private void drawPartSet(Graphics g, int x, int y, int action, int frame, boolean unflipped, boolean flag) {
      // Draws one fixed frame of an action; out-of-range actions or frames draw nothing.
      if (action >= 0 && action < GameMidlet.partIds.length) {
        if (frame >= 0 && frame < GameMidlet.partIds[action].length) {
          if (action == 63 || action == 64 || action == 65 || action == 66 || action == 70 || action == 71 || action == 72) {
            unflipped = !unflipped;
          }

          short[] parts = GameMidlet.partIds[action][frame];
          short[] offsetsX = GameMidlet.partOffsetX[action][frame];
          short[] offsetsY = GameMidlet.partOffsetY[action][frame];

          for(int part = 0; part < parts.length; ++part) {
            short partId = parts[part];
            int partX = x + offsetsX[part];
            int partY = y + offsetsY[part];
            // Each part id uses the same packing as drawFrame: image in bits 8-15, sprite frame in
            // bits 0-7.
            int imageIndex = partId >> 8 & 255;
            int spriteFrame = partId & 255;
            Image image = GameMidlet.images[imageIndex];
            if (null != image) {
              short[][] table = GameMidlet.sprites[imageIndex];
              short srcX = table[0][spriteFrame];
              short srcY = table[1][spriteFrame];
              short width = table[2][spriteFrame];
              short height = table[3][spriteFrame];
              // Unflipped parts draw at their offsets; otherwise they are mirrored around x + 64.
              if (unflipped) {
                g.setClip(partX, partY, width, height);
                g.drawImage(image, partX - srcX, partY - srcY, Graphics.TOP | Graphics.LEFT);
              } else {
                drawSpritePart(x, g, image, partX, partY, width, height, srcX, srcY);
              }
            }
          }

          g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }
      }
    }

    private void drawAnimated(Graphics g, int x, int y, int action, int slot, boolean unflipped, boolean flag) {
      try {
        // The frame is read from the slot, so every entry using one slot shows the same frame.
        int frame = GameMidlet.slotFrame[slot];
        if (frame > GameMidlet.partIds[action].length) {
          return;
        }

        short[] parts = GameMidlet.partIds[action][frame];
        short[] offsetsX = GameMidlet.partOffsetX[action][frame];
        short[] offsetsY = GameMidlet.partOffsetY[action][frame];
        // The part count comes from actionFrames rather than from the arrays' lengths.
        byte partCount = GameMidlet.actionFrames[action][frame];
        Image image = null;
        short[][] table = null;

        for(int part = 0; part < partCount; ++part) {
          short partId = parts[part];
          int partX = x + offsetsX[part];
          int partY = y + offsetsY[part];
          int imageIndex = partId >> 8 & 255;
          int spriteFrame = partId & 255;
          if (imageIndex >= 0 && imageIndex < GameMidlet.images.length) {
            image = GameMidlet.images[imageIndex];
            table = GameMidlet.sprites[imageIndex];
          } else {
            image = null;
            table = null;
          }

          if (null != image && table != null && spriteFrame < table[0].length) {
            short srcX = table[0][spriteFrame];
            short srcY = table[1][spriteFrame];
            short width = table[2][spriteFrame];
            short height = table[3][spriteFrame];
            if (unflipped) {
              g.setClip(partX, partY, width, height);
              g.drawImage(image, partX - srcX, partY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
              drawSpritePart(x, g, image, partX, partY, width, height, srcX, srcY);
            }
          }
        }

        // advance to the next frame once this one's duration has run out; the slot is freed after the last frame
        --GameMidlet.slotTicks[slot];
        // A frame with duration 3 is drawn on three paints; a duration of 0 or below still lasts
        // one paint.
        if (GameMidlet.slotTicks[slot] <= 0) {
          ++frame;
          if (frame >= GameMidlet.partIds[action].length) {
            // A finished slot keeps its last action and frame in slotSprite and slotFrame.
            GameMidlet.slotFree[slot] = true;
          } else {
            GameMidlet.slotTicks[slot] = GameMidlet.frameDurations[action][frame];
            GameMidlet.slotFrame[slot] = frame;
          }
        }
      } catch (Exception e) {
      }

      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    // Draws the part mirrored horizontally around pivotX + 64.
    private void drawSpritePart(int pivotX, Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
      if (image != null) {
        // A negative source origin is trimmed: the width shrinks and the destination moves right
        // by the same amount.
        if (srcX < 0) {
          width += srcX;
          x -= srcX;
          srcX = 0;
        }

        if (srcY < 0) {
          height += srcY;
          y -= srcY;
          srcY = 0;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Width and height are cut so the source rectangle stays inside the image.
        if (srcX + width > imageWidth) {
          width = imageWidth - srcX;
        }

        if (srcY + height > imageHeight) {
          height = imageHeight - srcY;
        }

        pivotX += 64;
        // With pivot 100 the axis is 164; a part spanning 150..170 lands at 158..178.
        int mirroredX = pivotX - (x + width - pivotX);
        g.setClip(mirroredX, y, width, height);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.setARGBColor(4095);
        // The flipped image is offset so that source column srcX + width - 1 lands on the clip's
        // left edge, showing the source rectangle mirrored.
        directGraphics.drawImage(image, mirroredX - imageWidth + width + srcX, y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      }
    }

    /**
     * Mirrors each row of pixelsArgb into pixelsOut and brightens it; width * height must not
     * exceed 4900.
     */
    private void copyPixels(int width, int height) {
      int rowStart = 0;

      for(int row = 0; row < height; ++row) {
        for(int column = 0; column < width; ++column) {
          int pixel = this.pixelsArgb[rowStart + column];
          // Each channel gets half its own value OR-ed in, 0x40 becoming 0x60; the mask stops bits
          // spilling into the neighbouring channel.
          this.pixelsOut[rowStart + width - 1 - column] = pixel | pixel >> 1 & ~0x808080;
        }

        rowStart += width;
      }

    }

    /**
     * Same brightening as copyPixels but keeps each row in its original order.
     */
    private void copyPixelsFlipped(int width, int height) {
      int rowStart = 0;

      for(int row = 0; row < height; ++row) {
        for(int column = 0; column < width; ++column) {
          int pixel = this.pixelsArgb[rowStart + column];
          this.pixelsOut[rowStart + column] = pixel | pixel >> 1 & ~0x808080;
        }

        rowStart += width;
      }

    }

    // Each cell packs image index + 1 in bits 16-23 and the source x / y offsets in bits 8-15 / 0-7.
    private void drawTiles(Graphics g, int layer, int cameraX, int cameraY) {
      // With cameraX 130 the camera column is 3, columns 0..6 are drawn and offsetX is -42; every
      // row is drawn.
      int[][] cells = GameMidlet.cellData[layer];
      int cameraRow = cameraY / 40;
      int cameraColumn = cameraX / 40;
      int rows = cells.length;
      int columns = cells[0].length;
      int firstColumn = cameraColumn - 3;
      int lastColumn = cameraColumn + 3;
      // Seven 40-pixel columns around the camera cover the 176-pixel width; the range is cut at
      // both map edges.
      if (firstColumn <= 0) {
        firstColumn = 0;
      }

      if (lastColumn >= columns) {
        lastColumn = columns - 1;
      }

      // Puts the camera point at the screen centre (88, 104).
      int offsetX = 88 - cameraX;
      int offsetY = 104 - cameraY;

      for(int row = 0; row < rows; ++row) {
        for(int column = firstColumn; column <= lastColumn; ++column) {
          int cell = cells[row][column];
          int imageIndex = cell >> 16 & 255;
          // Image index 0 marks an empty cell, so stored indices are one higher than the
          // cellImages index.
          if (imageIndex > 0) {
            --imageIndex;
            int srcX = cell >> 8 & 255;
            int srcY = cell & 255;
            // Clips to the 40 by 40 cell and shifts the image by the source offsets so the chosen
            // tile shows through.
            g.setClip(column * 40 + offsetX, row * 40 + offsetY, 40, 40);
            if (null != GameMidlet.cellImages[imageIndex]) {
              g.drawImage(GameMidlet.cellImages[imageIndex], column * 40 - srcX + offsetX, row * 40 - srcY + offsetY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }

    }
  }
}
