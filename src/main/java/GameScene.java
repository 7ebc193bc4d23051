/**
 * Runs one shooter play scene as a small state machine that runState steps once per tick.
 * STATE_INIT allocates or resets the pools and loads the level, STATE_MENU sets labels and moves
 * straight on, and STATE_PLAY runs updateGame. Units, bullets and bonuses are rows of static int
 * arrays, with UNITS slot 0 as the player and slots 1 to 9 as enemies, and every method relies on
 * the same column meanings. A play frame reads input, collects bonuses, reads a map column every
 * 25 frames, moves shots and units, resolves hits and rebuilds the draw queue. Animation and enemy
 * fire are linked through a five-entry ring of packed events per slot: pushEvent queues attack or
 * death frames, drawUnits pops the next one when the current sprite ends, and popEvent arms
 * fireUnit, which fires while that frame stays current.
 */
public class GameScene extends GameMidlet {
   public static final int STATE_INIT = 0;
   public static final int STATE_MENU = 11;
   public static final int STATE_PLAY = 12;
   private static final int PLAYER_BOX_W = 20;
   private static final int PLAYER_BOX_H = 20;
   private static final int SPRITE_HALF_W = 64;
   private static final int SPRITE_HALF_H = 64;
   private static final int ANIM_FRAME_0 = 0;
   private static final int ANIM_FRAME_1 = 1;
   private static final int ANIM_FRAME_2 = 2;
   private static final int ANIM_FRAME_3 = 3;
   private static final int ANIM_FRAME_4 = 4;
   private static final int ANIM_FRAME_5 = 5;
   private static final int ANIM_FRAME_6 = 6;
   private static final int ANIM_FRAME_7 = 7;
   private static final int ANIM_FRAME_8 = 8;
   private static final int ANIM_FRAME_9 = 9;
   private static final int ANIM_FRAME_10 = 10;
   private static final int ANIM_FRAME_11 = 11;
   private static final int ANIM_FRAME_12 = 12;
   private static final int ANIM_FRAME_13 = 13;
   private static final int ANIM_FRAME_14 = 14;
   private static final int ANIM_FRAME_15 = 15;
   private static final int ANIM_FRAME_16 = 16;
   private static final int ANIM_FRAME_17 = 17;
   private static final int SHOT_KIND_0 = 0;
   private static final int SHOT_KIND_1 = 1;
   private static final int SHOT_KIND_2 = 2;
   private static final int SHOT_KIND_3 = 3;
   private static final int SHOT_KIND_4 = 4;
   private static final int SHOT_KIND_5 = 5;
   private static final int SHOT_KIND_6 = 6;
   private static final int BOMB_KIND_0 = 0;
   private static final int BOMB_KIND_1 = 1;
   private static final int BOMB_KIND_2 = 2;
   private static final int BOMB_KIND_3 = 3;
   private static final int BOMB_KIND_4 = 4;
   private static final int BOMB_KIND_5 = 5;
   private static final int ENEMY_KIND_0 = 0;
   private static final int ENEMY_KIND_1 = 1;
   private static final int ENEMY_KIND_2 = 2;
   private static final int ENEMY_KIND_3 = 3;
   private static final int ENEMY_KIND_4 = 4;
   private static final int ENEMY_KIND_5 = 5;
   private static final int ENEMY_KIND_6 = 6;
   private static final int ENEMY_KIND_7 = 7;
   private static final int ENEMY_KIND_8 = 8;
   private static final int ENEMY_STATE_0 = 0;
   private static final int ENEMY_STATE_1 = 1;
   private static final int ENEMY_STATE_2 = 2;
   private static final int ENEMY_STATE_3 = 3;
   private static final int ENEMY_STATE_4 = 4;
   private static final int SPAWN_MODE_0 = 0;
   private static final int SPAWN_MODE_1 = 1;
   private static final int SPAWN_MODE_2 = 2;
   private static final int SPAWN_MODE_3 = 3;
   private static final int SPAWN_MODE_4 = 4;
   private static final int SPAWN_MODE_5 = 5;
   private static final int WEAPON_LEVEL_0 = 0;
   private static final int WEAPON_LEVEL_1 = 1;
   private static final int WEAPON_LEVEL_2 = 2;
   private static final int WEAPON_LEVEL_3 = 3;
   private static final int WEAPON_LEVEL_4 = 4;
   private static final int WEAPON_LEVEL_5 = 5;
   private static final int WEAPON_LEVEL_6 = 6;
   private static final int DIFFICULTY_1 = 1;
   private static final int DIFFICULTY_2 = 2;
   private static final int DIFFICULTY_3 = 3;
   private static final int ENEMY_BULLET_POOL_SIZE = 50;
   private static final int PLAYER_BULLET_POOL_SIZE = 24;
   private static final int SLOT_COUNT = 10;
   private static final int BONUS_SLOT_COUNT = 5;
   /**
    * Sprite ids per slot, allocated once by initGame and kept by releaseArrays; the body animation
    * uses UNIT_SPRITE_IDS and drawLockIcon uses UNIT_SHOT_SPRITE_IDS.
    */
   private static int[] UNIT_SPRITE_IDS;
   private static int[] UNIT_SHOT_SPRITE_IDS;
   private static int MARKER_SPRITE_ID;
   private static int BOMB_SPRITE_ID;
   private static int BULLET_IMAGE_ID;
   private static int BULLET_SPRITE_BASE;
   private static final int INPUT_IDLE = 0;
   private static final int INPUT_LEFT = 1;
   private static final int INPUT_RIGHT = 2;
   private static final int INPUT_FIRE = 5;
   private static final int INPUT_BOMB = 6;
   private static final int INPUT_PAUSE = 7;
   private static final int INPUT_MENU = 8;
   /**
    * Event frame numbers for the boss's three attacks; updateUnit queues them, and
    * fireEnemyPattern picks a bullet pattern by comparing the slot's current frame with them.
    */
   private static final int BOSS_FAN_ATTACK = 127;
   private static final int BOSS_RING_ATTACK = 114;
   private static final int BOSS_TWIN_ATTACK = 126;
   /**
    * One row of 17 columns per slot: 0 x, 1 y, 2 and 3 velocity, 4 kind (-1 when empty), 5 health,
    * 6 attack frame that enables firing, 7 fire countdown, 8 frames since death, 9 flip flag, 10
    * dead flag, 11 blink frames, 12 shot type, 13 and 14 movement state and timer, 15 hit-marker
    * frames, 16 movement pattern.
    */
   private static int[][] UNITS;
   /**
    * One row per kind: width, height, maximum health, idle animation frame, death effect frame or
    * -1, and attack event frame, where -1 means the kind never counts down to fire.
    */
   private static int[][] UNIT_TEMPLATES;
   /**
    * ENEMY_BULLETS is tested against the player, and PLAYER_BULLETS against slots 1..9.
    */
   private static int[][] ENEMY_BULLETS;
   private static int[][] PLAYER_BULLETS;
   /**
    * One row per shot type, shared by both pools: hit width, hit height, draw frame and damage.
    * drawShots draws frames above 224 as an image instead of an animation.
    */
   private static int[][] ENEMY_TEMPLATES;
   /**
    * Rows hold x, y, vx, vy, type and frames until the next direction change; a type above 2 marks
    * a live bonus.
    */
   private static int[][] BONUS_ITEMS;
   /**
    * Ranges from 1 to MAX_WEAPON_LEVEL; a shot hit, a respawn or a new stage puts it back to 1.
    */
   private static int WEAPON_LEVEL;
   private static int MAX_WEAPON_LEVEL = 3;
   private static int SCROLL_OFFSET;
   /**
    * Advanced at the end of each play frame that does not start the ending; the player fires on
    * even ticks and a map column is read every 25 ticks.
    */
   private static int FRAME_TICK;
   private static int BOSS_SLOT;
   private static int PLAYER_SLOT = 0;
   /**
    * Raised before each read in updateGame, so the first map cell read after a reset is index 1.
    */
   private static int STAGE_INDEX = 0;
   /**
    * While this is 0 or more, updateGame pushes the player 6 pixels right per frame and counts it
    * down; handleInput ignores keys until it is 0 or less.
    */
   private static int RESPAWN_DELAY;
   private static boolean BOSS_ACTIVE;
   private static int DRIFT_DIR;
   private static int HEALTH_BAR_W;
   private static int BG_SCROLL_A;
   private static int BG_SCROLL_B;
   private static int BG_CLIP_A;
   private static int BG_CLIP_B;
   private static int BG_SCROLL_TILE = 104;
   /**
    * Frame most recently popped from each slot's queue; 0 or less makes drawUnits show the kind's
    * idle frame, and a slot only fires while this equals its column 6.
    */
   private static int[] SPRITE_FRAME_PER_UNIT = new int[10];
   private static int CUR_FIRE_DELAY;
   private static int CUR_DROP_ID;
   /**
    * True while the slot's blink counter is odd, so a hit unit alternates its second setAnimation
    * flag on each drawn frame.
    */
   private static boolean ANIM_TOGGLE;
   private static int BULLET_TICK;
   private static int[] AIM_VECTOR = new int[2];
   /**
    * Set when a bonus is collected; drawBonuses starts the marker over the player once and clears
    * it, then keeps drawing it while the marker sprite is busy.
    */
   private static boolean PLAYER_HIT_PENDING = false;
   private static boolean BOMB_ACTIVE = false;
   private static int BULLET_DAMAGE = -5;
   private static int MAX_BOMBS = 3;
   private static int BOMB_COUNT = -1;
   private static int BOMB_X = -1;
   private static int BOMB_Y = -1;
   /**
    * Set to 13 on a drop, lowered once per frame in checkCollisions and used as the row of
    * BOMB_AREA_SIZE; -1 means no blast is running.
    */
   private static int BOMB_TIMER = -1;
   /**
    * Width and half-height of the blast for timer values 0 to 13. At 13 the area is 16 by 8, by 6
    * it has widened to 100 by 25, and rows 0 and 1 have width 0, so the last two frames hit
    * nothing.
    */
   private static int[][] BOMB_AREA_SIZE = new int[][]{{0, 0}, {0, 0}, {100, 25}, {100, 25}, {100, 25}, {100, 25}, {100, 25}, {90, 25}, {80, 25}, {75, 25}, {60, 25}, {50, 25}, {32, 25}, {16, 8}};
   private static int[] QUEUE_WRITE;
   private static int[] QUEUE_READ;
   private static int[] QUEUE_COUNT;
   /**
    * shotStart holds the start delay of the attack armed by popEvent and SHOT_TIMER counts frames
    * since arming; fireUnit uses their difference as its step.
    */
   private static int[] shotStart;
   private static int[] SHOT_TIMER;
   private static int[][] EVENT_QUEUE;
   // sine of 0..90 degrees, scaled by 1000
   private static int[] SIN_TABLE = new int[]{0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241, 258, 275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 453, 469, 484, 500, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642, 656, 669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 1000, 1000};

   /**
    * Whatever the scene, tickIdle and updateVibration run after the scene's handler.
    */
   public static void runState() {
      switch(sceneIndex) {
      case STATE_INIT:
         initGame();
         break;
      case STATE_MENU:
         showMenu();
         break;
      case STATE_PLAY:
         updateGame();
      }

      tickIdle();
      updateVibration();
   }

   /**
    * The next initGame allocates these again; the sprite id arrays are not cleared, so ids are not
    * allocated again.
    */
   public static void releaseArrays() {
      UNITS = null;
      ENEMY_BULLETS = null;
      PLAYER_BULLETS = null;
      BONUS_ITEMS = null;
      QUEUE_WRITE = null;
      QUEUE_READ = null;
      QUEUE_COUNT = null;
      shotStart = null;
      SHOT_TIMER = null;
      EVENT_QUEUE = null;
      UNIT_TEMPLATES = null;
      ENEMY_TEMPLATES = null;
      System.gc();
      System.gc();
   }

   /**
    * False while any enemy has column 8 under 15 (alive at 0, or dead under 15 frames so its death
    * can play) and x above 0; reset slots hold 50 and never block.
    */
   private static boolean isStageCleared() {
      for(int slot = 1; slot < 10; ++slot) {
         if(UNITS[slot][8] < 15 && UNITS[slot][0] > 0) {
            return false;
         }
      }

      return true;
   }

   private static void spawnWave() {
      int cell = mapLayer[0][STAGE_INDEX];
      int pattern = 0;
      int spacing = 0;
      int count = 0;
      int state = 0;
      int timer = 0;
      if(cell == 0) {
         return;
      } else {
         int kind;
         // Cells 9 and 19 give the boss kind 1 and other cells give cell - 8, so 10 to 15 give
         // kinds 2 to 7; any other kind keeps count 0 and spawns nothing.
         if(cell == 19) {
            kind = 1;
         } else {
            kind = cell - 8;
         }

         // Each kind picks a movement pattern, a gap between units and a unit count; the boss case
         // also sets BOSS_ACTIVE, which enables the boss health bar and the boss-death check.
         switch(kind) {
         case 1:
            kind = 1;
            pattern = 4;
            spacing = randomRange(30, 40);
            count = 1;
            BOSS_ACTIVE = true;
            break;
         case 2:
            pattern = randomRange(0, 3);
            spacing = randomRange(20, 25);
            count = randomRange(1, 5);
            break;
         case 3:
         case 4:
            pattern = randomRange(0, 3);
            spacing = randomRange(40, 50);
            count = randomRange(1, 2);
            break;
         case 5:
            pattern = randomRange(-1, 1) > 0?0:3;
            spacing = randomRange(20, 25);
            count = randomRange(1, 5);
            break;
         case 6:
            pattern = randomRange(-1, 1) > 0?0:3;
            spacing = randomRange(20, 25);
            count = randomRange(2, 3);
            break;
         case 7:
            pattern = randomRange(-1, 1) > 0?0:3;
            spacing = randomRange(30, 35);
            count = randomRange(1, 2);
         }

         // Waves begin one gap past the right edge, so units slide in from offscreen.
         int x = screenWidth + spacing;
         switch(pattern) {
         case 0: {
            int y = 104 + randomRange(-50, 50);
            int vx = -1 * randomRange(2, 4);
            int vy = 0;

            // Each next unit is one gap further right and its y moves by a gap up or down plus 2i:
            // with gap 20 from y 104, the second unit is at 84 or 124 and the third moves a
            // further +22 or -18.
            for(int i = 0; i < count; ++i) {
               spawnUnit(kind, pattern, x, y, vx, vy, state, timer);
               x += spacing;
               DRIFT_DIR = randomRange(-1, 1) > 0?1:-1;
               y += DRIFT_DIR * spacing + i * 2;
            }
            break;
         }
         case 1: {
            // Units enter just below or just above the screen with vy 3 toward the middle; 7 * vy
            // / 10 truncates to 2 or -2 and is made negative, so vx is -2 either way.
            int startX = screenWidth + randomRange(-50, 10);
            int startY = randomRange(-1, 1) > 0?screenHeight + 10:-10;
            int vy = startY > 0?-3:3;
            int speed = 7 * vy / 10;
            int vx = speed > 0?-speed:speed;

            for(int i = 0; i < count; ++i) {
               spawnUnit(kind, pattern, startX, startY, vx, vy, state, timer);
               startX += spacing;
               DRIFT_DIR = randomRange(-1, 1) > 0?1:-1;
               startY += DRIFT_DIR * spacing + i * 2;
            }
            break;
         }
         case 2: {
            // Columns 2 and 3 store the start point rather than a velocity, and halfPeriod and
            // amplitude go in 13 and 14; updateUnit sets y from that start y plus parabolaOffset.
            int y = 104 + randomRange(-50, 50);
            int halfPeriod = randomRange(88, 98);
            int amplitude = randomRange(20, 30);

            for(int i = 0; i < count; ++i) {
               spawnUnit(kind, pattern, x, y, x, y, halfPeriod, amplitude);
               x += spacing;
               if(i % 2 == 0) {
                  y += spacing;
               } else {
                  y -= spacing;
               }
            }
            break;
         }
         case 3: {
            // A pair enters at y -10 and screenHeight + 10 and moves 1 left per frame; updateUnit
            // steers both toward y 104 until turnDelay runs out, then sends them straight left.
            int y = -10;
            int vx = -1;
            int vy = 2;
            int turnDelay = randomRange(30, 40);
            spawnUnit(kind, pattern, x, y, vx, vy, state, turnDelay);
            spawnUnit(kind, pattern, x, screenHeight - y, vx, vy, state, turnDelay);
            break;
         }
         case 4:
            // spawnUnit runs first because it sets BOSS_SLOT, which the four queued intro frames
            // use; they carry shot type 0, so they play without firing.
            spawnUnit(kind, pattern, x, 100, -2, 0, state, 50);
            enqueueEffect(123, BOSS_SLOT);
            enqueueEffect(123, BOSS_SLOT);
            enqueueEffect(123, BOSS_SLOT);
            enqueueEffect(124, BOSS_SLOT);
         }

         return;
      }
   }

   /**
    * A live unit holds 0 in column 8, so the search never replaces it; with all nine enemy slots
    * busy this returns false and the wave has one unit fewer.
    */
   private static boolean spawnUnit(int kind, int pattern, int x, int y, int vx, int vy, int state, int timer) {
      int fireDelay = randomRange(20, 30);

      // find a slot whose unit is gone or long dead
      int slot;
      for(slot = 1; slot < 10 && UNITS[slot][8] <= 30; ++slot) {
         ;
      }

      if(slot == 10) {
         return false;
      } else {
         // The boss waits 60 frames before its first attack; other firing kinds wait 20 to 30.
         if(kind == 1) {
            BOSS_SLOT = slot;
            fireDelay = 60;
         }

         UNITS[slot][0] = x;
         UNITS[slot][1] = y;
         UNITS[slot][2] = vx;
         UNITS[slot][3] = vy;
         UNITS[slot][5] = UNIT_TEMPLATES[kind][2];
         UNITS[slot][10] = 0;
         UNITS[slot][8] = 0;
         UNITS[slot][13] = state;
         UNITS[slot][14] = timer;
         UNITS[slot][4] = kind;
         UNITS[slot][16] = pattern;
         if(UNIT_TEMPLATES[kind][5] != -1) {
            UNITS[slot][7] = fireDelay;
         }

         return true;
      }
   }

   /**
    * Kind -1 makes damageUnit and drawUnits skip the slot, and 50 in column 8 is above spawnUnit's
    * reuse limit of 30 and at drawUnits' cutoff, so the slot is free and hidden at once.
    */
   private static void resetUnit(int[] unit) {
      unit[5] = 0;
      unit[4] = -1;
      unit[10] = 1;
      unit[8] = 50;
   }

   /**
    * The icon frame is 1995 plus the player's shot type. The health bar is health * 60 / 100
    * pixels, so 100 gives 60 and 45 gives 27; the boss bar is health / 7, so a full 700 fills the
    * 100-pixel outline.
    */
   public static void drawHud() {
      setFrameSimple(GameMidlet.drawCount++, 0, 0, 1995 + UNITS[PLAYER_SLOT][12], true);
      setNumberCenter(GameMidlet.drawCount++, 103, 2, lives);
      setNumber(GameMidlet.drawCount++, 104, 2, score);
      HEALTH_BAR_W = UNITS[PLAYER_SLOT][5] * 60 / 100;
      setFillRect(GameMidlet.drawCount++, 30, 4, 16776960, HEALTH_BAR_W, 5);
      int iconX = 30;
      int iconY = 16;
      if(BOMB_COUNT > 0) {
         setImageRef(GameMidlet.drawCount++, iconX + 7, iconY, 3126);
         setNumberCenter(GameMidlet.drawCount++, 72, 18, BOMB_COUNT);
      }

      if(BOSS_ACTIVE) {
         setFillRect(GameMidlet.drawCount++, 40, 200, 16711680, UNITS[BOSS_SLOT][5] / 7, 4);
         setRect(GameMidlet.drawCount++, 40, 200, 1, 100, 4);
      }

   }

   private static void handleInput() {
      // Only one direction applies per frame, horizontal keys before vertical ones, so a diagonal
      // press moves horizontally only.
      if(RESPAWN_DELAY <= 0) {
         if(keyHeld[3]) {
            moveHorizontal(UNITS[PLAYER_SLOT], -5);
         } else if(keyHeld[4]) {
            moveHorizontal(UNITS[PLAYER_SLOT], 5);
         } else if(keyHeld[1]) {
            moveVertical(UNITS[PLAYER_SLOT], -4);
         } else if(keyHeld[2]) {
            moveVertical(UNITS[PLAYER_SLOT], 4);
         }

         if(keyTapped[12]) {
            running = true;
            setScreen(0);
         }

         // Cycles the shot type 0, 1, 2, 0 in column 12, which firePlayerShots and the HUD icon
         // read.
         if(keyTapped[6]) {
            if(UNITS[PLAYER_SLOT][12] == 0) {
               UNITS[PLAYER_SLOT][12] = 1;
            } else if(UNITS[PLAYER_SLOT][12] == 1) {
               UNITS[PLAYER_SLOT][12] = 2;
            } else if(UNITS[PLAYER_SLOT][12] == 2) {
               UNITS[PLAYER_SLOT][12] = 0;
            }
         }

         // A drop needs a bomb in stock, a living player and the last blast over (timer back at
         // -1). The blast stays where the player stood, and BOMB_ACTIVE both starts its animation
         // in drawBomb and stops the player firing this frame.
         if(keyTapped[11] && BOMB_COUNT > 0 && UNITS[0][5] > 0 && BOMB_TIMER < 0) {
            soundPlayer.offerPrioritySound(SoundPlayer.SHOT_YOUDAN);
            BOMB_ACTIVE = true;
            --BOMB_COUNT;
            BOMB_TIMER = 13;
            BOMB_X = UNITS[0][0];
            BOMB_Y = UNITS[0][1];
         }

         if(!BOMB_ACTIVE && FRAME_TICK % 2 == 0 && UNITS[PLAYER_SLOT][5] > 0) {
            firePlayerShots(WEAPON_LEVEL);
         }

         if(leftKeyPending) {
            soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            setScreen(1);
            setScene(StageScreen.STATE_PAUSE_MENU_INIT);
         }

      }
   }

   /**
    * Allocates tables and pools on first use and resets them on later calls. Sprite ids are taken
    * once after resetIdCounter: two per slot, then marker, bomb, bullet image and bonus base.
    */
   private static void initGame() {
      if(UNIT_TEMPLATES == null) {
         UNIT_TEMPLATES = (new int[][]{{20, 35, 100, 144, -1, -1}, {40, 40, 700, 125, -1, 127}, {8, 8, 10, 131, 140, 132}, {26, 15, 20, 133, 141, 134}, {26, 15, 20, 135, 142, 136}, {13, 13, 20, 137, 138, -1}, {8, 24, 20, 139, 143, -1}, {23, 35, 40, 129, 130, 128}});
      }

      if(ENEMY_TEMPLATES == null) {
         ENEMY_TEMPLATES = (new int[][]{{21, 3, 3863, 5}, {6, 6, 3868, 5}, {19, 5, 3889, 30}, {19, 9, 3890, 30}, {19, 13, 3891, 30}, {21, 1, 3864, 10}, {20, 20, 1806, 10}, {20, 20, 152, 50}});
      }

      if(UNITS == null) {
         UNITS = new int[SLOT_COUNT][17];
      }

      // The player starts at x 0, y 100 with full health and shot type 0; the RESPAWN_DELAY of 10
      // set below slides it in.
      UNITS[0][4] = 0;
      UNITS[0][9] = 1;
      UNITS[0][8] = 0;
      UNITS[0][10] = 0;
      UNITS[0][0] = 0;
      UNITS[0][12] = 0;
      UNITS[0][1] = 100;
      UNITS[0][5] = UNIT_TEMPLATES[0][2];

      for(int slot = 1; slot < 10; ++slot) {
         resetUnit(UNITS[slot]);
      }

      if(ENEMY_BULLETS == null) {
         ENEMY_BULLETS = new int[ENEMY_BULLET_POOL_SIZE][5];
         PLAYER_BULLETS = new int[PLAYER_BULLET_POOL_SIZE][5];
      }

      clearShots(ENEMY_BULLETS);
      clearShots(PLAYER_BULLETS);
      // A new array is all zeros, which every bonus reader treats as inactive, so only a reused
      // one is cleared.
      if(BONUS_ITEMS == null) {
         BONUS_ITEMS = new int[BONUS_SLOT_COUNT][6];
      } else {
         clearShots(BONUS_ITEMS);
      }

      if(UNIT_SPRITE_IDS == null) {
         resetIdCounter();
         UNIT_SPRITE_IDS = new int[10];
         UNIT_SHOT_SPRITE_IDS = new int[10];

         for(int slot = 0; slot < 10; ++slot) {
            UNIT_SHOT_SPRITE_IDS[slot] = nextUniqueId();
            UNIT_SPRITE_IDS[slot] = nextUniqueId();
         }

         MARKER_SPRITE_ID = nextUniqueId();
         BOMB_SPRITE_ID = nextUniqueId();
         BULLET_IMAGE_ID = nextUniqueId();
         BULLET_SPRITE_BASE = nextUniqueId();
      }

      // New queue arrays start at zero; on reuse only slot 0's sprite and queue are cleared here.
      if(EVENT_QUEUE == null) {
         QUEUE_WRITE = new int[10];
         QUEUE_READ = new int[10];
         QUEUE_COUNT = new int[10];
         shotStart = new int[10];
         SHOT_TIMER = new int[10];
         EVENT_QUEUE = new int[10][5];
      } else {
         clearUnit(0);
      }

      loadLevel(rowCount);
      BOMB_COUNT = MAX_BOMBS;
      stageStartScore = score;
      PLAYER_HIT_PENDING = false;
      BOMB_ACTIVE = false;
      RESPAWN_DELAY = 10;
      BOMB_TIMER = -1;
      WEAPON_LEVEL = 1;
      BG_SCROLL_B = 88;
      BG_SCROLL_A = 88;
      BOSS_SLOT = 0;
      STAGE_INDEX = 0;
      setScene(STATE_MENU);
   }

   /**
    * The menu state lasts one tick: it queues the labels and passes straight to STATE_PLAY.
    */
   private static void showMenu() {
      clearDrawQueue();
      setLabels("菜单", null);
      setScene(STATE_PLAY);
   }

   private static void updateGame() {
      // From 10 this runs 11 frames, taking the player from x 0 to x 66 and leaving the delay at
      // -1.
      if(RESPAWN_DELAY >= 0) {
         moveHorizontal(UNITS[0], 6);
         --RESPAWN_DELAY;
      }

      handleInput();
      checkBonusPickup(BONUS_ITEMS);
      // Past the last map column the stage ends once isStageCleared holds: the next row is loaded,
      // the player is reset and healed, capped by damageUnit at the template's 100, pools are
      // cleared, and the scene returns through STATE_MENU.
      if(FRAME_TICK % 25 == 0) {
         ++STAGE_INDEX;
         if(STAGE_INDEX < mapLayer[0].length) {
            spawnWave();
         } else if(isStageCleared()) {
            ++rowCount;
            startBandWipe(2);
            UNITS[PLAYER_SLOT][0] = 0;
            UNITS[PLAYER_SLOT][1] = 100;
            UNITS[PLAYER_SLOT][11] = 20;
            WEAPON_LEVEL = 1;
            BOMB_COUNT = MAX_BOMBS;
            BOMB_ACTIVE = false;
            damageUnit(UNITS[PLAYER_SLOT], 500);
            PLAYER_HIT_PENDING = false;
            freeSlot(BOMB_SPRITE_ID);
            freeSlot(MARKER_SPRITE_ID);
            clearShots(ENEMY_BULLETS);
            clearShots(PLAYER_BULLETS);
            clearShots(BONUS_ITEMS);
            RESPAWN_DELAY = 10;
            loadLevel(rowCount);
            STAGE_INDEX = 0;
            setScene(STATE_MENU);
         }
      }

      // If any of these throws, the rest of the three is skipped for this frame and play continues
      // next frame.
      try {
         updateAllShots();
         checkCollisions();
         drawFrame();
      } catch (Exception e) {
         ;
      }

      // lives counts down on each respawn. The first death frame vibrates. After 20 frames the
      // player returns at x 0, y 100. With lives at 0, after 30 frames the score is saved and
      // scene 31 starts.
      if(lives > 0) {
         // Column 8 is counted up by drawUnits, one per drawn frame, once the player is marked
         // dead.
         if(UNITS[PLAYER_SLOT][8] == 1) {
            vibrateTicks = 400;
            soundPlayer.offerPrioritySound(SoundPlayer.BOSS_D_SOUND);
         }

         // Respawn also clears the dead flag and death counter and sets 20 blink frames, during
         // which checkCollisions ignores shots and contact for the player.
         if(UNITS[PLAYER_SLOT][8] > 20) {
            UNITS[PLAYER_SLOT][0] = 0;
            UNITS[PLAYER_SLOT][1] = 100;
            UNITS[PLAYER_SLOT][11] = 20;
            UNITS[PLAYER_SLOT][5] = UNIT_TEMPLATES[0][2];
            UNITS[PLAYER_SLOT][10] = 0;
            UNITS[PLAYER_SLOT][8] = 0;
            WEAPON_LEVEL = 1;
            BOMB_COUNT = MAX_BOMBS;
            RESPAWN_DELAY = 4;
            --lives;
            PLAYER_HIT_PENDING = false;
            freeSlot(MARKER_SPRITE_ID);
         }
      } else {
         if(UNITS[PLAYER_SLOT][8] == 1) {
            vibrateTicks = 400;
            soundPlayer.offerPrioritySound(SoundPlayer.BOSS_D_SOUND);
         }

         if(UNITS[PLAYER_SLOT][8] > 30) {
            soundPlayer.addHighScore(score);
            soundPlayer.offerPrioritySound(SoundPlayer.BG_LOSE_SOUND);
            setScreen(1);
            setScene(StageScreen.STATE_RETRY_INIT);
         }
      }

      // After the boss dies its column 8 is above 0, so every living enemy takes 1000 damage each
      // frame, clamped to 0, and drawUnits kills them. At 20 frames the ending starts and the rest
      // of the frame, including the FRAME_TICK advance, is skipped.
      if(BOSS_ACTIVE) {
         if(UNITS[BOSS_SLOT][8] > 0) {
            soundPlayer.offerPrioritySound(SoundPlayer.BOSS_D_SOUND);

            for(int slot = 1; slot < 10; ++slot) {
               if(UNITS[slot][10] == 0) {
                  damageUnit(UNITS[slot], -1000);
               }
            }
         }

         if(UNITS[BOSS_SLOT][8] >= 20) {
            setScreen(1);
            setScene(StageScreen.STATE_ENDING_INIT);
            BOSS_ACTIVE = false;
            return;
         }
      }

      advanceBandWipe(2);
      ++FRAME_TICK;
      drawLabels(GameMidlet.drawCount++);
   }

   /**
    * Bullets move before enemies and only enemies not marked dead are updated; the player moves
    * through handleInput.
    */
   private static void updateAllShots() {
      moveShots(ENEMY_BULLETS);
      moveShots(PLAYER_BULLETS);

      for(int slot = 1; slot < 10; ++slot) {
         if(UNITS[slot][10] == 0) {
            updateUnit(UNITS[slot], slot);
            if(SPRITE_FRAME_PER_UNIT[slot] == UNITS[slot][6] && UNITS[slot][6] > 0) {
               fireUnit(slot);
            }
         }
      }

      moveBonuses(BONUS_ITEMS);
   }

   /**
    * Layer 0 scrolls 3 and layers 1 and 2 scroll 5 pixels per frame over an 800-pixel strip. When
    * the window passes 800, a second copy fills the wrap: offset 750 gives clip 50 and a second
    * draw at 38 if the screen is wider than 50.
    */
   public static void scrollBackground() {
      BG_SCROLL_A = (BG_SCROLL_A + 3) % 800;
      BG_SCROLL_B = (BG_SCROLL_B + 5) % 800;
      setCellDraw(GameMidlet.drawCount++, 0, BG_SCROLL_A + 88, BG_SCROLL_TILE);
      if(BG_SCROLL_A + screenWidth > 800) {
         BG_CLIP_A = 800 - BG_SCROLL_A;
         setCellDraw(GameMidlet.drawCount++, 0, 88 - BG_CLIP_A, BG_SCROLL_TILE);
      }

      setCellDraw(GameMidlet.drawCount++, 1, BG_SCROLL_B + 88, BG_SCROLL_TILE);
      setCellDraw(GameMidlet.drawCount++, 2, BG_SCROLL_B + 88, BG_SCROLL_TILE);
      if(BG_SCROLL_B + screenWidth > 800) {
         BG_CLIP_B = 800 - BG_SCROLL_B;
         setCellDraw(GameMidlet.drawCount++, 1, 88 - BG_CLIP_B, BG_SCROLL_TILE);
         setCellDraw(GameMidlet.drawCount++, 2, 88 - BG_CLIP_B, BG_SCROLL_TILE);
      }

   }

   /**
    * Queues the whole frame from scratch: background, enemy then player bullets, units, bonuses,
    * bomb, and the HUD last.
    */
   private static void drawFrame() {
      clearDrawQueue();
      scrollBackground();
      drawShots(ENEMY_BULLETS);
      drawShots(PLAYER_BULLETS);
      drawUnits(UNITS);
      drawBonuses(BONUS_ITEMS);
      drawBomb();
      drawHud();
   }

   private static void checkCollisions() {
      int i;
      // While the blast runs, each frame costs every live enemy in the area 5 health, adds 1 to
      // the score per enemy hit, and moves enemy bullets in the area to x -1. The timer runs
      // from 13 to 0; at -1 the next bomb is allowed.
      if(BOMB_TIMER >= 0) {
         for(i = 1; i < 10; ++i) {
            if(UNITS[i][5] >0 && bombHits(UNITS[i][0], UNITS[i][1], BOMB_TIMER)) {
               damageUnit(UNITS[i], BULLET_DAMAGE);
               ++score;
            }
         }

         for(i = 0; i < 50; ++i) {
            if(ENEMY_BULLETS[i][4] >= 0 && bombHits(ENEMY_BULLETS[i][0], ENEMY_BULLETS[i][1], BOMB_TIMER)) {
               ENEMY_BULLETS[i][0] = -1;
            }
         }

         --BOMB_TIMER;
      }

      // Shots count on the player only when its blink counter is 0 or less, so the 4 blink frames
      // a hit sets give a short grace period; a hit also drops the weapon to level 1 and shows the
      // hit marker for 2 frames.
      if(UNITS[PLAYER_SLOT][11] <= 0 && hitByShot(ENEMY_BULLETS, UNITS[PLAYER_SLOT])) {
         WEAPON_LEVEL = 1;
         UNITS[PLAYER_SLOT][11] = 4;
         UNITS[PLAYER_SLOT][15] = 2;
      }

      // Each hit enemy scores 5; hitByShot removes at most one player bullet per enemy per frame.
      for(i = 1; i < 10; ++i) {
         if(UNITS[i][5] > 0 && hitByShot(PLAYER_BULLETS, UNITS[i])) {
            score += 5;
            UNITS[i][11] = 4;
            UNITS[i][15] = 2;
         }
      }

      for(i = 1; i < 10; ++i) {
         // Body contact costs both units 50 health and is skipped while the player blinks.
         if(UNITS[i][5] > 0 && UNITS[PLAYER_SLOT][11] <= 0 && collidesWithUnit(UNITS[i], UNITS[0])) {
            damageUnit(UNITS[i], -50);
            damageUnit(UNITS[PLAYER_SLOT], -50);
         }
      }

   }

   /**
    * A shot is freed as soon as its next position would reach or pass a screen edge, which also
    * returns its row to addShot.
    */
   private static void moveShots(int[][] shots) {
      for(int i = 0; i < shots.length; ++i) {
         if(shots[i][4] >= 0) {
            int nextX = shots[i][0] + shots[i][2];
            int nextY = shots[i][1] + shots[i][3];
            if(nextX > 0 && nextX < screenWidth && nextY > 0 && nextY < screenHeight) {
               shots[i][0] = nextX;
               shots[i][1] = nextY;
            } else {
               shots[i][0] = -1;
               shots[i][4] = -1;
            }
         }
      }

   }

   /**
    * On an axis where the next position leaves 2..174 for x or 2..206 for y, the velocity is
    * reversed and the bonus does not move that way this frame. When column 5 reaches 0, a new
    * diagonal and a new countdown of 5 times randomRange(1, 5) are picked.
    */
   private static void moveBonuses(int[][] bonuses) {
      for(int i = 0; i < 5; ++i) {
         if(bonuses[i][4] > 2) {
            int nextX = bonuses[i][0] + bonuses[i][2];
            int nextY = bonuses[i][1] + bonuses[i][3];
            if(nextX > 1 && nextX < 175) {
               bonuses[i][0] = nextX;
            } else {
               bonuses[i][2] = -bonuses[i][2];
            }

            if(nextY > 1 && nextY < 207) {
               bonuses[i][1] = nextY;
            } else {
               bonuses[i][3] = -bonuses[i][3];
            }

            --bonuses[i][5];
            if(bonuses[i][5] == 0) {
               bonuses[i][5] = randomRange(1, 5) * 5;
               bonuses[i][2] = randomRange(-1, 1) > 0?1:-1;
               bonuses[i][3] = randomRange(-1, 1) > 0?1:-1;
            }
         }
      }

   }

   private static void updateUnit(int[] unit, int slot) {
      int pattern = unit[16];
      int kind = unit[4];
      // Units right of the screen only slide in 2 pixels per frame; they neither count down to
      // fire nor follow their pattern until inside.
      if(unit[0] > screenWidth) {
         unit[0] -= 2;
      } else {
         // When column 7 reaches 0 an attack event is queued and the countdown rearmed. pushEvent
         // takes frame, shot type and start delay, so kinds 3 and 4 queue their attack frame with
         // shot type 5, firing after a 1-frame delay.
         if(UNIT_TEMPLATES[kind][5] != -1) {
            --unit[7];
            if(unit[7] == 0) {
               switch(kind) {
               case 1:
                  // DRIFT_DIR holds a draw from randomRange(0, 22); dividing by 10 gives 0, 1 or
                  // 2, choosing the fan, ring or twin attack.
                  DRIFT_DIR = randomRange(0, 22);
                  switch(DRIFT_DIR / 10) {
                  case 0:
                     pushEvent(BOSS_FAN_ATTACK, 1, 2, slot);
                     break;
                  case 1:
                     pushEvent(BOSS_RING_ATTACK, 1, 1, slot);
                     break;
                  case 2:
                     pushEvent(BOSS_TWIN_ATTACK, 7, 5, slot);
                  }

                  unit[7] = randomRange(30, 40);
                  break;
               case 2:
                  unit[7] = randomRange(20, 30);
                  pushEvent(UNIT_TEMPLATES[kind][5], 1, 3, slot);
                  break;
               case 3:
               case 4:
                  unit[7] = randomRange(25, 30);
                  pushEvent(UNIT_TEMPLATES[kind][5], 5, 1, slot);
                  break;
               case 7:
                  unit[7] = randomRange(30, 40);
                  pushEvent(UNIT_TEMPLATES[kind][5], 1, 1, slot);
               case 5:
               case 6:
               }
            }
         }

         switch(pattern) {
         case 0:
            unit[0] += unit[2];
            break;
         case 1:
            unit[0] += unit[2];
            unit[1] += unit[3];
            break;
         case 2:
            unit[0] -= 2;
            // The curve depends only on distance from the right edge: halfPeriod 90 and amplitude
            // 20 put the unit 20 off its start y after 45 pixels and 20 the other way after 135.
            int travelled = screenWidth - unit[0];
            int offset = parabolaOffset(travelled, unit[13], unit[14]);
            unit[1] = unit[3] + offset;
            break;
         case 3:
            // The unit steps by vy toward y 104 from whichever side it is on while column 14
            // counts down; at 0 it levels out and heads left at 2.
            unit[0] += unit[2];
            if(unit[1] > 104) {
               unit[1] -= unit[3];
            } else {
               unit[1] += unit[3];
            }

            if(unit[14] > 0) {
               --unit[14];
            } else if(unit[14] == 0) {
               unit[2] = -2;
               unit[3] = 0;
            }
            break;
         case 4:
            // The boss holds still while its twin-shot attack plays.
            if(SPRITE_FRAME_PER_UNIT[slot] != BOSS_TWIN_ATTACK) {
               moveUnitPattern(slot);
            }
         }

         // A unit more than 10 past the left edge, or with y outside -39..247, is emptied and its
         // sprite and queue cleared, freeing the slot for spawnUnit.
         if(unit[0] < -10 || unit[1] <= -40 || unit[1] >= 248) {
            unit[4] = 0;
            resetUnit(unit);
            clearUnit(slot);
         }

      }
   }

   /**
    * State 0 is the entry: the unit moves at vx until the timer reaches 14, then stops, and at 0
    * switches to state 1. With spawn values vx -2 and timer 50 it moves 35 frames, 70 pixels,
    * after crossing the right edge. State 1 draws a new drift of -1..1 per axis every 30 to 40
    * frames and cancels any step that would leave x 83..151 or y 25..183.
    */
   private static void moveUnitPattern(int slot) {
      int x = UNITS[slot][0];
      int y = UNITS[slot][1];
      int vx = UNITS[slot][2];
      int vy = UNITS[slot][3];
      int state = UNITS[slot][13];
      int timer = UNITS[slot][14];
      --timer;
      switch(state) {
      case 0:
         if(timer == 14) {
            vx = 0;
         } else if(timer == 0) {
            state = 1;
            vx = 1;
            vy = randomRange(-1, 1) > 0?-1:1;
            timer = randomRange(30, 40);
         }
         break;
      case 1:
         if(timer == 0) {
            vx = randomRange(-1, 1);
            vy = randomRange(-1, 1);
            timer = randomRange(30, 40);
         }

         if(vx + x < 83 && vx < 0) {
            vx = 0;
         } else if(vx + x > 151 && vx > 0) {
            vx = 0;
         }

         if(vy + y < 25 && vy < 0) {
            vy = 0;
         } else if(vy + y > 183 && vy > 0) {
            vy = 0;
         }
      }

      UNITS[slot][0] = x + vx;
      UNITS[slot][1] = y + vy;
      UNITS[slot][2] = vx;
      UNITS[slot][3] = vy;
      UNITS[slot][13] = state;
      UNITS[slot][14] = timer;
   }

   /**
    * Image frames are drawn 3 pixels above the shot; animation frames all use the one
    * BULLET_IMAGE_ID sprite, offset by the half sprite size.
    */
   private static void drawShots(int[][] shots) {
      int length = shots.length;

      for(int i = 0; i < length; ++i) {
         int type = shots[i][4];
         if(type >= 0) {
            int y = shots[i][1];
            int x = shots[i][0];
            int frame = ENEMY_TEMPLATES[type][2];
            if(frame > 224) {
               setImageRef(GameMidlet.drawCount++, x, y - 3, frame);
            } else {
               setAnimation(GameMidlet.drawCount++, BULLET_IMAGE_ID, x - SPRITE_HALF_W, y - SPRITE_HALF_H, frame, false, false);
            }
         }
      }

   }

   /**
    * A slot is drawn only while column 8 is under 50, its kind is set and it lies within x
    * -10..186 and y -10..218. The blink counter, death counter and event queue only advance on
    * frames where the slot is drawn.
    */
   private static void drawUnits(int[][] units) {
      int drawn = 0;

      for(int slot = 0; slot < 10; ++slot) {
         int x = units[slot][0];
         int y = units[slot][1];
         int kind = units[slot][4];
         if(units[slot][8] < 50 && kind != -1 && x <= 186 && y >= -10 && y <= 218 && x >= -10) {
            boolean flipped = false;
            if(units[slot][9] == 0) {
               flipped = false;
            } else {
               flipped = true;
            }

            CUR_FIRE_DELAY = UNIT_TEMPLATES[kind][3];
            CUR_DROP_ID = UNIT_TEMPLATES[kind][4];
            if(UNITS[slot][11] > 0) {
               --UNITS[slot][11];
            }

            if((UNITS[slot][11] & 1) == 0) {
               ANIM_TOGGLE = false;
            } else {
               ANIM_TOGGLE = true;
            }

            // Dead branch: the current animation keeps playing while its sprite is busy and not
            // the idle frame; otherwise the next queued death effect is popped, and nothing is
            // drawn once the queue is empty.
            if(units[slot][10] == 1) {
               ANIM_TOGGLE = false;
               if(!isSlotFree(UNIT_SPRITE_IDS[slot]) && CUR_FIRE_DELAY != getSlotSprite(UNIT_SPRITE_IDS[slot])) {
                  setAnimation(GameMidlet.drawCount++, UNIT_SPRITE_IDS[slot], x - SPRITE_HALF_W, y - SPRITE_HALF_H, SPRITE_FRAME_PER_UNIT[slot], flipped, ANIM_TOGGLE);
               } else {
                  SPRITE_FRAME_PER_UNIT[slot] = popEvent(slot);
                  if(SPRITE_FRAME_PER_UNIT[slot] > 0) {
                     setAnimation(GameMidlet.drawCount++, UNIT_SPRITE_IDS[slot], x - SPRITE_HALF_W, y - SPRITE_HALF_H, SPRITE_FRAME_PER_UNIT[slot], flipped, ANIM_TOGGLE);
                  }
               }

               // The counter is held to 12 bits; at 10 an enemy may drop a bonus, above 30 the
               // slot can be reused, and at 50 it stops being drawn.
               ++units[slot][8];
               units[slot][8] &= 4095;
               if(units[slot][8] == 10 && slot != 0) {
                  spawnBonus(BONUS_ITEMS, units[slot][0], units[slot][1]);
               }
            } else {
               // clearUnit frees the sprite and drops queued attacks, then the death effects are
               // queued: the template frame, or fixed pairs for the boss and the player, whose
               // templates hold -1. The sprite was just freed, so the check below pops the first
               // effect this same frame.
               if(units[slot][5] <= 0) {
                  clearUnit(slot);
                  if(CUR_DROP_ID > 0) {
                     enqueueEffect(CUR_DROP_ID, slot);
                  } else if(kind == 1) {
                     enqueueEffect(125, slot);
                     enqueueEffect(72, slot);
                  } else if(kind == 0) {
                     enqueueEffect(144, slot);
                     enqueueEffect(55, slot);
                  }

                  units[slot][10] = 1;
               }

               // A new event starts only when the sprite is free, showing the idle frame or
               // finished (-1), so queued frames play in turn; an empty queue gives -1 and the
               // idle frame is drawn.
               if(isSlotFree(UNIT_SPRITE_IDS[slot]) || CUR_FIRE_DELAY == getSlotSprite(UNIT_SPRITE_IDS[slot]) || -1 == getSlotSprite(UNIT_SPRITE_IDS[slot])) {
                  SPRITE_FRAME_PER_UNIT[slot] = popEvent(slot);
               }

               if(SPRITE_FRAME_PER_UNIT[slot] > 0) {
                  setAnimation(GameMidlet.drawCount++, UNIT_SPRITE_IDS[slot], x - SPRITE_HALF_W, y - SPRITE_HALF_H, SPRITE_FRAME_PER_UNIT[slot], flipped, ANIM_TOGGLE);
               } else {
                  setAnimation(GameMidlet.drawCount++, UNIT_SPRITE_IDS[slot], x - SPRITE_HALF_W, y - SPRITE_HALF_H, CUR_FIRE_DELAY, flipped, ANIM_TOGGLE);
               }

               drawLockIcon(slot);
            }
         }
      }

   }

   /**
    * Live bonuses take consecutive sprite ids from BULLET_SPRITE_BASE in pool order.
    */
   private static void drawBonuses(int[][] bonuses) {
      int spriteId = BULLET_SPRITE_BASE;

      for(int i = 0; i < 5; ++i) {
         int type = bonuses[i][4];
         if(type > 2) {
            int frame = getPropKind(type);
            setAnimation(GameMidlet.drawCount++, spriteId++, bonuses[i][0] - SPRITE_HALF_W, bonuses[i][1] - SPRITE_HALF_H, frame, false, false);
         }
      }

      ++BULLET_TICK;
      if(PLAYER_HIT_PENDING) {
         setAnimation(GameMidlet.drawCount++, MARKER_SPRITE_ID, UNITS[PLAYER_SLOT][0] - SPRITE_HALF_W, UNITS[PLAYER_SLOT][1] - SPRITE_HALF_H, 151, false, false);
         PLAYER_HIT_PENDING = false;
      } else if(!isSlotFree(MARKER_SPRITE_ID)) {
         setAnimation(GameMidlet.drawCount++, MARKER_SPRITE_ID, UNITS[PLAYER_SLOT][0] - SPRITE_HALF_W, UNITS[PLAYER_SLOT][1] - SPRITE_HALF_H, 151, false, false);
      }

   }

   /**
    * BOMB_ACTIVE starts the blast animation on the drop frame and is cleared; later frames redraw
    * it at the drop point while its sprite is still busy.
    */
   private static void drawBomb() {
      if(BOMB_ACTIVE) {
         setAnimation(GameMidlet.drawCount++, BOMB_SPRITE_ID, BOMB_X - SPRITE_HALF_W, BOMB_Y - SPRITE_HALF_H, 157, true, false);
         BOMB_ACTIVE = false;
      } else if(!isSlotFree(BOMB_SPRITE_ID)) {
         setAnimation(GameMidlet.drawCount++, BOMB_SPRITE_ID, BOMB_X - SPRITE_HALF_W, BOMB_Y - SPRITE_HALF_H, 157, true, false);
      }

   }

   /**
    * Draws the hit marker 3 pixels left of the unit for as many drawn frames as column 15 holds.
    */
   private static void drawLockIcon(int slot) {
      if(UNITS[slot][5] >= 0) {
         if(UNITS[slot][15] > 0) {
            int x = UNITS[slot][0] - 3;
            int y = UNITS[slot][1];
            setAnimation(GameMidlet.drawCount++, UNIT_SHOT_SPRITE_IDS[slot], x - SPRITE_HALF_W, y - SPRITE_HALF_H, 158, false, false);
            --UNITS[slot][15];
         }
      }
   }

   /**
    * Only draws under 4 drop anything, mapped to types 4 to 7, which checkBonusPickup handles. The
    * first row with type 0 or less is used; with five live bonuses the drop is lost.
    */
   private static void spawnBonus(int[][] bonuses, int x, int y) {
      int type = randomRange(0, 20);
      if(type < 4) {
         type += 4;

         int i;
         for(i = 0; i < 5 && bonuses[i][4] > 0; ++i) {
            ;
         }

         if(i < 5) {
            bonuses[i][0] = x;
            bonuses[i][1] = y;
            bonuses[i][4] = type;
            bonuses[i][5] = randomRange(1, 5) * 5;
            bonuses[i][2] = randomRange(-1, 1) > 0?1:-1;
            bonuses[i][3] = randomRange(-1, 1) > 0?1:-1;
         }
      }

   }

   /**
    * Twin fires a level shot at -20 from 20 above the centre at step 0 and from 20 below at step
    * 4. Fan fires 3 shots 10 degrees apart every 3 steps, starting at 90 and turning 60 more each
    * time; ring fires 15 shots, one every 25 degrees, at step 0. Speed is radius / 12 or / 15:
    * radius 120 at 90 degrees gives a fan shot of (0, -10).
    */
   private static void fireEnemyPattern(int slot, int step) {
      int x = UNITS[slot][0];
      int y = UNITS[slot][1];
      int shotType = UNITS[slot][12];
      int radius = randomRange(10, 15) * 12;
      switch(SPRITE_FRAME_PER_UNIT[slot]) {
      case BOSS_TWIN_ATTACK:
         if(step == 0) {
            addShot(x - 50, y - 20, -20, 0, shotType, ENEMY_BULLETS);
         } else if(step == 4) {
            addShot(x - 50, y + 20, -20, 0, shotType, ENEMY_BULLETS);
         }
         break;
      case BOSS_FAN_ATTACK:
         if(step % 3 == 0) {
            int angle = 90 + 60 * (step / 3);

            for(int i = 1; i <= 3; ++i) {
               addShot(x - 40, y, cosScaled(angle, radius) / 12, -sinScaled(angle, radius) / 12, shotType, ENEMY_BULLETS);
               angle += 10;
            }
         }
         break;
      case BOSS_RING_ATTACK:
         if(step == 0) {
            for(int angle = 0; angle <= 360; angle += 25) {
               addShot(x, y, cosScaled(angle, radius) / 15, -sinScaled(angle, radius) / 15, shotType, ENEMY_BULLETS);
            }
         }
      }

   }

   /**
    * The step is read before SHOT_TIMER advances, so with start delay 3 the first frames give
    * steps -3, -2, -1, then 0, and nothing fires until 0. Outside 0..176 on either axis nothing
    * fires, but the step still advances.
    */
   private static void fireUnit(int slot) {
      int x = UNITS[slot][0];
      int y = UNITS[slot][1];
      int kind = UNITS[slot][4];
      int shotType = UNITS[slot][12];
      int step = SHOT_TIMER[slot] - shotStart[slot];
      ++SHOT_TIMER[slot];
      if(x >= 0 && x <= 176 && y >= 0 && y <= 176) {
         if(step < 0) {
            return;
         }

         switch(kind) {
         case 1:
            fireEnemyPattern(slot, step);
            break;
         case 2:
            // Every 4 steps one shot is aimed at the player at speed 8 along the longer axis.
            if(step % 4 == 0) {
               AIM_VECTOR = aimVector(x, y, UNITS[PLAYER_SLOT][0], UNITS[PLAYER_SLOT][1], 8);
               addShot(x, y, AIM_VECTOR[0], AIM_VECTOR[1], shotType, ENEMY_BULLETS);
            }
            break;
         case 3:
         case 4:
            if(step % 2 == 0) {
               addShot(x - 11, y, -12, 0, shotType, ENEMY_BULLETS);
               addShot(x - 11, y + 5, -12, 0, shotType, ENEMY_BULLETS);
            }
            break;
         case 7:
            // Fires once, at step 1, five shots from 120 to 160 degrees at speed 10.
            if(step == 1) {
               for(int angle = 120; angle <= 160; angle += 10) {
                  AIM_VECTOR[0] = cosScaled(angle, 10);
                  AIM_VECTOR[1] = -sinScaled(angle, 10);
                  addShot(x - 10, y, AIM_VECTOR[0], AIM_VECTOR[1], shotType, ENEMY_BULLETS);
               }
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Type 0 fires 1 to 3 straight shots at 12, with a faster centre shot at level 3; type 1 fires
    * at 8 and fans out at level 3; type 2 fires one shot of type 2 + level - 1, so levels 1 to 3
    * use types 2 to 4, whose heights grow 5, 9, 13.
    */
   private static void firePlayerShots(int level) {
      int shotType = UNITS[0][12];
      int x = UNITS[0][0];
      int y = UNITS[0][1];
      if(shotType == -1) {
         System.out.println("bulletType err");
      }

      switch(shotType) {
      case 0:
         if(level == 1) {
            addShot(x, y, 12, 0, shotType, PLAYER_BULLETS);
         }

         if(level == 2) {
            addShot(x, y - 3, 12, 0, shotType, PLAYER_BULLETS);
            addShot(x, y + 3, 12, 0, shotType, PLAYER_BULLETS);
         }

         if(level == 3) {
            addShot(x, y - 4, 12, 0, shotType, PLAYER_BULLETS);
            addShot(x, y, 14, 0, shotType, PLAYER_BULLETS);
            addShot(x, y + 4, 12, 0, shotType, PLAYER_BULLETS);
         }
         break;
      case 1:
         if(level == 1) {
            addShot(x, y, 8, 0, shotType, PLAYER_BULLETS);
         }

         if(level == 2) {
            addShot(x, y - 3, 8, 0, shotType, PLAYER_BULLETS);
            addShot(x, y + 3, 8, 0, shotType, PLAYER_BULLETS);
         }

         if(level == 3) {
            addShot(x, y, 8, 6, shotType, PLAYER_BULLETS);
            addShot(x, y, 8, 0, shotType, PLAYER_BULLETS);
            addShot(x, y, 8, -6, shotType, PLAYER_BULLETS);
         }
         break;
      case 2:
         addShot(x, y, 9, 0, shotType + level - 1, PLAYER_BULLETS);
      }

   }

   /**
    * Uses the first row with type below 0; with the pool full the shot is dropped.
    */
   private static void addShot(int x, int y, int vx, int vy, int type, int[][] shots) {
      int length = shots.length;

      int i;
      for(i = 0; i < length && shots[i][4] >= 0; ++i) {
         ;
      }

      if(i < length) {
         shots[i][0] = x;
         shots[i][1] = y;
         shots[i][2] = vx;
         shots[i][3] = vy;
         shots[i][4] = type;
      }
   }

   // the blast covers an area to the right of the bomb position that shrinks as the timer runs down
   private static boolean bombHits(int x, int y, int timer) {
      // dx is BOMB_X - x, so a target counts only when strictly right of the bomb within width,
      // and within height either way vertically: at timer 13, x from BOMB_X + 1 to BOMB_X + 15 and
      // y within 7.
      int width = BOMB_AREA_SIZE[timer][0];
      int height = BOMB_AREA_SIZE[timer][1];
      int dy = BOMB_Y - y;
      if(dy < height && dy > -height) {
         int dx = BOMB_X - x;
         if(dx > -width && dx < 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Compares the unit's box, sized by its kind, with each live shot's box, sized by its type; on
    * the first overlap the shot is freed, the type's damage applied negated (type 0 costs 5) and
    * true returned.
    */
   private static boolean hitByShot(int[][] shots, int[] unit) {
      int x = unit[0];
      int y = unit[1];
      int kind = unit[4];

      for(int i = 0; i < shots.length; ++i) {
         int type = shots[i][4];
         int shotX = shots[i][0];
         int shotY = shots[i][1];
         if(type >= 0) {
            int dy = y - shotY;
            if(dy < 25 || dy > -25) {
               int unitW = UNIT_TEMPLATES[kind][0];
               int unitH = UNIT_TEMPLATES[kind][1];
               int shotW = ENEMY_TEMPLATES[type][0];
               int shotH = ENEMY_TEMPLATES[type][1];
               int damage = -ENEMY_TEMPLATES[type][3];
               if(boxesOverlap(x, y, unitW, unitH, shotX, shotY, shotW, shotH)) {
                  shots[i][4] = -1;
                  damageUnit(unit, damage);
                  return true;
               }
            }
         }
      }

      return false;
   }

   private static boolean collidesWithUnit(int[] unit, int[] other) {
      if(unit[5] > 0 && other[5] > 0) {
         int kind = unit[4];
         int x = unit[0];
         int y = unit[1];
         int width = UNIT_TEMPLATES[kind][0];
         int height = UNIT_TEMPLATES[kind][1];
         int otherKind = other[4];
         return boxesOverlap(x, y, width, height, other[0], other[1], UNIT_TEMPLATES[otherKind][0], UNIT_TEMPLATES[otherKind][1]);
      } else {
         return false;
      }
   }

   /**
    * Boxes are centre-based and touch counts as overlap: the player, 20 by 35 at (50, 100), and a
    * zero-size bonus at (60, 110) overlap since 10 <= 10 and 10 <= 17.
    */
   private static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int absDx = dx > 0?dx:-dx;
      int absDy = dy > 0?dy:-dy;
      return absDx <= (w1 + w2) / 2 && absDy <= (h1 + h2) / 2;
   }

   /**
    * Negative amounts damage and positive ones heal, held between 0 and the kind's maximum; empty
    * slots are left alone. A player at 30 hit by -50 ends at 0, and a heal of 500 gives 100.
    */
   private static void damageUnit(int[] unit, int amount) {
      int kind = unit[4];
      if(kind < 0) {
         return;
      }

      int maxHealth = UNIT_TEMPLATES[kind][2];
      unit[5] += amount;
      if(unit[5] < 0) {
         unit[5] = 0;
      }

      if(unit[5] > maxHealth) {
         unit[5] = maxHealth;
      }

   }

   /**
    * Moves that end outside 2..174 are undone.
    */
   private static void moveHorizontal(int[] unit, int dx) {
      unit[0] += dx;
      if(unit[0] <= 1 || unit[0] >= 175) {
         unit[0] -= dx;
      }

   }

   /**
    * Moves that end outside 2..206 are undone.
    */
   private static void moveVertical(int[] unit, int dy) {
      unit[1] += dy;
      if(unit[1] <= 1 || unit[1] >= 207) {
         unit[1] -= dy;
      }

   }

   /**
    * Only the type column is set to -1, which every reader treats as a free row; positions and
    * velocities stay.
    */
   private static void clearShots(int[][] shots) {
      for(int i = 0; i < shots.length; ++i) {
         shots[i][4] = -1;
      }

   }

   /**
    * Shot type 0 and delay 0 mean popEvent shows this frame without arming any fire.
    */
   public static void enqueueEffect(int frame, int slot) {
      pushEvent(frame, 0, 0, slot);
   }

   // packs frame (low 16 bits), start delay (bits 16-23) and shot type (bits 24-31) into a per-slot ring buffer of 5
   public static void pushEvent(int frame, int shotType, int startDelay, int slot) {
      // A full ring of 5 drops the new event. Example: pushEvent(127, 1, 2, slot) stores 127 + (2
      // << 16) + (1 << 24) = 16908415.
      if(QUEUE_COUNT[slot] < 5) {
         EVENT_QUEUE[slot][QUEUE_WRITE[slot]] = frame & 0xffff | (startDelay & 255) << 16 | (shotType & 255) << 24;
         ++QUEUE_WRITE[slot];
         ++QUEUE_COUNT[slot];
         QUEUE_WRITE[slot] %= 5;
      }

   }

   /**
    * Returns the oldest frame, or -1 when empty. An entry with shot type above 0 also arms firing:
    * column 12, the attack frame in column 6, the start delay and a zeroed SHOT_TIMER are set.
    */
   private static int popEvent(int slot) {
      int result = 0;
      if(QUEUE_COUNT[slot] > 0) {
         int entry = EVENT_QUEUE[slot][QUEUE_READ[slot]];
         ++QUEUE_READ[slot];
         --QUEUE_COUNT[slot];
         QUEUE_READ[slot] %= 5;
         int shotType = entry >> 24 & 255;
         if(shotType > 0) {
            UNITS[slot][12] = shotType;
            UNITS[slot][6] = entry & 0xffff;
            shotStart[slot] = entry >> 16 & 255;
            SHOT_TIMER[slot] = 0;
         }

         return entry & 0xffff;
      } else {
         return -1;
      }
   }

   /**
    * Pending attacks and effects queued for the slot are discarded along with its sprite.
    */
   private static void clearUnit(int slot) {
      freeSlot(UNIT_SPRITE_IDS[slot]);
      resetQueueIndex(slot);
   }

   private static void resetQueueIndex(int slot) {
      QUEUE_WRITE[slot] = 0;
      QUEUE_READ[slot] = 0;
      QUEUE_COUNT[slot] = 0;
   }

   /**
    * Expects a non-negative angle in degrees, folded onto the table: mod 180, mirrored above 90,
    * negated past 180. Angle 150 uses index 30 (500), and 200 uses index 20 negated (-342); radius
    * 120 at 150 gives 60000, rounded to 60.
    */
   private static int sinScaled(int angle, int radius) {
      int index = angle % 180;
      if(index > 90) {
         index = 90 - angle % 90;
      }

      int value = SIN_TABLE[index];
      if(angle % 360 > 180) {
         value = 0 - value;
      }

      return roundToMultiple(1000, radius * value) / 1000;
   }

   /**
    * Angle 0 looks up the sine of 90.
    */
   private static int cosScaled(int angle, int radius) {
      return sinScaled(angle + 90, radius);
   }

   /**
    * Rounds to the nearest multiple with halves away from zero: with step 1000, 60499 gives 60000,
    * 60500 gives 61000 and -60500 gives -61000.
    */
   private static int roundToMultiple(int step, int value) {
      int rounded = value / step * step;
      if(0 < value) {
         if(step / 2 <= value % step) {
            rounded += step;
         }
      } else if(step / -2 >= value % step) {
         rounded -= step;
      }

      return rounded;
   }

   /**
    * A hump then a dip of the given amplitude, repeating every two half periods. With halfPeriod
    * 90 and amplitude 20, position 45 gives phase -45 and 4 * 45 * 45 * 20 / 90 / 90 = 20, while
    * 135 gives -20.
    */
   private static int parabolaOffset(int position, int halfPeriod, int amplitude) {
      int phase = position % (halfPeriod << 1) - halfPeriod;
      int offset;
      if(phase < 0) {
         offset = -((phase + halfPeriod) * phase * amplitude << 2) / halfPeriod / halfPeriod;
      } else {
         offset = ((phase - halfPeriod) * phase * amplitude << 2) / halfPeriod / halfPeriod;
      }

      return offset;
   }

   /**
    * The larger axis difference gets full speed and the other is scaled by their ratio, truncated:
    * from (100, 50) to (20, 90) gives (-8, 4). Equal differences, including the same point, give
    * speed on both axes, and each divisor is the strictly larger difference, so it is never 0.
    */
   private static int[] aimVector(int fromX, int fromY, int toX, int toY, int speed) {
      int startX = 0;
      int startY = 0;
      int vx;
      int vy;
      if(Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
         if(toX < fromX) {
            vx = -speed;
         } else {
            vx = speed;
         }

         if(toY < fromY) {
            vy = -(Math.abs(fromY - toY) * speed / Math.abs(fromX - toX));
         } else {
            vy = Math.abs(fromY - toY) * speed / Math.abs(fromX - toX);
         }
      } else if(Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
         if(toY < fromY) {
            vy = -speed;
         } else {
            vy = speed;
         }

         if(toX < fromX) {
            vx = -(Math.abs(fromX - toX) * speed / Math.abs(fromY - toY));
         } else {
            vx = Math.abs(fromX - toX) * speed / Math.abs(fromY - toY);
         }
      } else {
         if(toY < fromY) {
            vy = -speed;
         } else {
            vy = speed;
         }

         if(toX < fromX) {
            vx = -speed;
         } else {
            vx = speed;
         }
      }
      return new int[]{vx, vy};
   }

   /**
    * The bonus is treated as a point against the player box from template row 0. A dead player
    * collects nothing, and one bonus at most is taken per frame; the pickup starts the marker and
    * frees the row.
    */
   private static void checkBonusPickup(int[][] bonuses) {
      int x = UNITS[PLAYER_SLOT][0];
      int y = UNITS[PLAYER_SLOT][1];
      int width = UNIT_TEMPLATES[PLAYER_SLOT][0];
      int height = UNIT_TEMPLATES[PLAYER_SLOT][1];
      if(UNITS[0][5] <= 0) {
         return;
      } else {
         for(int i = 0; i < 5; ++i) {
            if(bonuses[i][4] > 2 && boxesOverlap(x, y, width, height, BONUS_ITEMS[i][0], BONUS_ITEMS[i][1], 0, 0)) {
               soundPlayer.offerPrioritySound(SoundPlayer.OTHER_GETPROP_SOUND);
               PLAYER_HIT_PENDING = true;
               // Type 4 adds a bomb up to MAX_BOMBS, 5 adds 12 to score, 6 heals 20, and 7
               // raises the weapon level up to MAX_WEAPON_LEVEL.
               switch(BONUS_ITEMS[i][4]) {
               case 4:
                  if(BOMB_COUNT < MAX_BOMBS) {
                     ++BOMB_COUNT;
                  }
                  break;
               case 5:
                  score += 12;
                  break;
               case 6:
                  damageUnit(UNITS[PLAYER_SLOT], 20);
                  break;
               case 7:
                  if(WEAPON_LEVEL < MAX_WEAPON_LEVEL) {
                     ++WEAPON_LEVEL;
                  }
               }

               bonuses[i][4] = -1;
               return;
            }
         }

      }
   }
}
