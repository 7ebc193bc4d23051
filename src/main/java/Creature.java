/*
 * Models one fighter on a tile grid: its position and hit points, the AI that moves it and picks
 * attacks, the hit tests it runs against another Creature, and the sprites it hands to GameMidlet
 * each tick. Actions are queued rather than run at once. AI, hit and death code push packed codes
 * into two ten-entry ring buffers, one for the body animation and one for steps and ring effects,
 * and update and drawSprite pop them one at a time. A nonzero countdown in a popped entry is
 * copied into state, update lowers state by one per call, and tryBump and tryAttack only push and
 * stagger a target while state is 8. busy, set through tryClaim, blocks new AI decisions until
 * update finds the body queue empty; bounds, camera position and the random source are static and
 * so shared by every creature.
 */
import java.util.Random;

class Creature {
    public static final int HALF_SIZE = 8;
    /**
     * Grid cell size in pixels. posY / CELL_SIZE and posX / CELL_SIZE index the occupancy map as
     * map[row][col], so posX 95 lies in column 4.
     */
    private static final int CELL_SIZE = 20;
    /**
     * Equal to CELL_SIZE. GRID_STEP * 5 gives the 100-call cooldown in updateAi, and GRID_STEP * 5
     * - 8 gives the 92-pixel wrap of the ring in spinRing.
     */
    private static final int GRID_STEP = CELL_SIZE;
    /**
     * Pixels per AI step for moveX and moveY. thinkTarget moves speed + 1 and stepToTarget moves 3
     * * speed, so a speed of 3 walks a placed creature in 9 px per call.
     */
    private int speed = 3;
    /**
     * Subtracted from every screen position before a sprite is queued, so frames are anchored 64
     * px left of and above the creature's screen point.
     */
    private static final int OFFSET_X = 64;
    private static final int OFFSET_Y = 64;
    /**
     * Static, so every creature draws from one sequence; the seed comes from the clock, so runs
     * differ.
     */
    private static Random random = new Random(System.currentTimeMillis() + 10L);
    /**
     * Occupancy grid fetched once at construction; any nonzero cell blocks movement, and every
     * column check uses map[0].length as the row width.
     */
    private final int[][] map = GameMidlet.getOccupancy();
    private int posX;
    private int posY;
    /**
     * Set by tryClaim when an action starts and cleared by update once the body queue runs dry, or
     * by reset. While it is set, thinkRandom, thinkTarget and updateAi return without acting.
     */
    private boolean busy = false;
    /**
     * Body animation code last taken from the queue; it is kept across updates so the same code is
     * redrawn while the slot is still playing it.
     */
    private int nextAnim;
    /**
     * Step code shown on the alt slot. enqueueStep also writes it at enqueue time, and
     * resetStepQueue puts it back to 0.
     */
    private int lastStep = -1;
    /**
     * Counts down once per update. While positive after a move, the body shows baseSprite instead
     * of the static defaultSprite frame.
     */
    private int pauseTicks;
    /**
     * Set by every AI move through startRetreat; update consumes it when the body queue is empty
     * to start the three-update baseSprite pause.
     */
    private boolean retreating = false;
    private boolean facingRight = true;
    private boolean flashing = false;
    /**
     * Set to 5 by changeHp on damage; update lowers it and derives flashing from its parity, which
     * gives a blink.
     */
    private int flashTicks = 0;
    /**
     * Horizontal shake in pixels. update halves it and then flips its sign, and half of it is
     * added to the drawn x. While it is nonzero, thinkRandom and thinkTarget wait.
     */
    private int bounce;
    /**
     * Moved one step toward zero by each update. launchRight and launchLeft set it to 20, and the
     * think methods and updateAi's callers see it as a stagger window: thinkRandom and thinkTarget
     * skip every call until it reaches 0.
     */
    private int bobPhase;
    /**
     * Three slot ids reserved per creature: body animation, step and effect animation, and
     * overlay. reset frees all three.
     */
    private final int spriteBody = GameMidlet.nextUniqueId();
    private final int spriteAlt = GameMidlet.nextUniqueId();
    private final int spriteAux = GameMidlet.nextUniqueId();
    /**
     * Drawn during the short pause after movement, and whenever the body slot holds no queued
     * code.
     */
    private int baseSprite;
    /**
     * Static frame shown when the body queue is empty and no pause is running.
     */
    private int defaultSprite;
    /**
     * Attack box. The target's x must lie strictly within reachX in front of posX (or on either
     * side for tryHitWithCode), and the vertical gap must be under reachY.
     */
    private int reachX = 65;
    private int reachY = 10;
    /**
     * Countdown copied from the high or low half of a dequeued entry. update lowers it once per
     * call and runs animateStrike while it is positive; 8 is the value the hit tests look for.
     */
    private int state;
    /**
     * Starts true, so a new creature takes no AI turns and skips the hp check until place,
     * relocate, respawn or setIdle(false) clears it.
     */
    private boolean idle = true;
    private int ticks;
    private int maxHp;
    private int hp;
    private int animType;
    /**
     * Starts at 50 and is masked to 12 bits on each idle update. A creature that never respawns
     * reaches 15 only after wrapping past 4095, that is after 4061 idle updates.
     */
    private int idleTicks = 50;
    private boolean enabled = true;
    /**
     * Height in pixels above the screen point where the hp bar is drawn; 0 or less hides the bar.
     */
    private int damageFlash = 54;
    /**
     * Static bounds shared by all creatures. moveX and canMoveX refuse positions at or beyond
     * them, and computeCameraX keeps the camera 88 px inside them.
     */
    private static int minX = 0;
    private static int maxX = 2800;
    /**
     * Static camera x, moved by computeCameraX at most 7 px per call and put back to 88 by
     * resetCameraX.
     */
    private static int cameraX = 88;
    private int lastRandom;
    /**
     * Number of further thinkRandom calls that reuse lastRandom before a fresh value is drawn.
     */
    private int randomCountdown;
    /**
     * Cycles 0 to 4 in updateAi. Even values steer horizontally first, 0 and 1 drive the retreat
     * steps, and 4 is the only tick that rolls for an attack when unhit.
     */
    private int tickCounter = 0;
    /**
     * While positive, updateAi only counts it down; any pending retreat starts after it reaches 0.
     */
    private int moveCooldown = 0;
    /**
     * Number of remaining updateAi calls spent backing away.
     */
    private int retreatCounter = 0;
    /**
     * Ring buffer of packed body-animation entries. The write and read indices wrap at 10, and
     * animCount stays in 0..10.
     */
    private int animWrite;
    private int animRead;
    private int animCount;
    private int[] animQueue = new int[10];
    /**
     * Only a positive value has an effect: update then skips the rest of every second call while
     * counting it down.
     */
    private int stunTicks = -10;
    private int stepWrite;
    private int stepRead;
    private int stepCount;
    /**
     * Ring buffer of packed step entries with the same ten-entry limit as animQueue, but with the
     * halves swapped.
     */
    private int[] stepQueue = new int[10];
    /**
     * True only for a draw pass in which drawSprite drew a step; tryRangedHit reads it.
     */
    private boolean attacking = false;
    /**
     * Farthest ring offset drawn by spinRing, and the divisor of the ring's slope. It must stay
     * nonzero whenever a ring is drawn. At 92 every piece of the ring shows.
     */
    private int ringRadius = 92;
    /**
     * Pixels the ring's base angle advances per spinRing call.
     */
    private int ringSpeed = 7;
    /**
     * Spacing between the four ring pieces. Codes 86 and 42 use twice this value.
     */
    private int ringSpread = 23;
    private int ringAngle;
    private int spareCounter;
    /**
     * Vertical lift used when a ranged attacker places its hit overlay on this creature.
     */
    private int reach = 38;
    /**
     * Numerator of the ring slope; at 0 the ring stays flat.
     */
    private int ringStep;
    /**
     * The overlay is drawn while overlayTicks is positive and overlaySprite is not negative.
     */
    private int overlayTicks = 0;
    private int overlaySprite = -1;
    private int overlayOffset = 30;
    private int targetX;
    /**
     * False while stepToTarget is walking the creature in from off screen; place sets it false and
     * stepToTarget sets it back to true on arrival.
     */
    private boolean arrived = true;
    private int cooldown = 15;

    /**
     * hp starts equal to startHp. idle keeps its initial true, so the creature takes no turns
     * until it is placed or respawned.
     */
    public Creature(int posX, int posY, int startHp) {
        this.posX = posX;
        this.posY = posY;
        this.maxHp = startHp;
        this.hp = maxHp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAnimType(int type) {
        this.animType = type;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getAnimType() {
        return this.animType;
    }

    public void onBump(int i1, int i2) {
    }

    public void setDefaultSprite(int sprite) {
        this.defaultSprite = sprite;
    }

    public void setBaseSprite(int sprite) {
        this.baseSprite = sprite;
    }

    /**
     * Test-and-set on busy: the first caller gets true and owns the action until update sees the
     * body queue empty; later calls get false.
     */
    public boolean tryClaim() {
        if (!this.busy) {
            this.busy = true;
            return true;
        }
        return false;
    }

    /**
     * Drops everything queued along with the strike countdown and gives back the three sprite
     * slots; hp, idle and position are left alone. Code that wants a reaction to play must enqueue
     * it after this call, as the death branch and tryHitWithCode do.
     */
    public void reset() {
        this.busy = false;
        this.state = 0;
        resetStepQueue();
        resetAnimQueue();
        GameMidlet.freeSlot(this.spriteBody);
        GameMidlet.freeSlot(this.spriteAlt);
        GameMidlet.freeSlot(this.spriteAux);
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean getBusy() {
        return busy;
    }

    public void setDamageFlash(int value) {
        this.damageFlash = value;
    }

    /**
     * Marks the creature idle at or beyond the shared bounds, which stops AI and the hp check. A
     * creature still walking in from place is not yet bound by them.
     */
    public void wakeIfOutOfRange() {
        if ((posX <= minX || posX >= maxX) && enabled && arrived) {
            idle = true;
        }
    }

    public int getSpriteBody() {
        return spriteBody;
    }

    /**
     * Uses the same world-to-screen shift as update, x - cameraX + 88 and y - cameraY + 104. It
     * passes sprite where update passes a slot id and action as the animation code.
     */
    public void drawHighlight(int sprite, int action, int cameraX, int cameraY) {
        int drawX = posX - cameraX + 88;
        int drawY = posY - cameraY + 104;
        GameMidlet.setAnimation(GameMidlet.drawCount++, sprite, drawX - OFFSET_X, drawY - OFFSET_Y, action,
                false, false);
    }

    /**
     * Runs once per tick for each creature. It decays the shake, plays the queues for an idle
     * creature, turns a creature with no hp into an idle one with a death sequence queued, counts
     * down state and the pause, picks what the body slot shows, and draws the shadow, overlay and
     * hp bar. Several fields feed the next call, so calls must not be skipped or repeated within
     * one tick.
     */
    public void update(int cameraX, int cameraY) {
        wakeIfOutOfRange();
        int drawX = posX - cameraX + 88;
        int drawY = posY - cameraY + 104;
        // Trace after launchRight: bounce 10 is halved to 5 and drawn at +2, then flipped to -5.
        // The next calls draw -1, then 0 with +1 stored, then 0, since -1 / 2 is 0 in Java.
        bounce = bounce / 2;
        if (bobPhase < 0) {
            bobPhase++;
        } else if (bobPhase > 0) {
            bobPhase--;
        }
        // Launches set bobPhase to 20, so six updates later, as it passes 14, the shake is kicked
        // back to 10 for a second jolt.
        if (bobPhase == 14 || bobPhase == -14) {
            bounce = 10;
        }
        // A dead creature is idle too, so this branch is what plays the death sequence queued
        // below. Movement and hit logic are skipped entirely.
        if (idle) {
            flashing = false;
            // The next step is taken only once the alt slot is free; until then the current step
            // keeps being redrawn.
            if (GameMidlet.isSlotFree(spriteAlt)) {
                lastStep = dequeueStep();
                if (lastStep > 0) {
                    GameMidlet.setAnimation(GameMidlet.drawCount++, spriteAlt, drawX - OFFSET_X, drawY - OFFSET_Y,
                            lastStep, facingRight, flashing);
                }
            } else if (lastStep > 0) {
                GameMidlet.setAnimation(GameMidlet.drawCount++, spriteAlt, drawX - OFFSET_X, drawY - OFFSET_Y, lastStep,
                        facingRight, false);
            }
            // A body slot that is free or back on baseSprite is ready for the next queued code.
            if (GameMidlet.isSlotFree(spriteBody) || baseSprite == GameMidlet.getSlotSprite(spriteBody)) {
                nextAnim = dequeueAnim();
                if (nextAnim > 0) {
                    GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, drawX - OFFSET_X, drawY - OFFSET_Y,
                            nextAnim, facingRight, flashing);
                }
            } else {
                GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, drawX - OFFSET_X, drawY - OFFSET_Y,
                        nextAnim, facingRight, flashing);
            }
            idleTicks++;
            // The mask wraps the count at 4096, so the item check below fires once per wrap rather
            // than only once.
            idleTicks = idleTicks & 0xFFF;
            // Creatures with animType 109 never leave items.
            if (idleTicks == 15 && animType != 109) {
                placeRandomItem();
            }
            return;
        }
        // Reached only while idle is false. The death codes are chosen by animType, and gap
        // entries spread the step codes out, one gap per dequeue.
        if (hp <= 0) {
            // reset runs first because it clears both queues. Enqueuing first would throw the
            // death sequence away.
            reset();
            int anim = getAnimType();
            if (anim == 51) {
                enqueueCode(14);
                enqueueCode(17);
            } else if (anim == 49) {
                enqueueCode(15);
                enqueueCode(17);
            } else if (anim == 65) {
                enqueueCode(16);
                enqueueCode(17);
            } else if (anim == 52) {
                enqueueCode(49);
            } else if (anim == 48) {
                enqueueCode(60);
            } else if (anim == 56) {
                enqueueCode(57);
            } else if (anim == 57) {
                enqueueCode(61);
            } else if (anim == 98) {
                enqueueCode(61);
                enqueueCode(72);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(72);
            } else if (anim == 100) {
                enqueueCode(112);
                enqueueCode(112);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(72);
            } else if (anim == 102) {
                enqueueCode(87);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(72);
            } else if (anim == 103) {
                enqueueCode(71);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(0);
                enqueueGap(72);
            } else {
                enqueueCode(55);
            }
            // The rest of this update still runs for this one call; later calls take the idle
            // branch.
            idle = true;
        }
        // Shadow under the creature, drawn before the stun check so it stays visible on skipped
        // calls.
        GameMidlet.setRoundRect(GameMidlet.drawCount++, drawX - 18, drawY + 2, 38, 8, 2236979, 36);
        if (stunTicks > 0) {
            stunTicks--;
            // With stunTicks 4, the calls that bring it to 2 and 0 return here, so the body blinks
            // while the stun lasts.
            if ((stunTicks & 1) == 0) {
                return;
            }
        }
        // animateStrike draws only for animTypes 52 and 56. Lowering state here, before the queue
        // is read, means a newly taken countdown of 11 reaches 8 three updates later and stays
        // there until the next update.
        if (state > 0) {
            animateStrike(cameraX);
            state--;
        }
        // Only the body and bar use the shaken x; the shadow stays put.
        int centerX = drawX + bounce / 2;
        if (pauseTicks > 0) {
            pauseTicks--;
        }
        // A slot id of -1 also counts as ready, so a freed slot can take the next code.
        if (GameMidlet.isSlotFree(spriteBody) || baseSprite == GameMidlet.getSlotSprite(spriteBody)
                || -1 == GameMidlet.getSlotSprite(spriteBody)) {
            nextAnim = dequeueAnim();
            if (nextAnim > 0) {
                GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, centerX - OFFSET_X, drawY - OFFSET_Y,
                        nextAnim, facingRight, flashing);
            } else if (retreating) {
                pauseTicks = 3;
                retreating = false;
                busy = false;
                GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, centerX - OFFSET_X, drawY - OFFSET_Y,
                        baseSprite, facingRight, flashing);
            } else {
                // An empty queue, or a code of 0 such as the enqueueCode(0) fallback, ends the
                // action, so the AI may claim a new one next call.
                busy = false;
                if (pauseTicks > 0) {
                    GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, centerX - OFFSET_X, drawY - OFFSET_Y,
                            baseSprite, facingRight, flashing);
                } else {
                    GameMidlet.setStaticFrame(GameMidlet.drawCount++, centerX - OFFSET_X, drawY - OFFSET_Y, defaultSprite,
                            facingRight, flashing);
                }
            }
        } else if (nextAnim > 0) {
            GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, centerX - OFFSET_X, drawY - OFFSET_Y,
                    nextAnim, facingRight, flashing);
        } else {
            GameMidlet.setAnimation(GameMidlet.drawCount++, spriteBody, centerX - OFFSET_X, drawY - OFFSET_Y,
                    baseSprite, facingRight, flashing);
        }
        drawOverlay(cameraX, cameraY);
        // Both rectangles start damageFlash pixels above the screen point; hp and maxHp are passed
        // in the same argument position, so the fill follows hp against the maxHp outline.
        if (damageFlash > 0) {
            GameMidlet.setFillRect(GameMidlet.drawCount++, centerX - 12, drawY - damageFlash,
                    16711680, hp, 3);
            GameMidlet.setRect(GameMidlet.drawCount++, centerX - 12, drawY - damageFlash, 1,
                    maxHp, 3);
        }
        // Negated after drawing, so the next halving swings the shake the other way.
        bounce = -bounce;
        if (flashTicks > 0) {
            flashTicks--;
        }
        // Odd counts flash, so flashTicks 5 flashes on the calls that leave 3 and 1.
        if ((flashTicks & 1) == 0) {
            flashing = false;
        } else {
            flashing = true;
        }
    }

    /**
     * Writes the static bounds, so calling this on any creature changes them for all.
     */
    public void setBounds(int min, int max) {
        minX = min;
        maxX = max;
    }

    public static void resetCameraX() {
        cameraX = 88;
    }

    /**
     * Clamps to 88..712 first and to the bounds second, so the bounds win. With setBounds(1000,
     * 1800) the target is at least 1088. With bounds 0..2800, cameraX 88 and posX 300, the target
     * is 300, the delta is 212, and one call returns 95.
     */
    public int computeCameraX() {
        int target = posX;
        if (target < 88) {
            target = 88;
        }
        if (target > 712) {
            target = 712;
        }
        if (target < minX + 88) {
            target = minX + 88;
        }
        if (target > maxX - 88) {
            target = maxX - 88;
        }
        // follow the target by at most 7 pixels per call
        int delta = target - cameraX;
        if (delta > -7 && delta < 7) {
            cameraX = target;
        } else if (delta > 0) {
            cameraX = cameraX + 7;
        } else {
            cameraX = cameraX - 7;
        }
        return cameraX;
    }

    /**
     * Moves first and undoes the move if the new spot is blocked. Nothing happens while the
     * creature is disabled.
     */
    public void moveX(int dx) {
        if (!enabled) {
            return;
        }
        posX = posX + dx;
        // Checks the cell at posX and a second one half a cell ahead in the direction of motion.
        // Stepping right from 95 to 98 checks columns 4 and 5.
        int row = posY / CELL_SIZE;
        int col = posX / CELL_SIZE;
        int col2;
        if (dx > 0) {
            col2 = (posX + CELL_SIZE / 2) / CELL_SIZE;
        } else {
            col2 = (posX - CELL_SIZE / 2) / CELL_SIZE;
        }
        // A move is refused if either cell lies off the map or is occupied, or if posX reaches
        // minX or maxX.
        if (row < 0 || row >= map.length || col < 0 || col >= map[0].length || map[row][col] != 0 || col2 < 0
                || col2 >= map[0].length || map[row][col2] != 0
                || posX <= minX || posX >= maxX) {
            posX = posX - dx;
        }
        // Facing follows dx even when the move was undone, and a dx of 0 faces right.
        facingRight = dx >= 0;
    }

    /**
     * Applies the same tests as moveX to posX + dx without moving or turning, so true means
     * moveX(dx) would stick.
     */
    public boolean canMoveX(int dx) {
        if (!enabled) {
            return false;
        }
        int row = posY / CELL_SIZE;
        int col = (posX + dx) / CELL_SIZE;
        int col2;
        if (dx > 0) {
            col2 = (posX + dx + CELL_SIZE / 2) / CELL_SIZE;
        } else {
            col2 = (posX + dx - CELL_SIZE / 2) / CELL_SIZE;
        }
        if (row < 0 || row >= map.length || col < 0 || col >= map[0].length || map[row][col] != 0 || col2 < 0
                || col2 >= map[0].length || map[row][col2] != 0
                || posX + dx <= minX || posX + dx >= maxX) {
            return false;
        }
        return true;
    }

    /**
     * Checks the row at the new posY in three columns, at posX and 6 px either side, and keeps
     * posY within 0..207. A blocked move is undone, and facing is never changed.
     */
    public void moveY(int dy) {
        if (!enabled) {
            return;
        }
        posY = posY + dy;
        int row = posY / CELL_SIZE;
        int col = posX / CELL_SIZE;
        int col2 = (posX + 6) / CELL_SIZE;
        int col3 = (posX - 6) / CELL_SIZE;
        if (row < 0 || row >= map.length || col < 0 || col >= map[0].length || map[row][col] != 0 || col2 < 0
                || col2 >= map[0].length || map[row][col2] != 0 || col3 < 0 || col3 >= map[0].length
                || map[row][col3] != 0 || posY < 0 || posY >= 208) {
            posY = posY - dy;
        }
    }

    /**
     * Applies the same tests as moveY to posY + dy without moving.
     */
    public boolean canMoveY(int dy) {
        if (!enabled) {
            return false;
        }
        int row = (posY + dy) / CELL_SIZE;
        int col = posX / CELL_SIZE;
        int col2 = (posX + 6) / CELL_SIZE;
        int col3 = (posX - 6) / CELL_SIZE;
        if (row < 0 || row >= map.length || col < 0 || col >= map[0].length || map[row][col] != 0 || col2 < 0
                || col2 >= map[0].length || map[row][col2] != 0 || col3 < 0 || col3 >= map[0].length
                || map[row][col3] != 0 || posY + dy < 0 || posY + dy >= 208) {
            return false;
        }
        return true;
    }

    /**
     * With arrive set, posX starts 200 px to one side of cameraX, plus 0, 10, 20 or 30 px;
     * stepToTarget then walks it to targetX. facingCue 0 picks the side of targetX, -1 and 1 force
     * left and right, and any other value keeps the old posX.
     */
    public void place(int targetX, int targetY, boolean arrive, int cameraX, int facingCue) {
        if (arrive) {
            if (facingCue == 0) {
                if (targetX > cameraX) {
                    posX = cameraX + 200 + (random.nextInt() & 3) * 10;
                } else {
                    posX = cameraX - 200 + (random.nextInt() & 3) * 10;
                }
            } else if (facingCue == -1) {
                posX = cameraX - 200 + (random.nextInt() & 3) * 10;
            } else if (facingCue == 1) {
                posX = cameraX + 200 + (random.nextInt() & 3) * 10;
            }
            this.targetX = targetX;
            posY = targetY;
            // respawn refills hp, clears idle and resets the queues; arrived is set false
            // afterwards because respawn does not touch it.
            respawn();
            arrived = false;
        } else {
            // arrived keeps its previous value here, so a creature still walking in keeps walking
            // toward the old targetX.
            posX = targetX;
            posY = targetY;
            respawn();
        }
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public boolean getFacingRight() {
        return facingRight;
    }

    public void setFacingRight(boolean value) {
        facingRight = value;
    }

    public void startRetreat() {
        retreating = true;
    }

    public void setReachXY(int reachX, int reachY) {
        this.reachX = reachX;
        this.reachY = reachY;
    }

    /**
     * Hits when the target sits strictly inside reachX in front and within reachY vertically.
     * Either creature having no hp means no hit. Only while this creature's state is 8 is the
     * target pushed, turned round, launched and given a reaction code chosen by its animType;
     * other animTypes get no reaction code.
     */
    public boolean tryBump(Creature target) {
        int targetX = target.getPosX();
        int targetY = target.getPosY();
        int dy = posY - targetY;
        int damage = 0;
        boolean hit;
        if (hp <= 0 || target.getHp() <= 0) {
            return false;
        }
        if (dy > -reachY && dy < reachY) {
            if (facingRight) {
                int minX = this.posX;
                int maxX = this.posX + reachX;
                if (targetX > minX && targetX < maxX) {
                    hit = true;
                } else {
                    hit = false;
                }
                if (hit && state == 8) {
                    // Facing right, the push is the distance to the far edge of the box, capped at
                    // 10. With posX 100, reachX 65 and targetX 160, the edge is 165 and the push
                    // is 5 px.
                    target.moveX(maxX - targetX < 10 ? maxX - targetX : 10);
                    target.applyFacing(!target.isFacingRight());
                }
            } else {
                int minX = this.posX - reachX;
                int maxX = this.posX;
                if (targetX > minX && targetX < maxX) {
                    hit = true;
                } else {
                    hit = false;
                }
                if (hit && state == 8) {
                    // Facing left, minX - posX is -reachX, so with reachX above 10 the push is
                    // always -10. moveX may still refuse it at a wall.
                    target.moveX(minX - posX > -10 ? minX - posX : -10);
                    target.applyFacing(!target.isFacingRight());
                }
            }
        } else {
            hit = false;
        }
        if (hit && state == 8) {
            if (facingRight) {
                // The launch direction sets only the starting sign of the target's shake; the push
                // above has already moved it.
                target.launchLeft();
            } else {
                target.launchRight();
            }
            int otherType = target.getAnimType();
            if (otherType == 51) {
                target.enqueueCode(13);
            } else if (otherType == 49) {
                target.enqueueCode(20);
            } else if (otherType == 65) {
                target.enqueueCode(21);
            } else if (otherType == 52) {
                target.enqueueCode(50);
            } else if (otherType == 48) {
                target.enqueueCode(58);
            } else if (otherType == 56) {
                target.enqueueCode(56);
            }
        }
        return hit;
    }

    /**
     * Same checks and effects as tryBump.
     */
    public boolean tryAttack(Creature target) {
        int targetX = target.getPosX();
        int targetY = target.getPosY();
        int dy = posY - targetY;
        int damage = 0;
        boolean hit;
        if (hp <= 0 || target.getHp() <= 0) {
            return false;
        }
        if (dy > -reachY && dy < reachY) {
            if (facingRight) {
                int minX = this.posX;
                int maxX = this.posX + reachX;
                if (targetX > minX && targetX < maxX) {
                    hit = true;
                } else {
                    hit = false;
                }
                if (hit && state == 8) {
                    target.moveX(maxX - targetX < 10 ? maxX - targetX : 10);
                    target.applyFacing(!target.isFacingRight());
                }
            } else {
                int minX = this.posX - reachX;
                int maxX = this.posX;
                if (targetX > minX && targetX < maxX) {
                    hit = true;
                } else {
                    hit = false;
                }
                if (hit && state == 8) {
                    target.moveX(minX - posX > -10 ? minX - posX : -10);
                    target.applyFacing(!target.isFacingRight());
                }
            }
        } else {
            hit = false;
        }
        if (hit && state == 8) {
            if (facingRight) {
                target.launchLeft();
            } else {
                target.launchRight();
            }
            int otherType = target.getAnimType();
            if (otherType == 51) {
                target.enqueueCode(13);
            } else if (otherType == 49) {
                target.enqueueCode(20);
            } else if (otherType == 65) {
                target.enqueueCode(21);
            } else if (otherType == 52) {
                target.enqueueCode(50);
            } else if (otherType == 48) {
                target.enqueueCode(58);
            } else if (otherType == 56) {
                target.enqueueCode(56);
            }
        }
        return hit;
    }

    /**
     * Sets the shake to +10 and starts a 20-update stagger during which the target's thinkRandom
     * and thinkTarget do nothing.
     */
    public void launchRight() {
        bounce = 10;
        bobPhase = 20;
    }

    public void launchLeft() {
        bounce = -10;
        bobPhase = 20;
    }

    /**
     * True only in the single window in which state has just reached 8, and never while idle.
     */
    public boolean canStrike() {
        return !idle && state == 8;
    }

    public int getState() {
        return state;
    }

    /**
     * Wandering AI. Each call may start an attack, take one step or do nothing, and moves start
     * the post-move pause in update. Any of the guards below ends the call without consuming a
     * random value.
     */
    public void thinkRandom(int targetX, int targetY) {
        if (idle) {
            return;
        }
        if (bobPhase != 0) {
            return;
        }
        if (busy) {
            return;
        }
        if (bounce != 0) {
            return;
        }
        // While walking in from place, the walk is the whole turn.
        if (stepToTarget()) {
            return;
        }
        // reuse the same random value for several ticks
        int value;
        // A fresh value is drawn when the countdown is 0 and then reused for the next seven calls,
        // so one value decides eight calls in a row.
        if (randomCountdown > 0) {
            value = lastRandom;
            randomCountdown--;
        } else {
            randomCountdown = 7;
            value = random.nextInt();
            lastRandom = value;
        }
        // The low 16 bits are never negative, so roll is in 0..9.
        int roll = (value & 0xFFFF) % 10;
        int dy = targetY - posY;
        int dx = targetX - posX;
        int dist = dy > 0 ? dy : -dy;
        // Odd rolls attack only with the target in front, more than 5 px away, within reachX and
        // within reachY. A roll of 5 attacks wherever the target is.
        if ((roll & 1) == 1 && dist < reachY && facingRight && dx > 5 && dx < reachX
                || (roll & 1) == 1 && dist < reachY && !facingRight && dx < -5 && dx > -reachX || roll == 5) {
            // The attack codes depend on animType. The countdown in each entry arms state, which
            // is what makes tryBump and tryAttack push the target.
            if (tryClaim()) {
                int anim = getAnimType();
                if (anim == 51) {
                    enqueueAnim(11, 11);
                } else if (anim == 49) {
                    enqueueAnim(18, 11);
                } else if (anim == 65) {
                    enqueueAnim(19, 11);
                } else if (anim == 52) {
                    enqueueAnim(48, 11);
                } else if (anim == 48) {
                    enqueueAnim(59, 11);
                } else if (anim == 56) {
                    enqueueAnim(58, 9);
                } else if (anim == 57) {
                    enqueueAnim(60, 16);
                } else if (anim == 98) {
                    enqueueCode(64);
                    enqueueCode(65);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueStep(66, 10);
                } else if (anim == 100) {
                    enqueueCode(109);
                    enqueueAnim(110, 10);
                    enqueueCode(111);
                } else {
                    enqueueCode(0);
                }
            }
            // Forces a fresh value next call, so an attack is not followed by seven repeats of the
            // same roll.
            randomCountdown = 0;
        } else if (roll == 1) {
            moveX(-speed);
            startRetreat();
        } else if (roll == 2) {
            moveX(speed);
            startRetreat();
        } else if (roll == 3) {
            moveY(-speed);
            startRetreat();
        } else if (roll == 4) {
            moveY(speed);
            startRetreat();
        }
    }

    /**
     * Chasing AI with the same guards as thinkRandom. It turns toward the target, attacks if the
     * target is inside the reach box on either side, and otherwise sometimes steps toward it at
     * speed + 1.
     */
    public void thinkTarget(int targetX, int targetY) {
        if (idle) {
            return;
        }
        if (bobPhase != 0) {
            return;
        }
        if (busy) {
            return;
        }
        if (bounce != 0) {
            return;
        }
        if (stepToTarget()) {
            return;
        }
        int dy = targetY - posY;
        int dx = targetX - posX;
        // A dx of 0 faces left.
        if (dx > 0) {
            facingRight = true;
        } else {
            facingRight = false;
        }
        // Unlike thinkRandom, the attack here does not depend on facing, since facing was just set
        // toward the target.
        if (dx < reachX && dx > -reachX && dy < reachY && dy > -reachY) {
            if (tryClaim()) {
                int anim = getAnimType();
                if (anim == 51) {
                    enqueueAnim(11, 11);
                } else if (anim == 49) {
                    enqueueAnim(18, 11);
                } else if (anim == 65) {
                    enqueueAnim(19, 11);
                } else if (anim == 52) {
                    enqueueAnim(48, 11);
                } else if (anim == 48) {
                    enqueueAnim(59, 11);
                } else if (anim == 56) {
                    enqueueAnim(58, 9);
                } else if (anim == 57) {
                    enqueueAnim(60, 16);
                } else if (anim == 98) {
                    enqueueCode(64);
                    enqueueCode(65);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueStep(66, 10);
                } else if (anim == 100) {
                    enqueueAnim(107, 20);
                    enqueueCode(108);
                } else {
                    enqueueCode(0);
                }
            }
            randomCountdown = 0;
            return;
        }
        // Java's remainder keeps the sign of nextInt, so pick % 3 is -2..2. About a third of calls
        // close the horizontal gap first, about a sixth close the vertical gap first, and the rest
        // do not move.
        int pick = random.nextInt();
        if (pick % 3 == 0) {
            if (dx > 0) {
                moveX(speed + 1);
                startRetreat();
            } else if (dx < 0) {
                moveX(-speed - 1);
                startRetreat();
            } else if (dy > 0) {
                moveY(speed + 1);
                startRetreat();
            } else if (dy < 0) {
                moveY(-speed - 1);
                startRetreat();
            }
        } else if (pick % 3 == 1) {
            if (dy > 0) {
                moveY(speed + 1);
                startRetreat();
            } else if (dy < 0) {
                moveY(-speed - 1);
                startRetreat();
            } else if (dx > 0) {
                moveX(speed + 1);
                startRetreat();
            } else if (dx < 0) {
                moveX(-speed - 1);
                startRetreat();
            }
        }
    }

    // Returns the 1-based bucket the roll falls into; the weights must sum to 100.
    private int pickBucket(int roll, int a, int b, int c, int d, int e) {
        // A roll above 100, or weights not summing to 100, give 0, which every caller treats as no
        // action. A negative roll lands in bucket 1. With weights 10, 10, 10, 40, 30, a roll of 25
        // falls in bucket 3 and a roll of 75 in bucket 4.
        if (roll > 100) {
            return 0;
        }
        if (a + b + c + d + e != 100) {
            return 0;
        }
        if (roll <= a) {
            return 1;
        }
        if (roll <= a + b) {
            return 2;
        }
        if (roll <= a + b + c) {
            return 3;
        }
        if (roll <= a + b + c + d) {
            return 4;
        }
        if (roll <= a + b + c + d + e) {
            return 5;
        }
        return 0;
    }

    /**
     * Keeps the target between half and full reachX away horizontally before lining up vertically.
     * With reachX 65 on even ticks: dx above 65 or in -32..0 steps right, dx in 1..31 or below -65
     * steps left, and dx in 32..65 or -65..-32 steps vertically toward dy.
     */
    private void steerToward(int dx, int dy) {
        if (tickCounter % 2 == 0) {
            if (dx <= reachX && (dx > 0 || dx <= -reachX / 2)) {
                if (dx >= -reachX && (dx < 0 || dx >= reachX / 2)) {
                    if (dy > 0) {
                        moveY(speed);
                        startRetreat();
                    } else if (dy < 0) {
                        moveY(-speed);
                        startRetreat();
                    }
                } else {
                    moveX(-speed);
                    startRetreat();
                }
            } else {
                moveX(speed);
                startRetreat();
            }
        } else if (dy > 0) {
            moveY(speed);
            startRetreat();
        } else if (dy < 0) {
            moveY(-speed);
            startRetreat();
        } else if (dx <= reachX && (dx > 0 || dx <= -reachX / 2)) {
            if (dx < -reachX || dx >= 0 && dx < reachX / 2) {
                moveX(-speed);
                startRetreat();
            }
        } else {
            moveX(speed);
            startRetreat();
        }
    }

    /**
     * Replaces whatever body animation is queued with the attack sequence for this animType and
     * bucket (4 or 5). Only the anim queue is cleared, so queued steps survive. Types other than
     * 99, 100, 102 and 103, and type 102 with bucket 5, change nothing.
     */
    private void playAnimCode(int type, int action) {
        switch (type) {
            case 99:
                if (action == 4) {
                    resetAnimQueue();
                    enqueueAnim(52, 16);
                } else if (action == 5) {
                    resetAnimQueue();
                    enqueueStep(45, 10);
                    enqueueStep(45, 10);
                    enqueueStep(45, 10);
                }
                break;
            case 100:
                if (action == 4) {
                    resetAnimQueue();
                    enqueueAnim(107, 20);
                    enqueueCode(108);
                } else if (action == 5) {
                    resetAnimQueue();
                    enqueueCode(109);
                    enqueueAnim(110, 10);
                    enqueueCode(111);
                }
                break;
            case 102:
                if (action == 4) {
                    resetAnimQueue();
                    enqueueAnim(86, 10);
                }
                break;
            case 103:
                if (action == 4) {
                    resetAnimQueue();
                    enqueueCode(71);
                    enqueueAnim(70, 23);
                } else if (action == 5) {
                    resetAnimQueue();
                    enqueueCode(64);
                    enqueueCode(65);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueGap(0);
                    enqueueStep(66, 10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bucket-driven AI for creatures that react to being hit. A cooldown or a running retreat
     * takes precedence; after that, a hit rolls for cooldown, retreat or counterattack, and
     * otherwise the creature steers toward the target and occasionally attacks on tick 4. Unlike
     * the think methods it does not wait out bobPhase or bounce.
     */
    public void updateAi(int targetX, int targetY, boolean wasHit, int hitCode) {
        if (idle) {
            return;
        }
        if (busy) {
            return;
        }
        if (stepToTarget()) {
            return;
        }
        int dy = targetY - posY;
        int dx = targetX - posX;
        tickCounter++;
        tickCounter %= 5;
        // The cooldown delays any pending retreat too. Bucket 1 means 100 idle calls followed by
        // 10 retreat calls.
        if (moveCooldown > 0) {
            moveCooldown--;
        } else if (moveCooldown == 0) {
            int roll = GameMidlet.randomRange(0, 100);
            // Only ticks 0 and 1 move during a retreat, so 10 calls give at most four steps, yet
            // the counter still drops on every call.
            if (retreatCounter > 0) {
                if (tickCounter == 0) {
                    if (dx >= 0) {
                        moveX(-speed);
                        startRetreat();
                    } else {
                        moveX(speed);
                        startRetreat();
                    }
                } else if (tickCounter == 1) {
                    // A target below 104 sends the creature up; otherwise it steps right.
                    if (targetY > 104) {
                        moveY(-speed);
                        startRetreat();
                    } else {
                        moveX(speed);
                        startRetreat();
                    }
                }
                retreatCounter--;
            } else if (wasHit) {
                int action = pickBucket(roll, 10, 10, 10, 40, 30);
                switch (action) {
                    case 1:
                        // Buckets 1 to 3 all start a 10-call retreat, after a cooldown of 100, 50
                        // or 0 calls.
                        moveCooldown = GRID_STEP * 5;
                        retreatCounter = 10;
                        break;
                    case 2:
                        moveCooldown = GRID_STEP * 5 / 2;
                        retreatCounter = 10;
                        break;
                    case 3:
                        moveCooldown = 0;
                        retreatCounter = 10;
                        break;
                    case 4:
                    case 5:
                        // busy was found false at the top of this call, so this claim marks the
                        // creature busy before the attack codes are queued.
                        if (tryClaim()) {
                        }
                        playAnimCode(animType, action);
                        break;
                    default:
                        break;
                }
            } else if (tickCounter == 4) {
                // When not hit, attack rolls happen only on tick 4 with the target in reach;
                // action 3 steers, 4 and 5 attack, and 1 (roll 0 only) does nothing.
                if ((dx >= 0 && dx < reachX || dx > -reachX && dx <= 0) && dy < reachY && dy > -reachY) {
                    int action = pickBucket(roll, 0, 0, 10, 30, 60);
                    if (action > 3 && tryClaim()) {
                        playAnimCode(animType, action);
                    } else if (action == 3) {
                        steerToward(dx, dy);
                    }
                } else {
                    steerToward(dx, dy);
                }
            } else {
                steerToward(dx, dy);
            }
        }
        // Runs after every branch, so during a retreat the creature keeps facing the target while
        // stepping away. moveX's own facing change is overwritten.
        if (dx > 0) {
            facingRight = true;
        } else {
            facingRight = false;
        }
    }

    public void setRingRadius(int radius) {
        ringRadius = radius;
    }

    /**
     * Draws up to four ring pieces in front of the creature. ringAngle advances by ringSpeed on
     * every call and wraps at 92, and each piece sits ringSpread further along. A piece at offset
     * y is drawn 26 + y + offsetX px ahead and lowered by (y - 4) * ringStep / ringRadius, and
     * only while y is at most ringRadius. Codes without a branch draw nothing but still advance
     * the angle.
     */
    private void spinRing(int animCode, int cameraX, int offsetX, int offsetY) {
        int attackSpriteNum = 18;
        int spriteX = posX - cameraX + 88;
        int ySlope = 0;
        // Trace: an angle of 85 plus 7 wraps to 0, so the pieces fall at 23, 46, 69 and 0. With
        // ringRadius 60, the piece at 69 is hidden.
        ringAngle += ringSpeed;
        ringAngle %= GRID_STEP * 5 - 8;
        int y = ringAngle;
        for (int rep = 0; rep < 4; rep++) {
            if (animCode == 30) {
                y = (y + ringSpread) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 26 + y + offsetX;
                } else {
                    x = spriteX - 26 - y - offsetX;
                }
                // ringRadius divides here, so it must not be 0. With ringStep 12 and ringRadius
                // 92, y 46 gives (42 * 12) / 92 = 5 px of drop.
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 37 + offsetY + ySlope,
                            (attackSpriteNum << 8) + 53);
                }
            } else if (animCode == 33) {
                y = (y + ringSpread) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 26 + y + offsetX;
                } else {
                    x = spriteX - 26 - y - offsetX;
                }
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 36 + offsetY + ySlope,
                            (attackSpriteNum << 8) + 54);
                    GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 42 + offsetY + ySlope,
                            (attackSpriteNum << 8) + 54);
                }
            } else if (animCode == 36) {
                y = (y + ringSpread) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 15 + y + offsetX;
                } else {
                    x = spriteX - 26 - y - offsetX;
                }
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 38 + offsetY + ySlope,
                            (attackSpriteNum << 8) + 59);
                }
            } else if (animCode == 39) {
                y = (y + ringSpread) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 26 + y + offsetX;
                } else {
                    x = spriteX - 26 - y - offsetX;
                }
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 39 + offsetY + ySlope,
                            (attackSpriteNum << 8) + 64);
                }
            } else if (animCode == 86) {
                // The double spread puts the pieces at two offsets that repeat, and even and odd
                // repetitions alternate between two images.
                y = (y + ringSpread * 2) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 26 + y + offsetX + 15;
                } else {
                    x = spriteX - 26 - y - offsetX - 15;
                }
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    if (rep % 2 == 0) {
                        GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 50 + offsetY + ySlope,
                                (attackSpriteNum << 8) + 55);
                    } else {
                        GameMidlet.setImageRef(GameMidlet.drawCount++, x, posY - 50 + offsetY + ySlope,
                                (attackSpriteNum << 8) + 56);
                    }
                }
            } else if (animCode == 42) {
                y = (y + ringSpread * 2) % (GRID_STEP * 5 - 8);
                int x = 0;
                if (facingRight) {
                    x = spriteX + 26 + y + offsetX + 15;
                } else {
                    x = spriteX - 26 - y - offsetX - 15;
                }
                int ylen = (y - 4) * ringStep / ringRadius;
                ySlope = ylen;
                if (y <= ringRadius) {
                    // The parity of y picks between two frames, so the frame changes as the ring
                    // turns.
                    if ((y & 1) == 0) {
                        GameMidlet.setFrameSimple(GameMidlet.drawCount++, x - 64, posY - 37 + offsetY
                                        - 64 + ySlope,
                                2177, facingRight);
                    } else {
                        GameMidlet.setFrameSimple(GameMidlet.drawCount++, x - 64, posY - 37 + offsetY
                                        - 64 + ySlope,
                                2176, facingRight);
                    }
                }
            }
        }
    }

    public void setRingSize(int size) {
        ringRadius = size;
    }

    public boolean getAttacking() {
        if (attacking) {
            return true;
        }
        return false;
    }

    /**
     * Counts only on an update where drawSprite drew a step. The target must be within 110 px in
     * front and inside reachY; ringRadius then becomes the distance minus 20, at least 5, so the ring
     * stops at the target: 80 px away gives 60. Not attacking, or an idle target, puts ringRadius
     * back to 75; a miss while attacking leaves it unchanged.
     */
    public boolean tryRangedHit(Creature target) {
        if (attacking && !target.getIdle()) {
            int targetX = target.getPosX();
            int targetY = target.getPosY();
            int otherReach = target.getReach();
            int dy = posY - targetY;
            int range = 110;
            if (dy > -reachY && dy < reachY) {
                int minX;
                int maxX;
                if (facingRight) {
                    minX = posX;
                    maxX = posX + range;
                } else {
                    minX = posX - range;
                    maxX = posX;
                }
                if (targetX > minX && targetX < maxX) {
                    int dist = targetX - posX;
                    int distAbs = dist > 0 ? dist : -dist;
                    distAbs -= 20;
                    ringRadius = distAbs > 0 ? distAbs : 5;
                    // Marks the target for a single draw, lifted by its reach and corrected for
                    // the vertical gap between the two creatures.
                    target.setOverlay(69, otherReach - (posY - targetY), 1);
                    return true;
                }
            }
        } else {
            ringRadius = 75;
        }
        return false;
    }

    public void setRingStep(int step) {
        ringStep = step;
    }

    public void setReach(int reach) {
        this.reach = reach;
    }

    public int getReach() {
        return reach;
    }

    /**
     * Called by update while state is positive. Only animTypes 56 and 52 draw a ring, and 52 draws
     * two at different heights.
     */
    private void animateStrike(int cameraX) {
        if (animType == 56) {
            spinRing(39, cameraX, -5, 25);
        } else if (animType == 52) {
            spinRing(36, cameraX, -5, 19);
            spinRing(36, cameraX, -5, 26);
        }
    }

    /**
     * ticks is how many drawOverlay calls show the sprite; tryRangedHit passes 1, so the mark
     * lasts one update.
     */
    public void setOverlay(int spriteId, int offsetY, int ticks) {
        overlaySprite = spriteId;
        overlayTicks = ticks;
        overlayOffset = offsetY;
    }

    /**
     * Draws on the overlay slot, always facing right, and spends one tick per call.
     */
    private void drawOverlay(int cameraX, int cameraY) {
        if (overlaySprite < 0) {
            return;
        }
        if (overlayTicks <= 0) {
            return;
        }
        int sx = posX - cameraX + 88;
        int sy = posY;
        GameMidlet.setAnimation(GameMidlet.drawCount++, spriteAux, sx - OFFSET_X, sy - OFFSET_Y - overlayOffset,
                overlaySprite, true, false);
        overlayTicks--;
    }

    /**
     * Draws a random number; a draw below 6 becomes an item index from 8 to 13, which is queued
     * for the cell under the creature if that cell lies inside the layout.
     */
    private void placeRandomItem() {
        int[][] layout = GameMidlet.getMapLayout();
        int row = posY / CELL_SIZE;
        int col = posX / CELL_SIZE;
        int idx = GameMidlet.randomRange(0, 20);
        if (idx < 6) {
            idx += 8;
            if (row >= 0 && row < layout.length && col >= 0 && col < layout[0].length) {
                StageScreen.queueHover(row, col, GameMidlet.getPropKind(idx), idx);
            }
        }
    }

    /**
     * The box here spans reachX on both sides, whatever way the creature faces. Only code 8
     * pushes, turns, resets and launches the target.
     */
    public boolean tryHitWithCode(Creature target, int code) {
        int targetX = target.getPosX();
        int targetY = target.getPosY();
        int dy = posY - targetY;
        int damage = 0;
        boolean hit;
        if (hp <= 0 || target.getHp() <= 0) {
            return false;
        }
        if (dy > -reachY && dy < reachY) {
            int minX = posX - reachX;
            int maxX = posX + reachX;
            if (targetX > minX && targetX < maxX) {
                hit = true;
            } else {
                hit = false;
            }
            if (hit && code == 8) {
                // The push moves the target away from this creature by at most 10 px. dx 4 moves
                // it 4, dx 15 moves it 10, and dx -30 moves it -10.
                int dx = targetX - posX;
                if (dx > 10) {
                    target.moveX((CELL_SIZE / 2));
                } else if (dx < -10) {
                    target.moveX(-(CELL_SIZE / 2));
                } else {
                    target.moveX(dx);
                }
                // The target is turned against this creature's facing.
                target.applyFacing(!facingRight);
                // The reset drops the target's queued action, state and busy flag, interrupting
                // its attack; the reaction code below is enqueued afterwards so it survives.
                target.reset();
            }
        } else {
            hit = false;
        }
        if (hit && code == 8) {
            if (facingRight) {
                target.launchLeft();
            } else {
                target.launchRight();
            }
            int anim = target.getAnimType();
            if (anim == 51) {
                target.enqueueCode(13);
            } else if (anim == 49) {
                target.enqueueCode(20);
            } else if (anim == 65) {
                target.enqueueCode(21);
            } else if (anim == 52) {
                target.enqueueCode(50);
            } else if (anim == 48) {
                target.enqueueCode(58);
            } else if (anim == 56) {
                target.enqueueCode(56);
            }
        }
        return hit;
    }

    /**
     * While walking in, each call moves 3 * speed straight toward targetX, ignoring walls and
     * bounds, and snaps to it once within one step. With speed 3, posX 120 and targetX 100, the
     * calls give 111, 102, then 100. Returning true makes the AI spend its turn on the walk.
     */
    private boolean stepToTarget() {
        if (!arrived) {
            if (posX + 3 * speed < targetX) {
                posX += 3 * speed;
                facingRight = true;
            } else if (posX - 3 * speed > targetX) {
                posX -= 3 * speed;
                facingRight = false;
                startRetreat();
            } else {
                posX = targetX;
                arrived = true;
            }
            return true;
        }
        return false;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public boolean isDead() {
        return hp <= 0;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int getHp() {
        return hp;
    }

    /**
     * hp is clamped to 0..maxHp. Damage starts a five-count flash only when none is running, so
     * repeated hits do not extend it.
     */
    public void changeHp(int delta) {
        hp += delta;
        if (hp < 0) {
            hp = 0;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (delta < 0) {
            if (flashTicks <= 0) {
                flashing = true;
                flashTicks = 5;
            }
        }
    }

    private void resetAnimQueue() {
        animWrite = 0;
        animRead = 0;
        animCount = 0;
    }

    // Entries hold the animation code in the low 16 bits and the state to enter in the high 16 bits.
    public void enqueueAnim(int code, int countdown) {
        // A full queue drops the entry silently. The countdown goes in the high half, so state is
        // armed when the entry is popped.
        if (animCount < 10) {
            animQueue[animWrite] = code & 0xFFFF | countdown << 16;
            animWrite++;
            animCount++;
            animWrite %= 10;
        }
    }

    /**
     * A countdown of 0 leaves state untouched on dequeue.
     */
    public void enqueueCode(int code) {
        enqueueAnim(code, 0);
    }

    /**
     * Stores only the low 16 bits, so the entry never changes state.
     */
    public void enqueueRaw(int value) {
        if (animCount < 10) {
            animQueue[animWrite] = value & 0xFFFF;
            animWrite++;
            animCount++;
            animWrite %= 10;
        }
    }

    /**
     * Returns -1 when empty. update treats that and a code of 0 alike, as nothing to play.
     */
    private int dequeueAnim() {
        if (animCount > 0) {
            int value = animQueue[animRead];
            animRead++;
            animCount--;
            animRead = animRead % 10;
            int param = value >> 16 & 0xFFFF;
            if (param > 0) {
                state = param;
            }
            return value & 0xFFFF;
        }
        return -1;
    }

    public boolean isFacingRight() {
        return facingRight;
    }

    public void applyFacing(boolean faceRight) {
        this.facingRight = faceRight;
    }

    public void relocate(int posX) {
        this.posX = posX;
        respawn();
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    /**
     * Full hp, awake, with idleTicks zeroed so the idle item check waits for a full count again,
     * then reset.
     */
    public void respawn() {
        hp = maxHp;
        idle = false;
        idleTicks = 0;
        reset();
    }

    public void setIdle(boolean value) {
        idle = value;
    }

    public boolean getIdle() {
        return idle;
    }

    public int getIdleTicks() {
        return idleTicks;
    }

    /**
     * lastStep is cleared too, so update's idle branch stops redrawing the old step.
     */
    private void resetStepQueue() {
        stepWrite = 0;
        stepRead = 0;
        stepCount = 0;
        lastStep = 0;
    }

    /**
     * A code of 0 draws nothing when popped, so each gap delays the codes behind it by one
     * dequeue.
     */
    public void enqueueGap(int delay) {
        enqueueStep(delay, 0);
    }

    // Entries hold the step code in the high 16 bits and the state to enter in the low 16 bits.
    public void enqueueStep(int code, int countdown) {
        if (stepCount < 10) {
            // Code in the high half and countdown in the low half, the reverse of animQueue;
            // dequeueStep unpacks them the same way.
            stepQueue[stepWrite] = (code << 16) | (countdown & 0xFFFF);
            stepWrite++;
            stepCount++;
            stepWrite = stepWrite % 10;
            // lastStep becomes the newest code queued, not the one on screen, and drawSprite
            // compares the alt slot against it.
            lastStep = code;
        }
    }

    private int dequeueStep() {
        if (stepCount > 0) {
            int value = stepQueue[stepRead];
            stepRead++;
            stepCount--;
            stepRead = stepRead % 10;
            int param = value & 0xFFFF;
            if (param > 0) {
                state = param;
            }
            return value >> 16 & 0xFFFF;
        }
        return -1;
    }

    /**
     * Draws the step and effect channel after update. It clears attacking first, so attacking is
     * true only if a step was drawn in this pass, and tryRangedHit depends on that.
     */
    public void drawSprite(int cameraX, int cameraY) {
        int drawX = posX - cameraX + 88;
        attacking = false;
        // animType 102 draws two rings of code 86 for as long as an action is running.
        if (animType == 102) {
            if (busy) {
                spinRing(86, cameraX, 0, 19);
                spinRing(86, cameraX, -8, 26);
            }
        }
        // When GameMidlet reports the alt slot at lastStep, the next step is taken. A positive
        // code is spun, drawn 2 px lower and kept in lastStep. A gap or an empty queue draws
        // nothing this pass.
        if (GameMidlet.isSlotAt(spriteAlt, lastStep)) {
            int newStep = dequeueStep();
            if (newStep > 0) {
                spinRing(newStep, cameraX, 0, 0);
                GameMidlet.setAnimation(GameMidlet.drawCount++, spriteAlt, drawX - OFFSET_X, posY - OFFSET_Y + 2, newStep,
                        facingRight, false);
                lastStep = newStep;
                attacking = true;
            }
        } else if (lastStep > 0) {
            spinRing(lastStep, cameraX, 0, 0);
            GameMidlet.setAnimation(GameMidlet.drawCount++, spriteAlt, drawX - OFFSET_X, posY - OFFSET_Y + 2, lastStep,
                    facingRight, false);
            attacking = true;
        }
    }
}
