/**
 * Runs the title-side screens as a state machine on GameMidlet.sceneIndex: loading, an intro
 * animation with menu, the main menu, sound settings, the score board, paged help, a scrolling
 * story, stage selection and exit. dispatchState runs at most one handler per call. From the main
 * menu on, each init handler sets soft-key labels, calls startCountdown(3) and switches to its
 * display state, and each display handler rebuilds the draw queue, reads keyTapped and the
 * soft-key flags, and calls advanceCountdown(3). Static fields carry state between frames, with
 * pageIndex reused by several screens. Sub-screens go back by setting scene 0, which re-runs
 * initMenu.
 */
public class GameTitle extends GameMidlet {
    public static final byte STATE_LOADING = -2;   // 加载中
    private static final byte STATE_TITLE = -1;         // 显示主菜单
    private static final byte STATE_INIT = 0;         // 初始化主菜单
    private static final byte STATE_MENU = 5;         // 主菜单
    private static final byte STATE_SOUND_INIT = 10;         // 设置音效
    private static final byte STATE_SOUND = 11;
    private static final byte STATE_SCORES_INIT = 12;         // 初始化 积分榜
    private static final byte STATE_SCORES = 13;
    public static final byte STATE_HELP_INIT = 14;         // 初始化 游戏帮助
    private static final byte STATE_HELP = 15;         // 显示 游戏帮助
    private static final byte STATE_STAGE_INIT = 16;         // 初始化 选择关卡
    private static final byte STATE_STAGE_SELECT = 17;
    private static final byte STATE_STORY_INIT = 18;         // 初始化 游戏故事
    private static final byte STATE_STORY = 19;
    private static final byte STATE_EXIT = 20;         // 退出游戏

    /**
     * STATE_RESET shares the value 0 with STATE_INIT, so setScene(STATE_RESET) runs initMenu
     * again, which puts the cursor back on the first item and reloads stageCount.
     */
    private static final byte STATE_RESET = 0;         // 重置
    private static final byte STATE_CODE_1 = 1;
    private static final byte STATE_CODE_2 = 2;
    private static final byte STATE_CODE_3 = 3;
    private static final byte STATE_CODE_4 = 4;
    private static final byte STATE_CODE_5 = 5;
    private static final byte STATE_CODE_6 = 6;

    /**
     * Shared by the title menu and the main menu; it ranges over 0 to 5 and matches the cases of
     * drawMenuItem and activateMenuItem, where 3 is help, 4 is settings and 5 is scores.
     */
    private static int menuIndex = 0;                   // 菜单索引
    /**
     * Reused by three screens: the help page number, the story scroll counter starting at -40, and
     * the chosen stage in stage select, from 1 to stageCount. Each of those init handlers sets its
     * own start value.
     */
    private static int pageIndex = 0;                   // 游戏帮助的页数
    private static int unusedCounter2 = 0;
    /**
     * Loaded from soundPlayer.getMaxWave() in initMenu; the main menu skips the stage select entry
     * when this is 1 or less, and stage select caps the chosen stage at it.
     */
    private static int stageCount = 0;                  // 可选关卡数
    private static boolean introShown = false;
    /**
     * Working copy of the effects setting while the sound screen is open; it is written back to
     * the sound player only on confirm.
     */
    private static boolean soundEnabled = false;        // 背景音效 控制标志
    private static boolean flagShown = false;
    /**
     * Filled by initStoryScreen and set back to null when the story finishes, is skipped or is
     * left.
     */
    private static String[] storyLines = null;          // 游戏背景故事

    /**
     * Reads the current scene on every call and runs its handler; scene values not listed here do
     * nothing.
     */
    public static void dispatchState() {
        switch (GameMidlet.sceneIndex) {
            case STATE_LOADING:
                showLoading();
                return;
            case STATE_TITLE:
                showTitleMenu();
                return;
            case STATE_INIT:
                initMenu();
                return;
            case STATE_MENU:
                showMainMenu();
                return;
            case STATE_SOUND_INIT:
                initSoundMenu();
                return;
            case STATE_SOUND:
                showSoundMenu();
                return;
            case STATE_SCORES_INIT:
                initScoreBoard();
                return;
            case STATE_SCORES:
                showScoreBoard();
                return;
            case STATE_HELP_INIT:
                initHelpScreen();
                return;
            case STATE_HELP:
                showHelpPage();
                return;
            case STATE_STAGE_INIT:
                initStageSelect();
                return;
            case STATE_STAGE_SELECT:
                showStageSelect();
                return;
            case STATE_STORY_INIT:
                initStoryScreen();
                return;
            case STATE_STORY:
                showStoryScroll();
                return;
            case STATE_EXIT:
                exitGame();
                return;
            default:
                return;
        }
    }

    /**
     * Queues animations 145 and 146 so showTitleMenu plays them one after the other, then moves to
     * the title scene; the queue is reset first so only these two are pending.
     */
    private static void showLoading() {
        GameMidlet.setLabels("a", "b");
        GameMidlet.resetQueue();
        GameMidlet.enqueueKey(145);
        GameMidlet.enqueueKey(146);
        GameMidlet.setScene(STATE_TITLE);
    }

    /**
     * Each frame fills a 176 by 218 rectangle and draws the title animation. While the animation
     * slot for uniqueId is busy and selectedIndex is positive, that animation keeps playing;
     * otherwise the next queued id is taken, and once the queue yields 0 or less animation 146 is
     * shown with the menu item and the arrow keys move the cursor. The soft keys are checked on
     * every frame, even while an intro animation is still playing.
     */
    private static void showTitleMenu() {
        GameMidlet.clearDrawQueue();
        GameMidlet.setFillRect(GameMidlet.drawCount++, 0, 0, 0, 176, 218);
        if (!GameMidlet.isSlotFree(GameMidlet.uniqueId) && GameMidlet.selectedIndex > 0) {
            GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 0, GameMidlet.selectedIndex, true, false);
        } else {
            GameMidlet.selectedIndex = GameMidlet.dequeue();
            if (GameMidlet.selectedIndex > 0) {
                GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 0, GameMidlet.selectedIndex, true, false);
            } else {
                GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 0, 146, true, false);
                GameMidlet.drawCount = drawMenuItem(GameMidlet.drawCount, menuIndex);
                // Up skips item 1 when GameMidlet.running is false and wraps from 0 to 5; for
                // example from 2 with running false it goes to 1 and then on to 0.
                if (GameMidlet.keyTapped[3]) {                      // 上方向按扭
                    menuIndex--;
                    if (menuIndex == 1 && !GameMidlet.running) {
                        menuIndex = 0;
                    }
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                }
                // Down mirrors this: from 0 with running false it goes to 1 and then on to 2, and
                // from 5 it wraps to 0.
                if (GameMidlet.keyTapped[4]) {                  // 下方向按扭
                    menuIndex++;
                    if (menuIndex == 1 && !GameMidlet.running) {
                        menuIndex = 2;
                    }
                    if (menuIndex >= 6) {
                        menuIndex = 0;
                    }
                }
            }
        }
        if (GameMidlet.leftKeyPending) {
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            activateMenuItem(menuIndex);
        } else if (GameMidlet.rightKeyPending) {
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            GameMidlet.setScene(STATE_EXIT);
        }
    }

    /**
     * Draws only the currently selected item as one text line at y 190 and returns the next free
     * slot; for an index outside 0 to 5 nothing is drawn and slot comes back unchanged.
     */
    private static int drawMenuItem(int slot, int menuIndex) {
        if (menuIndex == 0) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<新游戏>");
        } else if (menuIndex == 1) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<继续游戏>");
        } else if (menuIndex == 2) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<选择关卡>");
        } else if (menuIndex == 4) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<游戏设置>");
        } else if (menuIndex == 5) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<积分榜>");
        } else if (menuIndex == 3) {
            GameMidlet.setSmallOutlinedText(slot++, 190, 16777215, 0, "<游戏帮助>");
        }
        return slot;
    }

    /**
     * Maps a menu index to the scene to run next; any index outside 0 to 5 exits the game.
     */
    private static void activateMenuItem(int itemIndex) {
        switch (itemIndex) {
            case 0:// 新游戏
                // rowCount is cleared before the story plays; stage select instead fills it from
                // the chosen stage.
                GameMidlet.rowCount = 0;
                GameMidlet.setScene(GameTitle.STATE_STORY_INIT);
                break;
            case 1:// 继续游戏
                // Stage select stores (stage - 1) * 10 + 11 in rowCount, so stage 3 gives 31 and
                // 31 / 10 is 3; only that tens value resumes on screen 2 with GameScene, all
                // others go to screen 1 with StageScreen.
                if (GameMidlet.rowCount / 10 == 3) {
                    GameMidlet.setScreen(2);
                    GameMidlet.setScene(GameScene.STATE_MENU);
                } else {
                    GameMidlet.setScreen(1);
                    GameMidlet.setScene(StageScreen.STATE_MENU);
                }
                break;
            case 2:// 选择关卡
                GameMidlet.setScene(GameTitle.STATE_STAGE_INIT);
                break;
            case 3:// 游戏帮助
                GameMidlet.setScene(GameTitle.STATE_HELP_INIT);
                break;
            case 4:// 游戏设置
                GameMidlet.setScene(GameTitle.STATE_SOUND_INIT);
                break;
            case 5:// 积分榜
                GameMidlet.setScene(GameTitle.STATE_SCORES_INIT);
                break;
            default:
                GameMidlet.setScene(GameTitle.STATE_EXIT);
                break;
        }
    }

    /**
     * Runs on every return to scene 0: asks the sound player to reset, puts the cursor on the
     * first item and reloads stageCount before the menu is drawn.
     */
    private static void initMenu() {
        GameMidlet.soundPlayer.requestReset();

        GameMidlet.startCountdown(3);
        GameMidlet.setScene(STATE_MENU);
        GameMidlet.setLabels("确定", "退出");
        GameMidlet.clearDrawQueue();
        stageCount = GameMidlet.soundPlayer.getMaxWave();
        menuIndex = 0;
    }

    /**
     * Redraws the main menu each frame with the selected item and both soft-key labels, moves the
     * cursor, and acts on confirm or back. Confirm is the left soft key or keyTapped[5]; back is
     * the right soft key or keyTapped[12].
     */
    private static void showMainMenu() {
        GameMidlet.clearDrawQueue();
        {
            GameMidlet.setAnimation(GameMidlet.drawCount++, GameMidlet.uniqueId, 0, 0, 146, true, false);
            GameMidlet.drawCount = drawMenuItem(GameMidlet.drawCount, menuIndex);
            // Each label is drawn twice, first in black one pixel left and one down, then in
            // white, which gives shadowed text; every screen here uses the same pattern.
            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }

            // Up skips index 4, then index 2 when stageCount is 1 or less, then index 1 when not
            // running, and wraps below 0 to 5. From 3 with stageCount 1 and running false: 2
            // becomes 1, which becomes 0.
            if (GameMidlet.keyTapped[3]) {                      // 上方向按扭
                menuIndex--;
                if (menuIndex == 4) {
                    menuIndex = 3;
                }
                if (menuIndex == 2 && stageCount <= 1) {
                    menuIndex = 1;
                }
                if (menuIndex == 1 && !GameMidlet.running) {
                    menuIndex = 0;
                }
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
            }
            // Down applies the same skips in ascending order, and index 4 is passed over in both
            // directions, so the settings entry is not reachable with the arrow keys here. From 0
            // with running false and stageCount 1: 1 becomes 2, which becomes 3.
            if (GameMidlet.keyTapped[4]) {                  // 下方向按扭
                menuIndex++;
                if (menuIndex == 1 && !GameMidlet.running) {
                    menuIndex = 2;
                }
                if (menuIndex == 2 && stageCount <= 1) {
                    menuIndex = 3;
                }
                if (menuIndex == 4) {
                    menuIndex = 5;
                }
                if (menuIndex >= 6) {
                    menuIndex = 0;
                }
            }

            if (leftKeyPending || keyTapped[5]) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
                activateMenuItem(menuIndex);
            }
            else if (rightKeyPending || keyTapped[12]) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
                // The current score is recorded as a high score before exiting. It is then
                // zeroed so the same value is not added twice.
                GameMidlet.soundPlayer.addHighScore(GameMidlet.score);
                GameMidlet.score = 0;
                GameMidlet.setScene(STATE_EXIT);
            }
        }
        GameMidlet.advanceCountdown(3);
    }

    /**
     * Copies the stored effects flag into soundEnabled so toggling on the next screen leaves the
     * player unchanged until confirmed.
     */
    private static void initSoundMenu() {
        GameMidlet.startCountdown(3);
        GameMidlet.setLabels("确定", null);
        GameMidlet.setScene(STATE_SOUND);
        soundEnabled = GameMidlet.soundPlayer.getEffectsEnabled();
    }

    private static void showSoundMenu() {
        GameMidlet.clearDrawQueue();
        {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3716, true, false);

            int defaultColor = 16777215;
            int highlightColor = 16776960;      // 前景色

            // Both states use the highlight color; only the label text changes.
            if (soundEnabled) {
                GameMidlet.setOutlinedText(GameMidlet.drawCount++, 50, 99, highlightColor, 0, "音效【开】");
            } else {
                GameMidlet.setOutlinedText(GameMidlet.drawCount++, 50, 99, highlightColor, 0, "音效【关】");
            }

            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }

            // Confirm writes the working flag to the sound player and returns to the main menu. It
            // is checked before the toggle below, so a frame that both confirms and toggles saves
            // the value drawn in this frame.
            if (leftKeyPending || keyTapped[5]) {
                GameMidlet.soundPlayer.setEffectsEnabled(soundEnabled);
                GameMidlet.setScene(STATE_RESET);
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            }
            // Up or down flips the flag once per frame, even if both are tapped together.
            if (keyTapped[3] || keyTapped[4]) {
                soundEnabled = !soundEnabled;
            }
            // keyTapped[12] leaves without saving, so the stored setting stays as it was.
            if (keyTapped[12]) {
                GameMidlet.setScene(STATE_RESET);
            }
        }
        GameMidlet.advanceCountdown(3);
    }

    private static void initScoreBoard() {
        GameMidlet.startCountdown(3);
        GameMidlet.setLabels(null, "返回");
        GameMidlet.setScene(STATE_SCORES);
    }

    private static void showScoreBoard() {
        GameMidlet.clearDrawQueue();
        {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3744, true, false);

            // Rows are 20 pixels apart from y 55: the rank i + 1, then the score, then a shadowed
            // unit text; with five scores the last row sits at y 135.
            int[] scores = GameMidlet.soundPlayer.getHighScores();
            for (int i = 0; i < scores.length; i++) {
                GameMidlet.setNumber(GameMidlet.drawCount++, -21, 55 + 20 * i, i + 1);
                GameMidlet.setNumber(GameMidlet.drawCount++, 65, 55 + 20 * i, scores[i]);
                GameMidlet.setText(GameMidlet.drawCount++, 137, 56 + 20 * i, 0, "分");
                GameMidlet.setText(GameMidlet.drawCount++, 138, 57 + 20 * i, 16777215, "分");
            }

            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }

            // Only back is handled; this screen has no confirm action.
            if (rightKeyPending || keyTapped[12]) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
                GameMidlet.setScene(STATE_RESET);
            }
        }
        GameMidlet.advanceCountdown(3);
    }

    /**
     * Help text is built only when labels is null, and showHelpPage clears it on exit, so the
     * array lives only while help is open; any text already in labels is shown as it is. Paging
     * starts on page 0.
     */
    private static void initHelpScreen() {
        GameMidlet.startCountdown(3);
        GameMidlet.setScene(GameTitle.STATE_HELP);
        GameMidlet.setLabels(null, "返回");
        if (GameMidlet.labels == null) {
            GameMidlet.labels = new String[]{"游戏介绍:", "       公元3874年，", "火星上发生暴动，", "并很快将战火蔓延", "到了地球。拯救地", "球的希望都寄托在",
                    "机器人特工“阿瑞", "斯”身上……", "", "游戏玩法:", "     控制主角阿瑞", "斯，攻击不断出现", "的敌人，同时尽量", "躲避敌人的攻击，", "当敌人死亡后会掉", "落前肢或肩载武器",
                    "，这些都可以加以", "利用，但只能同时", "装备一种前肢或肩", "载武器，而且肩载", "武器的弹药消尽之", "后就失去作用。勇", "往直前，打败入侵",
                    "者就看您了！", "", "游戏控制：", "上方向键：向上走", "下方向键：向下走", "左方向键：向左走", "右方向键：向右走", "确认键：攻击",
                    "“*”号键：", "      辅助攻击", "“#”号键：", "      必杀技能", "“1”号键：", "      切换武器", "",
                    "必杀技说明:", "      当主角生命值", "大于20%时，可以", "使用必杀技攻击。", "使用必杀技减少主", "角生命。第三关飞", "行状态时，无必杀",
                    "技和肩载武器，*", "键发射导弹。", "", "发行商名称：", "示例互动娱乐", "股份集团", "中国地区独家发行", "www.publisher.example ", "客服电话及邮箱：", "000-00000000   ",
                    "service@publisher", ".example", "开发商网址：", "www.developer.example"};
        }
        pageIndex = 0;
    }

    private static void showHelpPage() {
        int lineCount = 5;                      	// 每页的行数
        // Ceiling division: 12 lines would give (11 + 5) / 5 = 3 pages, the last holding two
        // lines.
        int pageCount = (labels.length - 1 + lineCount) / lineCount;     // 计算该游戏帮助共有几页
        int lineHeight = 20;                     // 每行的高度
        int xPos = 36;                          // 文字的 x 坐标
        int yPos = 55;                          // 文字的 y 坐标

        GameMidlet.clearDrawQueue();
        {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3744, true, false);
            yPos = yPos - pageIndex * (lineCount * lineHeight);
            for (int lineIndex = (pageIndex + 0) * lineCount; lineIndex < (pageIndex + 1) * lineCount; ++lineIndex) {
                // The bound check keeps the last page from reading past the array when it holds
                // fewer than five lines; null entries are skipped.
                if (lineIndex < labels.length && labels[lineIndex] != null) {
                    GameMidlet.setOutlinedText(GameMidlet.drawCount++, xPos, yPos + lineHeight * lineIndex, 16777215, 0, labels[lineIndex]);
                }
            }
            // 画上、下箭头
            int yArrow = 193;

            // 上箭头
            if (pageIndex == 0) {
                // The up arrow takes one color on the first page and another elsewhere, and the
                // down arrow switches the same way on the last page, so the colors show which way
                // paging is possible.
                GameMidlet.setTriangle(GameMidlet.drawCount++, 70, yArrow + 8, 82, yArrow + 8, 76, yArrow, -5855578);
            } else {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 70, yArrow + 8, 82, yArrow + 8, 76, yArrow, -22929);
            }

            // 下箭头
            if (pageIndex < pageCount - 1) {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 94, yArrow, 106, yArrow, 100, yArrow + 8, -22929);
            } else {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 94, yArrow, 106, yArrow, 100, yArrow + 8, -5855578);
            }

            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }

            // keyTapped[1] pages back and keyTapped[2] pages forward, each clamped to 0 through
            // pageCount - 1.
            if (keyTapped[1]) {
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
            if (keyTapped[2]) {
                pageIndex++;
                if (pageIndex > pageCount - 1) {
                    pageIndex = pageCount - 1;
                }
            }
            if (rightKeyPending || keyTapped[12]) {
                GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);

                // Clearing labels makes the next initHelpScreen build the text again.
                GameMidlet.labels = null;
                // helpFromPause chooses where to return. When it is clear, the help screen goes
                // back to the title menu (scene 0). When it is set, it goes to screen 1 and scene
                // 11. The flag is cleared afterwards, so the next visit returns to the menu unless
                // it is set again.
                if (!GameMidlet.helpFromPause) {
                    GameMidlet.setScene(STATE_RESET);
                } else {
                    GameMidlet.setScreen(1);
                    GameMidlet.setScene(StageScreen.STATE_PAUSE_MENU_INIT);
                }

                GameMidlet.helpFromPause = false;
            }
        }
        GameMidlet.advanceCountdown(3);
    }

    /**
     * pageIndex starts at -40, which puts the first line at y 120, near the bottom of the clipped
     * band from y 50 to 150, with the remaining lines below it.
     */
    private static void initStoryScreen() {
        GameMidlet.startCountdown(3);
        GameMidlet.setScene(GameTitle.STATE_STORY);
        GameMidlet.setLabels("跳过", null);
        pageIndex = -40;

        storyLines = new String[]{"公元3874年，", "火星上的机器人智",
                "能得到了长足的发", "展，因此他们不满",
                "被统治的而突然暴", "动，在很短的时间",
                "内他们占领了火星", "的空间基地并把战",
                "火蔓延到了地球。", "毫无防备的地球军",
                "在机器人猛烈的攻", "势下迅速瓦解。现",
                "在，要拯救地球，", "重建银河系秩序的",
                "希望都寄托于机器", "特工“阿瑞斯”身",
                "上。",

        };
    }

    /**
     * Scrolls the story upward jump pixels per frame through a clip band, then hands over to
     * screen 1 once the text has passed or the player skips.
     */
    private static void showStoryScroll() {
        int lineCount = 5;                                              // 每页的行数
        int pageCount = (storyLines.length - 1 + lineCount) / lineCount;// 计算该游戏帮助共有几页
        int lineHeight = 20;                                            // 每行的高度
        int xPos = 36;                              // 文字的 x 坐标
        int yPos = 50;                              // 文字的 y 坐标
        int jump = 3;

        GameMidlet.clearDrawQueue();
        {
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3716, true, false);
            // Text is clipped to y 50 to 150 across the screen width; the clip is widened again
            // after the text so the soft-key labels below are not cut.
            GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, 50, GameMidlet.screenWidth, 100);
            // 文字随计数向上滚动
            yPos = -pageIndex * jump;
            // With yPos = -pageIndex * jump, the first line sits at y 120 when pageIndex is -40,
            // and each frame moves every line up 3 pixels.
            for (int i = 0; i < storyLines.length; ++i) {
                // The first line is indented 32 pixels further right than the rest.
                if (i == 0) {
                    GameMidlet.setOutlinedText(GameMidlet.drawCount++, xPos + 32, yPos + lineHeight * i, 16777215, 0, storyLines[i]);
                    continue;
                }
                GameMidlet.setOutlinedText(GameMidlet.drawCount++, xPos, yPos + lineHeight * i, 16777215, 0, storyLines[i]);
            }

            GameMidlet.setClipRegion(GameMidlet.drawCount++, 0, 0, 300, 300);

            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }
        }
        GameMidlet.advanceCountdown(3);
        pageIndex++;
        // The scroll ends once pageIndex passes (lines * 20) / jump - 20; for the 17 lines here
        // that is 340 / 3 - 20 = 93, so at 94 yPos is -282 and the last line sits at y 38, above
        // the band.
        if (pageIndex > (storyLines.length * 20) / jump - 20) {
            storyLines = null;
            pageIndex = 0;
            GameMidlet.setScreen(1);
        }
        // Skip nulls the lines and starts screen 1 at once, as the end of the scroll does.
        if (leftKeyPending || keyTapped[5]) {
            storyLines = null;
            GameMidlet.soundPlayer.offerPrioritySound(SoundPlayer.OTHER_MENU_SOUND);
            pageIndex = 0;
            GameMidlet.setScreen(1);
        }
        // keyTapped[12] returns to the main menu instead; it is checked last, so it still sets the
        // scene when the scroll ended or was skipped in the same frame.
        if (keyTapped[12]) {
            storyLines = null;
            GameMidlet.setScene(STATE_RESET);
        }
    }

    private static void initStageSelect() {
        GameMidlet.startCountdown(3);
        GameMidlet.setLabels("确定", "返回");
        // The chosen stage starts at 1.
        pageIndex = 1;
        GameMidlet.setScene(STATE_STAGE_SELECT);
    }

    private static void showStageSelect() {
        GameMidlet.clearDrawQueue();
        {
            // 背景图片
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 0, 4715, true, false);
            GameMidlet.setStaticFrame(GameMidlet.drawCount++, 0, 16, 3716, true, false);
            GameMidlet.setOutlinedText(GameMidlet.drawCount++, 66, 70, 0, 16777215, "关卡选择");
            int yPos = 130;

            // The left arrow color shows whether a lower stage exists, and the right one whether a
            // higher stage up to stageCount exists.
            if (pageIndex > 1) {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 50, yPos, 60, yPos + 8, 60, yPos - 8, -16711936);
            } else {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 50, yPos, 60, yPos + 8, 60, yPos - 8, -16738765);
            }
            if (pageIndex < stageCount) {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 126, yPos, 116, yPos + 8, 116, yPos - 8, -16711936);
            } else {
                GameMidlet.setTriangle(GameMidlet.drawCount++, 126, yPos, 116, yPos + 8, 116, yPos - 8, -16738765);
            }
            GameMidlet.setNumber(GameMidlet.drawCount++, 28, yPos - 8, pageIndex);

            if (leftLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 7, 191, 0, leftLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 8, 190, 16777215, leftLabel);
            }
            if (rightLabel != null) {
                GameMidlet.setText(GameMidlet.drawCount++, 140, 191, 0, rightLabel);
                GameMidlet.setText(GameMidlet.drawCount++, 141, 190, 16777215, rightLabel);
            }

            // keyTapped[3] lowers the stage and keyTapped[4] raises it, clamped to 1 through
            // stageCount; with stageCount 4, raising at 4 stays at 4.
            if (keyTapped[3]) {
                pageIndex--;
                pageIndex = pageIndex <= 1 ? 1 : pageIndex;
            }
            if (keyTapped[4]) {
                pageIndex++;
                pageIndex = pageIndex < stageCount ? pageIndex : stageCount;
            }
            if (leftKeyPending || keyTapped[5]) {
                // Stage n is stored as (n - 1) * 10 + 11, so stage 1 gives 11 and stage 2 gives
                // 21; activateMenuItem reads the tens value back for continue.
                GameMidlet.rowCount = (pageIndex - 1) * 10 + 11;
                GameMidlet.setScreen(1);
            }
            if (rightKeyPending || keyTapped[12]) {
                GameMidlet.setScene(STATE_RESET);
            }
        }
        GameMidlet.advanceCountdown(3);
    }

    /**
     * Sets the exiting flag; the scene stays STATE_EXIT, so this repeats on each later frame.
     */
    private static void exitGame() {
        GameMidlet.startCountdown(3);
        GameMidlet.exiting = true;
    }
}
