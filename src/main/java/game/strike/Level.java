/*
 * Runs the play field's enemies, bosses, pickups and enemy bullets as parallel static arrays
 * indexed by slot: 25 sprite slots, and 20 bullet slots in the effect arrays. update reads the
 * stage script, spawning each entry once the view reaches it, then moves every live sprite by its
 * kind; resolvePlayerAttacks tests the player's shots and the box around canvas.bulletX/bulletY
 * against these sprites and bullets. damageSprite applies hits, awards score, drops pickups and
 * starts the boss death sequence that paintDropEffect plays out, and paintSprites and paintEffects
 * draw the result. Positions are kept in fixed point with 8 fraction bits, and screen positions
 * are those minus StrikeCanvas.scrollX/scrollY; a slot is live only while its spriteLife is above
 * zero.
 */
package game.strike;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Level {
    /**
     * Set to the dying boss's screen position when a kind 10, 20 or 28 sprite dies; -1 until then.
     */
    static int focusX = -1;
    static int focusY = -1;
    /**
     * Gates for collision: enemyActive enables ship-against-enemy and enemy-bullet tests,
     * allyActive enables pickup collection, playerActive enables the player's shots; setMode sets
     * all three together.
     */
    static boolean enemyActive = false;
    static boolean allyActive = false;
    static boolean playerActive = false;
    /**
     * Five (x, y) offsets built by the constructor from sineTable and scaled by 5; onSpriteHit
     * uses them to lay out the medals of pickup 109. The sixth row stays (0, 0).
     */
    int[][] offsetTable = null;
    /**
     * Set by the constructor; damageSprite calls updateScript through it when the kind 30 boss
     * dies.
     */
    static Level instance;

    /**
     * 32 entries, read with an index masked by 0x1f, so indices wrap; values run from -10 to 9.
     * Callers take x from index + 8 and y from the index itself, which puts the two a quarter of
     * the table apart for directions.
     */
    static byte[] sineTable = {0, 1, 3, 5, 7, 8, 9, 9, 9, 9, 9, 8, 7, 5, 3, 1, 0, -1, -3, -5, -7, -8, -9, -9, -10, -9, -9, -8,
            -7, -5, -3, -1};
    /**
     * Slot of the live warning banner (kind 105), cleared to -1 when the banner's 100 ticks run
     * out.
     */
    static int warningIndex = -1;
    /**
     * Slot of the current boss for the energy bar, or -1 after the boss dies.
     */
    static int energyBarIndex = -1;
    /**
     * Set to the same number as the boss's starting life: 750 or 1000 for kind 10, 1000 for kind
     * 20, 1500 for kind 28.
     */
    static int timerDelay = -1;
    /**
     * Raised by scoreTable entries on kills and by 1000 for each medal picked up.
     */
    public static int score = 0;

    /**
     * Indexed by sprite kind, so only kinds 0 to 35 can be scored; damageSprite adds ten times the
     * entry. Kind 10 gives 1000 points, kind 21 gives 500, and kinds 24 and 32 take 1000 away.
     */
    byte[] scoreTable = {10, 5, 10, 0, 15, 20, 0, 25, 0, 0, 100, 0, 0, 5, 30, 0, 0, 0, 0, 20, 120, 50, 0, 0, -100, 0, 60, 60,
            120, 0, 80, 10, -100, 0, 0, 10};
    final int baseOffset = -20;
    /**
     * True while the kind 28 door has its beam out; paintSprites then draws sprite strip 75 over
     * the door, and the beam's end or the door's tick 45 clears it.
     */
    boolean dimmed = false;
    /**
     * When set on the final stage, update clears the screen and spawns the kind 30 boss once, then
     * resets the flag.
     */
    static boolean pendingReset = false;
    /**
     * Lets the kind 20 boss repeat its pause once before its sit script: the first time state 3
     * comes up it is sent back to state 2 and this flag is set, and state 5 clears it.
     */
    static boolean secondPhase = false;
    /**
     * Shared cursor into timeTable for the missiles of kinds 20 and 30, so successive missiles
     * walk through all eight offsets across both bosses.
     */
    static int rotorIndex = 0;
    /**
     * Position in StrikeCanvas.spawnTable; each scored kill reads the drop there and moves one on,
     * staying on the last entry once reached.
     */
    public static int btIndex;
    /**
     * Screen column and play-field row of the player shot that last hit; damageSprite places its
     * spark here, so updateSprites sets these before calling it.
     */
    static int lastAttackX = 0;
    static int lastAttackY = 0;
    /**
     * Gates the eight-bullet burst of a dying kind 31 mine: only the mine's own countdown clears
     * it, so mines killed by shots or screen clears burst nothing, and the burst sets it back.
     */
    boolean quiet = true;
    /**
     * Set when a shot hits a kind 11 sprite while StrikeCanvas.bulletDir is 1; the next kind 11
     * sprite updated in horizontal stages takes it, winds its age back by 4 ticks and clears it.
     */
    boolean hitFlag = false;
    byte slotCount = 6;
    byte[] slotFlags = new byte[slotCount];
    int[] slotOffsetX = new int[slotCount];
    int[] slotOffsetY = new int[slotCount];
    int[] slotMinX = new int[slotCount];
    int[] slotMinY = new int[slotCount];
    /**
     * Hit-box lists read by overlapsHitbox in groups of four: left, top, right, bottom, relative
     * to the sprite's screen position. chaseSteps holds three boxes for kind 10, waveSteps four
     * for kind 20, guardPath and patrolPath two each for the gates 26 and 27, holdPath two for
     * kind 32.
     */
    static final int[] chaseSteps = {1, 7, 14, 21, 0, 34, 14, 47, 18, 0, 45, 56};
    static final int[] waveSteps = {15, 48, 48, 59, 30, 25, 46, 46, 18, 16, 42, 27, 3, 2, 39, 16};
    static final int[] guardPath = {2, 30, 22, 48, 9, 0, 21, 31};
    static final int[] patrolPath = {3, 3, 20, 22, 7, 22, 22, 50};
    static final int[] holdPath = {1, 0, 22, 13, 20, 7, 40, 19};
    /**
     * Missile offsets cycled by rotorIndex: kind 20 subtracts 25 from an entry and kind 30
     * subtracts 37, so an entry of 59 places a kind 20 missile 34 rows down and 54 columns along.
     */
    static final int[] timeTable = {29, 59, 29, 59, 89, 59, 89, 59};
    /**
     * Movement scripts handed out by setScript; a sprite following one is placed at its anchor
     * plus pathX[age] - pathX[0] and pathY[age] - pathY[0], and its length decides when the path
     * ends.
     */
    static Script idleAnim;
    static Script walkAnim;
    static Script attackAnim;
    static Script deathAnim;
    static Script runAnim;
    static Script fleeAnim;
    static Script spawnAnim;
    static Script pauseAnim;
    static Script laughAnim;
    static Script sitAnim;
    static Script endAnim;
    static Script dropAnim;
    static Script doorAnim;
    /**
     * The stage script as parallel arrays: scriptTimes holds the coordinate that triggers each
     * entry (x in horizontal stages, y in vertical ones), scriptX the other coordinate,
     * scriptKinds the sprite kind, and scriptLength the count.
     */
    static int scriptLength;
    static short[] scriptTimes;
    static short[] scriptX;
    static byte[] scriptKinds;
    static byte tmpKind;
    static byte tmpDir;
    static int tmpTimer;
    static int stage;
    static int frameCounter;
    /**
     * Every sprite array below is sized to this; slot numbers fit in a byte, which findFreeSlot
     * and spawnSprite return.
     */
    static byte maxSprites = 25;
    /**
     * Above zero means live. setScript stores five times the requested life, and a dead boss of
     * kind 10, 20 or 28 is parked at -12222 so findFreeSlot never reuses its slot.
     */
    static int[] spriteLife = new int[maxSprites];
    static byte[] spriteKind = new byte[maxSprites];
    static int[] spriteAge = new int[maxSprites];
    /**
     * Movement script of each slot, or null for kinds that move by their own rules.
     */
    static Script[] spriteScript = new Script[maxSprites];
    /**
     * Per-kind phase counter; spawnSprite resets it to 0 and several kinds run a state machine on
     * it.
     */
    static int[] spriteState = new int[maxSprites];
    /**
     * For the kind 33 carrier, the pickup kind (106 to 110) it drops on death.
     */
    static byte[] spriteSubKind = new byte[maxSprites];
    static boolean[] spriteVisible = new boolean[maxSprites];
    /**
     * Slot of a companion sprite (a laser beam) that is killed together with this one; -1 for
     * none.
     */
    static byte[] spriteLinked = new byte[maxSprites];
    /**
     * Current position in fixed point with 8 fraction bits: 256 means one pixel.
     */
    static int[] spriteXFix = new int[maxSprites];
    static int[] spriteYFix = new int[maxSprites];
    static int[] spriteVelX = new int[maxSprites];
    static int[] spriteVelY = new int[maxSprites];
    /**
     * Anchor in whole pixels that script and bobbing moves are measured from; kinds re-anchor it
     * when a path loops.
     */
    static int[] spriteX = new int[maxSprites];
    static int[] spriteY = new int[maxSprites];
    /**
     * Null means the single box hitLeft..hitBottom is used for hits; otherwise the list of boxes
     * described with chaseSteps.
     */
    static int[][] spritePath = new int[maxSprites][];
    /**
     * setScript sets this to -1; a kill with any other value frees entry spriteGroup in
     * StrikeCanvas.spriteSlots.
     */
    static byte[] spriteGroup = new byte[maxSprites];
    /**
     * Hit box edges relative to the screen position, chosen per kind by initSprite; both edges
     * count as inside.
     */
    static int[] hitLeft = new int[maxSprites];
    static int[] hitTop = new int[maxSprites];
    static int[] hitRight = new int[maxSprites];
    static int[] hitBottom = new int[maxSprites];
    static byte[] spriteFrame = new byte[maxSprites];
    /**
     * Screen position used for drawing and collision, recomputed each tick as the fixed-point
     * position minus the scroll, except for kinds that set it directly.
     */
    static int[] spriteScreenX = new int[maxSprites];
    static int[] spriteScreenY = new int[maxSprites];
    static Frame[] spriteImage = new Frame[maxSprites];
    /**
     * Source coordinates of the first frame within the sheet; paintSprite steps along x by one
     * frame width per frame.
     */
    static int[] frameOffsetX = new int[maxSprites];
    static int[] frameOffsetY = new int[maxSprites];
    static int[] spriteW = new int[maxSprites];
    static byte[] spriteH = new byte[maxSprites];
    /**
     * initSprite stores the first frame of the range in frameMax and the last in frameMin, and
     * advanceFrame reads them that way; frameInterval is the ticks per frame, 0 for a held frame.
     */
    static byte[] frameMax = new byte[maxSprites];
    static byte[] frameMin = new byte[maxSprites];
    static byte[] frameInterval = new byte[maxSprites];
    /**
     * Pool of enemy bullets: each is an effectRadius-pixel square whose top-left corner and
     * velocity are in fixed point.
     */
    static int effectCount = 20;
    static int effectRadius = 4;
    /**
     * 1 for a live bullet, 0 for a free slot.
     */
    static byte[] effectActive = new byte[effectCount];
    static int[] effectXFix = new int[effectCount];
    static int[] effectYFix = new int[effectCount];
    static int[] effectVelX = new int[effectCount];
    static int effectVelY[] = new int[effectCount];
    /**
     * Boss life bar: lifeBarMax is the boss's starting life, lifeBar its life after the last hit
     * that did not kill it.
     */
    static int lifeBarMax = 0;
    static int lifeBar = 0;
    /**
     * Holds the slot of the current boss (kinds 10, 20, 28 or 30), or -1.
     */
    static int playerSprite = -1;
    /**
     * Part sprites of the kind 10 boss: two kind 7 wheels and two kind 5 legs, hidden but live,
     * each firing on its own; all are removed when the boss dies.
     */
    static int wheelLeft = -1;
    static int wheelRight = -1;
    static int legFront = -1;
    static int legBack = -1;
    /**
     * Kind 9 beam sprites the kind 10 boss puts out in its flee phase and removes before that
     * phase ends.
     */
    static int wallLeft = -1;
    static int wallRight = -1;
    static int spawnDelay = 5;
    /**
     * Slots of the kind 26 and kind 27 gate sprites made by updateScript.
     */
    static int gateTop;
    static int gateBottom;
    /**
     * Index of the next stage-script entry still to spawn.
     */
    static short scriptPos;
    /**
     * Copied from bossDead by the kind 28 door each tick; while false damageSprite ignores hits on
     * the door.
     */
    static boolean doorOpen;
    /**
     * deadCount counts gate kills while the door boss lives; the second one sets bossDead and
     * calls updateScript for a new pair of gates.
     */
    static boolean bossDead = false;
    static int deadCount = 0;
    /**
     * Number of live slots counted by the last paintSprites, hidden ones included.
     */
    static int visibleCount;
    /**
     * paintEffects flips blinkState, the shared frame of all enemy bullets, on frames where
     * frameTick is a multiple of 5.
     */
    static int frameTick = 0;
    static int blinkState = 0;
    /**
     * -1 when idle; damageSprite sets it to 0 when a boss dies and paintDropEffect counts it up to
     * 100.
     */
    static int endTimer = -1;
    /**
     * Snapshot of the dying boss's position and frame region, taken in damageSprite before the
     * slot can be reused, so paintDropEffect can break it into debris later.
     */
    static int dropX;
    static int dropY;
    static int dropW;
    static int dropH;
    static int dropFrameOffX;
    static int dropFrameOffY;
    static Frame dropImage;
    static byte topLimit;
    static byte bottomLimit;
    static boolean hitEnabled;
    static boolean wallsActive;
    static Frame frame;
    static int markerIndex;
    static boolean loaded;
    static int stepCount;
    static int tickIndex;
    static int aliveCount;
    static int counter;


    /**
     * Builds the medal offsets, then clears the slot flags, every bullet slot and every sprite
     * slot; since those arrays are static, a new Level also wipes any state left from an earlier
     * one.
     */
    Level() {
        int rowY, rowX;
        offsetTable = new int[6][2];
        // Row n reads sineTable at index 6n for y and 6n + 8 for x, through
        // StrikeCanvas.wrapIndex; y is negated and both are scaled by 5.
        for (int row = 0; row < 5; ++row) {
            offsetTable[row] = new int[2];
            rowY = StrikeCanvas.wrapIndex((row * 6), sineTable.length, 0);
            rowX = StrikeCanvas.wrapIndex((row * 6) + 8, sineTable.length, 0);
            offsetTable[row][0] = sineTable[rowX] * 5;
            offsetTable[row][1] = -sineTable[rowY] * 5;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            slotFlags[slot] = 0;
        }
        for (int fx = 0; fx < effectCount; fx++) {
            effectActive[fx] = 0;
        }
        for (byte slot = 0; slot < maxSprites; slot++) {
            spriteLife[slot] = 0;
        }
        instance = this;
    }

    /**
     * Bounces a player shot of index enemy off the box of level sprite sprite. It takes the shot's
     * diagonal direction, projects a 45-degree line from the shot's corner onto one edge of the
     * box, and if that point lies on the edge it flips one velocity component of the shot and
     * marks the point with a spark.
     */
    void bounceOffPlayer(int sprite, int enemy) {
        int edgeX;
        int edgeY;
        int projected;

        StrikeCanvas canvas = StrikeCanvas.player;
        //判断玩家子弹击中精灵
        int left = spriteScreenX[sprite];
        int top = spriteScreenY[sprite];
        int right = spriteScreenX[sprite] + spriteW[sprite];
        int bottom = spriteScreenY[sprite] + spriteH[sprite];

        int enemyCenterX = canvas.spriteX[enemy] - StrikeCanvas.scrollX + 7;
        int enemyCenterY = canvas.spriteY[enemy] - StrikeCanvas.scrollY + 7;

        // directionOf gives -1 when either velocity component is zero; no case then matches, hitX
        // stays -1 and the shot passes with no bounce.
        int side = directionOf(canvas.spriteVx[enemy], canvas.spriteVy[enemy]);
        int hitX = -1;
        int hitY = -1;

        switch (side) {
            // Moving right and down: the diagonal through the shot's top-left corner is first
            // tried against the top edge, then against the left edge; the other three cases mirror
            // this for their own two edges.
            case 0: {
                edgeX = canvas.spriteX[enemy] - StrikeCanvas.scrollX;
                edgeY = canvas.spriteY[enemy] - StrikeCanvas.scrollY;
                projected = (top - edgeY) + edgeX;
                if (projected > left && projected < right) {
                    StrikeCanvas.player.flipX(enemy);
                    hitX = projected;
                    hitY = top + StrikeCanvas.scrollY;
                } else {
                    projected = (left - edgeX) + edgeY;
                    if (projected > top && projected < bottom) {
                        StrikeCanvas.player.flipY(enemy);
                        hitY = projected + StrikeCanvas.scrollY;
                        hitX = left;
                    }
                }
                break;
            }
            // Moving left and down: the corner used is 7 px right of the shot's position, and x +
            // y stays constant along its diagonal, so top and right edges are tried.
            case 1: {
                edgeX = canvas.spriteX[enemy] - StrikeCanvas.scrollX + 7;
                edgeY = canvas.spriteY[enemy] - StrikeCanvas.scrollY;
                projected = (edgeX + edgeY) - top;
                if (projected > left && projected < right) {
                    StrikeCanvas.player.flipX(enemy);
                    hitX = projected;
                    hitY = top + StrikeCanvas.scrollY;
                } else {
                    projected = (edgeX + edgeY) - right;
                    if (projected > top && projected < bottom) {
                        StrikeCanvas.player.flipY(enemy);
                        hitX = right;
                        hitY = projected + StrikeCanvas.scrollY;
                    }
                }
                break;
            }
            // Moving left and up: projected from the shot's top-left corner onto the bottom edge,
            // then the right edge.
            case 2: {
                edgeX = (canvas.spriteX[enemy] - StrikeCanvas.scrollX);
                edgeY = canvas.spriteY[enemy] - StrikeCanvas.scrollY;
                projected = edgeX + (bottom - edgeY);
                if (projected > left && projected < right) {
                    StrikeCanvas.player.flipX(enemy);
                    hitX = projected;
                    hitY = top + StrikeCanvas.scrollY;
                } else {
                    projected = (right - edgeX) + edgeY;
                    if (projected > top && projected < bottom) {
                        StrikeCanvas.player.flipY(enemy);
                        hitY = projected + StrikeCanvas.scrollY;
                        hitX = right;
                    }
                }
                break;
            }
            // Moving right and up: again the corner 7 px right of the shot, tried against the
            // bottom edge, then the left edge.
            case 3: {
                edgeX = canvas.spriteX[enemy] - StrikeCanvas.scrollX + 7;
                edgeY = canvas.spriteY[enemy] - StrikeCanvas.scrollY;
                projected = (edgeX + edgeY) - bottom;
                if (projected > left && projected < right) {
                    StrikeCanvas.player.flipX(enemy);
                    hitX = projected;
                    hitY = top + StrikeCanvas.scrollY;
                } else {
                    projected = (edgeX + edgeY) - left;
                    if (projected > top && projected < bottom) {
                        StrikeCanvas.player.flipY(enemy);
                        hitY = projected + StrikeCanvas.scrollY;
                        hitX = left;
                    }
                }
                break;
            }
        }

        // hitX is a screen column while hitY had scrollY added, which is the x/y convention
        // EffectPool.add takes; spark strip 47 runs 4 frames once. A point at column 0 also counts
        // as no hit.
        if (hitX > 0) {
            EffectPool.effects.add(47, 4, hitX, hitY, 1, 1, (short) 0);
        }
    }

    /**
     * Called from outside to switch which collision tests resolvePlayerAttacks and findSpriteAt
     * run.
     */
    public static void setMode(boolean enemy, boolean ally, boolean player) {
        enemyActive = enemy;
        allyActive = ally;
        playerActive = player;
    }

    /**
     * Tests every live enemy bullet against the ship box and the bomb boxes. A bullet touching the
     * ship is removed and the ship dies; otherwise any bomb box it touches removes it and uses up
     * one bomb.
     */
    public void checkEnemyBullets() {
        if (!enemyActive) {
            return;
        }
        StrikeCanvas canvas = StrikeCanvas.player;

        int flash = StrikeCanvas.playState > 1 ? 1 : 0;


        if (canvas.shipState == 1) {
            flash = 0;
        }

        // Ship box from playerX/playerY and the box offsets held by the canvas; bullets are
        // compared in the same world coordinates.
        int left = canvas.playerX + canvas.boxLeft;
        int top = canvas.playerY + canvas.boxTop;
        int right = canvas.playerX + canvas.boxRight;
        int bottom = canvas.playerY + canvas.boxBottom;

        for (int slot = 0; slot < effectCount; slot++) {
            if (effectActive[slot] > 0) {
                int effLeft = effectXFix[slot] >> 8;
                int effTop = effectYFix[slot] >> 8;
                int effRight = effLeft + effectRadius;
                int effBottom = effTop + effectRadius;
                // The test is written as "no overlap", so the bomb check runs only for bullets
                // that miss the ship; edges that touch count as overlap.
                if (right < effLeft || bottom < effTop || left > effRight || top > effBottom) {
                    // Each bomb's box is 6 px square at hitBoxX/hitBoxY. Decrementing
                    // StrikeCanvas.bombCount also shortens this loop's range, so the last box is
                    // dropped from further tests.
                    for (int bomb = 0; bomb < StrikeCanvas.bombCount; bomb++) {
                        int enemyX = canvas.hitBoxX[bomb];
                        int enemyY = canvas.hitBoxY[bomb];
                        if (enemyX + 6 >= effLeft && enemyY + 6 >= effTop && enemyX <= effRight && enemyY <= effBottom) {
                            effectActive[slot] = 0;
                            if (StrikeCanvas.bombCount > 0) {
                                StrikeCanvas.bombCount--;
                            }
                        }
                    }
                } else {
                    // The bullet is cleared before handleShipDeath so it cannot hit again on a
                    // later tick.
                    effectActive[slot] = 0;
                    canvas.handleShipDeath();
                }
            }
        }
    }

    /**
     * Moves no sprite: it tests each active player shot (the canvas arrays) against the level
     * sprites and applies bounces and damage.
     */
    public void updateSprites() {
        int relX, relY;
        int hit;

        StrikeCanvas canvas = StrikeCanvas.player;

        // Walks shots from the highest index down; each shot is compared only with the first level
        // sprite findSpriteAt returns.
        for (int sprite = StrikeCanvas.maxSprites - 1; sprite >= 0; sprite--) {
            if (canvas.spriteActive[sprite] > 0) {
                boolean finished = false;

                relX = (canvas.spriteX[sprite] - StrikeCanvas.scrollX);
                relY = canvas.spriteY[sprite] - StrikeCanvas.scrollY;

                // The test box runs from the shot's screen position to that position plus
                // shotSpeedA/shotSpeedB, so a fast shot cannot step over a thin sprite between
                // ticks. Only kinds below 100 can be returned here, and only while playerActive.
                hit = findSpriteAt(relX, relY, relX + canvas.shotSpeedA, relY + canvas.shotSpeedB, true);
                if (hit != -1) {
                    // Shots of kind 7 glance off kinds 22, 25, 11 and 12 and keep flying.
                    if (canvas.spriteKind[sprite] == 7 && (spriteKind[hit] == 22 || spriteKind[hit] == 25 || spriteKind[hit] == 11 || spriteKind[hit] == 12)) {
                        bounceOffPlayer(hit, sprite);
                    } else if (spriteKind[hit] < 100 && spriteKind[hit] != 6 && spriteKind[hit] != 9 && spriteKind[hit] != 16 && spriteKind[hit] != 15 && spriteKind[hit] != 17 && spriteKind[hit] != 18) {
                        lastAttackX = canvas.spriteX[sprite] - StrikeCanvas.scrollX;
                        lastAttackY = canvas.spriteY[sprite];
                        if (canvas.spriteKind[sprite] == 7) {
                            // A kind 7 shot takes 20 life; any other shot takes
                            // StrikeCanvas.fireRate. Since setScript stores life times five, a
                            // sprite given life 30 (150) takes eight kind 7 hits.
                            damageSprite(hit, -20, true);
                        } else {
                            damageSprite(hit, -StrikeCanvas.fireRate, true);
                        }
                        // Records the hit for the next kind 11 update, which rewinds its bob.
                        if (spriteKind[hit] == 11 && StrikeCanvas.bulletDir == 1) {
                            hitFlag = true;
                        }
                        finished = true;
                    }

                    // Only shots that did damage are removed; a kind 7 shot also clears the shots
                    // that share its id through clearSameId.
                    if (finished) {
                        canvas.spriteActive[sprite] = 0;
                        if (canvas.spriteKind[sprite] == 7) {
                            canvas.clearSameId(sprite);
                        }
                    }
                }
            }
        }
    }



    /**
     * Returns 0 for right-down, 1 for left-down, 2 for left-up, 3 for right-up, and -1 when either
     * component is zero.
     */
    int directionOf(int dx, int dy) {
        int dir = -1;
        if (dx > 0 && dy > 0) {
            dir = 0;
        } else if (dx < 0 && dy > 0) {
            dir = 1;
        } else if (dx < 0 && dy < 0) {
            dir = 2;
        } else if (dx > 0 && dy < 0) {
            dir = 3;
        }
        return dir;
    }

    /**
     * Runs each tick: player shots first (when playerActive), then the box around
     * canvas.bulletX/bulletY against sprites, then the enemy bullets against the ship (when
     * enemyActive).
     */
    public void resolvePlayerAttacks() {
        StrikeCanvas canvas = StrikeCanvas.player;
        if (playerActive) {
            updateSprites();
        }
        // Box from the canvas's bulletX/bulletY plus the same offsets checkEnemyBullets adds to
        // playerX/playerY.
        int left = canvas.bulletX + canvas.boxLeft;
        int top = canvas.bulletY + canvas.boxTop;
        int right = canvas.bulletX + canvas.boxRight;
        int bottom = canvas.bulletY + canvas.boxBottom;

        if (enemyActive || allyActive) {

            // At most one sprite is handled per tick: the lowest slot that overlaps and passes the
            // mode gates.
            int hit = findSpriteAt(left, top, right, bottom, false);
            if (hit != -1) {
                onSpriteHit(hit, -1);
            }
            if (enemyActive) {
                checkEnemyBullets();
            }
        }
    }

    /**
     * Returns the lowest live slot whose hit box or boxes overlap the rectangle, or -1. With
     * enemyShot true it returns only kinds below 100 while playerActive; otherwise it returns
     * pickups (100 and up) while allyActive and other kinds while enemyActive.
     */
    public int findSpriteAt(int left, int top, int right, int bottom, boolean enemyShot) {
        for (int slot = 0; slot < maxSprites; slot++) {
            int hitFound = 0;
            if (spriteLife[slot] > 0) {
                if (spritePath[slot] != null) {
                    if (overlapsHitbox(left, top, right, bottom, slot, spritePath[slot])) {
                        hitFound = 1;
                    }
                } else {
                    int hx1 = spriteScreenX[slot] + hitLeft[slot];
                    int hy1 = spriteScreenY[slot] + hitTop[slot];
                    int hx2 = spriteScreenX[slot] + hitRight[slot];
                    int hy2 = spriteScreenY[slot] + hitBottom[slot];

                    // Bounds are inclusive on both sides: a sprite at screen column 50 with
                    // hitLeft 1 and hitRight 15 covers columns 51 to 65, and a rectangle ending at
                    // 51 still touches it.
                    if (hx2 >= left && hy2 >= top && hx1 <= right && hy1 <= bottom) {
                        hitFound = 1;
                    }
                }
                // A slot that overlaps but fails its gate is skipped, and the scan goes on to
                // higher slots.
                if (hitFound != 0) {
                    if (enemyShot) {
                        if (spriteKind[slot] < 100 && playerActive) {
                            return slot;
                        }
                    } else {
                        if (spriteKind[slot] >= 100 && allyActive) {
                            return slot;
                        }
                        if (spriteKind[slot] < 100 && enemyActive) {
                            return slot;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Handles the ship touching a sprite: damage -1 is what resolvePlayerAttacks passes. A pickup
     * (other than the kind 105 banner) is used up at once; any kind below 100 takes 30 damage and
     * the ship dies.
     */
    public void onSpriteHit(int sprite, int damage) {
        StrikeCanvas canvas = StrikeCanvas.player;
        byte kind = spriteKind[sprite];
        int part;
        byte effect;

        if (kind >= 100) {
            // The pickup's life is set to 0 before its effect, so a second overlap in the same
            // tick cannot collect it again. Kind 107 is consumed with no effect.
            if (damage == -1 && kind != 105) {
                StrikeCanvas.playSound(3);
                spriteLife[sprite] = 0;
                switch (kind) {
                    case 100:
                        StrikeCanvas.playSound(1);
                        // Lives and the HUD counter both stop at 9.
                        if (++StrikeCanvas.livesLeft > 9) {
                            StrikeCanvas.livesLeft = 9;
                        }
                        break;
                    case 101:
                        if (++StrikeCanvas.player.hudTimer > 9) {
                            StrikeCanvas.player.hudTimer = 9;
                        }
                        break;
                    case 102:
                        canvas.setWeaponLevel(-1);
                        break;
                    case 103:
                        StrikeCanvas.player.addBomb();
                        break;
                    case 104:
                        StrikeCanvas.instance.medalCount++;
                        score += 1000;
                        break;
                    case 106:
                        StrikeCanvas.player.startShipState(1);
                        break;
                    case 108:
                        StrikeCanvas.player.startShipState(2);
                        break;
                    case 109:
                        // Frame 0 of pickup 109 scatters ten medals (kind 104) in two rings of
                        // five around the ship; any other frame starts ship state 3 instead.
                        if (spriteFrame[sprite] == 0) {
                            for (part = 0; part < 5; part++) {
                                // The inner ring uses 3/8 of each offsetTable value and the outer
                                // ring 3/6, so an offset of 40 becomes 15 and 20; the ring centres
                                // shift by imageGroup, being 2 or not.
                                effect = spawnSprite((byte) 104, canvas.playerX + (((offsetTable[part][0] * 3) / 8) + (25 * (StrikeCanvas.imageGroup == 2 ? 0 : 1))), canvas.playerY + (((offsetTable[part][1] * 3) / 8) + (5 * (StrikeCanvas.imageGroup == 2 ? 1 : 0))));
                                // Each medal gets life 30 (stored as 150) and frame row 43.
                                setScript(effect, null, 30);
                                spawnFromTable(effect, 43, 1, 0, 0, 8);
                            }
                            for (part = 0; part < 5; part++) {
                                int bx = 0;
                                int by = 0;
                                int ex, ey;
                                if (StrikeCanvas.imageGroup != 2) {
                                    ex = canvas.playerX + (((offsetTable[part][0] * 3) / 6) + 50 + 25);
                                    ey = canvas.playerY + (((offsetTable[part][1] * 3) / 6));
                                } else {
                                    ex = canvas.playerX + (((offsetTable[part][0] * 3) / 6));
                                    ey = canvas.playerY + (((offsetTable[part][1] * 3) / 6) + 50);
                                }
                                effect = spawnSprite((byte) 104, ex, ey);
                                setScript(effect, null, 30);
                                spawnFromTable(effect, 43, 1, 0, 0, 8);
                            }
                        } else {
                            StrikeCanvas.player.startShipState(3);
                            break;
                        }
                        break;
                    case 110:
                        StrikeCanvas.player.startShipState(4);
                        break;
                }
            }
        } else {
            // An enemy touched by the ship takes 30 life through damageSprite, so it can die and
            // score, and then the ship is lost.
            damageSprite(sprite, -30, false);
            canvas.handleShipDeath();
        }
    }

    /**
     * Sets up a sprite's frames from one StrikeCanvas.spriteRegions row: sheet index, source x and
     * y, strip width and height. The strip is split evenly into frameCount frames and initSprite
     * does the rest.
     */
    void spawnFromTable(int sprite, int row, int frameCount, int firstFrame, int lastFrame, int interval) {
        short sheet = StrikeCanvas.spriteRegions[row][0];
        short srcX = StrikeCanvas.spriteRegions[row][1];
        short srcY = StrikeCanvas.spriteRegions[row][2];
        short width = StrikeCanvas.spriteRegions[row][3];
        short height = StrikeCanvas.spriteRegions[row][4];
        Frame frame = StrikeCanvas.spriteCache[sheet];
        // A 48-pixel strip with 3 frames gives frames 16 pixels wide; any remainder is dropped.
        int frameW = width / frameCount;
        short frameH = height;
        // pickupImage is set on the cached Frame shared by every sprite on that sheet, and every
        // other row clears it, so the latest call decides how paintSprite draws all sprites of the
        // sheet.
        if (row == 9) {
            frame.pickupImage = StrikeCanvas.barImage;
        } else if (row == 25) {
            frame.pickupImage = StrikeCanvas.bombImageA;
        } else if (row == 40) {
            frame.pickupImage = StrikeCanvas.bombImageB;
        } else if (row == 28) {
            frame.pickupImage = StrikeCanvas.iconImage;
        } else {
            frame.pickupImage = null;
        }
        initSprite(sprite, frame, frameW, frameH, firstFrame, lastFrame, interval, srcX, srcY);
    }

    /**
     * Stores a sprite's image, frame size, frame range and source offset, then picks its hit box
     * by kind. Returns at once for slot -1, so callers may pass an unchecked spawnSprite result.
     */
    void initSprite(int sprite, Frame frame, int frameW, int frameH, int frameMinV, int frameMaxV, int interval, int offX, int offY) {
        if (sprite == -1) {
            return;
        }

        spriteImage[sprite] = frame;
        frameOffsetX[sprite] = offX;
        frameOffsetY[sprite] = offY;
        spriteW[sprite] = frameW;
        // Heights are kept in a byte, so only heights up to 127 keep their value.
        spriteH[sprite] = (byte) frameH;
        // The first frame goes into frameMax and the last into frameMin; advanceFrame and the kind
        // 20 update rely on this order. The sprite starts on the first frame.
        frameMax[sprite] = (byte) frameMinV;
        frameMin[sprite] = (byte) frameMaxV;
        frameInterval[sprite] = (byte) interval;
        spriteFrame[sprite] = (byte) frameMinV;

        // Kind 3 gets a box inset 6 px left, 5 at top, 6 right and 5 at the bottom.
        if (spriteKind[sprite] == 3) {
            hitLeft[sprite] = 6;
            hitTop[sprite] = 5;
            hitRight[sprite] = spriteW[sprite] - 4 - 2;
            hitBottom[sprite] = spriteH[sprite] - 4 - 1;
        } else if (spriteKind[sprite] == 3) {
            hitLeft[sprite] = 5;
            hitTop[sprite] = 5;
            hitRight[sprite] = spriteW[sprite] - 5;
            hitBottom[sprite] = spriteH[sprite] - 5;
        } else if (spriteKind[sprite] == 23) {
            hitLeft[sprite] = 2;
            hitTop[sprite] = 8;
            hitRight[sprite] = spriteW[sprite] - 13;
            hitBottom[sprite] = spriteH[sprite] - 1;
        } else if (spriteKind[sprite] == 14) {
            hitLeft[sprite] = 4;
            hitTop[sprite] = 4;
            hitRight[sprite] = spriteW[sprite] - 4;
            hitBottom[sprite] = spriteH[sprite] - 4;
        } else if (spriteKind[sprite] == 25) {
            hitLeft[sprite] = 4;
            hitTop[sprite] = 2;
            hitRight[sprite] = spriteW[sprite] - 4;
            hitBottom[sprite] = spriteH[sprite] - 2;
        } else if (spriteKind[sprite] == 102) {
            hitLeft[sprite] = -2;
            hitTop[sprite] = -2;
            hitRight[sprite] = spriteW[sprite] + 2;
            hitBottom[sprite] = spriteH[sprite] + 2;
        } else if (spriteKind[sprite] != 100 && spriteKind[sprite] != 103 && spriteKind[sprite] != 101 && spriteKind[sprite] != 102 && spriteKind[sprite] != 104) {
            hitLeft[sprite] = 1;
            hitTop[sprite] = 1;
            hitRight[sprite] = spriteW[sprite] - 1;
            hitBottom[sprite] = spriteH[sprite] - 1;
        } else {
            hitLeft[sprite] = -1;
            hitTop[sprite] = -1;
            hitRight[sprite] = spriteW[sprite] + 1;
            hitBottom[sprite] = spriteH[sprite] + 1;
        }
    }

    /**
     * Makes a spawned slot live: sets the script and life, and clears the group and hit-box list.
     * Callers that give a sprite a hit-box list must set spritePath after this call, and each
     * spawnSprite must be followed by setScript before the next spawnSprite, since only life marks
     * the slot as taken.
     */
    void setScript(int sprite, Script script, int life) {
        if (sprite == -1) {
            return;
        }
        spriteScript[sprite] = script;
        // Life is stored times five: life 30 becomes 150, and 999999 becomes 4999995, still within
        // int.
        spriteLife[sprite] = life * 5;
        spriteGroup[sprite] = -1;
        spritePath[sprite] = null;
        // Missiles (21) and rocks (23) always die from any damage.
        if (spriteKind[sprite] == 21 || spriteKind[sprite] == 23) {
            spriteLife[sprite] = 1;
        }
    }

    /**
     * Places a sprite for a vertical stage: y is derived from the x it was spawned with, and x is
     * put just past the right edge of the view. With scrollY 0 and spawn x 40, y becomes 88.
     */
    void resetSpritePos(int sprite) {
        spriteY[sprite] = (StrikeCanvas.scrollY + 128) - (spriteXFix[sprite] >> 8);
        spriteYFix[sprite] = spriteY[sprite] << 8;
        spriteScreenY[sprite] = (spriteYFix[sprite] >> 8) - StrikeCanvas.scrollY;
        // On locked stages a kind 35 sprite starts just left of the view instead, one width before
        // scrollX.
        if (StrikeCanvas.stageLocked[StrikeCanvas.stage] == 1 && spriteKind[sprite] == 35) {
            spriteX[sprite] = StrikeCanvas.scrollX - spriteW[sprite];
            spriteXFix[sprite] = spriteX[sprite] << 8;
            // The screen x here is taken as 128 less than the world x rather than scroll-relative;
            // update recomputes it from the fixed-point value on the next tick for kinds that
            // reach the shared step.
            spriteScreenX[sprite] = (spriteXFix[sprite] >> 8) - 128;
        } else {
            spriteX[sprite] = StrikeCanvas.scrollX + 128;
            spriteXFix[sprite] = spriteX[sprite] << 8;
            spriteScreenX[sprite] = (spriteXFix[sprite] >> 8) - 128;
        }
    }

    /**
     * Moves a sprite left by its own width in all three x fields so they stay in step; it needs
     * spriteW, so it is called after the frames are set.
     */
    void shiftSprite(int sprite) {
        spriteXFix[sprite] -= spriteW[sprite] << 8;
        spriteX[sprite] -= spriteW[sprite];
        spriteScreenX[sprite] -= spriteW[sprite];
    }

    /**
     * Claims the first free slot for a sprite of the given kind at world (x, y) and resets its
     * motion fields, returning -1 when all 25 are taken. Life is not touched, so the slot counts
     * as free until setScript gives it life.
     */
    byte spawnSprite(byte kind, int x, int y) {
        byte slot = findFreeSlot();
        if (slot == -1) {
            return -1;
        }
        spriteKind[slot] = kind;
        spriteXFix[slot] = x << 8;
        spriteYFix[slot] = y << 8;
        // Screen position is set at once so a hit test before the next update sees the right
        // place.
        spriteScreenX[slot] = x - StrikeCanvas.scrollX;
        spriteScreenY[slot] = y - StrikeCanvas.scrollY;
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteAge[slot] = 0;
        spriteState[slot] = 0;
        spriteVelX[slot] = 0;
        spriteVelY[slot] = 0;
        spriteVisible[slot] = true;
        spriteLinked[slot] = -1;
        return slot;
    }

    /**
     * Starts the door boss fight: unless bossDead, it hits every enemy on screen for 90, then
     * spawns the kind 28 door; in every case it spawns a fresh kind 26 and kind 27 gate pair.
     * Called when the kind 30 boss dies and again when both gates fall.
     */
    void updateScript() {
        if (!bossDead) {
            dimmed = false;
            clearOffscreen(false);
            StrikeCanvas leader = StrikeCanvas.instance;
            // The door sits at world x (nextStage + 1) * 128 + 70: with nextStage 2 that is 454,
            // row 10.
            byte slot = spawnSprite((byte) 28, (StrikeCanvas.nextStage + 1) * 128 + 70, 10);
            if (slot != -1) {
                setScript(slot, doorAnim, 300);
                spawnFromTable(slot, 35, 1, 0, 0, 0);
                // State -1 makes the door slide in from the right edge before its path starts;
                // life 300 is stored as 1500, which also fills the life bar.
                spriteState[slot] = -1;
                playerSprite = slot;
                lifeBarMax = spriteLife[slot];
                lifeBar = lifeBarMax;
                energyBarIndex = slot;
                timerDelay = 1500;
            }
        }
        // Gates start off screen at (-100, -100); their own update moves them into place from
        // state 0.
        byte leftGate = spawnSprite((byte) 26, -100, -100);
        if (leftGate != -1) {
            setScript(leftGate, null, 100);
            spawnFromTable(leftGate, 36, 2, 0, 0, 0);
            spriteState[leftGate] = 0;
            spritePath[leftGate] = guardPath;
            gateTop = leftGate;
        }
        byte rightGate = spawnSprite((byte) 27, -100, -100);
        if (rightGate != -1) {
            setScript(rightGate, null, 100);
            spawnFromTable(rightGate, 36, 2, 1, 0, 0);
            spriteState[rightGate] = 0;
            spritePath[rightGate] = patrolPath;
            gateBottom = rightGate;
        }
    }

    /**
     * Adds amount (negative for damage) to a sprite's life and, for most kinds, handles the
     * result: a spark and sound while it lives, or score, a drop, linked kills and an explosion or
     * boss sequence when it dies.
     */
    void damageSprite(int sprite, int amount, boolean fromPlayer) {
        int part;
        byte kind;
        int sparkX;

        // Already dead or free slots take no damage, which also stops linked kills from looping
        // back.
        if (spriteLife[sprite] <= 0) {
            return;
        }
        kind = spriteKind[sprite];
        // The door cannot be hurt until the gates are gone and doorOpen follows bossDead.
        if (kind == 28 && !doorOpen) {
            return;
        }
        spriteLife[sprite] += amount;
        // Dead bosses are parked at -12222 so their slot is never handed out again until clearAll
        // or the constructor resets life.
        if (spriteLife[sprite] <= 0 && (spriteKind[sprite] == 10 || spriteKind[sprite] == 20 || spriteKind[sprite] == 28)) {
            spriteLife[sprite] = -12222;
        }
        // Kinds 3, 6, 9, 11, 12, 15 to 18, 22 and 25 lose life silently: no spark, score, drop or
        // death handling, and at zero life the slot simply stops being live.
        if (kind != 3 && kind != 6 && kind != 9 && kind != 11 && kind != 12 && kind != 22 && kind != 25 && kind != 16 && kind != 15
                && kind != 17 && kind != 18) {
            if (spriteLife[sprite] > 0) {
                // Spark 4 px left of the hit column; kinds 5, 7 and 14 move it on by the shot step
                // so it lands on their body.
                sparkX = lastAttackX - 4;
                if (spriteKind[sprite] == 5 || spriteKind[sprite] == 7 || spriteKind[sprite] == 14) {
                    sparkX += StrikeCanvas.player.shotSpeedA;
                }
                if (fromPlayer) {
                    EffectPool.effects.add(51, 4, sparkX, lastAttackY, 1, 1, (short) 0);
                }
                StrikeCanvas.playSound(10);
                // Only kinds 10, 20 and 30 update the life bar on a hit.
                if (kind == 10 || kind == 20 || kind == 30) {
                    lifeBar = spriteLife[sprite];
                }
            } else {
                // Missiles (21) and rocks (23) score but do not count as enemies killed.
                score += scoreTable[kind] * 10;
                if (kind != 23 && kind != 21) {
                    StrikeCanvas.enemiesKilled++;
                }
                // In ship state 2 every kill forces a drop: the current spawnTable entry becomes
                // 100 + slot % 5, with 100 raised to 101. Slot 12 gives 102; slot 15 gives 100,
                // then 101.
                if (StrikeCanvas.player.shipState == 2) {
                    StrikeCanvas.spawnTable[btIndex] = (byte) (100 + (sprite % 5));
                    if (StrikeCanvas.spawnTable[btIndex] == 100) {
                        ++StrikeCanvas.spawnTable[btIndex];
                    }
                }
                // A carrier drops the pickup kind it holds and returns at once: no spawnTable
                // step, no linked kill, no explosion.
                if (kind == 33) {
                    byte effect = spawnSprite(spriteSubKind[sprite], spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                    setScript(effect, null, 30);
                    switch (spriteSubKind[sprite]) {
                        case 106:
                            spawnFromTable(effect, 81, 2, 0, 1, 2);
                            break;
                        case 108:
                            spawnFromTable(effect, 48, 2, 0, 1, 2);
                            break;
                        case 109:
                            setScript(effect, null, 30);
                            spawnFromTable(effect, 45, 2, 0, 1, 8);
                            break;
                        case 110:
                            setScript(effect, null, 30);
                            spawnFromTable(effect, 82, 2, 0, 1, 2);
                            break;
                    }
                    return;
                }
                byte effect;
                // The drop comes from spawnTable[btIndex]; values other than 100 to 104 drop
                // nothing.
                switch (StrikeCanvas.spawnTable[btIndex]) {
                    case 100:
                        effect = spawnSprite((byte) 100, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                        if (effect != -1) {
                            setScript(effect, null, 99999);
                            spawnFromTable(effect, 5, 1, 0, 0, 8);
                        }
                        break;
                    case 101:
                        effect = spawnSprite((byte) 101, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                        if (effect != -1) {
                            setScript(effect, null, 99999);
                            spawnFromTable(effect, 4, 2, 0, 1, 8);
                        }
                        break;
                    case 102:
                        // Weapon pickups stop at weapon level 4; past that a medal drops instead.
                        if (StrikeCanvas.weaponLevel < 4) {
                            effect = spawnSprite((byte) 102, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                            if (effect != -1) {
                                setScript(effect, null, 99999);
                                spawnFromTable(effect, 6, 2, 0, 1, 8);
                            }
                            break;
                        }
                        effect = spawnSprite((byte) 104, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                        if (effect != -1) {
                            setScript(effect, null, 99999);
                            spawnFromTable(effect, 43, 1, 0, 0, 8);
                        }
                        break;
                    case 103:
                        // A bomb drops only while the ship has room for one; otherwise a medal.
                        if (StrikeCanvas.bombCount < StrikeCanvas.maxBombs) {
                            effect = spawnSprite((byte) 103, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                            if (effect != -1) {
                                setScript(effect, null, 99999);
                                spawnFromTable(effect, 79, 2, 0, 1, 8);
                            }
                            break;
                        }
                        effect = spawnSprite((byte) 104, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                        if (effect != -1) {
                            setScript(effect, null, 99999);
                            spawnFromTable(effect, 43, 1, 0, 0, 8);
                        }
                        break;
                    case 104:
                        effect = spawnSprite((byte) 104, spriteXFix[sprite] >> 8, spriteYFix[sprite] >> 8);
                        if (effect != -1) {
                            setScript(effect, null, 99999);
                            spawnFromTable(effect, 43, 1, 0, 0, 8);
                        }
                        break;
                }
                // Every scored kill (except carriers) moves the table on, and the last entry
                // repeats once reached.
                btIndex++;
                if (btIndex >= StrikeCanvas.spawnTable.length) {
                    btIndex = StrikeCanvas.spawnTable.length - 1;
                }
                // The linked beam dies with its emitter; the -9999 call goes through damageSprite,
                // so it scores and explodes like any other kill.
                if (spriteLinked[sprite] != -1) {
                    damageSprite(spriteLinked[sprite], -9999, false);
                }
                if (spriteGroup[sprite] != -1) {
                    StrikeCanvas.spriteSlots[spriteGroup[sprite]] = -1;
                }
                // Ordinary kills explode: strip 7, 5 frames of one tick, drifting one row per
                // tick, centred on the sprite.
                if (kind != 10 && kind != 20 && kind != 28) {
                    EffectPool.effects.add(7, 5, (spriteScreenX[sprite] + (spriteW[sprite] >> 1)) - 4, (spriteYFix[sprite] >> 8) + (spriteH[sprite] >> 1), 1, 1, (short) 1);
                    StrikeCanvas.playSound(7);
                    // The kind 30 boss's death starts the door fight through updateScript and sets
                    // endCountdown to 100.
                    if (kind == 30) {
                        playerSprite = -1;
                        StrikeCanvas.endCountdown = 100;
                        instance.updateScript();
                    } else if (kind == 26 || kind == 27) {
                        spriteLife[sprite] = 0;
                        spriteAge[sprite] = 0;
                        EffectPool.effects.spawn(spriteImage[sprite], spriteScreenX[sprite], spriteYFix[sprite] >> 8, spriteW[sprite], spriteH[sprite],
                                frameOffsetX[sprite], frameOffsetY[sprite], 8, 10, 4);
                        // Only gate kills before bossDead count; the second one triggers the next
                        // gate pair.
                        if (!bossDead) {
                            deadCount++;
                        }
                        if (deadCount == 2) {
                            bossDead = true;
                            updateScript();
                            deadCount = 0;
                        }
                    } else if (kind == 31 && !quiet) {
                        // Eight bullets one eighth of a turn apart (table steps of 4 out of 32). A
                        // table value of 9 shifted by 6 gives 576, 2.25 px per tick before
                        // spawnEffect scales it, and each starts four ticks' travel out from the
                        // centre.
                        for (part = 0; part < 8; part++) {
                            int dxs = sineTable[(part * 4 + 8) & 0x1f] << 6;
                            int dys = sineTable[(part * 4) & 0x1f] << 6;
                            spawnEffect(spriteXFix[sprite] + (spriteW[sprite] << 7) + (dxs << 2), spriteYFix[sprite] + (spriteH[sprite] << 7) + (dys << 2), dxs, dys);
                        }
                        quiet = true;
                    }
                } else {
                    // Boss death (kinds 10, 20, 28): removes the gates of the door boss and any
                    // part or wall sprites, drops the boss from the HUD, and hands the sprite's
                    // region to paintDropEffect by setting endTimer to 0.
                    if (kind == 28) {
                        if (gateTop >= 0) {
                            spriteLife[gateTop] = 0;
                        }
                        if (gateBottom >= 0) {
                            spriteLife[gateBottom] = 0;
                        }
                    }
                    if (wheelLeft != -1) {
                        spriteLife[wheelLeft] = 0;
                    }
                    if (wheelRight != -1) {
                        spriteLife[wheelRight] = 0;
                    }
                    if (legFront != -1) {
                        spriteLife[legFront] = 0;
                    }
                    if (legBack != -1) {
                        spriteLife[legBack] = 0;
                    }
                    if (wallLeft != -1) {
                        spriteLife[wallLeft] = 0;
                    }
                    if (wallRight != -1) {
                        spriteLife[wallRight] = 0;
                    }
                    playerSprite = -1;
                    energyBarIndex = -1;
                    // dropX is a screen column and dropY a play-field row, matching what
                    // EffectPool.spawn expects.
                    dropX = spriteScreenX[sprite];
                    dropY = spriteYFix[sprite] >> 8;
                    dropW = spriteW[sprite];
                    dropH = spriteH[sprite];
                    dropFrameOffX = frameOffsetX[sprite];
                    dropFrameOffY = frameOffsetY[sprite];
                    dropImage = spriteImage[sprite];
                    endTimer = 0;
                    focusX = spriteScreenX[sprite];
                    focusY = spriteScreenY[sprite];
                }
            }
        }
    }

    /**
     * Fires an enemy bullet centred on fixed-point (x, y) with the given velocity, cut to 5/6, and
     * by a further 3/4 within 40 px (x plus y distance) of the ship. When all 20 slots are busy
     * the bullet is dropped.
     */
    static void spawnEffect(int x, int y, int dx, int dy) {
        // Integer steps: dx -512 becomes -425, and near the ship -318.
        int velX = ((dx / 6) * 5);
        int velY = ((dy / 6) * 5);

        if (Math.abs((x >> 8) - StrikeCanvas.player.playerX) + Math.abs((y >> 8) - StrikeCanvas.player.playerY) < 40) {
            velX = ((velX / 4) * 3);
            velY = ((velY / 4) * 3);
        }
        for (int slot = 0; slot < effectCount; slot++) {
            if (effectActive[slot] == 0) {
                effectActive[slot] = 1;
                // The stored corner is half a bullet (2 px) up and left of the given centre.
                effectXFix[slot] = x - (effectRadius << 7);
                effectYFix[slot] = y - (effectRadius << 7);
                effectVelX[slot] = velX;
                effectVelY[slot] = velY;
                break;
            }
        }
    }

    /**
     * Moves each live bullet by its velocity plus the stage scroll step, so bullets keep their
     * speed relative to the moving view, and frees any that leave the area around the view.
     */
    static void updateEffects() {
        StrikeCanvas canvas = StrikeCanvas.player;

        int scrollVx = StrikeCanvas.stageDx[StrikeCanvas.stage] << 8;
        int scrollVy = StrikeCanvas.stageDy[StrikeCanvas.stage] << 8;
        for (int slot = 0; slot < effectCount; slot++) {
            if (effectActive[slot] > 0) {
                effectXFix[slot] += effectVelX[slot] + scrollVx;
                effectYFix[slot] += effectVelY[slot] + scrollVy;

                int ex = effectXFix[slot] >> 8;
                int ey = effectYFix[slot] >> 8;
                int ex2 = ex + effectRadius;
                int ey2 = ey + effectRadius;

                // Kept while within 5 px past the right edge of the 128-column view and within 30
                // rows above or below its 102 rows; fully off the left edge frees it.
                if (ex2 < StrikeCanvas.scrollX || ex > StrikeCanvas.scrollX + 128 + 5 || ey < StrikeCanvas.scrollY - 30 || ey2 > StrikeCanvas.scrollY + 102 + 30) {
                    effectActive[slot] = 0;
                }
            }
        }
    }

    /**
     * Draws every live bullet from sprite strip 8, two frames, all on the shared blinkState frame.
     */
    static void paintEffects(Graphics graphics) {
        for (int slot = 0; slot < effectCount; slot++) {
            if (effectActive[slot] > 0) {
                int px = (effectXFix[slot] >> 8) - StrikeCanvas.scrollX;
                int py = (effectYFix[slot] >> 8) - StrikeCanvas.scrollY;
                boolean skip = false;

                // The flip happens once per live bullet on frames where frameTick is a multiple of
                // 5.
                if (frameTick % 5 == 0) {
                    blinkState = (blinkState + 1) % 2;
                }
                StrikeCanvas.drawSpriteFrame(graphics, 8, px, py, blinkState, 2);
            }
        }
    }

    /**
     * Frees all 20 bullet slots; paintDropEffect calls this when a boss breaks apart.
     */
    static void clearEffects() {
        for (int slot = 0; slot < effectCount; slot++) {
            effectActive[slot] = 0;
        }
    }

    /**
     * Hits every live enemy (kinds below 100) whose box is at least partly on the 128 x 102
     * screen: by 90 normally, by 10000 with forceAll. A sprite with life 20 (stored 100) survives
     * the 90 with 10 left.
     */
    void clearOffscreen(boolean forceAll) {
        for (int slot = 0; slot < maxSprites; slot++) {
            if (spriteLife[slot] > 0 && spriteKind[slot] < 100 && spriteScreenX[slot] > -spriteW[slot] && spriteScreenX[slot] < 128
                    && spriteScreenY[slot] > -spriteH[slot] && spriteScreenY[slot] < 102) {
                if (!forceAll) {
                    damageSprite(slot, -90, false);
                } else {
                    damageSprite(slot, -10000, false);
                }
            }
        }
    }

    /**
     * True when the rectangle touches any box in the list; the list is read four values at a time,
     * so its length must be a multiple of 4.
     */
    boolean overlapsHitbox(int left, int top, int right, int bottom, int slot, int[] box) {
        int x1, y1, x2, y2;

        int count = box.length;
        for (int part = 0; part < count; part += 4) {
            x1 = spriteScreenX[slot] + box[part];
            y1 = spriteScreenY[slot] + box[part + 1];
            x2 = spriteScreenX[slot] + box[part + 2];
            y2 = spriteScreenY[slot] + box[part + 3];

            if (x2 >= left && y2 >= top && x1 <= right && y1 <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest slot with life at or below zero, skipping parked dead bosses, or -1 when
     * all 25 are live or parked.
     */
    byte findFreeSlot() {
        for (byte slot = 0; slot < maxSprites; ++slot) {
            if (spriteLife[slot] <= 0 && spriteLife[slot] != -12222) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Frees every sprite and bullet slot and drops the image references; boss state flags and the
     * script cursor are left as they are.
     */
    void clearAll() {
        for (int slot = 0; slot < maxSprites; slot++) {
            spriteLife[slot] = 0;
            spriteImage[slot] = null;
        }

        for (int fx = 0; fx < effectCount; fx++) {
            effectActive[fx] = 0;
        }
        playerSprite = -1;
    }

    /**
     * Plays the boss death once endTimer is 0 and no boss is active: counting one per call, at 1
     * it clears the bullets and breaks the boss into 4 x 4 pieces for 58 ticks, at 60 into 8 x 8
     * pieces for 10 ticks, and at 100 it ends the stage.
     */
    static void paintDropEffect(Graphics graphics) {
        if (StrikeCanvas.player.bossActive) {
            return;
        }
        if (endTimer != -1) {
            endTimer++;

            if (endTimer < 60) {
                // The first debris lasts 58 ticks, so it is gone by count 59, just before the
                // second break-up.
                if (endTimer == 1) {
                    clearEffects();
                    StrikeCanvas.playSound(7);
                    EffectPool.effects.spawn(dropImage, dropX, dropY, dropW, dropH, dropFrameOffX, dropFrameOffY, 4, 58, 3);
                }
            } else if (endTimer < 100) {
                if (endTimer == 60) {
                    EffectPool.effects.spawn(dropImage, dropX, dropY, dropW, dropH, dropFrameOffX, dropFrameOffY, 8, 10, 4);
                }
            } else {
                // Fire is disabled before the mode change so no shot starts during it.
                endTimer = -1;
                StrikeCanvas.player.canFire = false;
                StrikeCanvas.instance.setGameMode(3);
            }
        }
    }

    /**
     * One game tick for the level: spawns the kind 30 boss when pending on the final stage, spawns
     * every script entry the view has reached, then moves every live sprite by its kind and frees
     * those that leave the screen.
     */
    public void update() {
        StrikeCanvas canvas = StrikeCanvas.player;
        StrikeCanvas hud = StrikeCanvas.instance;
        // Per-stage scroll step in whole pixels per tick; the Vx/Vy copies are the same step in
        // fixed point.
        byte stepX = StrikeCanvas.stageDx[StrikeCanvas.stage];
        byte stepY = StrikeCanvas.stageDy[StrikeCanvas.stage];
        int scrollVx = stepX << 8;
        int scrollVy = stepY << 8;
        // Vertical stages trigger entries by the view's bottom edge and swap the script's axes.
        boolean vertical = StrikeCanvas.stageLocked[StrikeCanvas.stage] == 1;
        int viewRight = StrikeCanvas.scrollX + 128;
        int viewBottom = StrikeCanvas.scrollY + 102;
        int level = StrikeCanvas.stage;
        // The boss appears 20 px inside the right edge at row 27 with life 30 (stored 150).
        if (level == StrikeCanvas.finalStage && pendingReset) {
            pendingReset = false;
            clearOffscreen(false);
            byte boss = spawnSprite((byte) 30, viewRight - 20, 27);
            if (boss != -1) {
                setScript(boss, null, 30);
                spawnFromTable(boss, 50, 2, 0, 0, 0);
                playerSprite = boss;
                lifeBar = lifeBarMax = spriteLife[boss];
            }
        }
        // spawn every script entry the view has reached
        while (true) {
            int spawned = 0;
            int spawnX = -1;
            int spawnY = -1;
            int spawnW = -1;
            int spawnH = -1;
            if (scriptPos >= scriptLength) {
                break;
            }
            // Entries are consumed in array order and the loop stops at the first one not yet due,
            // so a smaller trigger placed after a larger one waits for the larger one.
            boolean due;
            if (!vertical) {
                due = viewRight >= scriptTimes[scriptPos];
            } else {
                due = viewBottom >= scriptTimes[scriptPos];
            }
            if (!due) {
                break;
            }
            // In horizontal stages the trigger is the spawn x and scriptX the y.
            int x = scriptTimes[scriptPos];
            int y = scriptX[scriptPos];
            byte spawnKind = scriptKinds[scriptPos];
            byte kind = scriptKinds[scriptPos];
            scriptPos++;
            // In vertical stages the trigger becomes y and x is mirrored: a scriptX of 30 spawns
            // at x 82.
            if (vertical) {
                int oldY = y;
                y = x;
                x = 112 - oldY;
            }
            int linkedSlot = -1;
            byte slot;
            // Kind 35 enters from 10 px left of the view in horizontal stages.
            if (spawnKind == 35) {
                if (!vertical) {
                    slot = spawnSprite(kind, StrikeCanvas.scrollX - 10, y);
                } else {
                    slot = spawnSprite(kind, x - 10, y);
                }
            } else if (kind != 106 && kind != 107 && kind != 108 && kind != 109 && kind != 110) {
                // Kind 8 becomes a kind 103 sprite, so it moves and is collected as a bomb pickup,
                // but is set up by case 8 below.
                if (kind == 8) {
                    slot = spawnSprite((byte) 103, x, y);
                } else {
                    slot = spawnSprite(kind, x, y);
                }
            } else {
                slot = spawnSprite((byte) 33, x, y);
                if (slot != -1) {
                    spriteSubKind[slot] = kind;
                }
                kind = 33;
            }
            // With no free slot the entry is lost, since scriptPos already moved on; kind 34 goes
            // on anyway because it needs no slot.
            if (slot == -1 && kind != 34) {
                continue;
            }
            // Each case ends in continue so the loop goes on to the next due entry.
            switch (kind) {
                case 0:
                    setScript(slot, null, 1);
                    spawnFromTable(slot, 9, 2, 1, 1, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                // Kind 1 moves 3 px per tick left of the scroll, kinds 2 and 3 move 2; the
                // movement step adds the stage step to this velocity.
                case 1:
                    setScript(slot, null, 1);
                    spawnFromTable(slot, 10, 3, 0, 2, 3);
                    spriteVelX[slot] = -3;
                    continue;
                case 2:
                    setScript(slot, null, 3);
                    spawnFromTable(slot, 11, 1, 0, 0, 3);
                    spriteVelX[slot] = -2;
                    continue;
                case 3:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 12, 1, 0, 0, 0);
                    spriteVelX[slot] = -2;
                    continue;
                // Vertical stages swap kind 4's idle script for dropAnim with life 5, shifted left
                // by its width.
                case 4:
                    if (!vertical) {
                        setScript(slot, idleAnim, 1);
                        spawnFromTable(slot, 9, 2, 1, 1, 0);
                        continue;
                    }
                    setScript(slot, dropAnim, 5);
                    spawnFromTable(slot, 9, 2, 1, 1, 0);
                    shiftSprite(slot);
                    continue;
                case 5:
                    setScript(slot, walkAnim, 20);
                    spawnFromTable(slot, 13, 1, 0, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                // Laser: no image, 128 x 20 box, drawn by paintSprites as a row of strip 15.
                case 6:
                    setScript(slot, null, 99999);
                    initSprite(slot, null, 128, 20, 0, 0, 0, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                case 7:
                    setScript(slot, attackAnim, 20);
                    spawnFromTable(slot, 16, 2, 0, 1, 2);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                case 8:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 79, 2, 0, 1, 8);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                // The kind 10 boss: life 150 (stored 750), or 200 (1000) on the last two stages,
                // hit by its three chaseSteps boxes, and four hidden part sprites that fire and
                // take shots on their own.
                case 10:
                    if (level != StrikeCanvas.finalStage && level != StrikeCanvas.finalStage - 1) {
                        setScript(slot, runAnim, 150);
                        timerDelay = 750;
                    } else {
                        setScript(slot, runAnim, 200);
                        timerDelay = 1000;
                    }
                    spawnFromTable(slot, 20, 1, 0, 0, 0);
                    spritePath[slot] = chaseSteps;
                    playerSprite = slot;
                    lifeBar = lifeBarMax = spriteLife[slot];
                    energyBarIndex = slot;
                    // Wheels sit 3 px right and 5 and 41 rows down; legs 34 px right and 12 and 32
                    // rows down. They follow runAnim from these anchors like the boss, so they
                    // move in step with it.
                    wheelLeft = spawnSprite((byte) 7, x + 3, y + 5);
                    setScript(wheelLeft, runAnim, 99999);
                    initSprite(wheelLeft, StrikeCanvas.bossPartFrame, 16, 14, 0, 1, 2, 144, 67);
                    if (wheelLeft != -1) {
                        spriteVisible[wheelLeft] = false;
                    }
                    wheelRight = spawnSprite((byte) 7, x + 3, y + 41);
                    setScript(wheelRight, runAnim, 99999);
                    initSprite(wheelRight, StrikeCanvas.bossPartFrame, 16, 14, 0, 1, 2, 144, 67);
                    if (wheelRight != -1) {
                        spriteVisible[wheelRight] = false;
                    }
                    legFront = spawnSprite((byte) 5, x + 34, y + 22 - 10);
                    setScript(legFront, runAnim, 99999);
                    initSprite(legFront, StrikeCanvas.bossPartFrame, 16, 20, 0, 0, 0, 104, 29);
                    if (legFront != -1) {
                        spriteVisible[legFront] = false;
                    }
                    legBack = spawnSprite((byte) 5, x + 34, y + 22 + 10);
                    setScript(legBack, runAnim, 99999);
                    initSprite(legBack, StrikeCanvas.bossPartFrame, 16, 20, 0, 0, 0, 104, 29);
                    if (legBack != -1) {
                        spriteVisible[legBack] = false;
                    }
                    continue;
                // Kind 11 brings its kind 12 partner 85 px away (below in horizontal stages, left
                // in vertical ones); both get state 1, so both bob.
                case 11: {
                    if (!vertical) {
                        setScript(slot, null, 999999);
                        spawnFromTable(slot, 24, 1, 0, 0, 0);
                        spriteState[slot] = 1;
                        byte partner = spawnSprite((byte) 12, x, y + 85);
                        if (partner != -1) {
                            setScript(partner, null, 999999);
                            spawnFromTable(partner, 24, 1, 0, 0, 0);
                            spriteState[partner] = 1;
                        }
                        continue;
                    }
                    setScript(slot, null, 999999);
                    spawnFromTable(slot, 71, 1, 0, 0, 0);
                    shiftSprite(slot);
                    spriteState[slot] = 1;
                    byte partner = spawnSprite((byte) 12, x - 85, y);
                    if (partner != -1) {
                        setScript(partner, null, 999999);
                        spawnFromTable(partner, 71, 1, 0, 0, 0);
                        shiftSprite(partner);
                        spriteState[partner] = 1;
                    }
                    continue;
                }
                // A kind 12 entry brings a kind 11 partner 85 px the other way; neither is given
                // state 1.
                case 12: {
                    if (!vertical) {
                        setScript(slot, null, 999999);
                        spawnFromTable(slot, 24, 1, 0, 0, 0);
                        byte partner = spawnSprite((byte) 11, x, y - 85);
                        if (partner != -1) {
                            setScript(partner, null, 999999);
                            spawnFromTable(partner, 24, 1, 0, 0, 0);
                        }
                        continue;
                    }
                    setScript(slot, null, 999999);
                    spawnFromTable(slot, 71, 1, 0, 0, 0);
                    shiftSprite(slot);
                    byte partner = spawnSprite((byte) 11, x + 85, y);
                    if (partner != -1) {
                        setScript(partner, null, 999999);
                        spawnFromTable(partner, 71, 1, 0, 0, 0);
                        shiftSprite(partner);
                    }
                    continue;
                }
                // Turrets: state 0 for the upper part of the field (y under 40, or x over 56 in
                // vertical stages), choosing frames 3 to 5 instead of 0 to 2 in the movement step.
                case 13:
                    setScript(slot, null, 2);
                    if (!vertical) {
                        spriteState[slot] = spriteY[slot] < 40 ? 0 : 1;
                        spawnFromTable(slot, 25, 6, 0, 0, 0);
                        continue;
                    }
                    spawnFromTable(slot, 40, 6, 0, 0, 0);
                    shiftSprite(slot);
                    spriteState[slot] = spriteX[slot] > 56 ? 0 : 1;
                    continue;
                // Kind 14 starts 4 px down and right and moves 3 px per tick up and left until its
                // roaming rules take over.
                case 14:
                    setScript(slot, null, 25);
                    spawnFromTable(slot, 34, 3, 0, 1, 4);
                    spriteX[slot] += 4;
                    spriteY[slot] += 4;
                    spriteVelX[slot] = -3;
                    spriteVelY[slot] = -3;
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                // Laser emitters placed on each edge: kind 15 4 px right of its spawn, kind 16
                // moved back by a screen width plus its own width, kind 17 just above the top at
                // column 17, kind 18 at the bottom at column 62.
                case 15:
                    setScript(slot, null, 500);
                    spawnFromTable(slot, 28, 4, 2, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    spriteX[slot] += 4;
                    spriteXFix[slot] = spriteX[slot] << 8;
                    continue;
                case 16:
                    setScript(slot, null, 500);
                    spawnFromTable(slot, 28, 4, 0, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    spriteX[slot] -= 128 + spriteW[slot] + 4;
                    spriteXFix[slot] = spriteX[slot] << 8;
                    continue;
                case 17:
                    setScript(slot, null, 500);
                    spawnFromTable(slot, 28, 4, 1, 0, 0);
                    spriteX[slot] = StrikeCanvas.scrollX + 17;
                    spriteY[slot] = -spriteH[slot] + 4;
                    spriteXFix[slot] = spriteX[slot] << 8;
                    spriteYFix[slot] = spriteY[slot] << 8;
                    continue;
                case 18:
                    setScript(slot, null, 500);
                    spawnFromTable(slot, 28, 4, 3, 0, 0);
                    spriteX[slot] = StrikeCanvas.scrollX + 62;
                    spriteY[slot] = 115 - spriteH[slot];
                    spriteXFix[slot] = spriteX[slot] << 8;
                    spriteYFix[slot] = spriteY[slot] << 8;
                    continue;
                // Kind 19 runs a fixed timetable of moves and shots; life 12 is stored as 60.
                case 19:
                    setScript(slot, null, 12);
                    spawnFromTable(slot, 23, 3, 0, 2, 2);
                    continue;
                // The kind 20 boss: life 200 (stored 1000), four waveSteps boxes, starting on
                // spawnAnim.
                case 20:
                    setScript(slot, spawnAnim, 200);
                    spawnFromTable(slot, 29, 1, 0, 0, 0);
                    spritePath[slot] = waveSteps;
                    energyBarIndex = slot;
                    timerDelay = 1000;
                    playerSprite = slot;
                    lifeBar = lifeBarMax = spriteLife[slot];
                    continue;
                // Missiles and rocks get life 1, and setScript keeps them at 1.
                case 21:
                    spriteState[slot] = 0;
                    setScript(slot, null, 1);
                    spawnFromTable(slot, 27, 2, 0, 0, 2);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                case 22:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 22, 1, 0, 0, 0);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 23:
                    setScript(slot, null, 1);
                    spawnFromTable(slot, 27, 2, 1, 1, 2);
                    continue;
                case 25:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 37, 1, 0, 0, 0);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 31:
                    setScript(slot, null, 5);
                    spawnFromTable(slot, 30, 1, 0, 0, 0);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 32:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 31, 1, 0, 0, 0);
                    spritePath[slot] = holdPath;
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 33:
                    setScript(slot, null, 3);
                    spawnFromTable(slot, 65, 1, 0, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                // Stage end marker. On the final stage it sets the next stage from the view's
                // right edge and starts the flash; on other stages it ends the level and returns
                // before any sprite moves this tick.
                case 34:
                    if (slot != -1) {
                        spriteLife[slot] = 0;
                    }
                    if (level == StrikeCanvas.finalStage) {
                        // viewRight 600 gives nextStage 4.
                        StrikeCanvas.nextStage = viewRight / 200 + 1;
                        StrikeCanvas.flashActive = true;
                        continue;
                    }
                    StrikeCanvas.player.canFire = false;
                    StrikeCanvas.instance.setGameMode(3);
                    return;
                case 35:
                    setScript(slot, null, 1);
                    spawnFromTable(slot, 9, 2, 0, 0, 0);
                    if (vertical) {
                        resetSpritePos(slot);
                    }
                    continue;
                case 100:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 5, 1, 0, 0, 0);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 101:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 4, 2, 0, 1, 8);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 102:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 6, 2, 0, 1, 8);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 103:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 79, 2, 0, 1, 8);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                case 104:
                    setScript(slot, null, 99999);
                    spawnFromTable(slot, 43, 1, 0, 0, 8);
                    if (vertical) {
                        shiftSprite(slot);
                    }
                    continue;
                // Warning banner with warningFrame: 2 frames, advanced every 3 ticks, plus sound
                // 8.
                case 105:
                    setScript(slot, null, 999999);
                    initSprite(slot, StrikeCanvas.warningFrame, 2, 1, 0, 1, 3, 0, 0);
                    StrikeCanvas.playSound(8);
                    warningIndex = slot;
                    continue;
                // Kinds without a case get no life from setScript, so their slot stays free.
                default:
                    continue;
            }
        }
        // move every live sprite by its kind
        for (int slot = 0; slot < maxSprites; slot++) {
            if (spriteLife[slot] > 0) {
                // The age used below is the value before the increment, so a sprite's first tick
                // sees age 0.
                int age = spriteAge[slot];
                spriteAge[slot]++;
                byte kind = spriteKind[slot];
                switch (kind) {
                    // Horizontal: 3 px per tick left of the scroll, bobbing at half the table's
                    // height (9/2 rounds to 4). In these expressions << applies to the whole sum
                    // before it.
                    case 0:
                        if (vertical) {
                            spriteYFix[slot] = spriteY[slot] + sineTable[age & 0x1f] / 2 << 8;
                            spriteXFix[slot] -= 512;
                            break;
                        }
                        spriteXFix[slot] += -768 + scrollVx;
                        spriteYFix[slot] = (spriteY[slot] + sineTable[age & 0x1f] / 2 << 8) + scrollVy * (age + 1);
                        break;
                    // (velocity + stage step) whole pixels per tick: velocity -3 and step 1 move 2
                    // px left.
                    case 1:
                    case 2:
                    case 3:
                        spriteXFix[slot] += spriteVelX[slot] + stepX << 8;
                        break;
                    case 4:
                    case 5:
                    case 7:
                    case 10:
                        // In the boss's flee phase (state % 3 == 1) it puts out two walls 99 px to
                        // its left at rows +8 and +38, starting them at its own age so they move
                        // in step.
                        if (kind == 10) {
                            if (spriteState[slot] % 3 == 1) {
                                if (age == 10) {
                                    wallLeft = spawnSprite((byte) 9, spriteX[slot] - 99, spriteY[slot] + 12 - 4);
                                    setScript(wallLeft, fleeAnim, 999999);
                                    initSprite(wallLeft, null, 96, 8, 0, 0, 0, 0, 26);
                                    if (wallLeft != -1) {
                                        spriteAge[wallLeft] = age;
                                    }
                                    wallRight = spawnSprite((byte) 9, spriteX[slot] - 99, spriteY[slot] + 38);
                                    setScript(wallRight, fleeAnim, 999999);
                                    initSprite(wallRight, null, 96, 8, 0, 0, 0, 0, 26);
                                    if (wallRight != -1) {
                                        spriteAge[wallRight] = age;
                                    }
                                }
                                // The walls are removed 10 ticks before the flee path ends.
                                if (age == spriteScript[slot].length - 10) {
                                    if (wallLeft != -1) {
                                        spriteLife[wallLeft] = 0;
                                        wallLeft = -1;
                                    }
                                    if (wallRight != -1) {
                                        spriteLife[wallRight] = 0;
                                        wallRight = -1;
                                    }
                                }
                            }
                        } else if (kind != 4) {
                            // A free kind 5 fires left every 25 ticks (ages 1, 26, 51 and so on):
                            // straight and 1 px per tick up and down, 2 px per tick left before
                            // spawnEffect scales them.
                            if (kind == 5) {
                                if (slot != legFront && slot != legBack) {
                                    if (age % 25 == 1) {
                                        int cx = spriteXFix[slot] + (spriteW[slot] << 7);
                                        int cy = spriteYFix[slot] + (spriteH[slot] << 7);
                                        spawnEffect(cx, cy, -512, 0);
                                        spawnEffect(cx, cy, -512, -256);
                                        spawnEffect(cx, cy, -512, 256);
                                    }
                                } else if (age % 9 == 2 && spriteState[slot] % 3 == 2) {
                                    int cx = spriteXFix[slot] + (spriteW[slot] << 7);
                                    int cy = spriteYFix[slot] + (spriteH[slot] + sineTable[age & 0x1f] << 7);
                                    spawnEffect(cx, cy, -512, 0);
                                    spawnEffect(cx, cy, -512, -256);
                                    spawnEffect(cx, cy, -512, 256);
                                }
                            } else if (kind == 7) {
                                // A free kind 7 fires every 8 ticks from age 24 until 10 ticks
                                // before its path ends: three bullets whose directions are 11
                                // table steps apart and turn as age grows, 64 per table unit.
                                if (slot != wheelLeft && slot != wheelRight) {
                                    if ((age & 7) == 0 && age > 20 && age < spriteScript[slot].length - 10) {
                                        int phase = age / 4;
                                        int speed = 64;
                                        int vx1 = sineTable[phase + 8 & 0x1f] * speed;
                                        int vx2 = sineTable[phase + 19 & 0x1f] * speed;
                                        int vx3 = sineTable[phase + 30 & 0x1f] * speed;
                                        int vy1 = sineTable[phase & 0x1f] * speed;
                                        int vy2 = sineTable[phase + 8 & 0x1f] * speed;
                                        int vy3 = sineTable[phase + 19 & 0x1f] * speed;
                                        int cx = spriteXFix[slot] + (spriteW[slot] << 7);
                                        int cy = spriteYFix[slot] + (spriteH[slot] << 7);
                                        spawnEffect(cx + (vx1 << 1), cy + (vy1 << 1), vx1, vy1);
                                        spawnEffect(cx + (vx2 << 1), cy + (vy2 << 1), vx2, vy2);
                                        spawnEffect(cx + (vx3 << 1), cy + (vy3 << 1), vx3, vy3);
                                    }
                                } else if ((age & 7) == 0 && age > 20 && age < spriteScript[slot].length - 10 && spriteState[slot] % 3 == 0) {
                                    int base = 3;
                                    int span = 5;
                                    int step = age / 5;
                                    // The sweep goes up on even passes and back on odd: at age 30,
                                    // step is 6, pass 1 is odd, so the angle is 3 + 5 - 1 = 7.
                                    int angle = base + step % span;
                                    if (step / span % 2 == 1) {
                                        angle = base + span - step % span;
                                    }
                                    if (slot == wheelRight) {
                                        angle = 32 - angle;
                                    }
                                    int speed = 90;
                                    int vx1 = sineTable[angle + 8 & 0x1f] * speed;
                                    int vx2 = sineTable[angle + 19 & 0x1f] * speed;
                                    int vx3 = sineTable[angle + 29 & 0x1f] * speed;
                                    int vy1 = sineTable[angle & 0x1f] * speed;
                                    int vy2 = sineTable[angle + 11 & 0x1f] * speed;
                                    int vy3 = sineTable[angle + 21 & 0x1f] * speed;
                                    int cx = spriteXFix[slot] + (spriteW[slot] << 7);
                                    int cy = spriteYFix[slot] + (spriteH[slot] << 7);
                                    if (slot == wheelLeft) {
                                        spawnEffect(cx, cy, vx2, vy2);
                                        spawnEffect(cx, cy, vx1, vy1);
                                    } else {
                                        spawnEffect(cx, cy, vx3, vy3);
                                        spawnEffect(cx, cy, vx1, vy1);
                                    }
                                }
                            }
                        }
                        // While the path lasts, position is the anchor plus the path's offset from
                        // its start plus the stage step times (age + 1).
                        if (age < spriteScript[slot].length) {
                            int speedScale;
                            // Free kind 7 sprites shrink their x offsets by imageGroup: 3/5 for
                            // groups up to 1, 4/5 up to 3, full beyond; a 50 px path offset
                            // becomes 30 px at group 0.
                            if (StrikeCanvas.imageGroup <= 1) {
                                speedScale = 3;
                            } else if (StrikeCanvas.imageGroup <= 3) {
                                speedScale = 4;
                            } else {
                                speedScale = 5;
                            }
                            if (kind == 7 && slot != wheelLeft && slot != wheelRight) {
                                spriteXFix[slot] = spriteX[slot] + (spriteScript[slot].pathX[age] - spriteScript[slot].pathX[0]) * speedScale / 5 + stepX * (age + 1) << 8;
                                // Over the last 10 ticks a free kind 7's y offset is doubled.
                                if (age < spriteScript[slot].length - 10) {
                                    spriteYFix[slot] = spriteY[slot] + spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0] + stepY * (age + 1) << 8;
                                } else {
                                    spriteYFix[slot] = spriteY[slot] + (spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0]) * 2 + stepY * (age + 1) << 8;
                                }
                            } else {
                                spriteXFix[slot] = spriteX[slot] + spriteScript[slot].pathX[age] - spriteScript[slot].pathX[0] + stepX * (age + 1) << 8;
                                spriteYFix[slot] = spriteY[slot] + spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0] + stepY * (age + 1) << 8;
                            }
                            // Kind 4 spawned below row 40 in horizontal stages follows its path
                            // mirrored upward.
                            if (spriteY[slot] > 40 && kind == 4 && !vertical) {
                                spriteYFix[slot] = spriteY[slot] - (spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0]) << 8;
                            }
                            break;
                        }
                        // At the path's end free kinds 4, 5 and 7 re-anchor where they stand,
                        // restart age and bump their state, so they loop the same path until they
                        // leave the screen.
                        if (kind != 10 && (kind != 7 || slot != wheelLeft) && (kind != 7 || slot != wheelRight)
                                && (kind != 5 || slot != legFront) && (kind != 5 || slot != legBack)) {
                            if (kind != 5 && kind != 7 && kind != 4) {
                                spriteLife[slot] = 0;
                                break;
                            }
                            spriteXFix[slot] += scrollVx;
                            spriteAge[slot] = 0;
                            spriteX[slot] = spriteXFix[slot] >> 8;
                            spriteY[slot] = spriteYFix[slot] >> 8;
                            spriteState[slot]++;
                            break;
                        }
                        // The kind 10 boss and its parts re-anchor the same way, then alternate
                        // scripts: state % 3 == 1 takes fleeAnim, the other two states runAnim.
                        spriteXFix[slot] += scrollVx;
                        spriteAge[slot] = 0;
                        spriteX[slot] = spriteXFix[slot] >> 8;
                        spriteY[slot] = spriteYFix[slot] >> 8;
                        spriteState[slot]++;
                        if (spriteState[slot] % 3 == 1) {
                            spriteScript[slot] = fleeAnim;
                            break;
                        }
                        spriteScript[slot] = runAnim;
                        break;
                    // Laser sequence: at age 0 it is parked far right, the warning (strip 14, 2
                    // frames of 2 ticks, 5 loops, 20 ticks) shows at column 120, and sound 12
                    // plays.
                    case 6:
                        if (age == 0) {
                            spriteXFix[slot] = StrikeCanvas.scrollX + 1000 << 8;
                            StrikeCanvas.playSound(12);
                            EffectPool.effects.add(14, 2, 120, (spriteYFix[slot] >> 8) + (spriteH[slot] >> 1) + (age + 1) * stepY, 2, 5, (short) 0);
                            break;
                        }
                        // The left edge stays beyond the screen until age 20, then sweeps in 30 px
                        // a tick: 128, 98, 68 at ages 20 to 22.
                        if (age < 23) {
                            spriteXFix[slot] = StrikeCanvas.scrollX + 128 - (age - 20) * 30 << 8;
                            break;
                        }
                        // Ages 23 to 39 the laser covers the view, shaking one pixel every other
                        // tick; at 40 it is gone.
                        if (age < 40) {
                            spriteXFix[slot] = StrikeCanvas.scrollX + (age & 1) << 8;
                            break;
                        }
                        spriteLife[slot] = 0;
                        break;
                    // Beams follow their script with a one-pixel shake every other tick; at the
                    // end they are removed and the door's dimming ends.
                    case 9:
                        if (age < spriteScript[slot].length) {
                            spriteXFix[slot] = spriteX[slot] + spriteScript[slot].pathX[age] - spriteScript[slot].pathX[0] + stepX * (age + 1) << 8;
                            spriteYFix[slot] = spriteY[slot] + spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0] + stepY * (age + 1) << 8;
                            spriteXFix[slot] = spriteXFix[slot] + ((age & 1) << 8);
                            break;
                        }
                        spriteLife[slot] = 0;
                        dimmed = false;
                        break;
                    // Horizontal: a pending hitFlag rewinds this sprite's age by 4, never below 0,
                    // and is cleared.
                    case 11: {
                        if (!vertical) {
                            if (hitFlag) {
                                spriteAge[slot] -= 4;
                                if (spriteAge[slot] < 0) {
                                    spriteAge[slot] = 0;
                                }
                                age = spriteAge[slot];
                                hitFlag = false;
                            }
                            // Bob of the table value plus 2 at two thirds speed, offset by x so
                            // neighbours differ; sprites not in state 1 bob half as much again.
                            int bob = sineTable[age * 2 / 3 + spriteX[slot] * 2 & 0x1f] + 2 + 0;
                            if (spriteState[slot] != 1) {
                                bob = bob * 3 / 2;
                            }
                            spriteYFix[slot] = spriteY[slot] + bob << 8;
                            // This kind sets its own screen position and continues, skipping the
                            // shared check; it is freed only once wholly past the left edge (the
                            // top in vertical stages).
                            spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                            spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                            if (spriteScreenX[slot] < -spriteW[slot]) {
                                spriteLife[slot] = 0;
                            }
                            continue;
                        }
                        // Vertical: the same bob applied to x, with 5 added to the table value.
                        int bob = sineTable[age + spriteY[slot] * 2 & 0x1f] - -5;
                        if (spriteState[slot] != 1) {
                            bob = bob * 3 / 2;
                        }
                        spriteXFix[slot] = spriteX[slot] + bob << 8;
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        if (spriteScreenY[slot] < -spriteH[slot]) {
                            spriteLife[slot] = 0;
                        }
                        continue;
                    }
                    // Only state 1 sprites (those brought in by a kind 11 entry) bob, mirroring
                    // kind 11 with 2 subtracted; others hold still.
                    case 12:
                        if (!vertical) {
                            if (spriteState[slot] == 1) {
                                spriteYFix[slot] = spriteY[slot] - sineTable[age * 2 / 3 + spriteX[slot] * 2 & 0x1f] - 2 - 0 << 8;
                                if ((age * 2 / 3 + spriteX[slot] * 2 & 0x1f) == 8) {}
                            }
                            spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                            spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                            if (spriteScreenX[slot] < -spriteW[slot]) {
                                spriteLife[slot] = 0;
                            }
                            continue;
                        }
                        if (spriteState[slot] == 1) {
                            spriteXFix[slot] = spriteX[slot] - sineTable[age + spriteY[slot] * 2 & 0x1f] - 5 << 8;
                            if ((age + spriteY[slot] * 2 & 0x1f) == 8) {}
                        }
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        if (spriteScreenY[slot] < -spriteH[slot]) {
                            spriteLife[slot] = 0;
                        }
                        continue;
                    // Picks one of three frames by where canvas.bulletX (bulletY in vertical
                    // stages) lies against the turret, with a 10 px dead zone.
                    case 13:
                        if (!vertical) {
                            if (canvas.bulletX > spriteScreenX[slot] + 10) {
                                spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 2 : (byte) 5;
                            } else if (canvas.bulletX < spriteScreenX[slot] - 10) {
                                spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 0 : (byte) 3;
                            } else {
                                spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 1 : (byte) 4;
                            }
                        } else if (canvas.bulletY > spriteScreenY[slot] + 10) {
                            spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 2 : (byte) 5;
                        } else if (canvas.bulletY < spriteScreenY[slot] - 10) {
                            spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 0 : (byte) 3;
                        } else {
                            spriteFrame[slot] = spriteState[slot] == 1 ? (byte) 1 : (byte) 4;
                        }
                        // Fires on age 0 and every 60 ticks: velocity is one twentieth of the
                        // distance per tick, each component held between 2 and 3 px per tick, then
                        // cut to 2/3. A distance of 100 gives 1280, held to 768, then 512; a zero
                        // component becomes -512.
                        if (age % 60 == 0) {
                            int aimX = (canvas.bulletX - spriteScreenX[slot] << 8) / 20;
                            int aimY = (canvas.bulletY - spriteScreenY[slot] << 8) / 20;
                            if (Math.abs(aimX) < 512) {
                                aimX = aimX > 0 ? 512 : -512;
                            }
                            if (Math.abs(aimY) < 512) {
                                aimY = aimY > 0 ? 512 : -512;
                            }
                            if (Math.abs(aimX) > 768) {
                                aimX = aimX > 0 ? 768 : -768;
                            }
                            if (Math.abs(aimY) > 768) {
                                aimY = aimY > 0 ? 768 : -768;
                            }
                            // The bullet starts three ticks' travel out from the turret's centre.
                            spawnEffect(spriteXFix[slot] + (spriteW[slot] << 7) + aimX * 3, spriteYFix[slot] + (spriteH[slot] << 7) + aimY * 3, aimX * 2 / 3, aimY * 2 / 3);
                        }
                        break;
                    // Kind 14 cycles: roam (state 0), close up (1), fire rings (2), blink (3),
                    // roam again (4).
                    case 14:
                        if (spriteState[slot] != 0 && spriteState[slot] != 4) {
                            // State 1: drifts with the view; at age 10 it steps 4 px up and left
                            // onto frame 2 hidden, and at age 15 it shows again and starts firing.
                            if (spriteState[slot] == 1) {
                                spriteXFix[slot] += scrollVx;
                                spriteYFix[slot] += scrollVy;
                                if (age == 10) {
                                    spriteXFix[slot] -= 1024;
                                    spriteYFix[slot] -= 1024;
                                    spawnFromTable(slot, 34, 3, 2, 0, 0);
                                    spriteVisible[slot] = false;
                                    break;
                                }
                                if (age == 15) {
                                    spriteVisible[slot] = true;
                                    spriteAge[slot] = 0;
                                    spriteState[slot] = 2;
                                }
                                break;
                            }
                            // State 2 lasts 100 ticks.
                            if (spriteState[slot] == 2) {
                                spriteXFix[slot] += scrollVx;
                                spriteYFix[slot] += scrollVy;
                                if (age > 100) {
                                    spriteAge[slot] = 0;
                                    spriteState[slot] = 3;
                                    break;
                                }
                                // Every 16 ticks, eight bullets a table step of 4 apart; the ring
                                // starts at step 0 or 2 as age % 3 is 1 or not.
                                if ((age & 0xf) == 9) {
                                    int angle = age % 3 == 1 ? 0 : 2;
                                    for (int shot = 0; shot < 8; shot++) {
                                        int vx = sineTable[angle + 8 & 0x1f] << 6;
                                        int vy = sineTable[angle & 0x1f] << 6;
                                        spawnEffect(spriteXFix[slot] + (spriteW[slot] << 7) + (vx << 2), spriteYFix[slot] + (spriteH[slot] << 7) + (vy << 2), vx,
                                                vy);
                                        angle += 4;
                                    }
                                }
                                break;
                            }
                            // State 3 blinks for 10 ticks, then steps back 4 px and resumes frames
                            // 0 to 1.
                            if (spriteState[slot] == 3) {
                                if (age < 10) {
                                    spriteVisible[slot] = !spriteVisible[slot];
                                }
                                if (age == 10) {
                                    spriteXFix[slot] += 1024;
                                    spriteYFix[slot] += 1024;
                                    spawnFromTable(slot, 34, 3, 0, 1, 4);
                                    spriteVisible[slot] = true;
                                    spriteState[slot] = 4;
                                }
                            }
                            break;
                        }
                        // Roaming bounces between the screen edges at 2 px per tick; in state 4
                        // the left edge no longer turns it, so it can leave that way.
                        spriteXFix[slot] += spriteVelX[slot] + stepX << 8;
                        spriteYFix[slot] += spriteVelY[slot] + stepY << 8;
                        if (spriteScreenY[slot] < 0) {
                            spriteVelY[slot] = 2;
                        } else if (spriteScreenY[slot] > 102 - spriteH[slot]) {
                            spriteVelY[slot] = -2;
                        }
                        if (spriteScreenX[slot] < 0 && spriteState[slot] != 4) {
                            spriteVelX[slot] = 2;
                        } else if (spriteScreenX[slot] > 128 - spriteW[slot]) {
                            spriteVelX[slot] = -2;
                        }
                        // From age 55, once inside the screen and right of column 85 - 3 *
                        // (imageGroup - 1) (85 for group 1, 79 for group 3), a roaming state 0
                        // sprite starts closing up; state 4 only restarts its age.
                        if (age >= 55 && spriteScreenY[slot] > 4 && spriteScreenY[slot] < 102 - spriteH[slot] - 4 && spriteScreenX[slot] > 85 - 3 * (StrikeCanvas.imageGroup - 1)) {
                            if (spriteState[slot] == 0) {
                                spriteState[slot] = 1;
                            }
                            spriteAge[slot] = 0;
                        }
                        break;
                    // Horizontal laser emitters live 100 ticks; the beam goes a tick earlier
                    // through the link, then both are killed.
                    case 15:
                    case 16:
                        if (age > 98 && spriteLinked[slot] != -1) {
                            damageSprite(spriteLinked[slot], -999999, false);
                        }
                        if (age > 100) {
                            damageSprite(slot, -999999, false);
                            if (spriteLinked[slot] != -1) {
                                damageSprite(spriteLinked[slot], -999999, false);
                            }
                            continue;
                        }
                        // Bobs at half the table's height and half speed, following the stage's y
                        // step.
                        spriteYFix[slot] = spriteY[slot] + stepY * age + sineTable[age >> 1 & 0x1f] / 2 << 8;
                        // At age 20 an emitter (not a beam, which has state 1) puts out a 96 x 8
                        // beam, 97 px left for kind 15 or 15 px right for kind 16, aged 20 so both
                        // time out together.
                        if (age == 20 && spriteState[slot] != 1) {
                            byte beam = spawnSprite(kind, (spriteXFix[slot] >> 8) + (kind == 15 ? -97 : 15), spriteY[slot] + 1);
                            if (beam != -1) {
                                setScript(beam, null, 999999);
                                initSprite(beam, null, 96, 8, 0, 0, 0, 0, 0);
                                spriteAge[beam] = age;
                                spriteState[beam] = 1;
                                spriteLinked[slot] = beam;
                            }
                        }
                        // For the first 20 ticks the emitter slides in one pixel per tick: kind 16
                        // right, kind 15 left.
                        if (age < 20) {
                            if (kind == 16) {
                                spriteXFix[slot] += 256 + scrollVx;
                            } else {
                                spriteXFix[slot] += -256 + scrollVx;
                            }
                        } else if (age > 20) {
                            spriteXFix[slot] += scrollVx;
                        }
                        // Beams wobble by one fixed-point unit, 1/256 px, each tick.
                        if (spriteState[slot] == 1) {
                            spriteXFix[slot] += (age & 1) == 1 ? 1 : -1;
                        }
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        continue;
                    // Vertical laser emitters: x follows the table at half speed plus the stage
                    // step; the 8 x 102 beam appears 15 rows below for kind 17 or 60 rows above
                    // for kind 18, and the first 10 ticks slide 1 row per tick.
                    case 17:
                    case 18: {
                        if (age > 98 && spriteLinked[slot] != -1) {
                            damageSprite(spriteLinked[slot], -999999, false);
                        }
                        if (age > 100) {
                            damageSprite(slot, -999999, false);
                            if (spriteLinked[slot] != -1) {
                                damageSprite(spriteLinked[slot], -999999, false);
                            }
                            continue;
                        }
                        int phase = age / 2;
                        spriteXFix[slot] = spriteX[slot] + sineTable[phase & 0x1f] + (age + 1) * stepX << 8;
                        if (age == 20 && spriteState[slot] != 1) {
                            byte beam = spawnSprite(kind, spriteX[slot] + 1, (spriteYFix[slot] >> 8) + (kind == 17 ? 15 : -60));
                            if (beam != -1) {
                                setScript(beam, null, 999999);
                                initSprite(beam, null, 8, 102, 0, 0, 0, 0, 0);
                                spriteAge[beam] = age;
                                spriteState[beam] = 1;
                                spriteLinked[slot] = beam;
                            }
                        }
                        if (age < 10) {
                            spriteYFix[slot] += (kind == 17 ? 1 : -1) << 8;
                        }
                        if (spriteState[slot] == 1) {
                            spriteYFix[slot] += (age & 1) == 1 ? 1 : -1;
                        }
                        spriteYFix[slot] += scrollVy;
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        continue;
                    }
                    // Timed run, shifted 10 ticks by delay: ages 0 to 27 move left about 2.3 px
                    // per tick (592 / 256) on top of the scroll.
                    case 19: {
                        spriteXFix[slot] += scrollVx;
                        int delay = 10;
                        if (age < 18 + delay) {
                            spriteXFix[slot] -= 592;
                            break;
                        }
                        // Ages 28 to 53 move right 1 px per tick; until 45 it hops, rising by 9/4
                        // of table entries 0 to 16, at most 20 px.
                        if (age < 44 + delay) {
                            spriteXFix[slot] += 256;
                            if (age < 35 + delay) {
                                spriteYFix[slot] = spriteY[slot] - sineTable[age - (18 + delay)] * 9 / 4 << 8;
                            }
                            break;
                        }
                        // At ages 58 and 66 it fires three bullets upward from 5 px right of its
                        // corner.
                        if (age < 62 + delay) {
                            if (age != 48 + delay && age != 56 + delay) {
                                break;
                            }
                            spawnEffect(spriteXFix[slot] + 1280, spriteYFix[slot], 0, -512);
                            spawnEffect(spriteXFix[slot] + 1280, spriteYFix[slot], -256, -256);
                            spawnEffect(spriteXFix[slot] + 1280, spriteYFix[slot], 256, -256);
                            break;
                        }
                        // Ages 72 to 88 a second hop while moving right.
                        if (age < 79 + delay) {
                            spriteYFix[slot] = spriteY[slot] - sineTable[age - (62 + delay)] * 9 / 4 << 8;
                            spriteXFix[slot] += 256;
                            break;
                        }
                        if (age < 100 + delay) {
                            break;
                        }
                        // Ages 89 to 109 it holds; 110 to 159 it leaves 3 px per tick left; at 160
                        // it is freed.
                        if (age < 150 + delay) {
                            spriteXFix[slot] -= 768;
                            break;
                        }
                        spriteLife[slot] = 0;
                        break;
                    }
                    // Follows its script with the x step only; at the end it re-anchors one step
                    // on and moves to the next of six states, each with its own script.
                    case 20:
                        if (age < spriteScript[slot].length) {
                            spriteXFix[slot] = spriteX[slot] + spriteScript[slot].pathX[age] - spriteScript[slot].pathX[0] + stepX * (age + 1) << 8;
                            spriteYFix[slot] = spriteY[slot] + spriteScript[slot].pathY[age] - spriteScript[slot].pathY[0] << 8;
                        } else {
                            spriteAge[slot] = 0;
                            spriteX[slot] = (spriteXFix[slot] >> 8) + stepX;
                            spriteY[slot] = spriteYFix[slot] >> 8;
                            spriteState[slot] = (1 + spriteState[slot]) % 6;
                            if (spriteState[slot] == 0) {
                                spriteScript[slot] = spawnAnim;
                            } else if (spriteState[slot] == 1) {
                                spriteScript[slot] = pauseAnim;
                            } else if (spriteState[slot] == 2) {
                                spriteScript[slot] = laughAnim;
                            } else if (spriteState[slot] == 3) {
                                // The first time state 3 comes up it is turned back into state 2
                                // with pauseAnim; the next time sitAnim plays.
                                if (secondPhase) {
                                    spriteScript[slot] = sitAnim;
                                } else {
                                    secondPhase = true;
                                    spriteScript[slot] = pauseAnim;
                                    spriteState[slot] = 2;
                                }
                            } else if (spriteState[slot] == 4) {
                                spriteScript[slot] = pauseAnim;
                            } else if (spriteState[slot] == 5) {
                                spriteScript[slot] = endAnim;
                                secondPhase = false;
                            }
                        }
                        // During state 1 the frame range ends on frame 0 at the start and on frame
                        // 1 from 10 ticks before the end.
                        if (spriteState[slot] == 1) {
                            if (age == 0) {
                                frameMin[slot] = 0;
                            } else if (age == spriteScript[slot].length - 10) {
                                frameMin[slot] = 1;
                            }
                            // Every 16 ticks, two missiles from the next two timeTable entries.
                            if ((age & 0xf) == 5) {
                                int wave = age >> 4;
                                for (int shot = 0; shot < 2; shot++) {
                                    int pick = rotorIndex;
                                    rotorIndex = (rotorIndex + 1) % timeTable.length;
                                    // An entry of 59 gives offset 34: the missile appears 54 px
                                    // right and 34 rows down from the boss's corner.
                                    int offset = timeTable[pick] - 5 - 20;
                                    byte missile = spawnSprite((byte) 21, (spriteXFix[slot] >> 8) + (offset + 20), (spriteYFix[slot] >> 8) + offset);
                                    if (missile != -1) {
                                        setScript(missile, null, 30);
                                        spawnFromTable(missile, 27, 2, 0, 0, 2);
                                    }
                                }
                            }
                            break;
                        }
                        // State 2 (and its repeat) fires three bullets right every 16 ticks from
                        // 24 px right and 29 rows down (6144 and 7424 over 256).
                        if (spriteState[slot] == 2) {
                            if ((age & 0xf) == 10) {
                                int cx = spriteXFix[slot] + 6144;
                                int cy = spriteYFix[slot] + 7424;
                                spawnEffect(cx, cy, 512, 0);
                                spawnEffect(cx, cy, 512, -256);
                                spawnEffect(cx, cy, 512, 256);
                            }
                            break;
                        }
                        // State 4 drops a rock every 8 ticks at scrollX + 5 * (random step + 20):
                        // columns 40 to 160.
                        if (spriteState[slot] == 4 && (age & 7) == 0) {
                            byte rock = spawnSprite((byte) 23, StrikeCanvas.scrollX + 5 * (EffectPool.randomOffsets[age] + 20), -10);
                            if (rock != -1) {
                                setScript(rock, null, 1);
                                spawnFromTable(rock, 27, 2, 1, 1, 2);
                            }
                        }
                        break;
                    // Missiles speed up: each tick adds one more pixel of leftward speed, so after
                    // three ticks they have moved 1 + 2 + 3 = 6 px plus the base drift (1 px a
                    // tick when the stage step exceeds 10, else 1/8 px).
                    case 21:
                        spriteXFix[slot] += (stepX > 10 ? -256 : -32) + scrollVx;
                        spriteState[slot]++;
                        spriteXFix[slot] += -256 * spriteState[slot];
                        spriteYFix[slot] += scrollVy;
                        break;
                    // Rocks fall 1.5 px down and left per tick and blow up through damageSprite on
                    // passing row 79 less their height.
                    case 23:
                        spriteXFix[slot] += -384 + scrollVx;
                        spriteYFix[slot] += 384;
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        if (spriteYFix[slot] >> 8 > 89 - spriteH[slot] - 10) {
                            damageSprite(slot, -999999, false);
                        }
                        continue;
                    // Upper gate: state 0 goes to 1 at once while the boss lives, after 5 ticks
                    // once bossDead.
                    case 26: {
                        int phase = spriteState[slot];
                        if (phase == 0) {
                            if (!bossDead) {
                                spriteState[slot] = 1;
                            } else if (age == 5) {
                                spriteState[slot] = 1;
                            }
                        } else if (phase == 1) {
                            if (bossDead) {
                                spriteXFix[slot] = canvas.playerX << 8;
                            } else {
                                spriteXFix[slot] = 66 + StrikeCanvas.scrollX << 8;
                            }
                            spriteYFix[slot] = 7 - spriteH[slot] << 8;
                            spriteState[slot] = 2;
                            spriteAge[slot] = 0;
                        } else if (phase == 2) {
                            if (age < 32) {
                                spriteYFix[slot] = 7 - spriteH[slot] + 5 * sineTable[age / 4] << 8;
                            } else {
                                spriteState[slot] = 3;
                                spriteAge[slot] = 0;
                            }
                        } else if (phase == 3) {
                            if (!bossDead) {
                                if (age % 40 == 0) {
                                    byte rock = spawnSprite((byte) 23, StrikeCanvas.scrollX + 5 * (EffectPool.randomOffsets[age & 0xff] + 13), -10);
                                    if (rock != -1) {
                                        setScript(rock, null, 1);
                                        spawnFromTable(rock, 27, 2, 1, 1, 2);
                                    }
                                }
                            } else if (age == 5) {
                                spriteState[slot] = 4;
                                spriteAge[slot] = 0;
                            }
                        } else if (phase == 4) {
                            if (age < 63) {
                                spriteYFix[slot] = 7 - spriteH[slot] + 5 * sineTable[8 + age / 4] << 8;
                            } else {
                                spriteState[slot] = 0;
                                spriteAge[slot] = 0;
                            }
                        }
                        // Gates move with the view, set their own screen position and skip the
                        // shared removal check.
                        spriteXFix[slot] += scrollVx;
                        spriteYFix[slot] += scrollVy;
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        continue;
                    }
                    // Lower gate: same states, rising from row 97.
                    case 27: {
                        int phase = spriteState[slot];
                        int baseY = 97;
                        if (phase == 0) {
                            if (!bossDead) {
                                spriteState[slot] = 1;
                            } else if (age == 10) {
                                spriteState[slot] = 1;
                            }
                        } else if (phase == 1) {
                            if (bossDead) {
                                spriteXFix[slot] = canvas.playerX << 8;
                            } else {
                                spriteXFix[slot] = 66 + StrikeCanvas.scrollX << 8;
                            }
                            spriteYFix[slot] = baseY << 8;
                            spriteState[slot] = 2;
                            spriteAge[slot] = 0;
                        } else if (phase == 2) {
                            if (age < 32) {
                                spriteYFix[slot] = baseY - 5 * sineTable[age / 4] << 8;
                            } else {
                                spriteState[slot] = 3;
                                spriteAge[slot] = 0;
                            }
                        } else if (phase == 3) {
                            // While the boss lives, every 80 ticks three bullets leave from row 51
                            // (13056 / 256) toward the left: down-left, straight, up-left, 900 per
                            // component before spawnEffect scales them.
                            if (!bossDead) {
                                if (age % 80 == 0) {
                                    int speed = 90;
                                    int vxA = -10 * speed;
                                    int vxB = -10 * speed;
                                    int vxC = -10 * speed;
                                    int vyA = 10 * speed;
                                    int vyB = 0;
                                    int vyC = -10 * speed;
                                    int shotY = 13056;
                                    spawnEffect(spriteXFix[slot], shotY, vxC, vyC);
                                    spawnEffect(spriteXFix[slot], shotY, vxB, vyB);
                                    spawnEffect(spriteXFix[slot], shotY, vxA, vyA);
                                }
                            } else if (age == 10) {
                                spriteState[slot] = 4;
                                spriteAge[slot] = 0;
                            }
                        } else if (phase == 4) {
                            if (age < 90) {
                                spriteYFix[slot] = baseY + 10 - 5 * sineTable[8 + age / 4] << 8;
                            } else {
                                spriteState[slot] = 0;
                                spriteAge[slot] = 0;
                            }
                        }
                        spriteXFix[slot] += scrollVx;
                        spriteYFix[slot] += scrollVy;
                        spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                        spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                        continue;
                    }
                    // Door boss: doorOpen copies bossDead so hits count only after both gates are
                    // gone. It sets screen positions directly and always skips the shared removal
                    // check.
                    case 28: {
                        if (bossDead) {
                            doorOpen = true;
                        } else {
                            doorOpen = false;
                        }
                        int phase = spriteState[slot];
                        // State -1 slides in one column per tick from the right edge until the
                        // column equals the first x of doorAnim.
                        if (phase == -1) {
                            spriteScreenX[slot] = 128 - age;
                            spriteScreenY[slot] = 28 - StrikeCanvas.scrollY;
                            if (spriteScreenX[slot] == doorAnim.pathX[0]) {
                                spriteState[slot] = 0;
                                spriteAge[slot] = 0;
                            }
                            continue;
                        }
                        // State 0 holds while the boss lives; bossDead moves it on.
                        if (phase == 0) {
                            if (!bossDead) {
                                spriteScreenY[slot] = 28 - StrikeCanvas.scrollY;
                            } else {
                                spriteState[slot] = 1;
                            }
                        } else {
                            // From state 1 it follows doorAnim in screen coordinates, 20 px right
                            // and 10 rows up, bumping the state each time the path ends.
                            if (age < doorAnim.length) {
                                spriteScreenX[slot] = doorAnim.pathX[age] + 20;
                                spriteScreenY[slot] = doorAnim.pathY[age] - 10 - StrikeCanvas.scrollY;
                            } else {
                                spriteState[slot]++;
                                spriteAge[slot] = 0;
                            }
                            // A 64-step schedule across states and age: step 8 and 47 reset the
                            // frame, 27 dims, 31 puts out a beam, 45 takes it away. Step 3 skips
                            // the scroll adjustment for that tick.
                            int tick = phase * doorAnim.length + age & 0x3f;
                            if (tick != 0) {
                                if (tick == 3) {
                                    continue;
                                }
                                if (tick == 8) {
                                    spriteFrame[slot] = 0;
                                } else if (tick == 27) {
                                    dimmed = true;
                                } else if (tick == 31) {
                                    // The beam shares the door's script and age so both follow the
                                    // same path.
                                    byte beam = spawnSprite((byte) 9, StrikeCanvas.scrollX - age * stepX - 20 + 5 + 4, 54);
                                    if (beam != -1) {
                                        setScript(beam, spriteScript[slot], 999999);
                                        initSprite(beam, null, 128, 8, 0, 0, 0, 0, 16);
                                        spriteAge[beam] = age;
                                        spriteLinked[slot] = (byte) beam;
                                    }
                                } else if (tick == 45) {
                                    // The beam and the dimming end only when neither gate's state
                                    // is -1 and a beam is linked.
                                    if (spriteState[gateTop] != -1 && spriteState[gateBottom] != -1 && spriteLinked[slot] != -1) {
                                        spriteLife[spriteLinked[slot]] = 0;
                                        dimmed = false;
                                    }
                                } else if (tick == 47) {
                                    spriteFrame[slot] = 0;
                                }
                            }
                        }
                        spriteXFix[slot] += scrollVx;
                        spriteYFix[slot] += scrollVy;
                        continue;
                    }
                    // Kind 29 moves by its velocity in whole pixels per tick.
                    case 29:
                        spriteXFix[slot] += spriteVelX[slot] << 8;
                        spriteYFix[slot] += spriteVelY[slot] << 8;
                        break;
                    // Final boss: drifts with the view and fires two missiles every 16 ticks.
                    case 30:
                        spriteXFix[slot] += scrollVx;
                        spriteYFix[slot] += scrollVy;
                        if ((age & 0xf) == 3) {
                            int wave = age >> 4;
                            for (int shot = 0; shot < 2; shot++) {
                                int pick = rotorIndex;
                                rotorIndex = (rotorIndex + 1) % timeTable.length;
                                // Offsets here are timeTable entries less 37: 29 gives -8 and 89
                                // gives 52 rows from the boss's corner.
                                int offset = timeTable[pick] - 5 - 32;
                                byte missile = spawnSprite((byte) 21, spriteXFix[slot] >> 8, (spriteYFix[slot] >> 8) + offset);
                                if (missile != -1) {
                                    setScript(missile, null, 30);
                                    spawnFromTable(missile, 27, 2, 0, 0, 2);
                                }
                            }
                        }
                        break;
                    // Mine: arms when the ship is within 50 px on both axes (the larger of the two
                    // distances).
                    case 31: {
                        int distance = Math.max(Math.abs(canvas.playerX - (spriteXFix[slot] >> 8)), Math.abs(canvas.playerY - (spriteYFix[slot] >> 8)));
                        int phase = spriteState[slot];
                        if (distance < 50 && phase == 0) {
                            spriteState[slot] = 1;
                        }
                        if (phase != 0) {
                            spriteVisible[slot] = (age & 1) == 1;
                            // Once armed it blinks each tick; nine ticks later it clears quiet and
                            // blows itself up, which fires the eight-bullet burst in damageSprite.
                            if (++spriteState[slot] == 10) {
                                quiet = false;
                                damageSprite(slot, -99999, false);
                                continue;
                            }
                        }
                        break;
                    }
                    // Carrier: about 1.2 px per tick left of the scroll (304 / 256), bobbing at
                    // half height; in vertical stages 1 px per tick left.
                    case 33:
                        if (vertical) {
                            spriteYFix[slot] = spriteY[slot] + sineTable[age & 0x1f] / 2 << 8;
                            spriteXFix[slot] -= 256;
                            break;
                        }
                        spriteXFix[slot] += -304 + scrollVx;
                        spriteYFix[slot] = (spriteY[slot] + sineTable[age & 0x1f] / 2 << 8) + scrollVy * (age + 1);
                        break;
                    // Kind 35 moves right 3 px per tick relative to the scroll, or 2 px per tick
                    // in vertical stages with the full bob.
                    case 35:
                        if (vertical) {
                            spriteYFix[slot] = spriteY[slot] + sineTable[age & 0x1f] << 8;
                            spriteXFix[slot] += 512;
                            break;
                        }
                        spriteXFix[slot] -= -768 + scrollVx;
                        spriteYFix[slot] = (spriteY[slot] + sineTable[age & 0x1f] / 2 << 8) + scrollVy * (age + 1);
                        break;
                    // Pickups drift 2 px per tick left of the scroll with a full-height bob, or 1
                    // px per tick up in vertical stages.
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                        if (vertical) {
                            spriteYFix[slot] += -256 + scrollVy;
                            spriteXFix[slot] = (spriteX[slot] + sineTable[age & 0x1f] << 8) + scrollVx * (age + 1);
                            break;
                        }
                        spriteXFix[slot] += -512 + scrollVx;
                        spriteYFix[slot] = (spriteY[slot] + sineTable[age & 0x1f] << 8) + scrollVy * (age + 1);
                        break;
                    // Banner: 12 rows above the middle; for 50 ticks it slides in 9 px per tick
                    // until centred, for the next 50 it slides left 13 px per tick, then it is
                    // removed and warningIndex cleared.
                    case 105:
                        spriteScreenY[slot] = (102 - spriteH[slot]) / 2 - 12;
                        if (age < 50) {
                            spriteScreenX[slot] = 128 - age * 9;
                            if (spriteScreenX[slot] < (128 - spriteW[slot]) / 2) {
                                spriteScreenX[slot] = (128 - spriteW[slot]) / 2;
                            }
                            continue;
                        }
                        if (age < 100) {
                            spriteScreenX[slot] -= 13;
                            continue;
                        }
                        warningIndex = -1;
                        spriteLife[slot] = 0;
                        continue;
                    default:
                        break;
                }
                // Shared step for kinds that break: screen position from the fixed-point position.
                spriteScreenX[slot] = (spriteXFix[slot] >> 8) - StrikeCanvas.scrollX;
                spriteScreenY[slot] = (spriteYFix[slot] >> 8) - StrikeCanvas.scrollY;
                // Freed once wholly left of the screen, past column 1128, more than 20 rows above
                // it or below row 122; the kind 20 boss is exempt.
                if ((spriteScreenX[slot] < -spriteW[slot] || spriteScreenX[slot] > 1128 || spriteScreenY[slot] < -spriteH[slot] - 20 || spriteScreenY[slot] > 122) && kind != 20) {
                    spriteLife[slot] = 0;
                }
            }
        }
    }

    /**
     * Steps to the next frame and wraps from the last frame (frameMin) back to the first
     * (frameMax): with frames 0 to 2 it runs 0, 1, 2, 0.
     */
    void advanceFrame(int sprite) {
        if (++spriteFrame[sprite] > frameMin[sprite]) {
            spriteFrame[sprite] = frameMax[sprite];
        }
    }

    /**
     * Draws one slot: the warning text, one of the pickup images under a flip or turn chosen by
     * frame, or a frame cut from its sheet. spriteImage must not be null.
     */
    void paintSprite(int sprite, Graphics graphics) {
        int index = sprite;

        int age = spriteAge[index];
        // Frames advance when painting, on ages that are multiples of the interval; an interval of
        // 0 holds the frame.
        if (frameInterval[index] != 0 && age % frameInterval[index] == 0) {
            advanceFrame(index);
        }
        // The source x steps one frame width per frame: frame 2 of a 16-px strip starts 32 px into
        // it.
        int sx = (spriteFrame[index] * spriteW[index]) + frameOffsetX[index];
        int sy = frameOffsetY[index];

        // The banner blinks by colour: red on frame 0, white on frame 1, centred on its screen x.
        if (spriteImage[index].image == StrikeCanvas.warningImage) {
            if (spriteFrame[index] == 0) {
                graphics.setColor(255, 100, 100);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.setFont(StrikeCanvas.titleFont);
            graphics.drawString("WARNING", spriteScreenX[index], spriteScreenY[index], Graphics.HCENTER | Graphics.TOP);
        } else {
            // Pickup sheets draw the small images 13 rows below the sprite's y; the bar image
            // alternates between plain and mirrored.
            if (spriteImage[index].pickupImage == StrikeCanvas.barImage) {
                if (spriteFrame[index] == 0) {
                    graphics.drawImage(StrikeCanvas.barImage, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP);
                } else if (spriteFrame[index] == 1) {
                    StrikeCanvas.directGraphics.drawImage(StrikeCanvas.barImage, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                }
                return;
            }
            // Six frames mix the two bomb images with mirror flips.
            if (spriteImage[index].pickupImage == StrikeCanvas.bombImageA) {
                switch (spriteFrame[index]) {
                    case 0:
                        graphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 1:
                        graphics.drawImage(StrikeCanvas.bombImageB, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 2:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 3:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case 4:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageB, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case 5:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                        break;
                }
                return;
            }
            // The same six frames for vertical stages, turned a quarter turn either way.
            if (spriteImage[index].pickupImage == StrikeCanvas.bombImageB) {
                switch (spriteFrame[index]) {
                    case 0:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                        break;
                    case 1:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageB, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                        break;
                    case 2:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
                        break;
                    case 3:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                        break;
                    case 4:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageB, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                        break;
                    case 5:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.bombImageA, spriteScreenX[index], 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                        break;
                }
                return;
            }
            // Four turns of the icon, each nudged 1 or 2 px so they line up.
            if (spriteImage[index].pickupImage == StrikeCanvas.iconImage) {
                switch (spriteFrame[index]) {
                    case 0:
                        graphics.drawImage(StrikeCanvas.iconImage, spriteScreenX[index], 13 + spriteScreenY[index] - 1, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 1:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.iconImage, spriteScreenX[index] - 1, 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                        break;
                    case 2:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.iconImage, spriteScreenX[index], 13 + spriteScreenY[index] - 2, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 3:
                        StrikeCanvas.directGraphics.drawImage(StrikeCanvas.iconImage, spriteScreenX[index] + 2, 13 + spriteScreenY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                        break;
                }
                return;
            }
            // Sheets of rows 22, 37, 24, 71 and 20 pass their row number to drawFrameAt; every
            // other sheet passes -1.
            if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[22][0]]) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, 22);
            } else if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[37][0]]) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, 37);
            } else if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[24][0]]) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, 24);
            } else if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[71][0]]) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, 71);
            } else if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[20][0]]) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, 20);
            } else if (spriteImage[index] == StrikeCanvas.spriteCache[StrikeCanvas.spriteRegions[36][0]] && spriteFrame[index] == 1) {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], frameOffsetX[index], sy, 36);
            } else {
                StrikeCanvas.drawFrameAt(graphics, spriteScreenX[index], spriteScreenY[index], spriteW[index], spriteH[index],
                        spriteImage[index], sx, sy, -1);
            }
        }
    }

    /**
     * Hides a sprite without freeing it: it still moves and can be hit.
     */
    void deselect(int sprite) {
        spriteVisible[sprite] = false;
    }

    /**
     * Draws every live, visible slot; sprites without an image are drawn here from repeated strips
     * instead.
     */
    void paintSprites(Graphics graphics) {
        visibleCount = 0;

        for (int slot = 0; slot < maxSprites; slot++) {
            if (spriteLife[slot] > 0) {
                visibleCount++;
                if (!spriteVisible[slot]) {
                    continue;
                }
                byte kind = spriteKind[slot];
                if (spriteImage[slot] != null) {
                    paintSprite(slot, graphics);
                    // The door alone gets the dimming overlay (strip 75) while dimmed.
                    if (kind != 28 || !dimmed) {
                        continue;
                    }
                    StrikeCanvas.drawSpriteFrame(graphics, 75, spriteScreenX[slot] - 1, spriteScreenY[slot] + 18, 0, 1);
                } else if (kind == 15) {
                    for (int part = 0; part < 7; part++) {
                        StrikeCanvas.drawSpriteFrame(graphics, 21, (spriteScreenX[slot] + spriteW[slot]) - (part << 4) - 2 - 9 + 5 - 8,
                                spriteScreenY[slot], 0, 1);
                    }
                } else if (kind == 9 && spriteAge[slot] > 32) {
                    if (!bossDead) {
                        for (int part = 0; part < 8; part++) {
                            StrikeCanvas.drawSpriteFrame(graphics, 21, (spriteScreenX[slot] + spriteW[slot]) - (part << 4) - 9 + 4 - 8,
                                    spriteScreenY[slot], 0, 1);
                        }
                    } else {
                        for (int part = 0; part < 8; part++) {
                            StrikeCanvas.drawSpriteFrame(graphics, 21, spriteScreenX[playerSprite] - (part + 1 << 4), spriteScreenY[playerSprite] + 23,
                                    0, 1);
                        }
                    }
                } else if (kind == 16) {
                    for (int part = 0; part < 7; part++) {
                        StrikeCanvas.drawSpriteFrame(graphics, 21, (spriteScreenX[slot] + spriteW[slot]) + 18 - (part << 4) - 9 - 8,
                                spriteScreenY[slot], 0, 1);
                    }
                } else if (kind == 17 && spriteAge[slot] > 20) {
                    for (int part = 0; part < 7; part++) {
                        StrikeCanvas.drawSpriteFrame(graphics, 41, (spriteScreenX[slot] + spriteW[slot]) - 9 + 5, spriteScreenY[slot] + (part << 4) + 2,
                                0, 1);
                    }
                } else if (kind == 18 && spriteAge[slot] > 20) {
                    for (int part = 0; part < 7; part++) {
                        StrikeCanvas.drawSpriteFrame(graphics, 41, (spriteScreenX[slot] + spriteW[slot]) - 9 + 5,
                                (spriteScreenY[slot] + (part << 4)) - 48, 0, 1);
                    }
                } else if (kind == 6) {
                    for (int part = 0; part < 6; part++) {
                        StrikeCanvas.drawSpriteFrame(graphics, 15, spriteScreenX[slot] + (24 * part), spriteScreenY[slot], 0, 1);
                    }
                }
            }
        }
    }
}
