/*
 * Tests Creature without the emulator, on the game's own static arrays. Before any test runs,
 * these arrays are filled in by invoking GameMidlet's private allocateArrays. Every creature comes
 * from at(), which gives it 30 health and a lane of 0 to 240. The occupancy map is shared, so a
 * test that places a block clears it again afterward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Creature's moves, hits and walk-in, on a map of the game's own arrays. */
public class CreatureTest {
  @BeforeClass
  public static void arrays() throws Exception {
    // The method is private and static, so it is made accessible and invoked with no instance.
    Method allocate = GameMidlet.class.getDeclaredMethod("allocateArrays");
    allocate.setAccessible(true);
    allocate.invoke(null);
  }

  private static Creature at(int x, int y) {
    // The 30 given here is also the cap: changeHp(100) later brings the health back only to 30.
    Creature creature = new Creature(x, y, 30);
    creature.setBounds(0, 240);
    creature.respawn();
    return creature;
  }

  @Test
  public void movesStopAtBlocksAndLaneBoundsButStillTurn() {
    // A blocking cell at row 7, column 6 lets the creature move from 100 to 105 and then refuses
    // the next 5.
    GameMidlet.getOccupancy()[7][6] = 2;
    Creature c = at(100, 150);
    c.moveX(5);
    assertEquals(105, c.getPosX());
    assertFalse(c.canMoveX(5));
    c.moveX(5);
    assertEquals(105, c.getPosX());
    // Facing changes even when the move is refused, and a move of 0 counts as facing right.
    c.moveX(-5);
    assertFalse(c.isFacingRight());
    c.moveX(0);
    assertTrue(c.isFacingRight());
    // From 236, a step of 4 would reach the lane bound 240 and is refused; at y 205 a step down of
    // 4 is refused, while a step up to 201 is taken.
    Creature edge = at(236, 150);
    edge.moveX(4);
    assertEquals(236, edge.getPosX());
    edge.setPosY(205);
    edge.moveY(4);
    assertEquals(205, edge.getPosY());
    edge.moveY(-4);
    assertEquals(201, edge.getPosY());
    // Cleared so that later tests do not meet the block.
    GameMidlet.getOccupancy()[7][6] = 0;
  }

  @Test
  public void strikesHitInFrontWithinReachAndPushOnTheStrikeFrame() {
    Creature a = at(100, 150);
    Creature b = at(150, 152);
    b.setAnimType(49);
    // The reach is 66 in x and 10 in y; b stands 50 to the right and 2 lower.
    a.setReachXY(66, 10);
    assertTrue(a.tryBump(b));
    assertEquals(150, b.getPosX());
    // Only in state 8 does a bump push b, here by 10, from 150 to 160.
    a.setState(8);
    assertTrue(a.tryBump(b));
    assertEquals(160, b.getPosX());
    a.applyFacing(false);
    assertFalse(a.tryBump(b));
    // After a's facing is set to left, the bump fails but a hit with code 1 still lands; the hit
    // fails once b is 11 lower, beyond the y reach of 10.
    assertTrue(a.tryHitWithCode(b, 1));
    b.setPosY(161);
    assertFalse(a.tryHitWithCode(b, 1));
    b.setPosY(150);
    // Health stops at 0, and a dead creature can no longer be hit.
    b.changeHp(-100);
    assertTrue(b.isDead());
    assertEquals(0, b.getHp());
    assertFalse(a.tryHitWithCode(b, 1));
    b.changeHp(100);
    assertEquals(30, b.getHp());
  }

  @Test
  public void rawEntriesCountInTheQueueWhichDropsTheEleventh() throws Exception {
    // Eleven raw entries go in and animCount stops at 10, so the eleventh is dropped.
    Creature c = at(100, 150);
    for (int i = 1; i <= 11; i++) {
      c.enqueueRaw(i);
    }
    java.lang.reflect.Field count = Creature.class.getDeclaredField("animCount");
    count.setAccessible(true);
    assertEquals(10, count.getInt(c));
  }

  @Test
  public void aWalkInIsBoundByTheLaneOnlyOnceArrived() {
    Creature c = at(0, 140);
    // The creature starts at x 288 or beyond, outside its lane, yet wakeIfOutOfRange leaves it
    // awake while it walks in.
    c.place(160, 140, true, 88, 0);
    assertTrue(c.getPosX() >= 288);
    c.wakeIfOutOfRange();
    assertFalse(c.getIdle());
    // Each thinkTarget call moves it toward 160; the loop allows up to 30 calls.
    for (int i = 0; i < 30 && c.getPosX() != 160; i++) {
      c.thinkTarget(0, 140);
    }
    assertEquals(160, c.getPosX());
    c.wakeIfOutOfRange();
    assertFalse(c.getIdle());

    // This one arrives at 250, past the lane bound of 240, so once it has arrived the same check
    // makes it idle.
    Creature outside = at(0, 140);
    outside.place(250, 140, true, 88, 0);
    for (int i = 0; i < 30 && outside.getPosX() != 250; i++) {
      outside.thinkTarget(0, 140);
    }
    outside.wakeIfOutOfRange();
    assertTrue(outside.getIdle());
  }
}
