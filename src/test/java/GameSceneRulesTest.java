/*
 * Calls GameScene's private static arithmetic by reflection and checks worked values for
 * collision, angles, rounding and paths. call() matches on the method name only and invokes the
 * first declared method with that name, with no instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The shooter's collision, angle and path arithmetic. */
public class GameSceneRulesTest {
  private static Object call(String name, Object... args) throws Exception {
    for (Method method : GameScene.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static boolean overlap(int dx, int dy) throws Exception {
    // A 20 by 35 box at the origin is tested against a 6 by 6 box at dx, dy.
    return (Boolean) call("boxesOverlap", 0, 0, 20, 35, dx, dy, 6, 6);
  }

  @Test
  public void boxesOverlapWithinTheirHalfSumsEdgesIncluded() throws Exception {
    // The limits are 13 in x, from (20+6)/2, and 20 in y, from (35+6)/2, with edges included; so
    // dx 14 and dy -21 miss.
    assertTrue(overlap(13, 20));
    assertTrue(overlap(-13, -20));
    assertFalse(overlap(14, 0));
    assertFalse(overlap(0, -21));
  }

  @Test
  public void anglesFoldIntoTheQuarterTableAndRound() throws Exception {
    // The results are rounded: sin 45 times 12 is 8.49, giving 8, and sin 120 times 100 folds to
    // sin 60 and gives 86.6, rounded to 87.
    assertEquals(90, call("sinScaled", 30, 180));
    assertEquals(8, call("sinScaled", 45, 12));
    assertEquals(87, call("sinScaled", 120, 100));
    assertEquals(-10, call("sinScaled", 270, 10));
    assertEquals(-120, call("cosScaled", 180, 120));
    // Halves round away from zero, so 1500 gives 2000 and -1500 gives -2000, while 1499 gives
    // 1000.
    assertEquals(2000, call("roundToMultiple", 1000, 1500));
    assertEquals(1000, call("roundToMultiple", 1000, 1499));
    assertEquals(-2000, call("roundToMultiple", 1000, -1500));
    assertEquals(0, call("roundToMultiple", 1000, 0));
  }

  @Test
  public void pathsCurveBothWaysAndAimAlongTheLongerAxis() throws Exception {
    // The offset is +20 at 45 and 225, -20 at 135, and 0 at 90.
    assertEquals(20, call("parabolaOffset", 45, 90, 20));
    assertEquals(-20, call("parabolaOffset", 135, 90, 20));
    assertEquals(0, call("parabolaOffset", 90, 90, 20));
    assertEquals(20, call("parabolaOffset", 225, 90, 20));
    // From (100, 50) to (20, 90), dx is -80 and dy is 40; the longer x axis gets the full -8 and y
    // gets 40*8/80 = 4. When both points are the same, the result is {8, 8}.
    assertArrayEquals(new int[] {-8, 4}, (int[]) call("aimVector", 100, 50, 20, 90, 8));
    assertArrayEquals(new int[] {2, -8}, (int[]) call("aimVector", 0, 100, 25, 0, 8));
    assertArrayEquals(new int[] {8, 8}, (int[]) call("aimVector", 5, 5, 5, 5, 8));
  }
}
