import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6, and the shooter's pause of job 7: wave 3 from its first stage to the boss's defeat. */
public class ShooterTest {
  private Phone p;

  private int[][] units() throws Exception {
    return (int[][]) p.get("GameScene", "UNITS");
  }

  /**
   * Keeps the player flashing as after a respawn, which the game's enemy fire and collisions
   * pass over. Over thousands of frames, hits would reset the weapon level and end the game.
   */
  private void spare() throws Exception {
    units()[0][11] = 20;
  }

  /** Enemies on the screen lose their health; their deaths may drop a bonus. */
  private void shootDown() throws Exception {
    spare();
    int[][] units = units();
    for (int slot = 1; slot < 10; slot++) {
      if (units[slot][4] > 1 && units[slot][0] <= 170 && units[slot][5] > 0) {
        units[slot][5] = 0;
      }
    }
  }

  /** Steps the player toward a point. */
  private void toward(int x, int y) throws Exception {
    spare();
    int[] player = units()[0];
    if (Math.abs(player[1] - y) > 4) {
      p.press(player[1] < y ? Phone.DOWN : Phone.UP);
    } else if (Math.abs(player[0] - x) > 5) {
      p.press(player[0] < x ? Phone.RIGHT : Phone.LEFT);
    } else {
      p.frames(1);
    }
  }

  @Test
  public void waveThreeScrollsFiresBombsPicksUpAndEndsWithTheBoss() throws Exception {
    p = Phone.start();
    p.mainMenu();
    p.selectWave(3);
    p.press(Phone.FIRE);
    p.waitScene(2, 12);
    assertEquals(31, p.num("GameMidlet", "rowCount"));

    // the background scrolls and the player fires by itself
    int scroll = p.num("GameScene", "BG_SCROLL_A");
    p.frames(3);
    assertNotEquals(scroll, p.num("GameScene", "BG_SCROLL_A"));
    p.waitFor("a shot", () -> {
      for (int[] shot : (int[][]) p.get("GameScene", "PLAYER_BULLETS")) {
        if (shot[4] == 0) {
          return true;
        }
      }
      return false;
    });

    // '1' cycles the shot type, shown in the HUD; '*' drops a bomb
    p.press(Phone.KEY_1);
    assertEquals(1, units()[0][12]);
    p.frames(2);
    assertEquals(12, ((short[]) p.get("GameMidlet", "params"))[p.drawn(1, 0, 0)]);
    p.press(Phone.KEY_1);
    p.press(Phone.KEY_1);
    assertEquals(0, units()[0][12]);
    p.press(Phone.STAR);
    assertEquals(2, p.num("GameScene", "BOMB_COUNT"));

    // the map's column 2 sends its enemy kind
    int kind = ((int[][]) p.get("GameMidlet", "mapLayer"))[0][2] - 8;
    p.waitFor("the first wave", () -> {
      for (int[] unit : units()) {
        if (unit[4] == kind && unit[5] > 0) {
          return true;
        }
      }
      return false;
    });

    // the pause menu continues the shooter
    p.press(Phone.SOFT_LEFT);
    p.waitScene(1, 12);
    p.press(Phone.FIRE);
    p.waitScene(2, 12);

    // a bonus dropped by a downed enemy is picked up
    int[][] bonuses = (int[][]) p.get("GameScene", "BONUS_ITEMS");
    int bonus = -1;
    for (int i = 0; i < 3000 && bonus < 0; i++) {
      shootDown();
      p.frames(1);
      for (int b = 0; b < 5; b++) {
        if (bonuses[b][4] > 2) {
          bonus = b;
        }
      }
    }
    int type = bonuses[bonus][4];
    int bombs = p.num("GameScene", "BOMB_COUNT");
    int score = p.num("GameMidlet", "score");
    int level = p.num("GameScene", "WEAPON_LEVEL");
    int mark = Phone.printed.length();
    for (int i = 0; i < 300 && bonuses[bonus][4] == type; i++) {
      toward(bonuses[bonus][0], bonuses[bonus][1]);
    }
    p.waitFor("the pickup sound", () -> Phone.since(mark).contains("Sound: play other_getprop"));
    if (type == 4) {
      assertEquals(Math.min(3, bombs + 1), p.num("GameScene", "BOMB_COUNT"));
    } else if (type == 5) {
      assertTrue(p.num("GameMidlet", "score") >= score + 12);
    } else if (type == 7) {
      assertEquals(level + 1, p.num("GameScene", "WEAPON_LEVEL"));
    }

    // the stages end past the map's last column; stage 33 brings the boss
    for (int stage = 32; stage <= 33; stage++) {
      int next = stage;
      for (int i = 0; i < 5000 && p.num("GameMidlet", "rowCount") < next; i++) {
        shootDown();
        p.frames(1);
      }
      assertEquals(stage, p.num("GameMidlet", "rowCount"));
    }
    p.waitFor("the boss", () -> (Boolean) p.get("GameScene", "BOSS_ACTIVE"));
    int boss = p.num("GameScene", "BOSS_SLOT");
    units()[boss][5] = 1;
    for (int i = 0; i < 600 && p.screen() == 2; i++) {
      toward(40, units()[boss][1]);
    }
    p.waitScene(1, 91);
    assertEquals(41, p.num("GameMidlet", "rowCount"));
  }
}
