/*
 * Drives one emulator session through a new game and the first battle, with the tests run in name
 * order so each starts where the last one left the game. Test a reaches the battle and stores the
 * player, which b, c and d then read. Test b strikes the lane's enemies and clears them, c cycles
 * the attack modes, and d walks the player over the stage's tiles and checks the HUD. Run alone, a
 * later test would find the player unset and the game still at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4: a new game's story and the battle on wave 1, stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  /**
   * Started once in start() and shared by every test, so the tests share one game.
   */
  private static Phone p;
  /**
   * Set by the first test; the later tests read the player's fields through it.
   */
  private static Object player;

  @BeforeClass
  public static void start() throws Exception {
    p = Phone.start();
    p.mainMenu();
  }

  /**
   * Read again on each call, so a waitFor condition sees the tiles as they change.
   */
  private static int[][] layout() throws Exception {
    return (int[][]) p.get("GameMidlet", "mapLayout");
  }

  @Test
  public void aNewGameTellsTheStoryThenBootsWaveOne() throws Exception {
    // The first pass shows that BACK leaves the story for the menu; the second pass goes on with
    // SOFT_LEFT.
    p.press(Phone.FIRE);
    p.waitScene(0, 19);
    p.waitFor("the story to scroll", () -> p.texts().contains("公元3874年，"));
    p.press(Phone.BACK);
    p.waitScene(0, 5);
    p.press(Phone.FIRE);
    p.waitScene(0, 19);
    p.press(Phone.SOFT_LEFT);
    // The wave's story appears only after selectedIndex reaches 118, so the two waits are kept in
    // this order.
    p.waitFor("the wave animation", () -> p.num("GameMidlet", "selectedIndex") == 118);
    p.waitFor("the wave's story", () -> p.scene() == 73 && p.texts().startsWith("敌人控制了整  \n"));
    // Wave 1 loads 11 rows; the wave 5 and final text checks elsewhere expect 51 and 61.
    assertEquals(11, p.num("GameMidlet", "rowCount"));
    p.press(Phone.FIRE);
    p.battle();
    player = p.player();
    assertEquals(150, Phone.numOf(player, "posY"));
    assertEquals(2, p.num("GameMidlet", "lives"));
    assertEquals(0, p.num("GameMidlet", "score"));
  }

  @Test
  public void bPlayerMovesAndStrikesTheLanesEnemies() throws Exception {
    // lane 0 (x 0-240) spawned its codes 3 and 2 as animation types 49 and 51, and cleared them
    Set<Integer> types = new HashSet<>();
    // Only non-idle entries are counted, so enemies that are not in play do not add their types.
    Object[] enemies = (Object[]) p.get("StageScreen", "enemies");
    for (Object enemy : enemies) {
      if (!(Boolean) Phone.of(enemy, "idle")) {
        types.add(Phone.numOf(enemy, "animType"));
      }
    }
    assertEquals(new HashSet<>(java.util.Arrays.asList(49, 51)), types);
    // The check sums the two spawn cells, so a single zero sum covers both.
    int[][] spawns = (int[][]) p.get("GameMidlet", "mapLayer");
    assertEquals(0, spawns[7][8] + spawns[6][10]);

    Object enemy = enemies[0];
    p.waitFor("the enemy to walk in", () -> (Boolean) Phone.of(enemy, "arrived"));
    int score = p.num("GameMidlet", "score");
    int hp = Phone.numOf(enemy, "hp");
    // strike() lines the player up and presses FIRE until the target's health drops, so one hit
    // should cost exactly 5.
    p.strike(enemy);
    assertEquals(hp - 5, Phone.numOf(enemy, "hp"));
    // At least rather than exactly 5, since the score may also rise for other reasons in the
    // meantime.
    assertTrue(p.num("GameMidlet", "score") >= score + 5);
    // With every enemy at 0 health, nothing can push the player during the moves that follow.
    for (Object e : enemies) {
      Phone.setOf(e, "hp", 0);
    }

    // with the lane cleared, nothing pushes the player about
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy")
        && p.num("StageScreen", "explosionTimer") <= 0);
    int x = Phone.numOf(player, "posX");
    p.step(Phone.LEFT);
    assertTrue(Phone.numOf(player, "posX") < x);
    assertFalse((Boolean) Phone.of(player, "facingRight"));
    int y = Phone.numOf(player, "posY");
    // The step moves away from the nearer edge, for example UP from y 150, so the move cannot be
    // refused at a bound.
    p.step(y > 100 ? Phone.UP : Phone.DOWN);
    assertNotEquals(y, Phone.numOf(player, "posY"));
    // A step right that is blocked also attacks, as step() shows.
    p.step(Phone.RIGHT);
    assertTrue((Boolean) Phone.of(player, "facingRight"));
  }

  @Test
  public void cModesCycleAndTheSpecialAttackNeedsHealth() throws Exception {
    // Each KEY_1 press steps to the next mode; the reach values pair with the mode codes index by
    // index.
    int[] modes = {51, 65, 49};
    int[] reach = {100, 66, 66};
    for (int i = 0; i < 3; i++) {
      p.press(Phone.KEY_1);
      assertEquals(modes[i], p.num("StageScreen", "playerLaneCode"));
      assertEquals(reach[i], Phone.numOf(player, "reachX"));
    }
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy"));
    int hp = Phone.numOf(player, "hp");
    // With enough health, POUND costs 5 health.
    p.press(Phone.POUND);
    assertEquals(hp - 5, Phone.numOf(player, "hp"));
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy"));
    // At 20 health the special attack is refused: health stays 20 and no burst starts.
    Phone.setOf(player, "hp", 20);
    p.press(Phone.POUND);
    assertEquals(20, Phone.numOf(player, "hp"));
    assertEquals(0, p.num("StageScreen", "burstRemaining"));
  }

  @Test
  public void dPickupsBlocksItemWeaponAndHud() throws Exception {
    // HP pickup (row 8, column 2), paid once while the tile clears
    int hp = Phone.numOf(player, "hp");
    // walkTo() aligns y to within 3 and then x to within 5, to stand on the tile at row 8, column
    // 2.
    p.walkTo(50, 165);
    p.waitFor("the HP tile to clear", () -> layout()[8][2] == 0);
    // Exactly 45 is added, so the pickup pays only once even though the tile takes frames to
    // clear.
    assertEquals(hp + 45, Phone.numOf(player, "hp"));

    // weapon tile (row 7, column 4): an attack on it takes the weapon, '*' spends its ammo
    p.walkTo(90, 150);
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy"));
    // The attack is what takes the weapon; walking onto the tile does not.
    p.press(Phone.FIRE);
    p.waitFor("the weapon", () -> p.num("StageScreen", "weaponAmmo") == 5);
    assertEquals(35, p.num("StageScreen", "playerWeaponCode"));
    p.waitFor("the weapon tile to clear", () -> layout()[7][4] == 0);
    // Two frames let the HUD redraw before its draw commands are read; the ammo number is drawn at
    // 16, 72, 18.
    p.frames(2);
    p.drawn(6, 30, 18); // waits for the weapon's icon
    assertEquals(5, ((int[]) p.get("GameMidlet", "values"))[p.drawn(16, 72, 18)]);
    // The wait lets the player settle before STAR is pressed; STAR spends one shot, 5 to 4, and
    // sets the player's lastStep to 37.
    p.frames(22);
    p.press(Phone.STAR);
    assertEquals(4, p.num("StageScreen", "weaponAmmo"));
    assertEquals(37, Phone.numOf(player, "lastStep"));

    // score pickup (row 6, column 6)
    int score = p.num("GameMidlet", "score");
    // The tile at row 6, column 6 pays exactly 12 points.
    p.walkTo(128, 138);
    p.waitFor("the score tile to clear", () -> layout()[6][6] == 0);
    assertEquals(score + 12, p.num("GameMidlet", "score"));

    // a crate (row 7, column 9) blocks the way; an attack breaks it and it leaves a pickup
    p.walkTo(165, 150);
    // Occupancy 2 marks the crate as blocking, so holding RIGHT for three frames leaves the player
    // short of x 180.
    assertEquals(2, ((int[][]) p.get("GameMidlet", "occupancy"))[7][9]);
    int x = Phone.numOf(player, "posX");
    p.down(Phone.RIGHT);
    p.frames(3);
    p.up(Phone.RIGHT);
    assertTrue(Phone.numOf(player, "posX") < 180);
    p.waitFor("the player to be free", () -> !(Boolean) Phone.of(player, "busy"));
    p.press(Phone.FIRE);
    p.waitFor("the crate to break", () -> ((int[][]) p.get("GameMidlet", "occupancy"))[7][9] == 0);
    // The pickup the crate leaves is any code from 14 to 19.
    p.waitFor("the crate's pickup", () -> layout()[7][9] >= 14 && layout()[7][9] <= 19);

    // the HUD: mode, lives, score and HP bar
    p.frames(2);
    int[] values = (int[]) p.get("GameMidlet", "values");
    short[] groups = (short[]) p.get("GameMidlet", "groupIds");
    short[] widths = (short[]) p.get("GameMidlet", "widths");
    // HUD commands are found by kind and position, and their values are read from the parallel
    // arrays.
    assertEquals(62, groups[p.drawn(1, 0, 0)]);
    assertEquals(p.num("GameMidlet", "lives"), values[p.drawn(16, 103, 2)]);
    assertEquals(p.num("GameMidlet", "score"), values[p.drawn(2, 104, 2)]);
    // The bar is 60 pixels at 100 health, so 45 health draws 27.
    assertEquals(Phone.numOf(player, "hp") * 60 / 100, widths[p.drawn(7, 30, 4)]);
  }
}
