/**
 * Runs the battle stages and the screens around them as a state machine keyed on
 * GameMidlet.sceneIndex, with updateState doing one step per call. A run goes boot, story intro
 * animation, scrolling story text, battlefield setup, then battle ticks until the stage ends, the
 * player loses the last life, or the boss falls and the ending or stats screen shows. Every piece
 * of state is a static field shared by these steps. setupBattlefield must run before any battle
 * tick, because it allocates the unit and lane arrays the tick reads. Wave 3 hands control to
 * GameScene, and several screens only redraw the static battlefield layers.
 */
public class StageScreen extends GameMidlet {
    private static final int STATE_INIT = 0;
    private static final int STATE_STAGE_SETUP = 2;
    public static final int STATE_MENU = 3;
    private static final int STATE_BATTLE = 4;
    public static final int STATE_PAUSE_MENU_INIT = 11;
    private static final int STATE_PAUSE_MENU = 12;
    private static final int STATE_UNUSED_21 = 21;
    private static final int STATE_DIALOG = 22;
    public static final int STATE_RETRY_INIT = 31;
    private static final int STATE_RETRY = 32;
    private static final int STATE_CREDITS_INIT = 41;
    private static final int STATE_CREDITS = 42;
    private static final int STATE_SKIP = 50;
    private static final int STATE_STORY_START = 70;
    private static final int STATE_STORY_LOAD = 71;
    private static final int STATE_STORY_SKIP_INIT = 72;
    private static final int STATE_STORY_PAGE = 73;
    private static final int STATE_UNUSED_80 = 80;
    private static final int STATE_UNUSED_81 = 81;
    private static final int STATE_UNUSED_82 = 82;
    public static final int STATE_ENDING_INIT = 90;
    private static final int STATE_ENDING = 91;

    private static final int DIR_UP = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_DOWN = 2;
    private static final int DIR_LEFT = 3;
    /**
     * Set when a pickup tile pays out. drawField then draws the player highlight once, even if the
     * highlight slot is free, and clears the flag.
     */
    private static boolean forceHighlight = false;
    private static int menuCursor = 0;
    private static int scratchCount = 0;
    private static int scratchIndex = 0;
    /**
     * lastHitCode and mainUnitHit carry the latest hit on the main unit into mainUnit.updateAi.
     * The hit flag is cleared after each call so a hit is reported only once.
     */
    private static int lastHitCode;
    private static boolean mainUnitHit = false;
    private static final boolean DEBUG = false;
    /**
     * Pickup weapon fired with key 11. weaponCodeFor sets it from map codes 8 to 13, and
     * weaponAmmo counts the remaining shots; the HUD hides both while ammo is zero.
     */
    private static int playerWeaponCode = 41;
    private static int weaponAmmo = -1;
    /**
     * The player's melee form, cycled 49 -> 51 -> 65 -> 49 by key 6. It selects sprites, reach,
     * shotCost, sounds, burst codes and the HUD frame.
     */
    private static int playerLaneCode = 49;
    private static Creature player;
    private static Creature mainUnit;
    private static Creature[] enemies;
    /**
     * Holds enemies, player and mainUnit together, five entries once setup has run. runBattleTick
     * re-sorts it by Y every tick so drawField can draw units back to front.
     */
    private static Creature[] unitDrawOrder;
    private static int[] laneStarts;
    private static int[] laneEnds;
    private static int currentLaneIndex;
    /**
     * True once a tile with code 19 has configured the main unit. It stops further wave spawning
     * and stage advance, and it turns on boss attacks and the boss HP bar.
     */
    private static boolean bossActive = false;
    private static int nextMainUnitWave = 10;
    /**
     * chaserTicks counts battle ticks, and chaserIndex picks the single enemy that chases the
     * player.
     */
    private static int chaserTicks;
    private static int chaserIndex;
    private static int offsetX;
    private static int offsetY;
    /**
     * Index into the shake tables; the comment on stepShake gives its range rules.
     */
    private static int shakeStep = -1;
    private static int[] shakeOffsetsX;
    private static int[] shakeOffsetsY;
    private static boolean fireHeld = false;
    private static boolean aimHeld = false;
    private static final int MODE_IDLE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_ATTACK = 2;
    private static final int MODE_DEFEND = 3;
    private static final int MODE_RETREAT = 4;
    /**
     * idleAlert becomes 2 when no key 13 has been held for over 50 battle ticks, which makes a
     * blinking image appear. Holding key 13 resets it and idleCounter.
     */
    private static int idleAlert = 0;
    private static int idleCounter = 0;
    /**
     * Damage dealt, and score earned, per melee hit. Form 51 uses 1; forms 49 and 65 use 5.
     */
    private static int shotCost = 5;
    /**
     * Remaining ticks of the key 10 burst. It counts down from 10 and is passed to tryHitWithCode
     * as the current step.
     */
    private static int burstRemaining;
    /**
     * Stage length in tiles. The stage advances only once the player is past 40 * (stageEndTiles -
     * 5), which is 600 px with the value 20.
     */
    private static int stageEndTiles = 20;
    /**
     * True during the stage intro walk. While it is set, runBattleTick skips input, unit updates
     * and label drawing; the intro block clears it.
     */
    private static boolean roundStarted = false;
    /**
     * Melee hits landed in a row while the player stays in an attack state. It chooses the
     * follow-up combo animation and resets to 0 when a new attack starts or the attack state ends.
     */
    private static int consecutiveFires = 0;
    /**
     * explosionTimer counts down from 5 in drawField. When it reaches 1, the tile at explosionRow
     * and explosionCol is zeroed. While it runs, pickups, weapon tiles and movement are blocked.
     */
    private static int explosionTimer;
    private static int explosionRow = -1;
    private static int explosionCol = -1;
    /**
     * The shot effect is a one-shot animation in its own sprite slot. queueShot stores the tile
     * and frames, drawField starts it when the slot is free, and shotCooldown spaces out new
     * requests.
     */
    private static final int playerSpriteId = GameMidlet.nextUniqueId();
    private static int shotAnim = -1;
    private static int shotAnimPending = -1;
    private static int shotRow = -1;
    private static int shotCol = -1;
    private static int shotCooldown = -1;
    /**
     * The hover effect follows a shot at the same tile. When its animation ends, pendingTargetTile
     * is written into the map, which is how a broken block drops a pickup.
     */
    private static final int hoverSpriteId = GameMidlet.nextUniqueId();
    private static int hoverAnim = -1;
    private static int hoverAnimPending = -1;
    private static int hoverRow = -1;
    private static int hoverCol = -1;
    private static int pendingTargetTile = -1;
    private static int hoverCooldown = -1;
    /**
     * Map tile size in pixels. Pixel positions divided by it give tile indices, for example x 230
     * / 20 = column 11.
     */
    private static final int CELL_PX = 20;
    private static final int highlightSpriteId = GameMidlet.nextUniqueId();
    /**
     * Grows from 0 to 20, one step per tick, on the retry and credits screens to open the white
     * band.
     */
    private static int scrollOffset;
    private static int hpBarWidth;
    private static int pendingFixRow;
    private static int pendingFixCol;
    /**
     * A delayed map write. setPendingFix arms it, and drawField applies it when the timer reaches
     * 0.
     */
    private static int pendingFixTimer = -1;
    private static int pendingFixTile;
    /**
     * Story pages indexed by wave - 1. runStorySkipInit shows one before each wave, and
     * runEndingInit uses the last entry when the wave number reaches 6 or more.
     */
    private static String[] storyTexts = {"\u654c\u4eba\u63a7\u5236\u4e86\u6574  \u4e2a\u5730\u7403\uff0c\u4eba\u7c7b\u5df2\u7ecf\u9677\u5165\u4e86\u524d\u6240\u672a\u6709\u7684\u5371\u673a\u3002\u963f\u745e\u65af\uff0c\u60a8\u5fc5\u987b\u7a81\u7834\u654c\u4eba\u7684\u5c42\u5c42\u5c01\u9501\u5e76\u653b\u5360A\u70b9\uff0c\u8fd9\u91cc\u662f\u654c\u4eba\u7684\u8865\u7ed9\u57fa\u5730\uff0c\u5982\u679c\u6210\u529f\u5c31\u80fd\u4f7f\u654c\u4eba\u9677\u5165\u88ab\u52a8\u3002\u795d\u60a8\u597d\u8fd0\uff01",
            "\u606d\u559c\u60a8\u9996\u6218\u544a  \u6377\uff0c\u5df2\u7ecf\u5207\u65ad\u654c\u4eba\u7684\u8865\u7ed9\u3002\u5e0c\u671b\u60a8\u518d\u63a5\u518d\u5389\uff0c\u73b0\u5728\u7684\u76ee\u6807\u662f\u5411\u897f\u653b\u51fbB\u70b9\uff0c\u5e76\u4e14\u4f7f\u7528\u7a7a\u95f4\u4f20\u8f93\u4eea\u8fdb\u653b\u706b\u661f\u7684\u654c\u519b\u603b\u90e8\u3002",
            "\u654c\u4eba\u5168\u7ebf\u6e83\u9003  \uff0c\u5411\u7740\u832b\u832b\u7684\u592a\u7a7a\u9003\u53bb\uff0c\u82f1\u52c7\u7684\u963f\u745e\u65af\u4e58\u80dc\u8ffd\u51fb\u5427\uff01\u832b\u832b\u7684\u592a\u7a7a\u662f\u4f60\u5c55\u73b0\u5b9e\u529b\u7684\u7edd\u597d\u821e\u53f0\u3002",
            "\u654c\u4eba\u9003\u56de\u4e86\u706b  \u661f\u4e0a\u7684\u8001\u5de2\uff0c\u963f\u745e\u65af\uff0c\u4f60\u5fc5\u987b\u5c3d\u5feb\u5728\u706b\u661f\u4e0a\u964d\u843d\uff0c\u4e0d\u7ed9\u654c\u4eba\u5598\u606f\u7684\u673a\u4f1a\uff0c\u9996\u5148\u9700\u8981\u593a\u53d6\u654c\u4eba\u524d\u6cbf\u9635\u5730\uff0c\u6253\u7834\u4ed6\u4eec\u6700\u540e\u7684\u4e00\u4e1d\u5e7b\u60f3\u3002",
            "\u6700\u540e\u7684\u80dc\u5229\u5373  \u5c06\u5230\u6765\uff0c\u963f\u745e\u65af\uff0c\u654c\u4eba\u5927\u52bf\u5df2\u53bb\uff0c\u4f46\u5bf9\u4e8e\u53db\u4e71\u7684\u673a\u68b0\u4eba\u6211\u4eec\u4e0d\u80fd\u6709\u4e00\u4e1d\u7684\u601c\u60af\uff0c\u53bb\u5427\uff0c\u5f7b\u5e95\u6d88\u706d\u4ed6\u4eec\uff01",
            "\u5730\u7403\u4ece\u6b7b\u4ea1\u7684  \u8fb9\u7f18\u91cd\u65b0\u7ad9\u8d77\u6765\u4e86\uff0c\u4f46\u662f\u7ecf\u8fc7\u8fd9\u6b21\u6218\u4e89\u7684\u6253\u51fb\uff0c\u94f6\u6cb3\u7cfb\u6cbf\u7528\u591a\u5e74\u7684\u79e9\u5e8f\u88ab\u6253\u7834\u4e86\uff0c\u8981\u60f3\u91cd\u65b0\u5efa\u7acb\u8d77\u4e00\u5957\u6709\u6548\u7684\u94f6\u6cb3\u79e9\u5e8f\uff0c\u66f4\u5927\u7684\u6311\u6218\u8fd8\u5728\u540e\u5934\u2026\u2026"};
    /**
     * The current page split into 8-character lines by splitText. It is set to null when its page
     * ends.
     */
    private static String[] storyLines;

    /**
     * Dispatches one step of the current scene. Scene values without a case do nothing here, but
     * the idle tick and vibration update below still run on every call.
     */
    public static void updateState() {
        switch (GameMidlet.sceneIndex) {
            case STATE_INIT:
                enterBootState();
                break;
            case STATE_STAGE_SETUP:
                setupBattlefield();
                break;
            case STATE_MENU:
                runMainMenu();
                break;
            case STATE_BATTLE:
                runBattleTick();
                break;
            case STATE_PAUSE_MENU_INIT:
                runPauseMenuInit();
                break;
            case STATE_PAUSE_MENU:
                runPauseMenu();
                break;
            case STATE_RETRY_INIT:
                runRetryInit();
                break;
            case STATE_RETRY:
                runRetry();
                break;
            case STATE_CREDITS_INIT:
                runCreditsInit();
                break;
            case STATE_CREDITS:
                runCredits();
                break;
            case STATE_SKIP:
                runSkip();
                break;
            case STATE_STORY_START:
                runStoryStart();
                break;
            case STATE_STORY_LOAD:
                runStoryLoad();
                break;
            case STATE_STORY_SKIP_INIT:
                runStorySkipInit();
                break;
            case STATE_STORY_PAGE:
                runStoryPage();
                break;
            case STATE_ENDING_INIT:
                runEndingInit();
                break;
            case STATE_ENDING:
                runEndingText();
                break;
        }
        GameMidlet.tickIdle();
        GameMidlet.updateVibration();
    }

    /**
     * rowCount stores wave * 10 + stage. A value of 0 becomes 11, which is wave 1, stage 1. Lives
     * are reset to 2 and the score to 0.
     */
    private static void enterBootState() {
        // Drawing is cleared and labels removed before the story intro starts.
        GameMidlet.clearDrawQueue();
        GameMidlet.setLabels(null, null);
        // Zero ammo hides the pickup weapon on the HUD and blocks key 11 until a weapon tile is
        // collected.
        weaponAmmo = 0;
        GameMidlet.lives = 2;
        GameMidlet.score = 0;
        GameMidlet.stageStartScore = 0;
        if (GameMidlet.rowCount == 0) {
            GameMidlet.rowCount = 11;
        }
        // The boot state never enters battle directly; the story intro for the current wave plays
        // first.
        GameMidlet.setScene(STATE_STORY_START);
    }

    /**
     * stageStartScore records the score at stage start, so the ending screen can show the per-stage
     * score as score - stageStartScore. Wave 3 (rowCount 30-39) skips all battlefield setup.
     */
    private static void setupBattlefield() {
        GameMidlet.setLabels(null, null);
        // clearDrawQueue runs after the countdown starts, so the first battle frame starts from an
        // empty queue.
        GameMidlet.startCountdown(3);
        GameMidlet.clearDrawQueue();
        // Starts the intro walk that runBattleTick plays before giving control to the player.
        roundStarted = true;
        GameMidlet.stageStartScore = GameMidlet.score;
        if (unitDrawOrder == null) {
            allocateBattleArrays();
        }
        // Wave 3 is played by GameScene, so no map, units or lanes are set up here for it.
        if (GameMidlet.rowCount / 10 != 3) {
            GameMidlet.loadLevel(GameMidlet.rowCount);
            if (player == null) {
                // Player, main unit and enemies are created once, then reset and reused on each
                // stage.
                player = new Creature(40, 150, 100);
            }
            // Every stage starts in form 49, with the matching sprites set just below.
            playerLaneCode = 49;
            player.setAnimType(109);
            player.reset();
            player.respawn();
            player.relocate(5);
            player.setPosY(150);
            player.setDefaultSprite(0);
            player.setBaseSprite(23);
            // changeHp here adds 1000, which refills the player's HP after reset and respawn.
            player.changeHp(1000);
            player.setDamageFlash(-1);
            if (mainUnit == null) mainUnit = new Creature(740, 150, 200);
            mainUnit.reset();
            // The main unit is configured for the wave and then drained by 1000 HP and set idle.
            // It stays out of play until a tile with code 19 configures it again through
            // applyUnitStats.
            setupMainUnitByWave();
            mainUnit.changeHp(-1000);
            mainUnit.setIdle(true);
            // Each pass overwrites the two slots after i, so the final order is enemies 0, 1, 2,
            // then player, then mainUnit. For example, pass 0 writes player into slot 1, but pass
            // 1 replaces it with enemy 1.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] == null) enemies[i] = new Creature(100, 105 + i * 10, 30);
                enemies[i].reset();
                unitDrawOrder[i] = enemies[i];
                unitDrawOrder[i + 1] = player;
                unitDrawOrder[i + 2] = mainUnit;
            }
            currentLaneIndex = 0;
            // Enters lane 0 only if the player's x lies strictly inside it. With the player moved
            // to x 5, that holds, because 0 < 5 < 240.
            selectLane(currentLaneIndex, player.getPosX());
            bossActive = false;
            // Places the first enemies from lane 0's map tiles. Later lanes are filled from
            // runBattleTick as the player moves on.
            spawnWaveUnits(currentLaneIndex);
            Creature.resetCameraX();
        }
        GameMidlet.setScene(STATE_MENU);
    }

    /**
     * Waves 1, 2, 4 and 5 have their own main unit profile. Any other wave, including 3 and 6 or
     * more, reuses the wave 2 profile.
     */
    private static void setupMainUnitByWave() {
        int wave = GameMidlet.rowCount / 10;
        if (wave == 1) {
            configureWave1();
        } else if (wave == 2) {
            configureWave2();
        } else if (wave == 4) {
            configureWave4();
        } else if (wave == 5) {
            configureWave5();
        } else {
            configureWave2();
        }
    }

    /**
     * Each configureWave method sets sprites, max HP, damage flash, animation type, bump box and
     * reach, then respawns the main unit so the new HP applies.
     */
    private static void configureWave1() {
        mainUnit.setDefaultSprite(1888);
        mainUnit.setBaseSprite(59);
        mainUnit.changeHp(500);
        mainUnit.setDamageFlash(-1);
        mainUnit.respawn();
        mainUnit.setAnimType(99);
        mainUnit.onBump(52, 125);
        mainUnit.setReachXY(90, 12);
    }

    /**
     * Only the wave 2 profile also sets a reach of 15.
     */
    private static void configureWave2() {
        mainUnit.setDefaultSprite(3392);
        mainUnit.setBaseSprite(106);
        mainUnit.changeHp(600);
        mainUnit.setDamageFlash(-1);
        mainUnit.respawn();
        mainUnit.setAnimType(100);
        mainUnit.onBump(52, 125);
        mainUnit.setReachXY(90, 12);
        mainUnit.setReach(15);
    }

    private static void configureWave4() {
        mainUnit.setDefaultSprite(2720);
        mainUnit.setBaseSprite(85);
        mainUnit.changeHp(800);
        mainUnit.setDamageFlash(-1);
        mainUnit.respawn();
        mainUnit.setAnimType(102);
        mainUnit.onBump(52, 125);
        mainUnit.setReachXY(90, 12);
    }

    private static void configureWave5() {
        mainUnit.setDefaultSprite(2016);
        mainUnit.setBaseSprite(63);
        mainUnit.changeHp(900);
        mainUnit.setDamageFlash(-1);
        mainUnit.respawn();
        mainUnit.setAnimType(103);
        mainUnit.onBump(52, 125);
        mainUnit.setReachXY(90, 12);
    }

    /**
     * Configures a freshly placed unit from the map code that spawned it. Codes 2 to 8 each have a
     * fixed profile, and code 19 configures the main unit instead of unit and marks the boss
     * active. Any other code of 2 or more gets a generic profile; codes below 2 leave the unit
     * unchanged.
     */
    private static void applyUnitStats(Creature unit, int spriteId) {
        if (spriteId == 2) {
            unit.setDefaultSprite(288);
            unit.setBaseSprite(9);
            unit.setAnimType(51);
            unit.setDamageFlash(54);
            unit.setReach(38);
            unit.setReachXY(65, 10);
            unit.setEnabled(true);
            unit.setCooldown(15);
        } else if (spriteId == 3) {
            unit.setDefaultSprite(256);
            unit.setBaseSprite(8);
            unit.setAnimType(49);
            unit.setDamageFlash(54);
            unit.setReach(38);
            unit.setReachXY(65, 10);
            unit.setEnabled(true);
            unit.setCooldown(15);
        } else if (spriteId == 4) {
            unit.setDefaultSprite(320);
            unit.setBaseSprite(10);
            unit.setAnimType(65);
            unit.setDamageFlash(54);
            unit.setReach(38);
            unit.setReachXY(55, 10);
            unit.setEnabled(true);
            unit.setCooldown(15);
        } else if (spriteId == 5) {
            unit.setDefaultSprite(1504);
            unit.setBaseSprite(47);
            unit.setAnimType(52);
            unit.setDamageFlash(30);
            unit.setReach(20);
            unit.setReachXY(60, 10);
            unit.setEnabled(true);
            unit.setCooldown(15);
        } else if (spriteId == 6) {
            unit.setDefaultSprite(1856);
            unit.setBaseSprite(58);
            unit.setAnimType(48);
            unit.setDamageFlash(30);
            unit.setReach(20);
            unit.setReachXY(60, 10);
            unit.setEnabled(true);
            unit.setCooldown(15);
        } else if (spriteId == 7) {
            // Code 7 is the only profile that disables the unit, and it has the longest reach
            // (200) and shortest cooldown. spawnWaveUnits also places code 7 with a false flag,
            // unlike every other code.
            unit.setDefaultSprite(1792);
            unit.setBaseSprite(56);
            unit.setAnimType(56);
            unit.setDamageFlash(30);
            unit.setReach(20);
            unit.setReachXY(200, 10);
            unit.setEnabled(false);
            unit.setCooldown(10);
        } else if (spriteId == 8) {
            unit.setDefaultSprite(1888);
            unit.setBaseSprite(59);
            unit.setAnimType(57);
            unit.setDamageFlash(54);
            unit.setReach(38);
            unit.setReachXY(55, 10);
            unit.setEnabled(true);
            unit.setCooldown(25);
        } else if (spriteId == 19) {
            setupMainUnitByWave();
            bossActive = true;
        } else if (spriteId >= 2) {
            unit.setDefaultSprite(1856);
            unit.setBaseSprite(47);
            unit.setAnimType(48);
            unit.setDamageFlash(5);
            unit.setReach(20);
            unit.setEnabled(true);
            unit.setCooldown(15);
        }
    }

    /**
     * Allocates only once. The lanes overlap by 20 px (0-240, 220-480, 460-800), so a player
     * standing in an overlap can enter either lane. The shake tables are 12 per-tick offsets, and
     * each column sums to zero.
     */
    private static void allocateBattleArrays() {
        if (null == enemies) {
            // The id counter resets only on this first allocation, so later stages keep the ids
            // already handed out.
            GameMidlet.resetIdCounter();
            if (enemies == null) {
                enemies = new Creature[3];
            }
            if (unitDrawOrder == null) {
                // Two extra slots hold the player and the main unit next to the enemies.
                unitDrawOrder = new Creature[enemies.length + 2];
            }
            laneStarts = new int[]{0, 220, 460};
            laneEnds = new int[]{240, 480, 800};
            shakeOffsetsX = new int[]{0, 0, -6, 6, 0, 0, -3, 3, 1, -1, -1, 1};
            shakeOffsetsY = new int[]{6, -6, 0, 0, 3, -3, 0, 0, 1, -1, 1, -1};
        }
    }

    /**
     * Moves the player into lane laneIndex and clamps its movement to that lane. Both bounds are
     * strict: in lane 1 (220 to 480), x 230 enters but x 220 does not. An index outside 0 to 2
     * returns false, which is how runBattleTick sees that the last lane is done.
     */
    private static boolean selectLane(int laneIndex, int playerX) {
        if (laneIndex >= 0 && laneIndex < laneStarts.length) {
            int laneStart = laneStarts[laneIndex];
            int laneEnd = laneEnds[laneIndex];
            if (playerX > laneStart && playerX < laneEnd) {
                player.setBounds(laneStart, laneEnd);
                currentLaneIndex = laneIndex;
                return true;
            }
        }
        return false;
    }

    /**
     * Fills enemy slots from the map tiles of one lane. It scans columns left to right (capped at
     * 40) and rows top to bottom, and each tile with code 2 or more fills the next slot. Lane 1
     * scans columns 220/20 = 11 to 480/20 - 1 = 23. It returns whether anything was placed, and
     * runBattleTick uses that to decide between another spawn and moving to the next lane.
     */
    private static boolean spawnWaveUnits(int laneIndex) {
        int col = 0;
        int dir = 0;
        int laneStart = laneStarts[laneIndex];
        int laneEnd = laneEnds[laneIndex];
        int startTile = laneStart / CELL_PX;
        int endTile = laneEnd / CELL_PX;
        int spawned = 0;
        int cameraX = player.computeCameraX();
        for (col = startTile; col < endTile && col < 40; col++) {
            for (int row = 0; row < GameMidlet.mapLayer.length; row++) {
                int code = GameMidlet.mapLayer[row][col];
                if (code >= 2) {
                    if (code == 7) {
                        enemies[spawned].place(col * CELL_PX, row * CELL_PX, false, cameraX, 0);
                    } else {
                        // Only on rowCount 22 do units get a facing direction from the current
                        // lane: 1 in lane 0, -1 in lane 2, 0 in lane 1. Every other stage passes
                        // 0.
                        if (GameMidlet.rowCount == 22) {
                            if (currentLaneIndex == 0) {
                                dir = 1;
                            } else if (currentLaneIndex == 2) {
                                dir = -1;
                            } else {
                                dir = 0;
                            }
                        }
                        enemies[spawned].place(col * CELL_PX, row * CELL_PX, true, cameraX, dir);
                    }
                    // The stats come from the tile code just placed.
                    applyUnitStats(enemies[spawned], code);
                    spawned++;
                    // A code 19 tile gives back the slot it took and marks that enemy idle, so it
                    // does not act. The main unit is placed at the tile instead, facing -1 on
                    // rowCount 22.
                    if (code == 19) {
                        spawned--;
                        enemies[spawned].setIdle(true);
                        if (GameMidlet.rowCount == 22) {
                            dir = -1;
                        }
                        mainUnit.place(col * CELL_PX, row * CELL_PX, true, cameraX, dir);
                    }
                }
                // The tile is cleared before the break, so the unit that fills the last enemy
                // slot does not spawn again.
                GameMidlet.mapLayer[row][col] = 0;
                if (spawned >= enemies.length) {
                    break;
                }
            }
            if (spawned >= enemies.length) {
                break;
            }
        }
        // A lane whose tiles were all cleared on earlier calls spawns nothing and returns false.
        if (spawned <= 0) return false;
        else return true;
    }

    /**
     * shakeStep is -1 when at rest. Firing weapon 44 sets it to 0, which gives 12 ticks of camera
     * offsets. After that it stays at 12, so the offsets are zero until the next reset.
     */
    private static void stepShake() {
        if (shakeStep < 0 || shakeStep >= shakeOffsetsX.length) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        offsetX = shakeOffsetsX[shakeStep];
        offsetY = shakeOffsetsY[shakeStep];
        shakeStep++;
    }

    /**
     * A one-tick state: it sets the left soft label, resets sound, and moves straight to battle.
     * Setup, pause resume and stage advance all pass through it.
     */
    private static void runMainMenu() {
        GameMidlet.setLabels("菜单", null);
        GameMidlet.soundPlayer.requestReset();
        GameMidlet.setScene(STATE_BATTLE);
    }

    private static void runBattleTick() {
        // Camera x and the base y include this tick's shake offsets, so every layer and unit drawn
        // this tick shifts together.
        int sx = player.computeCameraX() + offsetX;
        int baseY = 104 + offsetY;

        // Stays 1 only if every enemy has idled more than 20 ticks and the main unit more than 30.
        // Only then may the next wave spawn or the stage advance.
        int mu = 1;
        int px = player.getPosX();
        int py = player.getPosY();
        int[][] grid = GameMidlet.getMapLayout();

        // Standing on tile 14-16 adds 12 points, and tile 17-19 adds 45 HP. triggerExplosion sets
        // a 5-tick timer, and drawField clears the tile when that timer reaches 1, four ticks
        // later. Nothing is paid while that timer runs, so each tile pays once.
        if (explosionTimer <= 0 && grid[py / CELL_PX][px / CELL_PX] >= 14 && grid[py / CELL_PX][px / CELL_PX] <= 16) {
            GameMidlet.score += 12;
            forceHighlight = true;
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_GETPROP_SOUND);
            triggerExplosion(py / CELL_PX, px / CELL_PX);
        } else if (explosionTimer <= 0 && grid[py / CELL_PX][px / CELL_PX] >= 17 && grid[py / CELL_PX][px / CELL_PX] <= 19) {
            player.changeHp(45);
            forceHighlight = true;
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_GETPROP_SOUND);
            triggerExplosion(py / CELL_PX, px / CELL_PX);
        }
        // During the intro walk the player cannot act and units do not update, but the field is
        // still drawn.
        if (false == roundStarted) {
            handlePlayerInput();
            updateUnits();
        }

        GameMidlet.clearDrawQueue();
        GameMidlet.setCellDraw(GameMidlet.drawCount++, 0, 88 + sx / 3, baseY);
        GameMidlet.setCellDraw(GameMidlet.drawCount++, 1, sx, baseY);
        GameMidlet.setCellDraw(GameMidlet.drawCount++, 2, sx, baseY);
        // Exchange sort by Y, ascending, over the five units. drawField relies on this order to
        // draw units above lower rows first.
        for (int a = 0; a < unitDrawOrder.length; a++) {
            for (int b = a + 1; b < unitDrawOrder.length; b++) {
                if (unitDrawOrder[a].getPosY() > unitDrawOrder[b].getPosY()) {
                    Creature tmp = unitDrawOrder[a];
                    unitDrawOrder[a] = unitDrawOrder[b];
                    unitDrawOrder[b] = tmp;
                }
            }
        }
        drawField(sx, baseY);

        GameMidlet.setCellDraw(GameMidlet.drawCount++, 3, sx, baseY);

        drawHud();

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].getIdleTicks() <= 20) {
                mu = 0;
            }
        }
        if (mainUnit.getIdleTicks() <= 30) {
            mu = 0;
        }
        // The stage flow tries, in order, to spawn more units in the current lane, then to enter
        // the next lane, then to end the stage once the player is past the stage end. Nothing
        // happens while the boss is active.
        if (!bossActive && mu != 0) {
            if (false == spawnWaveUnits(currentLaneIndex)) {
                if (!selectLane(currentLaneIndex + 1, player.getPosX())) {
                    if (player.getPosX() > 40 * (stageEndTiles - 5)) {
                        GameMidlet.rowCount++;
                        // After the increment, a stage digit of 4 (for example 13 -> 14) gets no
                        // reload here. Other stages restart the intro walk on a freshly loaded
                        // level, and stage 2 starts the player at x 100 instead of x 5.
                        if (GameMidlet.rowCount % 10 != 4) {
                            GameMidlet.startBandWipe(2);
                            if (GameMidlet.rowCount % 10 == 2) {
                                player.relocate(100);
                                player.setPosY(150);
                            } else {
                                player.relocate(5);
                            }
                            playerLaneCode = 49;
                            player.setDefaultSprite(0);
                            player.setBaseSprite(23);
                            player.setReachXY(66, 10);
                            shotCost = 5;
                            roundStarted = true;
                            GameMidlet.loadLevel(GameMidlet.rowCount);
                            Creature.resetCameraX();
                            currentLaneIndex = 0;
                            selectLane(currentLaneIndex, player.getPosX());
                            GameMidlet.setScene(STATE_MENU);
                        }
                    }
                }
            }
        }

        // An idle count of 1 plays the death effect, sound and vibration. With lives left, the
        // player respawns in form 49 after 20 ticks and loses a life. With none left, after 30
        // ticks the score is saved as a high score and the retry screen opens.
        if (GameMidlet.lives > 0) {
            if (player.getIdleTicks() == 1) {
                player.enqueueCode(55);
                GameMidlet.vibrateTicks = 400;
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.BOSS_D_SOUND);
            }
            if (player.getIdleTicks() > 20) {
                playerLaneCode = 49;
                player.setDefaultSprite(0);
                player.setBaseSprite(23);
                player.setReachXY(66, 10);
                shotCost = 5;
                player.respawn();
                GameMidlet.lives -= 1;
            }
        } else {
            if (player.getIdleTicks() == 1) {
                player.enqueueCode(55);
                GameMidlet.vibrateTicks = 400;
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.BOSS_D_SOUND);
            }
            if (player.getIdleTicks() > 30) {
                GameMidlet.soundPlayer.addHighScore(GameMidlet.score);
                GameMidlet.score = 0;
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.BG_LOSE_SOUND);
                GameMidlet.setScene(STATE_RETRY_INIT);
            }
        }

        // Every 100 ticks chaserIndex cycles through 0, 1 and 2. It picks the single enemy index
        // that chases the player in updateUnits, while the others move at random.
        chaserTicks++;
        // Advances the chaser every 100 ticks; see the comment above chaserTicks.
        if (chaserTicks % 100 == 0) {
            chaserIndex++;
            chaserIndex %= 3;
        }

        if (false == roundStarted) {
            GameMidlet.drawLabels(GameMidlet.drawCount++);
        }

        GameMidlet.advanceBandWipe(2);

        stepShake();

        if (GameMidlet.keyHeld[13]) {
            idleCounter = 0;
            idleAlert = 0;
        } else {
            idleCounter++;
            if (idleCounter > 50 && idleAlert == 0) {
                idleAlert = 2;
            }
        }
        // The idle alert image shows for 2 of every 4 ticks, which makes it blink.
        if (GameMidlet.idleTicks % 4 < 2) {
            if (idleAlert == 2) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, 140, 26, 2604);
            } else if (idleAlert == 3) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, 140, 80, 2604);
            } else if (idleAlert == 4) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, 140, 120, 2604);
            }
        }
        // Intro walk: while GameMidlet.idleTicks is below 30, the player moves 5 px on every third
        // tick, which is 10 steps or 50 px. After that a prompt image blinks. The intro ends after
        // tick 45, or earlier when key 13 is tapped from tick 21 on.
        if (roundStarted) {
            if (GameMidlet.idleTicks < 30) {
                if (GameMidlet.idleTicks % 3 == 0) {
                    player.moveX(5);
                    player.startRetreat();
                }
            } else if (GameMidlet.idleTicks % 6 < 3) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, 52, 126, 2603);
            }
            if (GameMidlet.idleTicks > 45) {
                roundStarted = false;
            }
            if (GameMidlet.keyTapped[13] && GameMidlet.idleTicks >= 21) {
                roundStarted = false;
            }
        }

    }

    /**
     * Reads this tick's keys for the player, in a fixed order: movement, attack, burst, form
     * change, menu, pickup weapon, pause. Nothing runs while the player is dead.
     */
    private static void handlePlayerInput() {
        // movement input
        if (player.isDead()) {
            return;
        }
        // Only one direction moves per tick, with priority left, right, up, down. Movement is
        // blocked while the player is busy or a tile explosion is running.
        if (!player.getBusy() && explosionTimer <= 0) {
            if (GameMidlet.keyHeld[3]) {
                player.moveX(-5);
                player.startRetreat();
                player.setFacingRight(false);
            } else if (GameMidlet.keyHeld[4]) {
                player.moveX(5);
                player.startRetreat();
                player.setFacingRight(true);
            } else if (GameMidlet.keyHeld[1]) {
                player.moveY(-4);
                player.startRetreat();
            } else if (GameMidlet.keyHeld[2]) {
                player.moveY(4);
                player.startRetreat();
            }
        }
        // tryClaim gates each attack. A new attack resets the combo count and queues the form's
        // opening animation.
        if (GameMidlet.keyHeld[5] && player.tryClaim()) {
            if (playerLaneCode == 49) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_JIAN);
                consecutiveFires = 0;
                player.enqueueAnim(1, 10);
            } else if (playerLaneCode == 51) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_ZHUA);
                consecutiveFires = 0;
                player.enqueueAnim(3, 10);
            } else if (playerLaneCode == 65) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_ZHUAN);
                consecutiveFires = 0;
                player.enqueueAnim(5, 10);
            }
        }
        // The key 10 burst costs 5 HP and is refused at 20 HP or less. It then runs for 10 ticks
        // below.
        if (GameMidlet.keyTapped[10] && player.tryClaim()) {
            if (player.getHp() > 20) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_BISHA);
                if (playerLaneCode == 49) {
                    player.enqueueCode(79);
                    burstRemaining = 10;
                } else if (playerLaneCode == 51) {
                    player.enqueueCode(80);
                    burstRemaining = 10;
                } else if (playerLaneCode == 65) {
                    player.enqueueCode(81);
                    burstRemaining = 10;
                }
                player.changeHp(-5);
            }
        }
        // Each burst tick costs every enemy it hits 5 HP, and any hit, including one on the main
        // unit, costs the player 3 more HP while the player's HP is above 20. From 30 HP, one
        // hitting tick takes the player to 27.
        if (burstRemaining > 0) {
            boolean hit = false;
            for (int i = 0; i < enemies.length; i++) {
                if (player.tryHitWithCode(enemies[i], burstRemaining)) {
                    hit = true;
                    enemies[i].changeHp(-5);
                }
            }
            if (player.tryHitWithCode(mainUnit, burstRemaining)) {
                hit = true;
            }
            burstRemaining--;
            if (hit && player.getHp() > 20) {
                player.changeHp(-3);
            }
        }
        // The form cycles 49 -> 51 -> 65 -> 49, and the new form's sprites, reach and shotCost are
        // then applied. Form 51 trades damage (shotCost 1) for reach (100 instead of 66).
        if (GameMidlet.keyTapped[6]) {
            if (playerLaneCode == 49) {
                playerLaneCode = 51;
            } else if (playerLaneCode == 51) {
                playerLaneCode = 65;
            } else if (playerLaneCode == 65) {
                playerLaneCode = 49;
            }
            if (playerLaneCode == 49) {
                player.setDefaultSprite(0);
                player.setBaseSprite(23);
                player.setReachXY(66, 10);
                shotCost = 5;
            } else if (playerLaneCode == 51) {
                player.setDefaultSprite(1);
                player.setBaseSprite(24);
                player.setReachXY(100, 10);
                shotCost = 1;
            } else if (playerLaneCode == 65) {
                player.setDefaultSprite(2);
                player.setBaseSprite(25);
                player.setReachXY(66, 10);
                shotCost = 5;
            }
        }

        if (GameMidlet.keyTapped[7]) {
        }
        if (GameMidlet.keyTapped[12]) {
            idleCounter = 0;
            idleAlert = 0;
            GameMidlet.running = true;
            GameMidlet.setScreen(0);
        }
        // The pickup weapon fires at most once per 20 idle ticks, because frameLag records the
        // last firing tick. Each shot uses one ammo.
        if (GameMidlet.keyTapped[11] && GameMidlet.idleTicks - GameMidlet.frameLag > 20) {
            GameMidlet.frameLag = GameMidlet.idleTicks;
            if (weaponAmmo > 0) {
                if (playerWeaponCode == 29) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_JIDAN);
                } else if (playerWeaponCode == 32) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_DAODAN);
                } else if (playerWeaponCode == 35) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_GUANGDAN);
                } else if (playerWeaponCode == 38) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_HUODAN);
                } else if (playerWeaponCode == 41) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_DAODAN);
                } else if (playerWeaponCode == 44) {
                    GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.SHOT_YOUDAN);
                }
                // Queues a five-step sequence from the weapon code: code, three times code + 1,
                // then code + 2. For 41 that is 41, 42, 42, 42, 43.
                if (playerWeaponCode > 0) {
                    player.enqueueGap(playerWeaponCode);
                    player.enqueueGap(playerWeaponCode + 1);
                    player.enqueueGap(playerWeaponCode + 1);
                    player.enqueueGap(playerWeaponCode + 1);
                    player.enqueueGap(playerWeaponCode + 2);
                }
                // Weapon 44 also shakes the camera for 12 ticks and damages every living unit of
                // the matching types through runStoryStartHelper.
                if (playerWeaponCode == 44) {
                    shakeStep = 0;
                    runStoryStartHelper();
                }
                weaponAmmo -= 1;
            }
        }
        if (GameMidlet.leftKeyPending) {
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            GameMidlet.setScene(STATE_PAUSE_MENU_INIT);
        }
    }

    /**
     * Resolves one tick of combat. The player's ranged and melee hits come first, then the boss,
     * then each enemy's attack or next move. Hits change HP and score directly, and melee also
     * collects weapon tiles under or behind the player.
     */
    private static void updateUnits() {
        // hit check: player.attack -> creatures
        boolean attacking = player.getAttacking();
        if (attacking) {
            // The loop covers every entry of unitDrawOrder, not only enemies. Each ranged hit
            // takes 1 HP, adds 1 score, and sets the player's ring step from the target's
            // animation type: 25 for types 100, 52, 48 and 56, and 0 otherwise.
            for (int i = 0; i < unitDrawOrder.length; i++) {
                if (player.tryRangedHit(unitDrawOrder[i])) {
                    unitDrawOrder[i].changeHp(-1);
                    GameMidlet.score += 1;
                    if (unitDrawOrder[i] == mainUnit) {
                        mainUnitHit = true;
                        lastHitCode = 48;
                    }
                    int type = unitDrawOrder[i].getAnimType();
                    if (type == 98 || type == 51 || type == 49 || type == 57 || type == 65) {
                        player.setRingStep(0);
                    } else if (type == 100 || type == 52 || type == 48 || type == 56) {
                        player.setRingStep(25);
                    } else {
                        player.setRingStep(0);
                    }
                }
            }
            // A ranged attack also breaks the block one or two tiles in front of the player.
            if (attacking) fillAdjacentCells(player.getPosX(), player.getPosY(), player.getFacingRight());
        }
        // player's melee attack against the other units
        int pState = player.getState();
        boolean hitPlayer = false;
        if (pState > 0) {
            for (int i = 0; i < unitDrawOrder.length; i++) {
                if (unitDrawOrder[i] != player) {
                    if (player.tryBump(unitDrawOrder[i])) {
                        // Only state 8 deals damage. The first hit of a chain queues the form's
                        // follow-up animation, and form 65 adds a second follow-up on the next
                        // hit. The overlay height is 17 minus the Y gap between player and target.
                        if (pState == 8) {
                            if (unitDrawOrder[i] == mainUnit) {
                                mainUnitHit = true;
                                lastHitCode = playerLaneCode;
                            }
                            if (playerLaneCode == 49) {
                                if (consecutiveFires == 0)
                                    player.enqueueAnim(2, 10);
                            } else if (playerLaneCode == 51) {
                                if (consecutiveFires == 0)
                                    player.enqueueAnim(4, 12);
                            } else if (playerLaneCode == 65) {
                                if (consecutiveFires == 0)
                                    player.enqueueAnim(6, 10);
                                if (consecutiveFires == 1)
                                    player.enqueueAnim(7, 10);
                            }
                            hitPlayer = true;
                            unitDrawOrder[i].changeHp(-shotCost);
                            GameMidlet.score += shotCost;
                            unitDrawOrder[i].setOverlay(69, (17 - (player.getPosY() - unitDrawOrder[i].getPosY())), 6);
                            unitDrawOrder[i].applyFacing(!player.isFacingRight());
                        }
                    }
                }
            }
            // The combo count rises once per tick that landed any hit, however many units were
            // hit.
            if (hitPlayer) consecutiveFires++;
            if (pState > 0) {
                // Skipped while an explosion runs, so a tile being cleared cannot be collected
                // twice.
                if (explosionTimer <= 0) {
                    int px = player.getPosX();
                    int py = player.getPosY();
                    fillAdjacentCells(px, py, player.getFacingRight());
                    // tx is the row from the player's y, ty the column from x. A weapon tile
                    // (codes 8 to 13) under the player is taken first. Otherwise the column to its
                    // left is checked, whichever way the player faces. Either one gives 5 ammo and
                    // starts the tile's explosion.
                    int tx = py / CELL_PX;
                    int ty = px / CELL_PX;
                    int[][] grid = GameMidlet.getMapLayout();
                    int code = grid[tx][ty];
                    if (code >= 8 && code <= 13) {
                        playerWeaponCode = weaponCodeFor(code);
                        weaponAmmo = 5;
                        triggerExplosion(tx, ty);
                    } else {
                        int behind = ty - 1;
                        if (behind >= 0) {
                            int bcode = grid[tx][behind];
                            if (bcode >= 8 && bcode <= 13) {
                                playerWeaponCode = weaponCodeFor(bcode);
                                weaponAmmo = 5;
                                triggerExplosion(tx, behind);
                            }
                        }
                    }
                }
            }
        } else {
            fireHeld = false;
            aimHeld = false;
            consecutiveFires = 0;
        }
        // The boss acts only after a code 19 tile has spawned it. Its state 8 attack costs the
        // player 8 HP. When not attacking, it picks its move from the player's position and the
        // last hit it took. After it has idled 30 ticks, the ending screen opens.
        if (bossActive) {
            int mState = mainUnit.getState();
            if (mState > 0) {
                if (mainUnit.tryAttack(player)) {
                    if (mState == 8) {
                        player.changeHp(-8);
                        player.setOverlay(69, (15 + (player.getPosY() - mainUnit.getPosY())), 6);
                        player.applyFacing(!mainUnit.isFacingRight());
                    }
                }

            } else {
                mainUnit.updateAi(player.getPosX(), player.getPosY(), mainUnitHit, lastHitCode);
                mainUnitHit = false;
            }
            if (mainUnit.getIdleTicks() >= 30) {
                GameMidlet.setScene(STATE_ENDING_INIT);
            }
        }
        // enemies: attack the player or pick their next move
        for (int i = 0; i < enemies.length; i++) {
            int state = enemies[i].getState();
            if (state > 0) {
                if (enemies[i].tryBump(player)) {
                    if (state == 8) {
                        player.changeHp(-8);
                        player.setOverlay(69, (enemies[i].getCooldown() + (player.getPosY() - enemies[i].getPosY())), 6);
                    }
                    enemies[i].setRingSize(Math.abs(enemies[i].getPosX() - player.getPosX()));
                } else {
                    enemies[i].setRingSize(50);
                }
            } else {
                if (chaserIndex == i) {
                    enemies[i].thinkTarget(player.getPosX(), player.getPosY());
                } else {
                    enemies[i].thinkRandom(player.getPosX(), player.getPosY());
                }
                enemies[i].setRingSize(50);
            }
        }
    }

    /**
     * Maps weapon tile codes to weapon codes in steps of 3: 8 -> 29, 9 -> 32, up to 13 -> 44.
     * Unknown codes give 29.
     */
    private static int weaponCodeFor(int code) {
        switch (code) {
            case 8: return 29;
            case 9: return 32;
            case 10: return 35;
            case 11: return 38;
            case 12: return 41;
            case 13: return 44;
            case 14: return 47;
            default: return 29;
        }
    }

    /**
     * Starts the clear of one tile and plays the form's collect animation. A second call while the
     * timer still runs is ignored, so only one tile can be pending at a time.
     */
    private static void triggerExplosion(int tx, int ty) {
        if (explosionTimer <= 0) {
            if (playerLaneCode == 49) {
                player.enqueueCode(76);
            } else if (playerLaneCode == 51) {
                player.enqueueCode(77);
            } else if (playerLaneCode == 65) {
                player.enqueueCode(78);
            }
            explosionTimer = 5;
            explosionRow = tx;
            explosionCol = ty;
        }
    }

    /**
     * Accepts a shot effect only when the cooldown has run out; the cooldown then blocks new
     * requests for the next 12 drawField calls. The code argument is not stored.
     */
    public static void queueShot(int tx, int ty, int frames, int code) {
        if (shotCooldown <= 0) {
            shotRow = tx;
            shotCol = ty;
            shotAnimPending = frames;
            shotCooldown = 12;
        }
    }

    /**
     * Like queueShot, but it also stores the tile code that drawField writes into the map when the
     * hover animation ends.
     */
    public static void queueHover(int tx, int ty, int frames, int code) {
        if (hoverCooldown <= 0) {
            hoverRow = tx;
            hoverCol = ty;
            hoverAnimPending = frames;
            pendingTargetTile = code;
            hoverCooldown = 12;
        }
    }

    /**
     * Queues the visible map tiles and units for this frame and advances the tile timers. Columns
     * within 6 of the camera's tile column are drawn, clamped to the map. With sx 200 that is
     * columns 4 to 16. Rows go top to bottom and columns right to left. A unit is drawn once the
     * current row's centre is at or below the unit's y, so units standing further down cover the
     * tiles above them.
     */
    private static void drawField(int sx, int baseY) {
        int extraY = 4;
        int tx = 0;
        int ty = 0;

        int[][] grid = GameMidlet.getMapLayout();
        int baseTx = baseY / CELL_PX;
        int baseTy = sx / CELL_PX;
        int rows = grid.length;
        int cols = grid[0].length;
        int sc = baseTy - 6;
        int ec = baseTy + 6;
        int startCol = sc > 0 ? sc : 0;
        int endCol = ec < cols ? ec : (cols - 1);
        int unitIdx = 0;
        int animSlot = 20;
        for (ty = 0; ty < rows; ty++) {
            for (tx = endCol; tx >= startCol; tx--) {
                // The shot effect keeps redrawing its running animation while its sprite slot is
                // busy. Once the slot is free, a pending request starts. Starting it also queues a
                // hover at the same tile with a random pickup code from 14 to 19.
                if (ty == shotRow && tx == shotCol) {
                    if (false == GameMidlet.isSlotFree(playerSpriteId)) {
                        int cw = 2;
                        int ch = 1;
                        if (shotAnim > 0)
                            GameMidlet.setAnimation(GameMidlet.drawCount++, playerSpriteId, shotCol * CELL_PX + 88 - sx - 64, shotRow * CELL_PX - (ch - 1) * CELL_PX - 64 + CELL_PX + 104 - baseY, shotAnim, true, false);
                    } else if (shotAnimPending > 0) {
                        int cw = 2;
                        int ch = 1;
                        GameMidlet.setAnimation(GameMidlet.drawCount++, playerSpriteId, shotCol * CELL_PX + 88 - sx - 64, shotRow * CELL_PX - (ch - 1) * CELL_PX - 64 + CELL_PX + 104 - baseY, shotAnimPending, true, false);
                        shotAnim = shotAnimPending;
                        shotAnimPending = -1;
                        int rnd = GameMidlet.randomRange(14, 19);
                        queueHover(ty, tx, GameMidlet.getPropKind(rnd) - 1, rnd);
                    }
                }
                // The hover has three phases. While its slot is busy, the running animation is
                // redrawn. When the slot is free and a request is pending, the animation starts.
                // When it is free and nothing is pending, the stored pickup code is written into
                // the map and the hover is cleared.
                if (ty == hoverRow && tx == hoverCol) {
                    if (false == GameMidlet.isSlotFree(hoverSpriteId)) {
                        int cw = 1;
                        int ch = 1;
                        int cx = cw * CELL_PX / 2;
                        int cy = ch * CELL_PX / 2 + extraY;
                        if (hoverAnim > 0) {
                            GameMidlet.setAnimation(GameMidlet.drawCount++, hoverSpriteId, tx * CELL_PX + cx + 88 - sx - 64, ty * CELL_PX + cy + 104 - baseY - 64, hoverAnim, true, false);
                        }
                    } else if (hoverAnimPending > 0) {
                        int cw = 1;
                        int ch = 1;
                        int cx = cw * CELL_PX / 2;
                        int cy = ch * CELL_PX / 2 + extraY;
                        GameMidlet.setAnimation(GameMidlet.drawCount++, hoverSpriteId, tx * CELL_PX + cx + 88 - sx - 64, ty * CELL_PX + cy + 104 - baseY - 64, hoverAnimPending, true, false);
                        hoverAnim = hoverAnimPending;
                        hoverAnimPending = -1;
                    } else if (pendingTargetTile > 0) {
                        grid[ty][tx] = pendingTargetTile;
                        pendingTargetTile = -1;
                        hoverAnim = -1;
                    }
                }

                int code = grid[ty][tx];
                // Map codes of 2 or more are drawn by their prop kind. Kinds 100 to 105 use the
                // prop animation call, other kinds below 150 get numbered animation slots from 20
                // up, and kinds of 150 or more are static frames anchored at the tile's bottom
                // edge.
                if (code >= 2) {
                    int kind = GameMidlet.getPropKind(code);
                    int cw = GameMidlet.getPropColumns(code);
                    int ch = 1;
                    if (kind >= 100 && kind <= 105) {
                        int cx = cw * CELL_PX / 2;
                        int cy = ch * CELL_PX / 2 + extraY;
                        GameMidlet.setPropAnimation(GameMidlet.drawCount++, tx * CELL_PX + cx + 88 - sx - 64, ty * CELL_PX + cy + 104 - baseY - 64, kind, true, false);
                    } else if (kind < 150) {
                        int cx = cw * CELL_PX / 2;
                        int cy = ch * CELL_PX / 2 + extraY;
                        GameMidlet.setAnimation(GameMidlet.drawCount++, animSlot++, tx * CELL_PX + cx + 88 - sx - 64, ty * CELL_PX + cy + 104 - baseY - 64, kind, true, false);
                    } else {
                        GameMidlet.setStaticFrame(GameMidlet.drawCount++, tx * CELL_PX + 88 - sx - 64, ty * CELL_PX - (ch - 1) * CELL_PX - 64 + CELL_PX + 104 - baseY, kind, true, false);
                    }
                }
                // draw the units whose feet lie above this row
                while (unitIdx < unitDrawOrder.length && unitDrawOrder[unitIdx].getPosY() <= ty * CELL_PX + (CELL_PX / 2)) {
                    drawUnit(unitDrawOrder[unitIdx], sx, baseY);
                    unitIdx++;
                }
            }
        }

        // Units below the last row are drawn after the grid.
        while (unitIdx < unitDrawOrder.length) {
            drawUnit(unitDrawOrder[unitIdx], sx, baseY);
            unitIdx++;
        }


        if (!GameMidlet.isSlotFree(highlightSpriteId) || forceHighlight) {
            player.drawHighlight(highlightSpriteId, 151, sx, baseY);
            forceHighlight = false;
        }
        // Timers advance once per drawn frame. The explosion clears its tile when the timer
        // reaches 1, four frames after triggerExplosion sets 5.
        if (explosionTimer > 0) {
            explosionTimer--;
            if (explosionTimer == 1) {
                grid[explosionRow][explosionCol] = 0;
            }
        }
        // A pending write with timer n is applied on the (n + 1)th frame. For n = 2 the timer goes
        // 2 -> 1, 1 -> 0, then the tile is written and the timer drops to -1, so the write happens
        // only once. Positions outside the grid are dropped.
        if (pendingFixTimer > 0) {
            pendingFixTimer--;
        } else if (pendingFixTimer == 0) {
            if (pendingFixRow >= 0 && pendingFixRow < grid.length
                    && pendingFixCol >= 0 && pendingFixCol < grid[0].length) {
                grid[pendingFixRow][pendingFixCol] = pendingFixTile;
            }
            pendingFixTimer--;
        }
        if (hoverCooldown > 0) hoverCooldown--;
        if (shotCooldown > 0) shotCooldown--;
    }

    /**
     * The player is drawn before its update and the main unit after it; other units only update.
     */
    private static void drawUnit(Creature unit, int sx, int baseY) {
        if (unit == player) {
            player.drawSprite(sx, baseY);
            player.update(sx, baseY);
        } else if (unit == mainUnit) {
            mainUnit.update(sx, baseY);
            mainUnit.drawSprite(sx, baseY);
        } else {
            unit.update(sx, baseY);
        }
    }

    /**
     * Prepares the pause menu once, with the cursor on the first item, then hands over to
     * runPauseMenu.
     */
    private static void runPauseMenuInit() {
        GameMidlet.soundPlayer.requestReset();
        GameMidlet.setScene(STATE_PAUSE_MENU);
        GameMidlet.clearDrawQueue();
        GameMidlet.setLabels("确定", null);
        menuCursor = 0;
    }

    /**
     * Handles the three-item pause menu and redraws it each tick. Up and down wrap the cursor
     * through 0 to 2. The left soft key or key 5 picks the item, and key 12 resumes the battle.
     */
    private static void runPauseMenu() {
        // keyTapped[1]=up, [2]=down, [3]=left, [4]=right
        if (GameMidlet.keyTapped[1]) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 2;
            }
        }
        if (GameMidlet.keyTapped[2]) {
            menuCursor++;
            if (menuCursor >= 3) {
                menuCursor = 0;
            }
        }
        if (GameMidlet.leftKeyPending || GameMidlet.keyTapped[5]) {
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            switch (menuCursor) {
                case 0: // continue
                    // On wave 3, continue returns to GameScene, because that wave never uses this
                    // class's battle.
                    if (GameMidlet.rowCount / 10 == 3) {
                        GameMidlet.setScreen(2);
                        GameMidlet.setScene(GameScene.STATE_PLAY);
                    } else {
                        GameMidlet.setScene(STATE_MENU);
                    }
                    break;
                case 1: // help
                    GameMidlet.setScreen(0);
                    GameMidlet.setScene(GameTitle.STATE_HELP_INIT);
                    GameMidlet.helpFromPause = true;
                    break;
                case 2: // back to main menu
                    idleCounter = 0;
                    idleAlert = 0;
                    GameMidlet.running = true;
                    GameMidlet.setScreen(0);
                    break;
            }
        }
        if (GameMidlet.keyTapped[12]) {
            GameMidlet.setScene(STATE_MENU);
        }
        int itemGap = 20;
        int cx = 38;
        int cy = 74;
        // The backdrop is redrawn without units: GameScene's background on wave 3, otherwise the
        // four static battlefield layers and the HUD.
        if (GameMidlet.rowCount / 10 == 3) {
            GameScene.scrollBackground();
            GameScene.drawHud();
        } else {
            int sx = player.computeCameraX();
            int baseY = 104;
            GameMidlet.clearDrawQueue();
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 0, 88 + sx / 3, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 1, sx, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 2, sx, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 3, sx, baseY);
            drawHud();
        }
        GameMidlet.setFillRect(GameMidlet.drawCount++, cx, cy - 5, 12240078, 100, 70);
        GameMidlet.setRect(GameMidlet.drawCount++, cx, cy - 5, 16777215, 100, 70);
        // The highlight bar moves 20 px per cursor step, the same gap as the item text.
        GameMidlet.setFillRect(GameMidlet.drawCount++, cx, cy - 2 + itemGap * menuCursor, 0xffffff, 100, 21);
        GameMidlet.setTextShadow(GameMidlet.drawCount++, cy + itemGap*0, 1, "继续游戏");
        GameMidlet.setTextShadow(GameMidlet.drawCount++, cy + itemGap*1, 0, "帮助信息");
        GameMidlet.setTextShadow(GameMidlet.drawCount++, cy + itemGap*2, 0, "回主菜单");
        GameMidlet.drawLabels(GameMidlet.drawCount++);
        GameMidlet.advanceCountdown(3);
    }

    /**
     * Moves rowCount to the next wave's first stage: (rowCount / 10) * 10 + 11, so 15 becomes 21.
     * From wave 6 on, the last story page is loaded for the ending scroll. Otherwise the stats
     * screen gets a continue label, and the best wave reached is recorded.
     */
    private static void runEndingInit() {
        GameMidlet.soundPlayer.requestReset();
        bossActive = false;
        GameMidlet.clearDrawQueue();
        GameMidlet.rowCount = (GameMidlet.rowCount / 10) * 10 + 11;
        if (GameMidlet.rowCount / 10 >= 6) {
            storyLines = splitText(storyTexts[GameMidlet.rowCount / 10 - 1], 8);
            GameMidlet.setLabels("", "");
        } else {
            GameMidlet.setLabels("继续", "");
            if (GameMidlet.rowCount / 10 > GameMidlet.soundPlayer.getMaxWave()) {
                GameMidlet.soundPlayer.updateMaxWave(GameMidlet.rowCount / 10);
            }
        }
        GameMidlet.setScene(STATE_ENDING);
    }

    /**
     * Shows either the final ending text or the stage stats. rowCount has already moved on, so the
     * check for wave 3 compares the previous wave.
     */
    private static void runEndingText() {
        int itemGap = 15;
        int cx = 23;
        int cy = 74;
        if (GameMidlet.rowCount / 10 - 1 == 3) {
            GameScene.scrollBackground();
        } else {
            int sx = player.computeCameraX();
            int baseY = 104;
            GameMidlet.clearDrawQueue();
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 0, 88 + sx / 3, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 1, sx, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 2, sx, baseY);
            GameMidlet.setCellDraw(GameMidlet.drawCount++, 3, sx, baseY);
            drawHud();
        }
        if (GameMidlet.rowCount / 10 >= 6) {
            // showEndingText
            int lineHeight = 20;
            int textX = 36;
            int clipTop = 50;
            int scrollSpeed = 1;
            GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, clipTop, GameMidlet.screenWidth, 120);
            // The ending text scrolls up 1 px per tick starting at idle tick 150. The screen moves
            // on to the credits once idleTicks - 40 exceeds lines * 20 - 10, which is tick 231 for
            // 10 lines.
            int scrollTop = -(GameMidlet.idleTicks - 150) * scrollSpeed;
            for (int j = 0; j < storyLines.length; j++) {
                if (j == 0) {
                    GameMidlet.setOutlinedText(GameMidlet.drawCount++, textX + 28, scrollTop + j * lineHeight, 16777215, 0, storyLines[j]);
                } else {
                    GameMidlet.setOutlinedText(GameMidlet.drawCount++, textX, scrollTop + j * lineHeight, 16777215, 0, storyLines[j]);
                }
            }
            GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, 0, 300, 300);
            if (GameMidlet.idleTicks - 40 > storyLines.length * lineHeight / scrollSpeed - 10) {
                storyLines = null;
                GameMidlet.setScene(STATE_CREDITS_INIT);
            }
        } else {
            // showStats
            GameMidlet.setFillRect(GameMidlet.drawCount++, cx, cy, 12240078, 130, 65);
            GameMidlet.setRect(GameMidlet.drawCount++, cx, cy, 16777215, 130, 65);
            // Stage score is the score gained since setupBattlefield recorded stageStartScore.
            int stageScore = GameMidlet.score - GameMidlet.stageStartScore;
            GameMidlet.setText(GameMidlet.drawCount++, cx + 10, cy + 1 * itemGap, 1, "本关得分：");
            GameMidlet.setNumber(GameMidlet.drawCount++, cx + 50 + 10, cy + 1 * itemGap, stageScore);
            GameMidlet.setText(GameMidlet.drawCount++, cx + 10, cy + 3 * itemGap, 1, "累计得分：");
            GameMidlet.setNumber(GameMidlet.drawCount++, cx + 50 + 10, cy + 3 * itemGap, GameMidlet.score);
            // Continue goes to the next wave's story intro, since runEndingInit has already
            // advanced rowCount.
            if (GameMidlet.leftKeyPending) {
                GameMidlet.setScene(STATE_STORY_START);
                return;
            }
        }
        if (GameMidlet.keyTapped[12]) {
            idleCounter = 0;
            idleAlert = 0;
            GameMidlet.running = true;
            GameMidlet.setScreen(0);
        }
        GameMidlet.drawLabels(GameMidlet.drawCount++);

        GameMidlet.advanceCountdown(3);
    }

    /**
     * Shows the retry screen with its two soft labels and resets the band animation.
     */
    private static void runRetryInit() {
        GameMidlet.setScene(STATE_RETRY);
        GameMidlet.setLabels("重玩", "返回");
        scrollOffset = 0;
    }

    /**
     * The white band is centred on y 88 and spans 88 - 2s to 88 + 2s, reaching 48 to 128 at s =
     * 20. The image appears once s passes 15. Retry restarts from boot with lives and score reset;
     * the right key leaves to screen 0 with running false.
     */
    private static void runRetry() {
        GameMidlet.clearDrawQueue();
        GameMidlet.setFillRect(GameMidlet.drawCount++, 0, 88 - scrollOffset * 2, 16777215, GameMidlet.screenWidth, scrollOffset * 4);
        if (scrollOffset > 15) {
            GameMidlet.setImageRef(GameMidlet.drawCount++, 36, 72, 272);
        }
        if (scrollOffset < 20) {
            scrollOffset += 1;
        }
        if (GameMidlet.leftKeyPending) {
            GameMidlet.setScene(STATE_INIT);
        }
        if (GameMidlet.rightKeyPending) {
            GameMidlet.running = false;
            GameMidlet.setScreen(0);
        }

    }

    private static void runCreditsInit() {
        GameMidlet.setScene(STATE_CREDITS);
        GameMidlet.setLabels(null, "返回");
        scrollOffset = 0;
    }

    /**
     * Same band animation as the retry screen. The right key also resets rowCount to 0, so the
     * next boot starts again at 11.
     */
    private static void runCredits() {
        GameMidlet.clearDrawQueue();
        GameMidlet.setFillRect(GameMidlet.drawCount++, 0, 88 - scrollOffset * 2, 16777215, GameMidlet.screenWidth, scrollOffset * 4);
        if (scrollOffset > 15) {
            GameMidlet.setImageRef(GameMidlet.drawCount++, 36, 72, 271);
        }
        if (GameMidlet.rightKeyPending) {
            GameMidlet.rowCount = 0;
            GameMidlet.running = false;
            GameMidlet.setScreen(0);
        }
        if (GameMidlet.keyTapped[12]) {
            GameMidlet.running = true;
            GameMidlet.setScreen(0);
        }
        if (scrollOffset < 20) {
            scrollOffset += 1;
        }
    }

    private static void runSkip() {
        GameMidlet.setScreen(0);
    }

    /**
     * Draws the form icon, lives, score and HP bar, plus pickup ammo when there is any and the
     * boss bars while the boss is active.
     */
    private static void drawHud() {
        if (playerLaneCode == 49) {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 1992, true, false);
        } else if (playerLaneCode == 51) {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 1993, true, false);
        } else if (playerLaneCode == 65) {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 1994, true, false);
        }
        GameMidlet.setNumberCenter(GameMidlet.drawCount++, 103, 2, GameMidlet.lives);
        GameMidlet.setNumber(GameMidlet.drawCount++, 104, 2, GameMidlet.score);
        // The bar is 60 px per 100 HP: 50 HP gives 30 px.
        hpBarWidth = (player.getHp() * 60) / 100;
        GameMidlet.setFillRect(GameMidlet.drawCount++, 30, 4, 16776960, hpBarWidth, 5);
        int o_row = 30;
        int o_col = 16;
        if (weaponAmmo > 0) {
            if (playerWeaponCode == 29) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row + 7, o_col, 2597);
            } else if (playerWeaponCode == 32) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row + 4, o_col, 2598);
            } else if (playerWeaponCode == 35) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row, o_col + 2, 2599);
            } else if (playerWeaponCode == 38) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row + 2, o_col, 2600);
            } else if (playerWeaponCode == 41) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row + 2, o_col + 1, 2601);
            } else if (playerWeaponCode == 44) {
                GameMidlet.setImageRef(GameMidlet.drawCount++, o_row + 7, o_col + 2, 2602);
            }
            GameMidlet.setNumberCenter(GameMidlet.drawCount++, 72, 18, weaponAmmo);
        }
        if (bossActive) {
            // Boss HP is drawn at half scale, filled to current HP and outlined to max HP.
            GameMidlet.setFillRect(GameMidlet.drawCount++, 40, 200, 16711680, mainUnit.getHp() / 2, 4);
            GameMidlet.setRect(GameMidlet.drawCount++, 40, 200, 1, mainUnit.getMaxHp() / 2, 4);
        }
    }


    /**
     * Breaks the occupancy block in front of the player. tx is the row from y and ty the column
     * from x. The two columns ahead in the facing direction are clamped to 0 to 39, and a clamped
     * column falls back to the player's own. If the nearer column is empty in the occupancy grid,
     * the farther one is tried.
     */
    private static void fillAdjacentCells(int px, int py, boolean forward) {
        int[][] grid = GameMidlet.getMapLayout();
        int[][] occ = GameMidlet.getOccupancy();
        int tx = py / CELL_PX;
        int ty = px / CELL_PX;
        int c1;
        int c2;
        if (forward) {
            c1 = (ty + 1 < 40) ? ty + 1 : ty;
            c2 = (ty + 2 < 40) ? ty + 2 : ty;
        } else {
            c1 = (ty - 1 >= 0) ? ty - 1 : ty;
            c2 = (ty - 2 >= 0) ? ty - 2 : ty;
        }
        int code1 = occ[tx][c1];
        if (code1 == 0) {
            int code2 = occ[tx][c2];
            if (code2 != 0) floodFill(occ, grid, tx, c2, code2);
        } else {
            floodFill(occ, grid, tx, c1, code1);
        }
    }

    /**
     * Despite the parameter names, the first index is the row and the second the column. It walks
     * back along each index while the code matches, then scans forward to cover the block as a
     * rectangle. For a 2 x 2 block of code 5 at rows 3 to 4, columns 6 to 7, a start at (4, 7)
     * moves back to (3, 6) and visits all four cells. Matching map cells are cleared and queue a
     * shot effect, and occupancy is zeroed so the block cannot break twice.
     */
    private static void floodFill(int[][] occ, int[][] grid, int startCol, int startRow, int code) {
        int sc = startCol;
        int sr = startRow;
        while (sc > 0 && occ[sc - 1][sr] == code) sc--;
        while (sr > 0 && occ[sc][sr - 1] == code) sr--;
        for (int c = sc; c < occ.length && occ[c][sr] == code; c++) {
            for (int r = sr; r < occ[0].length && occ[c][r] == code; r++) {
                if (grid[c][r] == occ[c][r]) {
                    grid[c][r] = 0;
                    queueShot(c, r, GameMidlet.getPropPower(code), -1);
                }
                occ[c][r] = 0;
            }
        }
    }

    /**
     * Area damage from weapon 44. Each living unit of the listed animation types loses 5 HP and
     * gives 2 score, with a higher overlay for the first group (25) than the second (15).
     */
    private static void runStoryStartHelper() {
        for (int i = 0; i < unitDrawOrder.length; i++) {
            if (unitDrawOrder[i].isDead()) continue;
            int type = unitDrawOrder[i].getAnimType();
            if (type == 98 || type == 51 || type == 49 || type == 65) {
                unitDrawOrder[i].changeHp(-5);
                GameMidlet.score += 2;
                unitDrawOrder[i].setOverlay(67, 25, 9);
            } else if (type == 52 || type == 48) {
                unitDrawOrder[i].changeHp(-5);
                GameMidlet.score += 2;
                unitDrawOrder[i].setOverlay(67, 15, 9);
            }
        }
    }

    private static int passThrough(int val) {
        return val;
    }

    /**
     * Arms the delayed map write that drawField applies; see the comment above its timer.
     */
    private static void setPendingFix(int row, int col, int ticks, int tile) {
        pendingFixRow = row;
        pendingFixCol = col;
        pendingFixTimer = ticks;
        pendingFixTile = tile;
    }

    /**
     * Loads the current wave's story page as 8-character lines and shows it with a skip label.
     */
    private static void runStorySkipInit() {
        GameMidlet.setLabels("跳过", null);
        storyLines = splitText(storyTexts[GameMidlet.rowCount / 10 - 1], 8);
        GameMidlet.setScene(STATE_STORY_PAGE);
    }

    /**
     * The text scrolls up 3 px per tick from idle tick 40 inside a 100 px clip. It ends when
     * idleTicks - 40 exceeds lines * 20 / 3 - 20, which is tick 87 for 10 lines, or on the left
     * soft key or key 5. Wave 3 then starts GameScene; other waves go to battlefield setup.
     */
    private static void runStoryPage() {
        int lineHeight = 20;
        int textX = 36;
        int clipTop = 50;
        int scrollSpeed = 3;
        GameMidlet.clearDrawQueue();
        GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
        GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3716, true, false);
        GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, clipTop, GameMidlet.screenWidth, 100);
        int scrollDelay = 40;
        int scrollTop = -(GameMidlet.idleTicks - scrollDelay) * scrollSpeed;
        for (int j = 0; j < storyLines.length; j++) {
            if (j == 0) {
                GameMidlet.setOutlinedText(GameMidlet.drawCount++, textX + 28, scrollTop + j * lineHeight, 16777215, 0, storyLines[j]);
            } else {
                GameMidlet.setOutlinedText(GameMidlet.drawCount++, textX, scrollTop + j * lineHeight, 16777215, 0, storyLines[j]);
            }
        }
        GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, 0, 300, 300);
        if (GameMidlet.leftLabel != null) {
            GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, GameMidlet.leftLabel);
            GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, GameMidlet.leftLabel);
        }
        if (GameMidlet.rightLabel != null) {
            GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, GameMidlet.rightLabel);
            GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, GameMidlet.rightLabel);
        }
        if (GameMidlet.idleTicks - scrollDelay > storyLines.length * lineHeight / scrollSpeed - 20
                || (GameMidlet.leftKeyPending || GameMidlet.keyTapped[5])) {
            storyLines = null;
            if (GameMidlet.rowCount / 10 == 3) {
                GameMidlet.logging = true;
                GameMidlet.setScreen(2);
                GameMidlet.setScene(GameScene.STATE_INIT);
            } else {
                GameMidlet.setScene(STATE_STAGE_SETUP);
            }
        }
        if (GameMidlet.keyTapped[12]) {
            GameMidlet.running = true;
            GameMidlet.setScreen(0);
        }
    }

    /**
     * Splits text into ceil(length / charsPerLine) lines. A 20-character text with 8 per line
     * gives 3 lines of 8, 8 and 4. The last line holds whatever remains, and an empty text gives
     * an empty array.
     */
    private static String[] splitText(String text, int charsPerLine) {
        int total = text.length() / charsPerLine;
        if (text.length() % charsPerLine > 0) total++;
        String[] lines = new String[total];
        for (int j = 0; j < total; j++) {
            if (text.length() <= charsPerLine) {
                lines[j] = text;
                break;
            }
            lines[j] = text.substring(0, charsPerLine);
            text = text.substring(charsPerLine);
        }
        return lines;
    }

    /**
     * Queues the intro animation keys for the current wave, 118 + wave - 1 and then 116, which is
     * 119 and 116 for wave 2. runStoryLoad then plays them in order.
     */
    private static void runStoryStart() {
        GameMidlet.soundPlayer.updateMaxWave(5);
        GameMidlet.freeSlot(GameMidlet.uniqueId);
        GameMidlet.resetQueue();
        GameMidlet.enqueueKey(118 + GameMidlet.rowCount / 10 - 1);
        GameMidlet.enqueueKey(116);
        GameMidlet.startCountdown(3);
        GameMidlet.setScene(STATE_STORY_LOAD);
    }

    /**
     * Keeps drawing the current intro animation while its slot is busy. When the slot frees, the
     * next queued key starts. Once the queue returns 0 or less, the story page opens. An exception
     * only prints a line, and the state is retried on the next tick.
     */
    private static void runStoryLoad() {
        try {
            GameMidlet.clearDrawQueue();
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            if (!GameMidlet.isSlotFree(GameMidlet.uniqueId) && GameMidlet.selectedIndex > 0) {
                GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 16, GameMidlet.selectedIndex, true, false);
            } else {
                GameMidlet.selectedIndex = GameMidlet.dequeue();
                if (GameMidlet.selectedIndex > 0) {
                    GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 16, GameMidlet.selectedIndex, true, false);
                } else {
                    GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3716, true, false);
                    GameMidlet.setScene(STATE_STORY_SKIP_INIT);
                }
            }
        } catch (Exception ex) {
            System.out.println("aasdf");
        }
    }
}
