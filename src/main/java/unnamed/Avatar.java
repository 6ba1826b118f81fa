/*
 * Runs the player character on a 240 px wide board of 40 px tiles: key presses become a
 * held-direction intent, each game step moves a fixed-point foot position with a precomputed
 * rise-and-fall table, and the avatar lands on or is blocked by Platform tiles, takes damage from
 * FireSprite walls and collects Sprite items. move() does the per-step motion and collision, while
 * paint() first calls update() to advance the current state's animation frame and then draws the
 * matching cell of an image strip through clip rectangles. Every state change goes through
 * setState, which keeps prevState, and the input byte, busy flag and timers are shared by the key
 * handlers, move and update. The static images must be loaded with loadImages before an Avatar is
 * built, because the constructor measures walkImg. Spraying ties three layers together: startSpray
 * measures reach, update lays out the fire slots and grows the water column, and drawFallingWater
 * renders it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Avatar {

    /**
     * px is the horizontal centre and py the feet line, both in Game's fixed-point form; paint
     * puts the frame's top at py minus the frame height. tempX and tempY hold the candidate
     * position inside one move() and are copied into px and py only after clamping and collisions.
     * footInset is a quarter of one walking cell's width and frameHeight is the walking image
     * height.
     */
    int px, py, tempX, tempY, footInset, frameHeight;
    /**
     * Chooses which half of each strip is drawn and the sign of every horizontal step.
     */
    public boolean facingLeft;
    /**
     * When true, jumps and falls leave x unchanged; landing sets it again, ready for the next
     * jump.
     */
    private boolean vertical;
    public boolean hasPipe;
    public boolean hasWheel;
    public boolean hasAxe;
    /**
     * Stamp for the idle timer: four seconds after it, update turns STATE_IDLE into
     * STATE_FIDGETING, and each fidget cycle waits on it as well.
     */
    public long lastTime;
    /**
     * onMovingPlatform is recomputed every move from the tile under the feet. keyDriven is set
     * when startIdleOrRun begins a walk or shimmy and cleared by a full stop, so it tells a
     * key-started shimmy from one drawn only because the tile moves.
     */
    private boolean onMovingPlatform, keyDriven;
    /**
     * Set for 400 ms after a ladder move; while set, move waits after the ladder shift, onKey only
     * records a direction and paint draws nothing.
     */
    private boolean busy = false;
    public boolean sprinklersOn = false;
    /**
     * Requests set by tryUse and tryEnter; the next move() shifts py by 80 px, two rows, and
     * returns at once.
     */
    private boolean movingDown, movingUp;
    /**
     * Counts quarter units, since the constructor sets maxHealth to four times healthUnits.
     */
    int health;
    public int maxHealth;
    /**
     * Set by takeDamage; the next paint fills the board red once and clears it.
     */
    private boolean flashing = false;
    /**
     * Plain pixel y of the ghost, not fixed point, recorded when the death animation reaches value
     * 5 and raised 2 px per move after that.
     */
    private int bubbleY;
    public boolean dead = false;
    /**
     * Spray anchors in fixed point from saveBasePos. layoutSlots scans rows downward at reachY's x
     * and looks for fires at reachX and targetX; drawFallingWater places the column at targetX
     * facing left or reachX facing right, and centres the foam on reachY.
     */
    int targetX, baseY, reachX, reachY;
    /**
     * Fires in the spray's path, two per row: slot 2i holds the fire found at reachX in row i and
     * slot 2i+1 the one at targetX. layoutSlots fills it, update douses the stored fires, and
     * endSpray calls stopDousing on each and empties it.
     */
    private FireSprite[] slots = {null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * While true during STATE_SPRAYING, currentImage, currentWidth, currentHeight and
     * currentImageOffsetX describe the water strip instead of the recoil frame; only
     * drawFallingWater sets it, and it clears it again before returning.
     */
    private boolean rendering = false;
    /**
     * Open rows below the spray, computed by layoutSlots; 0 means the water lands at the feet with
     * no column.
     */
    private int openRows = 0;
    /**
     * Full height in pixels of the falling column, openRows times 40.
     */
    private int maxSpan;
    /**
     * Current column height in pixels, reset to 0 by layoutSlots and grown by update;
     * drawFallingWater uses it as the clip height of the column.
     */
    private int spanProgress;
    /**
     * Set once spanProgress reaches maxSpan and cleared by startSpray; until it is set the foam
     * rides on the column's growing tip.
     */
    private boolean fullySpanned;
    /**
     * Pixels the spray can reach past the front edge. -1 means blocked and Integer.MAX_VALUE
     * means unlimited.
     */
    private int reach = -1;
    /**
     * STATE_FIDGETING is the fidget shown after 4 s idle. STATE_SWINGING is the axe swing, which
     * ends in pushBlock. STATE_COASTING is the single coasting step after a direction key is
     * released. STATE_SHIMMYING is walking on a moving tile.
     */
    private static final byte STATE_IDLE = 0,
            STATE_WALKING = 1,
            STATE_COASTING = 2,
            STATE_SPRAYING = 3,
            STATE_JUMPING = 4,
            STATE_FALLING = 5,
            STATE_SWINGING = 6,
            STATE_FIDGETING = 7,
            STATE_DYING = 8,
            STATE_SHIMMYING = 9;
    /**
     * prevState is the state before the last actual change, because setState ignores a repeat;
     * move reads it so a fall that began from a shimmy drifts slowly.
     */
    byte state = STATE_IDLE;
    byte prevState = state;
    /**
     * Index into wobbleTable: it counts down to 0 while rising and up to 8 while falling or
     * standing.
     */
    int frameIdx;
    /**
     * tick counts paint calls and paces every animation in update; age counts move calls and times
     * the coasting step. lastFrameTick is the tick of the last frame change and frame indexes the
     * current state's frame table.
     */
    private int tick, lastFrameTick, frame, age, ageAtStart;
    /**
     * Held direction: 0 left, 1 right, 2 none.
     */
    private byte input = 2;
    /**
     * Time of the last turn on the ground; move waits 200 ms after it before a held key starts a
     * walk.
     */
    private long lastTurnTime;
    /**
     * End of the busy pause that follows a ladder move.
     */
    private long pauseUntil;

    /**
     * Static strips shared by all instances; most hold several cells, and paint picks one by
     * clipping.
     */
    private static Image idleImg, eyesImg;
    private static Image walkImg, recoilImg;
    private static Image jumpUpImg, jumpDownImg, axeImg;
    private static Image waterImg;
    private static Image crispyImg;
    private static Image ghostImg;
    private static Image shimmyImg, shimmyHeadsImg;
    private static Image foamImg, fallingWaterImg;
    private static Image invBehindImg, invFrontImg;
    private static Image iceBehindImg, iceFrontImg;

    public static boolean imagesLoaded = false;

    /**
     * minX and maxX keep the centre at least footInset from the board edges at 0 and 240 px.
     * groundY is 75 minus frameHeight in fixed point and only sizes the jump table.
     */
    private final int minX;
    private final int maxX;
    private final int groundY;
    /**
     * Walking moves 40/14 px per move, so a tile takes 14 moves; driftStep moves 40/9 px, about
     * 4.4 px, sideways per move in a drifting jump or fall.
     */
    private final int stepX = Game.divideFixed(Game.toFixed(40), Game.toFixed(14));
    private final int driftStep = Game.divideFixed(Game.toFixed(40), Game.toFixed(9));
    private boolean stunned = false;
    private long stunEnd;
    public boolean blinking = false;
    private int lastBlinkTick;
    public boolean carrying = false;
    public boolean iced = false;
    public boolean invisible = false;
    private int invisibleTimer;
    public byte pickupCount;
    public byte iceCharges;
    private int lastBlinkStart;
    private int blinkFrame;
    private int iceFrame;
    private boolean active = true;
    public short combo = 0;
    /**
     * Walk cells within the facing half of the strip, played 0, 1, 2, 1 so the middle cell
     * repeats.
     */
    private final byte[] walkCycle = new byte[]{
        0,
        1,
        2,
        1
    };
    private final byte[] axeFrames = new byte[]{0, 1, 2};
    private final byte[] eyeFrames = new byte[]{2, 1, 3, 0, 2, 2, 2, 2, 2, 3};
    /**
     * Maps spray frames 0 to 9 to six water cells; the repeats hold cells 4 and 5 for three steps
     * each.
     */
    private final byte[] waterFrames = new byte[]{0, 1, 2, 3, 4, 4, 4, 5, 5, 5};
    private final int columnStep = Game.divideFixed(Game.toFixed(40), Game.toFixed(4));
    private final byte[] deathFrames = new byte[]{2, 2, 2, 3, 2, 3, 2, 4, 4, 4, 5, 6};
    /**
     * Shimmying moves 2 px per move, a tile in 20 moves.
     */
    private final int shimmyStep = Game.divideFixed(Game.toFixed(40), Game.toFixed(20));
    private final byte[] shimmyFrames = new byte[]{0, 1};
    /**
     * Left edges of six axe-swing cells in axeImg, three facing left then three facing right.
     * xOffsetsAlt pairs with it: paint shifts the swing frame left by the difference, so frame 1
     * facing left moves 73 - 58 = 15 px.
     */
    private final int[] xOffsets = new int[]{0, 58, 95, 158, 216, 253};
    private final int[] xOffsetsAlt = new int[]{4, 73, 148, 210, 233, 262};
    /**
     * Left edges of the twelve water cells, six per facing; a cell's width is the next edge minus
     * its own.
     */
    private final int[] waterXs = new int[]{0, 23, 62, 107, 152, 184, 200, 224, 262, 308, 354, 386};
    private final int[] foamXs = new int[]{0, 29, 56};
    private final int[] crispyXs = new int[]{0, 23};
    private final int[] shimmyXs = new int[]{0, 41};
    /**
     * x offsets of the shimmy head overlay, read at frame when facing left and at frame + 2 when
     * facing right.
     */
    private final int[] shimmyHeadXs = new int[]{13, 9, 9, 5};
    int[] wobbleTable;

    /**
     * Requires loadImages to have run, since footInset and frameHeight come from walkImg. Example:
     * a 120 px wide walk strip has 20 px cells and a footInset of 5, so minX is 5 and maxX 235.
     */
    public Avatar(byte startX, byte startY, byte healthUnits) {
        this.footInset = ((walkImg.getWidth() / 3) >> 1) >> 2;
        this.frameHeight = walkImg.getHeight();
        this.minX = Game.toFixed(footInset);
        this.maxX = Game.toFixed(240 - footInset);
        this.groundY = Game.toFixed(75 - this.frameHeight);

        // Entry k comes out as speed times (2k + 1), the gap between consecutive squares, with
        // speed = groundY / 81. The nine entries, 1, 3, ..., 17 times speed, add up to groundY, so
        // a full rise covers 75 minus frameHeight pixels up to rounding; a 35 px tall frame would
        // give a 40 px jump.
        if (wobbleTable == null) {
            this.wobbleTable = new int[9];
            int targetLift = Game.multiplyFixed(Game.toFixed(9), Game.toFixed(9));

            int prevY = this.groundY;
            int speed = Game.divideFixed(this.groundY, targetLift);

            int i = 1;
            while (i < 10) {
                int eased = Game.multiplyFixed(Game.toFixed(i), Game.toFixed(i));
                int dy = Game.multiplyFixed(eased, speed);
                int nextY = this.groundY - dy;

                int diff = prevY - nextY;
                this.wobbleTable[i - 1] = diff;

                prevY = nextY;
                i++;
            }
        }

        // Columns 0 through Game.level.columns pass; anything else calls Mid.releaseGame, and
        // construction still goes on.
        if (startX < 0 || startX > Game.level.columns) {
            new StringBuffer().append("Avatar's starting Tile INVALID (passed initial X tile as ").append(startX)
                    .append(")").toString();
            Mid.releaseGame();
        }

        if (startY < 0 || startY > Game.level.rows) {
            new StringBuffer().append("Avatar's starting Tile INVALID (passed initial Y tile as ").append(startY)
                    .append(")").toString();
            Mid.releaseGame();
        }

        setTile(startX, startY);
        // Example: healthUnits 3 gives 12 points, so damage of 4 costs one unit.
        this.maxHealth = healthUnits * 4;
        this.health = maxHealth;

        this.tick = 0;
        this.age = 0;
        this.vertical = true;
        this.input = 2;
        this.flashing = false;
        this.dead = false;
        this.busy = false;

        this.stunned = false;
        this.blinking = false;

        this.hasPipe = false;
        this.hasWheel = false;
        this.hasAxe = false;
        this.onMovingPlatform = false;
        this.keyDriven = false;
        this.combo = 0;
        this.sprinklersOn = false;
        this.iced = false;
        this.carrying = false;
        this.invisible = false;

        this.movingDown = false;
        this.movingUp = false;

        // Starts in STATE_IDLE at frame 0 with the idle timer stamped now.
        setIdle(true);
    }

    /**
     * Must run before any constructor. The images are static, so every instance shares them until
     * unloadImages or freeImages drops them.
     */
    public static void loadImages() {
        walkImg = Mid.loadImage("/walking.png");
        jumpUpImg = Mid.loadImage("/jumpUp.png");
        jumpDownImg = Mid.loadImage("/jumpDown.png");
        waterImg = Mid.loadImage("/water.png");
        axeImg = Mid.loadImage("/axeswing.png");
        recoilImg = Mid.loadImage("/recoil.png");
        eyesImg = Mid.loadImage("/eyes.png");
        idleImg = Mid.loadImage("/idle.png");
        crispyImg = Mid.loadImage("/crispy.png");
        ghostImg = Mid.loadImage("/ghost.png");
        invBehindImg = Mid.loadImage("/invBehind.png");
        invFrontImg = Mid.loadImage("/invFront.png");
        shimmyImg = Mid.loadImage("/shimmy.png");
        shimmyHeadsImg = Mid.loadImage("/shimmyHeads.png");
        foamImg = Mid.loadImage("/foam.png");
        fallingWaterImg = Mid.loadImage("/fallingWater.png");
        iceBehindImg = Mid.loadImage("/iceBehind.png");
        iceFrontImg = Mid.loadImage("/iceFront.png");
        imagesLoaded = true;
    }

    public static void unloadImages() {
        idleImg = null;
        walkImg = null;
        jumpUpImg = null;
        jumpDownImg = null;
        waterImg = null;
        axeImg = null;
        recoilImg = null;
        eyesImg = null;
        crispyImg = null;
        ghostImg = null;
        invBehindImg = null;
        invFrontImg = null;
        shimmyImg = null;
        shimmyHeadsImg = null;
        foamImg = null;
        fallingWaterImg = null;
        iceBehindImg = null;
        iceFrontImg = null;
        imagesLoaded = false;
    }

    /**
     * Example: tile (2, 3) puts px at 100 and py at 155, the centre of column 2 and 5 px above the
     * bottom of row 3. Columns 3 and up start facing left.
     */
    private void setTile(byte tileX, byte tileY) {
        this.px = Game.toFixed(40 * tileX + 20);
        this.py = Game.toFixed(40 * (tileY + 1) - 5);
        this.facingLeft = (tileX > 2);
    }

    /**
     * Advances the current state's animation. paint calls it once before each draw and bumps tick
     * afterwards, so every delay here counts paint calls: a test lastFrameTick + n < tick fires
     * every n + 1 ticks. After the state switch, stun and ice blinking are advanced.
     */
    private void update() {
        if (Mid.game.gameOver) {
            return;
        }
        switch (state) {
            case STATE_IDLE:
                if ((System.currentTimeMillis() > lastTime + 4000) && !onMovingPlatform) {
                    setState(STATE_FIDGETING);
                    resetFrame();
                    lastTime = System.currentTimeMillis();
                }
                break;

            case STATE_WALKING:
            case STATE_COASTING:
                // Walking cells change every third tick, cycling through walkCycle.
                if (lastFrameTick + 2 < tick) {
                    frame++;
                    if (frame >= walkCycle.length) {
                        frame = 0;
                    }
                    lastFrameTick = tick;
                }
                break;

            case STATE_SPRAYING:
                // Frames 2 and 3 alternate for as long as the key is held. Only endSpray moves
                // on, by jumping to frame 5; frames 6 to 9 then play, and reaching 10
                // (waterFrames.length) ends the spray.
                if (lastFrameTick + 1 < tick) {
                    if (frame == 2) {
                        frame = 3;
                    } else if (frame == 3) {
                        frame = 2;
                    } else {
                        frame++;

                        // Frame 2 is reached only from frame 1 here, once per spray start, so
                        // anchors and slots are computed a single time before the 2 and 3
                        // alternation begins.
                        if (frame == 2) {
                            saveBasePos();
                            layoutSlots();

                            // With no open rows below there is no column to grow, so the stored
                            // fires are doused at once.
                            if (openRows == 0) {
                                for (int i = 0; i < slots.length; i++) {
                                    if (this.slots[i] != null && this.slots[i].isFire()) {
                                        this.slots[i].douse(true);
                                    }
                                }
                            }
                        }
                    }

                    if (((frame == 2) || (frame == 3)) && (openRows > 0) && !fullySpanned) {
                        // The column below grows 10 px per animation step (fromFixed of 40/4).
                        // With openRows 3, maxSpan is 120 and is reached after 12 steps. Only then
                        // are the stored fires doused.
                        spanProgress += Game.fromFixed(columnStep);  // advance by step size

                        if (spanProgress >= maxSpan) {
                            spanProgress = maxSpan;
                            fullySpanned = true;

                            for (int i = 0; i < slots.length; i++) {
                                if (slots[i] != null && slots[i].isFire()) {
                                    slots[i].douse(true);
                                }
                            }
                        }
                    }

                    lastFrameTick = tick;

                    // When the strip runs out the avatar goes idle; a direction still held turns
                    // it that way and starts a walk at once.
                    if (frame >= waterFrames.length) {
                        setIdle(true);

                        if (input == 0) {
                            if (!facingLeft) {
                                toggleFacing(false);
                            }
                            startIdleOrRun();
                        } else if (input == 1) {
                            if (facingLeft) {
                                toggleFacing(false);
                            }
                            startIdleOrRun();
                        }
                    }
                }
                break;

            case STATE_SWINGING:
                // The three swing frames last three ticks each, and the block push happens only
                // after the last one.
                if (lastFrameTick + 2 < tick) {
                    frame++;
                    if (frame >= axeFrames.length) {
                        setIdle(true);
                        pushBlock();
                    }
                    lastFrameTick = tick;
                }
                break;

            case STATE_FIDGETING:
                // Until four seconds have passed since lastTime the fidget holds frame 0, and each
                // full pass through eyeFrames renews the stamp, so the eyes play once every four
                // seconds.
                if (lastFrameTick + 3 < tick && (System.currentTimeMillis() > lastTime + 4000)) {
                    frame++;
                    if (frame >= eyeFrames.length) {
                        frame = 0;
                        lastTime = System.currentTimeMillis();
                        resetFrame();
                    }
                    lastFrameTick = tick;
                }
                break;

            case STATE_DYING:
                // Death animation. Steps with deathFrames values below 5 last 4 ticks and steps
                // at 5 or above last 8 ticks. Index 9 (value 5) records bubbleY. From there the
                // frame alternates between index 11 (value 6) and index 10 (value 5), and the
                // death does not end here.
                if (lastFrameTick + ((deathFrames[frame] >= 5) ? 8 : 4) < tick) {
                    if (deathFrames[frame] < 5) {
                        frame++;
                        if (deathFrames[frame] == 5) {
                            bubbleY = Game.fromFixed(py);
                        }
                    } else if (deathFrames[frame] == 5) {
                        frame = deathFrames.length - 1;
                    } else {
                        frame = deathFrames.length - 2;
                    }
                    lastFrameTick = tick;
                }
                break;

            // Shimmy cells alternate every fifth tick.
            case STATE_SHIMMYING:
                if (lastFrameTick + 4 < tick) {
                    frame++;
                    if (frame >= shimmyFrames.length) {
                        frame = 0;
                    }
                    lastFrameTick = tick;
                }
                break;
        }

        // A damage stun toggles blinking every third tick, and paint skips the sprite while
        // stunned and blinking, so it flickers for two seconds. Invisibility shares the stun flag
        // but instead steps the four-cell invisibility overlay every fourth tick.
        if (stunned) {
            if (invisible) {
                if (lastBlinkStart + 3 < tick) {
                    setBlinkFrame(false);
                }
                return;
            }

            if (lastBlinkTick + 2 < tick) {
                blinking = !blinking;
                lastBlinkTick = tick;
            }
        } else if (iced) {
            // While iced, blinking toggles only on the last charge. paint hides the sprite only
            // while stunned.
            if (iceCharges <= 1) {
                if (lastBlinkTick + 2 < tick) {
                    blinking = !blinking;
                    lastBlinkTick = tick;
                }
            }
        }
    }

    /**
     * One game step: apply a pending ladder move or busy wait, compute the candidate position from
     * the state, resolve the vertical motion and landing against Platform tiles, block sideways
     * motion, then commit and check walls and items. Horizontal limits are applied both to the
     * candidate and to the committed px. Any Throwable ends the step early, keeping whatever
     * fields were already written.
     */
    public final void move() {
        try {
            if (Mid.game.gameOver) {
                return;
            }

            // Clears the blink phase so paint does not skip the sprite while input is locked.
            if (Game.inputLocked) {
                blinking = false;
            }

            // frame counter
            age++;

            // deferred ladder climb: two tiles up or down
            if (movingUp) {
                // A pending ladder move skips all other processing for this step; snapToGrid puts
                // the centre back on the middle of its column.
                py -= Game.toFixed(80);
                snapToGrid();
                movingUp = false;
                return;
            }
            if (movingDown) {
                py += Game.toFixed(80);
                snapToGrid();
                movingDown = false;
                return;
            }

            if (this.busy) {
                // waiting for a timed action to finish, freeze position
                if (System.currentTimeMillis() < pauseUntil) {
                    return;
                }
                busy = false;
                // restart walking after pause based on last input direction
                if (input == 0) {
                    facingLeft = true;
                    startIdleOrRun();
                } else if (input == 1) {
                    facingLeft = false;
                    startIdleOrRun();
                }
            }

            // The candidate starts from the old position; px and py stay unchanged until the
            // commit, so the tile lookups below can use either.
            tempX = px;
            tempY = py;

            switch (state) {
                case STATE_WALKING:
                    if (facingLeft) {
                        tempX -= stepX;
                    } else {
                        tempX += stepX;
                    }
                    break;

                case STATE_COASTING:
                    if (facingLeft) {
                        tempX -= stepX;
                    } else {
                        tempX += stepX;
                    }
                    // setIdle(false) recorded age, and this move has already incremented it, so
                    // the test holds on the very first coasting move.
                    if (age >= ageAtStart + 1) {
                        setIdle(true);
                    }
                    break;

                case STATE_SHIMMYING:
                    if (facingLeft) {
                        tempX -= shimmyStep;
                    } else {
                        tempX += shimmyStep;
                    }
                    break;

                case STATE_JUMPING:
                    // Rising subtracts the entry at frameIdx, which counts down from 8, so the
                    // rise is fastest first: 17, 15, and so on down to 1 times speed.
                    tempY -= wobbleTable[frameIdx];
                    if (!vertical) {
                        tempX += (facingLeft ? -driftStep : driftStep);
                    }
                    break;

                case STATE_FALLING:
                    if (!vertical) {
                        // A fall that began from STATE_SHIMMYING drifts at a quarter speed, about
                        // 1.1 px per move.
                        if (prevState == STATE_SHIMMYING) {
                            tempX += (facingLeft ? -(driftStep >> 2) : (driftStep >> 2));
                        } else {
                            tempX += (facingLeft ? -driftStep : driftStep);
                        }
                    }
                    break;

                case STATE_DYING:
                    // Once the ghost shows, bubbleY rises 2 px per move; when it passes the
                    // computed top limit the game ends with finish(false).
                    if ((deathFrames[frame] == 5) || (deathFrames[frame] == 6)) {
                        bubbleY -= 2;
                        if (bubbleY < (Game.hud.rowIndex * 240) - Game.hud.hudOffset) {
                            Mid.game.finish(false);
                            return;
                        }
                    }
                    break;
            }

            // Invisibility ends after invisibleTimer moves, 300 from applyPickup; a damage stun
            // ends on the clock two seconds after takeDamage.
            if (stunned) {
                if (invisible) {
                    invisibleTimer--;
                    if (invisibleTimer <= 0) {
                        stunned = false;
                        blinking = false;
                        invisible = false;
                    }
                } else if (System.currentTimeMillis() > stunEnd) {
                    stunned = false;
                    blinking = false;
                }
            }

            if (tempX < minX) {
                tempX = minX;
            } else if (tempX > maxX) {
                tempX = maxX;
            }

            // Cleared every move and set again only if the landing check finds a moving tile, so
            // stepping off one counts at once.
            onMovingPlatform = false;

            if (state == STATE_JUMPING) {
                // At index 0 the last rise step has been taken and the fall begins; the fall then
                // walks the table upward from that same index, starting slowly.
                if (frameIdx == 0) {
                    setState(STATE_FALLING);
                } else {
                    frameIdx--;
                }

                Platform highTile = Game.level.tileAt(Game.fromFixed(tempX), Game.fromFixed(tempY));
                Platform aboveTile = Game.level.tileAt(Game.fromFixed(tempX), Game.fromFixed(tempY) - frameHeight);

                // A blocked head ends the rise at once. The avatar starts falling from aboveTile's
                // landing y, and that tile takes DAMAGE_HEAD_BUMP.
                if (highTile != null && highTile.isBlockedBy(this, aboveTile)) {
                    frameIdx = 0;
                    setState(STATE_FALLING);
                    tempY = Game.toFixed(aboveTile.getLandingY(this));
                    aboveTile.takeDamage(Platform.DAMAGE_HEAD_BUMP);
                }

                // Keeps tempY at least frameHeight, so the head never rises above the board's top.
                if (tempY < Game.toFixed(frameHeight)) {
                    frameIdx = 0;
                    setState(STATE_FALLING);
                    tempY = Game.toFixed(frameHeight);
                }
            } else {
                // Every non-jumping state adds gravity first; the landing check below sets tempY
                // back to a tile top when one catches the feet. frameIdx grows to 8 and stays
                // there, so a fall speeds up for nine moves and then holds its top speed.
                tempY += wobbleTable[frameIdx];

                frameIdx++;
                if (frameIdx >= wobbleTable.length) {
                    frameIdx = wobbleTable.length - 1;
                }

                // The supporting tile is looked up at the old position, before this move's change.
                Platform lowTile = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py));
                if (lowTile != null) {
                    if (lowTile.isHitBy(this)) {
                        // Standing on a moving tile sets onMovingPlatform, which makes
                        // startIdleOrRun choose STATE_SHIMMYING and stops idle from turning into
                        // STATE_FIDGETING.
                        onMovingPlatform = lowTile.isMoving();

                        // Landing only resets walking, coasting, jumping and falling states, plus
                        // STATE_SHIMMYING started by a key. Idle, fidget, spray, axe and death
                        // states keep their animation.
                        if (canMoveFree()) {
                            // Resetting frameIdx makes the next fall start slowly again; in idle
                            // or other held states it stays where it is.
                            frameIdx = 0;

                            if (input == 0) {
                                // left key held, face left and walk
                                facingLeft = true;
                                startIdleOrRun();
                            } else if (input == 1) {
                                // right key held, face right and walk
                                facingLeft = false;
                                startIdleOrRun();
                            } else if (state != STATE_COASTING) {
                                // no key held, idle
                                setIdle(true);
                            }
                        }

                        // The feet snap to the tile top, and the tile takes DAMAGE_AVATAR on each
                        // move this check succeeds.
                        tempY = Game.toFixed(lowTile.getTop());
                        lowTile.takeDamage(Platform.DAMAGE_AVATAR);
                        vertical = true;
                    } else if (state != STATE_DYING) {
                        setState(STATE_FALLING);
                    }
                } else if (state != STATE_DYING) {
                    setState(STATE_FALLING);
                }
            }

            // Facing left, a tile at the current position that touchesLeft cancels the step and
            // keeps the centre at least footInset + 6 px right of that tile's left edge. Facing
            // right, the tile ahead at the candidate x plus footInset is checked instead, and a
            // hit only cancels the step.
            if (facingLeft) {
                Platform sideTile = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py));
                if (sideTile != null && sideTile.touchesLeft(this)) {
                    tempX = px;
                    if (sideTile.isSliding()) {
                    }
                    int blockRight = Game.toFixed(sideTile.posX + footInset + 5 + 1);
                    if (tempX < blockRight) {
                        tempX = blockRight;
                    }
                }
            } else {
                Platform sideTile = Game.level.tileAt(Game.fromFixed(tempX) + footInset, Game.fromFixed(tempY));

                if (sideTile != null && sideTile.touchesRight(this)) {
                    tempX = px;
                }
            }

            // A held direction key starts walking 200 ms after a turn. toggleFacing(false) stamps
            // lastTurnTime.
            if (input != 2 && (System.currentTimeMillis() > lastTurnTime + 200) && state == STATE_IDLE) {
                startIdleOrRun();
            }

            px = tempX;
            py = tempY;

            FireSprite wall;
            // Walls are ignored while stunned or invisible. While iced, a hit spends an ice
            // charge instead of health. Either way, the wall is queued.
            if (!stunned && (wall = Game.level.wallAt(Game.fromFixed(tempX), Game.fromFixed(tempY))) != null && wall.checkHit(this)) {
                if (!this.iced) {
                    takeDamage(wall.getDamage());
                } else {
                    this.consumeCharge();
                    wall.markForReward();
                }
                Game.level.queueWall(wall);
            }
            Sprite item;
            // Items are ignored while busy. collect decides whether the item is taken, and type 6
            // skips the vibration.
            if ((item = Game.level.entityAt(Game.fromFixed(tempX), Game.fromFixed(tempY))) != null && !busy) {
                if (item.collect(this)) {
                    applyEffect(item.getType());
                    if (item.getType() != 6) {
                        Mid.vibrate(200);
                    }
                    if (item.changed) {
                        GameMap.needsCleanup = true;
                    }
                }
            }
            // This second clamp covers positions changed after the first one, such as the
            // side-block adjustment.
            if (px < minX) {
                px = minX;
                return;
            }
            if (px > maxX) {
                px = maxX;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Used only by the landing code in move, to decide whether a landing may reset the state.
     */
    private boolean canMoveFree() {
        if (state == STATE_SHIMMYING) {
            if (isKeyDriven()) {
                return true;
            }
            return false;
        }
        switch (state) {
            case STATE_IDLE:
            case STATE_FIDGETING:
            case STATE_SPRAYING:
            case STATE_DYING:
            case STATE_SWINGING:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns true when the key was handled. Negative codes are paired with keypad digits: -3 and
     * KEY_NUM4 go left, -4 and KEY_NUM6 right, -1 and KEY_NUM2 call tryEnter, -2 and KEY_NUM8 call
     * tryUse, -5 and KEY_NUM5 call interact. Nothing acts after death or while Game.inputLocked is
     * set.
     */
    public final boolean onKey(int keyCode, boolean mayClimb) {
        if (dead) {
            return false;
        }

        if (Game.inputLocked) {
            return false;
        }

        if (busy) {
            // track intended direction while busy
            if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
                input = 0;// left
            } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
                input = 1;// right
            } else {
                return false;
            }
            // Every key returns false while busy, even a direction that was recorded.
            return false;
        }

        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                interact();
                return true;
            case -4:
            case Canvas.KEY_NUM6:
                pressRight();
                return true;
            case -3:
            case Canvas.KEY_NUM4:
                pressLeft();
                return true;
            case -2:
            case Canvas.KEY_NUM8:
                tryUse();
                return true;
            case -1:
            case Canvas.KEY_NUM2:
                tryEnter(true, mayClimb);
                return true;
            case Canvas.KEY_STAR:
                startJump();
                return true;
            case Canvas.KEY_NUM0:
                swingAxe();
                return true;
            case Canvas.KEY_NUM1:
                // With no direction held, this jumps and then presses and releases left. That
                // clears vertical, so the jump drifts left, and input returns to 2. With left
                // already held, it only jumps. With right held, nothing happens.
                if (input == 2) {
                    // onKey(-1) reaches tryEnter with mayClimb false, so it only jumps and never
                    // climbs.
                    onKey(-1, false);
                    onKey(-3, false);
                    onKeyReleased(-3);
                } else if (input == 0) {
                    onKey(-1, false);
                }
                return true;
            // Mirror of KEY_NUM1 for the right side: a rightward drifting jump with no direction
            // held, or a plain jump with right already held.
            case Canvas.KEY_NUM3:
                if (input == 2) {
                    onKey(-1, false);
                    onKey(-4, false);
                    onKeyReleased(-4);
                } else if (input == 1) {
                    onKey(-1, false);
                }
                return true;
            case Canvas.KEY_NUM7:
                startSpray();
                return true;
            default:
                return false;
        }
    }

    /**
     * Release handling has no death or lock check of its own; each release method checks
     * STATE_DYING itself. Releasing the up key calls tryEnter with pressed false, which does
     * nothing.
     */
    public final boolean onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                releaseInteract();
                return true;
            case -4:
            case Canvas.KEY_NUM6:
                releaseRight();
                return true;
            case -3:
            case Canvas.KEY_NUM4:
                releaseLeft();
                return true;
            case -1:
            case Canvas.KEY_NUM2:
                tryEnter(false, true);
                return true;
            case Canvas.KEY_NUM7:
                endSpray();
                return true;
        }
        return false;
    }

    /**
     * Records left as the held direction, then acts by state: in the air it turns and makes the
     * jump drift; on the ground from idle it turns first, and walks on a second press or after the
     * 200 ms wait in move; during a key-driven walk to the right it stops at once and turns.
     */
    private void pressLeft() {
        if (state == STATE_DYING) {
            return;
        }
        // mark direction change request
        input = 0;

        // in the air only the facing and the vertical flag change
        if (state == STATE_FALLING) {
            // The first press in the air clears vertical, which turns a vertical jump into a
            // drifting one. Facing changes without stamping lastTurnTime.
            if (vertical) {
                if (!facingLeft) {
                    toggleFacing(true);
                }
                vertical = false;
                return;
            } else {
                if (!facingLeft) {
                    toggleFacing(true);
                }
                return;
            }
        } else if (state == STATE_JUMPING) {
            if (vertical) {
                if (!facingLeft) {
                    toggleFacing(true);
                }
                vertical = false;
                return;
            } else {
                if (!facingLeft) {
                    toggleFacing(true);
                }
                return;
            }
        } else if (state == STATE_IDLE || state == STATE_FIDGETING) {
            // first press turns around, a press while facing left starts walking
            if (!facingLeft) {
                toggleFacing(false);
                if (state == STATE_FIDGETING) {
                    setState(STATE_IDLE);
                }
            } else {
                startIdleOrRun();
            }
        } else if (isKeyDriven() && !facingLeft) {
            setIdle(true);
            toggleFacing(false);
        }
    }

    /**
     * Releasing left while walking left starts a one-move coast through setIdle(false); a
     * key-driven shimmy stops at once instead, because setIdle forces that.
     */
    private void releaseLeft() {
        if (state == STATE_DYING) {
            return;
        }
        // if currently walking or shimmying and this is the facing dir, stop
        if (state == STATE_WALKING || (state == STATE_SHIMMYING && isKeyDriven())) {
            if (facingLeft) {
                setIdle(false);
            } else {
                // walking the other way, keep walking until that one is released too
                if (input == 1) {
                    return;
                }
            }
        }
        // clear intent
        input = 2;
    }

    /**
     * Mirror of pressLeft with input 1 and the facing tests swapped.
     */
    private void pressRight() {
        if (state == STATE_DYING) {
            return;
        }
        // mark direction change request
        input = 1;

        if (state == STATE_FALLING) {
            if (vertical) {
                if (facingLeft) {
                    toggleFacing(true);
                }
                vertical = false;
                return;
            } else {
                if (facingLeft) {
                    toggleFacing(true);
                }
                return;
            }
        } else if (state == STATE_JUMPING) {
            if (vertical) {
                if (facingLeft) {
                    toggleFacing(true);
                }
                vertical = false;
                return;
            } else {
                if (facingLeft) {
                    toggleFacing(true);
                }
                return;
            }
        } else if (state == STATE_IDLE || state == STATE_FIDGETING) {
            // first press turns around, a press while facing right starts walking
            if (facingLeft) {
                toggleFacing(false);
                if (state == STATE_FIDGETING) {
                    setState(STATE_IDLE);
                }
            } else {
                startIdleOrRun();
            }
        } else if (isKeyDriven() && facingLeft) {
            setIdle(true);
            toggleFacing(false);
        }
    }

    /**
     * Mirror of releaseLeft for the right key.
     */
    private void releaseRight() {
        if (state == STATE_DYING) {
            return;
        }
        if (state == STATE_WALKING || (state == STATE_SHIMMYING && isKeyDriven())) {
            if (!facingLeft) {
                setIdle(false);
            } else {
                if (input == 0) {
                    return;
                }
            }
        }
        // clear intent
        input = 2;
    }

    /**
     * Allowed on the ground only, not in the air or mid-swing. setIdle(true) resets frame to 0
     * first, so pressing again during a spray restarts it. computeReach runs now, but the slot
     * layout waits until update reaches frame 2.
     */
    private void startSpray() {
        if (state == STATE_DYING) {
            return;
        }
        if (state != STATE_JUMPING && state != STATE_SWINGING && state != STATE_FALLING) {
            setIdle(true);
            setState(STATE_SPRAYING);
            computeReach();
            lastFrameTick = tick;
            fullySpanned = false;
            Mid.playEffect((byte) 1);
            return;
        }
    }

    /**
     * A release before frame 2 never reaches saveBasePos or layoutSlots, so nothing is doused.
     * After the jump to frame 5 the column stops growing, since growth only runs at frames 2 and
     * 3.
     */
    private void endSpray() {
        if (state == STATE_DYING) {
            return;
        }

        if (state != STATE_SPRAYING) {
            return;
        }

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].stopDousing();
                slots[i] = null;
            }
        }

        frame = 5;
        Mid.stopEffects();
    }

    /**
     * Tries, in order, an item under the feet that activate accepts, then an axe tile under the
     * feet, and otherwise starts a spray.
     */
    private void interact() {
        Sprite sprite;
        if ((sprite = Game.level.entityAt(Game.fromFixed(px), Game.fromFixed(py))) != null && sprite.activate(this)) {
            // Type 9 acts only with both pipe and wheel. A sprite that exists but cannot be
            // activated falls through to the tile check and then the spray.
            if (sprite.getType() == 9) {
                if (hasBothParts()) {
                    Mid.vibrate(200);
                    Game.hud.showMessage(Mid.game.msgSprinklersOn);
                    sprinklersOn = true;
                    Mid.playEffect((byte) 5);
                    Game.level.timerPending = true;
                    return;
                }
            } else if (sprite.getType() == 10) {
                Mid.vibrate(200);
                Game.hud.showMessage(Mid.game.msgGasOff);
                Game.level.shutOffGas();
                Mid.playEffect((byte) 5);
                Mid.game.valvesTurned++;
            }
            // Type 9 without both parts also returns here, so no spray starts.
            return;
        }

        Platform platform;
        // Taking the axe changes the tile from type 19 to 20, so the same tile cannot give it
        // twice.
        if (!hasAxe && (platform = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py))) != null && platform.type == 19) {
            hasAxe = true;
            Game.hud.showMessage(Mid.game.msgAxe);
            platform.type = 20;
            Mid.playEffect((byte) 5);
            Mid.vibrate(200);
            return;
        }

        startSpray();
    }

    private void releaseInteract() {
        endSpray();
    }

    /**
     * A press on terrain 1 while centred and allowed to climb either leaves the level at the
     * target tile of a type 2 level or moves two rows up; every other press jumps.
     */
    private void tryEnter(boolean pressed, boolean mayClimb) {
        if (state == STATE_DYING) {
            return;
        }
        // Only the press acts. A release, with pressed false, changes nothing.
        if (pressed) {
            // terrainAt is read at the feet; c and r are the tile column and row.
            if (Game.level.terrainAt(Game.fromFixed(px), Game.fromFixed(py)) == 1) {
                int c = (Game.fromFixed(px) / 40);
                int r = (Game.fromFixed(py) / 40);
                if (isCentered() && mayClimb) {
                    if (Game.level.levelType == 2 && c == Game.level.targetPos[0] && r == Game.level.targetPos[1]) {
                        // Clearing active stops paint from drawing the avatar at all.
                        stunned = true;
                        active = false;

                        if (Mid.game.hasExit()) {
                            if (!Mid.game.isFinished()) {
                                Mid.game.finish(true);
                                return;
                            }
                        } else {
                            Game.hud.showMessage(Mid.game.msgOut);
                            Mid.game.finish(true);
                            stunned = true;
                            active = false;
                        }
                        return;
                    }
                    // The climb itself happens on the next move, and busy hides the avatar for 400
                    // ms. At the end columns 0 and 5 the avatar turns to face inward.
                    movingUp = true;
                    pauseUntil = System.currentTimeMillis() + 400L;
                    busy = true;
                    lastTime = System.currentTimeMillis();
                    if (c == 0) {
                        facingLeft = false;
                    } else if (c == 5) {
                        facingLeft = true;
                    } else {
                        return;
                    }
                    return;
                }
            }
            startJump();
        }
    }

    /**
     * Checked in order: go down on terrain 2 when centred, or finish at the target tile; drop
     * through a moving tile; place a carried hydrant; otherwise swing the axe.
     */
    private void tryUse() {
        if (state == STATE_DYING) {
            return;
        }
        if (Game.level.terrainAt(Game.fromFixed(px), Game.fromFixed(py)) == 2 && isCentered()) {
            int c = (Game.fromFixed(px) / 40);
            int r = (Game.fromFixed(py) / 40);

            // At the target tile of a type 2 level, going down finishes the level instead of
            // descending.
            if (Game.level.levelType == 2 && c == Game.level.targetPos[0] && r == Game.level.targetPos[1]) {
                Mid.game.finish(true);
                Game.hud.showMessage(Mid.game.msgOut);
                stunned = true;
                active = false;
                return;
            }
            movingDown = true;
            pauseUntil = System.currentTimeMillis() + 400L;
            busy = true;
            lastTime = System.currentTimeMillis();
            if (c == 0) {
                facingLeft = false;
            } else if (c == 5) {
                facingLeft = true;
            } else {
                return;
            }
            return;
        }
        // Dropping through a moving tile sets py to the tile's posY and starts a straight fall
        // from the slowest table entry.
        if (onMovingTile()) {
            setState(STATE_FALLING);
            py = Game.toFixed(Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py)).posY);
            vertical = true;
            frameIdx = 0;
            return;
        }
        // A hydrant is placed only while standing still or on a shimmy not started by a key, and
        // never in front of a block the axe could push.
        if (carrying && !onMovingTile() && !isStandingOnBlock() && ((state == STATE_IDLE || state == STATE_FIDGETING) || (state == STATE_SHIMMYING && !isKeyDriven()))) {
            pickupCount--;
            if (pickupCount <= 0) {
                carrying = false;
            }
            Game.level.addHydrant(this);
            // Example: carrying 3, one drop leaves 2 and shows the plural word; the last drop
            // clears carrying and shows the none message.
            if (pickupCount > 1) {
                Game.hud.showMessage(pickupCount + " " + Mid.game.hydrantsWord + " " + Mid.game.leftSuffix);
            } else if (pickupCount == 1) {
                Game.hud.showMessage(pickupCount + " " + Mid.game.hydrantWord + " " + Mid.game.leftSuffix);
            } else {
                Game.hud.showMessage(Mid.game.noneWord + " " + Mid.game.hydrantsWord + " " + Mid.game.noneSuffix);
            }
            return;
        }
        swingAxe();
    }

    /**
     * Needs the axe and a grounded, non-spraying state; setIdle stops any walk before the swing
     * starts at frame 0.
     */
    private void swingAxe() {
        if (!hasAxe) {
            return;
        }
        if (state == STATE_JUMPING || state == STATE_FALLING || state == STATE_SPRAYING || state == STATE_SWINGING) {
            return;
        }
        setIdle(true);
        setState(STATE_SWINGING);
        resetFrame();
        return;
    }

    /**
     * Starts a key-driven walk, or a shimmy when the last move found a moving tile. It does
     * nothing while already walking or shimmying, so repeated calls do not restart the walk cycle.
     */
    private void startIdleOrRun() {
        if (state == STATE_WALKING || state == STATE_SHIMMYING) {
            return;
        }
        setState(onMovingPlatform ? STATE_SHIMMYING : STATE_WALKING);
        resetFrame();
        this.keyDriven = true;
        return;
    }

    /**
     * A full stop enters STATE_IDLE at frame 0, stamps the idle timer and clears keyDriven.
     * Otherwise STATE_COASTING is entered, and move takes one more step before calling
     * setIdle(true).
     */
    public final void setIdle(boolean stopAtOnce) {
        // STATE_SHIMMYING always stops at once with no coasting step.
        if (state == STATE_SHIMMYING) {
            stopAtOnce = true;
        }

        if (stopAtOnce) {
            setState(STATE_IDLE);
            resetFrame();
            lastTime = System.currentTimeMillis();
            keyDriven = false;
        } else {
            ageAtStart = age;
            setState(STATE_COASTING);
        }
        return;
    }

    /**
     * A lastTurnTime of 2 is long past, so the 200 ms turn wait in move is already over.
     */
    public final void clearInput() {
        input = 2;
        lastTurnTime = 2L;
        return;
    }

    /**
     * Refused while airborne, swinging or spraying. The jump is vertical only from idle or fidget
     * with no direction held, so a jump from a walk or shimmy always drifts. frameIdx starts at
     * the top of wobbleTable, and onMovingPlatform is cleared so the next landing recomputes it.
     */
    private void startJump() {
        if (state == STATE_JUMPING || state == STATE_FALLING || state == STATE_SWINGING || state == STATE_SPRAYING) {
            return;
        }
        if (state == STATE_IDLE || state == STATE_FIDGETING) {
            vertical = (input == 0 || input == 1) ? false : true;
        } else {
            vertical = false;
        }
        setState(STATE_JUMPING);
        frameIdx = wobbleTable.length - 1;
        onMovingPlatform = false;
        Mid.playEffect((byte) 0);
        Mid.game.jumps++;
        return;
    }

    private void toggleFacing(boolean inAir) {
        facingLeft = !facingLeft;
        // Turning resets the 4 s idle timer that leads to STATE_FIDGETING.
        if (state == STATE_IDLE || state == STATE_FIDGETING) {
            lastTime = System.currentTimeMillis();
        }
        if (!inAir) {
            lastTurnTime = System.currentTimeMillis();
        }
        return;
    }

    /**
     * Draws nothing while busy or inactive. offX and offY map board pixels to screen pixels. The
     * frame is cut from its strip by clipping to the frame rectangle and drawing the whole image
     * shifted left by currentImageOffsetX. Overlays for fidget eyes, spray water, death and shimmy
     * heads follow, between the behind and front layers of the invisibility or ice effect.
     */
    public final void paint(Graphics g, int offX, int offY) {
        if (busy) {
            return;
        }
        if (!active) {
            return;
        }
        update();
        tick++;

        // One red flash per hit, clipped to the 240 by 240 board, after which a full redraw is
        // requested.
        if (flashing) {
            flashing = false;
            g.setColor(0xFF0000);
            MapRenderer.setClipRect(g, MapRenderer.boardLeft, MapRenderer.boardTop, 240, 240);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Mid.game.redraw = true;
        }

        if (stunned && blinking) {
            return;
        }

        // STATE_IDLE on a moving tile is drawn as STATE_SHIMMYING for this frame only. Both swaps
        // go through setState, so prevState is left as STATE_SHIMMYING afterwards.
        boolean restoreIdle = false;
        byte saved = this.state;
        if (this.state == STATE_IDLE && onMovingPlatform) {
            setState(STATE_SHIMMYING);
            restoreIdle = true;
        }

        try {
            int animWidth = currentWidth();
            int animHeight = currentHeight();
            // srcSize is the frame's top edge on screen: the feet line minus the frame height.
            int srcSize = Game.fromFixed(py) + offY - animHeight;
            int startX;

            // The axe cells differ in width, so swing frames are placed by the xOffsetsAlt minus
            // xOffsets shift instead of being centred.
            if (this.state == STATE_SWINGING) {
                startX = Game.fromFixed(px) + offX;
                if (facingLeft) {
                    startX = startX - (xOffsetsAlt[frame] - xOffsets[frame]);
                } else {
                    startX = startX - (xOffsetsAlt[frame + 3] - xOffsets[frame + 3]);
                }
            } else {
                startX = Game.fromFixed(px) + offX;
                startX = startX - (animWidth >> 1);
            }

            if (invisible) {
                drawInvisFx(g, true);
            } else if (iced) {
                drawIceFx(g, true);
            }

            MapRenderer.setClipRect(g, startX, srcSize, animWidth, animHeight);
            g.drawImage(currentImage(), startX - currentImageOffsetX(), srcSize - deathYOffset(), Graphics.TOP | Graphics.LEFT);

            if (this.state == STATE_FIDGETING) {
                drawEyes(g, startX, srcSize);
            } else if (this.state == STATE_SPRAYING) {
                if (facingLeft) {
                    // The water starts at the sprite's front edge and is aligned to its feet.
                    drawFallingWater(g, startX, srcSize + animHeight);
                } else {
                    drawFallingWater(g, startX + animWidth, srcSize + animHeight);
                }
            } else if (this.state == STATE_DYING && deathFrames[frame] == 3) {
                drawCrispy(g, startX, srcSize);
            } else if (this.state == STATE_SHIMMYING) {
                drawShimmyHeads(g, startX, srcSize);
            }

            if (invisible) {
                drawInvisFx(g, false);
            } else if (iced) {
                drawIceFx(g, false);
            }
        } catch (Throwable t) {
        }

        if (restoreIdle) {
            setState(saved);
        }

        // Resets the clip to the full screen for whatever draws next.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        return;
    }

    private void resetFrame() {
        lastFrameTick = tick;
        frame = 0;
        return;
    }

    /**
     * Example: health 12 and damage 5 leave 7, a red flash and a two-second blinking stun; damage
     * of 12 or more starts STATE_DYING and sets dead, which blocks further damage and key presses.
     * A stunned avatar takes no wall damage, since move skips the wall check while stunned.
     */
    private void takeDamage(byte dmg) {
        if (health <= 0) {
            return;
        }
        if (dead) {
            return;
        }
        health -= dmg;
        Mid.game.hitsTaken++;
        Mid.vibrate(500);
        flashing = true;

        if (health <= 0) {
            dead = true;
            setState(STATE_DYING);
            resetFrame();
            MapRenderer.message = null;
            Mid.playEffect((byte) 4);
            Mid.game.deaths++;
        } else {
            stunned = true;
            blinking = false;
            lastBlinkTick = tick;
            stunEnd = System.currentTimeMillis() + 2000;
            Mid.playEffect((byte) 3);
        }

        Game.hud.dirty = true;
        return;
    }

    /**
     * Drops most image references and then asks the runtime to collect garbage with System.gc.
     */
    public static void freeImages() {
        idleImg = null;
        eyesImg = null;
        walkImg = null;
        jumpUpImg = null;
        jumpDownImg = null;
        axeImg = null;
        waterImg = null;
        recoilImg = null;
        crispyImg = null;
        ghostImg = null;
        invBehindImg = null;
        invFrontImg = null;
        shimmyImg = null;
        shimmyHeadsImg = null;
        System.gc();
    }

    /**
     * During STATE_SPRAYING the rendering flag picks the water strip over the recoil frame;
     * STATE_IDLE draws a cell of the walking strip.
     */
    private Image currentImage() {
        switch (state) {
            case STATE_IDLE:
            case STATE_WALKING:
            case STATE_COASTING:
                return walkImg;
            case STATE_SPRAYING:
                return (!rendering) ? recoilImg : waterImg;
            case STATE_JUMPING:
                return jumpUpImg;
            case STATE_FALLING:
                return jumpDownImg;
            case STATE_SWINGING:
                return axeImg;
            case STATE_FIDGETING:
                return idleImg;
            case STATE_DYING:
                return crispyImg;
            case STATE_SHIMMYING:
                return shimmyImg;
        }
        return null;
    }

    /**
     * Walking and idle use a six-cell strip, three cells per facing, and idle shows cell 1 of its
     * facing. Example: a 120 px strip has 20 px cells, so walking right at walkCycle value 2
     * starts at 60 + 40 = 100 px. Death values 4 and up skip the first crispyXs[1] pixels.
     */
    private int currentImageOffsetX() {
        int offsetX = 0;
        int animWidth = currentWidth();

        switch (state) {
            case STATE_IDLE:
                if (!facingLeft) {
                    offsetX += animWidth * 3;
                }
                offsetX += animWidth;
                break;
            case STATE_WALKING:
            case STATE_COASTING:
                if (!facingLeft) {
                    offsetX += animWidth * 3;
                }
                offsetX += animWidth * walkCycle[frame];
                break;
            case STATE_SPRAYING:
                if (!rendering) {
                    if (!facingLeft) {
                        offsetX += animWidth;
                    }
                } else {
                    int i = waterFrames[frame];
                    if (!facingLeft) {
                        i += 6;
                    }
                    offsetX += waterXs[i];
                }
                break;
            case STATE_JUMPING:
            case STATE_FALLING:
                if (!facingLeft) {
                    offsetX += animWidth;
                }
                break;
            case STATE_SWINGING:
                int axeIdx = frame;
                if (!facingLeft) {
                    axeIdx += 3;
                }
                offsetX += xOffsets[axeIdx];
                break;
            case STATE_DYING:
                byte deathFrame = deathFrames[frame];
                if (deathFrame >= 4) {
                    offsetX += currentWidthForFrame(0);
                }
                break;
            case STATE_SHIMMYING:
                offsetX = shimmyXs[frame];
                break;
        }
        return offsetX;
    }

    private int deathYOffset() {
        int yOffset = 0;
        if (state == STATE_DYING) {
            byte deathFrame = deathFrames[frame];
            if (deathFrame >= 4) {
                yOffset = 8;
            }
        }
        return yOffset;
    }

    /**
     * Strips with uneven cells take a width from the next cell's edge, and the last cell from the
     * image width. Example: water cell 3 is 107 - 62 = 45 px wide, and cell 11 is the image width
     * minus 386.
     */
    private int currentWidth() {
        int w = 0;
        switch (state) {
            case STATE_IDLE:
            case STATE_WALKING:
            case STATE_COASTING:
                w = ((currentImage().getWidth() / 3) >> 1);
                break;
            case STATE_SPRAYING:
                if (!rendering) {
                    w = ((currentImage().getWidth()) >> 1);
                } else {
                    int i = waterFrames[frame];
                    if (!facingLeft) {
                        i = i + 6;
                    }
                    w = (i == waterXs.length - 1 ? waterImg.getWidth() - waterXs[waterXs.length - 1] : waterXs[i + 1] - waterXs[i]);
                }
                break;
            case STATE_JUMPING:
            case STATE_FALLING:
                w = currentImage().getWidth() >> 1;
                break;
            case STATE_SWINGING:
                int axeIdx = frame;
                if (!facingLeft) {
                    axeIdx += 3;
                }
                w = (axeIdx == xOffsets.length - 1 ? axeImg.getWidth() - xOffsets[xOffsets.length - 1] : xOffsets[axeIdx + 1] - xOffsets[axeIdx]);
                break;
            case STATE_FIDGETING:
                w = currentImage().getWidth();
                break;
            case STATE_DYING:
                // The crispy strip is split at crispyXs[1]. Values 4 and up use the part past it,
                // drawn 8 px higher with 8 px less height (deathYOffset and currentHeight).
                w = (deathFrames[frame] >= 4 ? crispyImg.getWidth() - crispyXs[1] : crispyXs[1]);
                break;
            case STATE_SHIMMYING:
                w = (frame == shimmyXs.length - 1 ? shimmyImg.getWidth() - shimmyXs[shimmyXs.length - 1] : shimmyXs[frame + 1] - shimmyXs[frame]);
                break;
        }
        return w;
    }

    /**
     * Swaps frame temporarily so currentWidth can measure another cell, then restores it.
     */
    private int currentWidthForFrame(int frameVal) {
        int saved = frame;
        frame = frameVal;
        int w = currentWidth();
        frame = saved;
        return w;
    }

    /**
     * Death values outside 2 to 6 would give 0, but deathFrames holds only those values.
     */
    private int currentHeight() {
        switch (state) {
            case STATE_IDLE:
            case STATE_WALKING:
            case STATE_COASTING:
                return walkImg.getHeight();
            case STATE_SPRAYING:
                return (!rendering) ? recoilImg.getHeight() : waterImg.getHeight();
            case STATE_JUMPING:
                return jumpUpImg.getHeight();
            case STATE_FALLING:
                return jumpDownImg.getHeight();
            case STATE_SWINGING:
                return axeImg.getHeight();
            case STATE_FIDGETING:
                return idleImg.getHeight();
            case STATE_DYING:
                switch (deathFrames[this.frame]) {
                    case 2:
                    case 3:
                        return crispyImg.getHeight();

                    case 4:
                    case 5:
                    case 6:
                        return crispyImg.getHeight() - 8;
                }
                return 0;
            case STATE_SHIMMYING:
                return shimmyImg.getHeight();
        }
        return 0;
    }

    /**
     * The eyes sit 6 px right of and 7 px below the fidget frame's top-left corner.
     */
    private void drawEyes(Graphics g, int startX, int srcSize) {
        int frameWidth = eyesImg.getWidth();
        int frameHeight = eyesImg.getHeight();
        startX += 6;
        srcSize += 7;

        // eyeFrames values: 0 shows the left 4 px of the eyes, 1 the rest, 3 all of them, and 2
        // none.
        switch (eyeFrames[frame]) {
            case 0:
                MapRenderer.setClipRect(g, startX, srcSize, 4, frameHeight);
                break;
            case 1:
                MapRenderer.setClipRect(g, startX + 4, srcSize, frameWidth - 4, frameHeight);
                break;
            case 2:
                return;
            case 3:
                break;
            default:
                return;
        }

        g.drawImage(eyesImg, startX, srcSize, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Drawn only at death value 3, where w is crispyXs[1]: the image shifted left by w and clipped
     * to the top 8 rows shows the band of the strip that starts at that split.
     */
    private void drawCrispy(Graphics g, int startX, int srcSize) {
        int w = currentWidth();
        MapRenderer.setClipRect(g, startX, srcSize, w, 8);
        g.drawImage(crispyImg, startX - w, srcSize, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * The heads sit on top of the shimmy frame; the left half of shimmyHeadsImg is used facing
     * left and the right half facing right, each offset by shimmyHeadXs.
     */
    private void drawShimmyHeads(Graphics g, int startX, int srcSize) {
        int yy = srcSize - shimmyHeadsImg.getHeight();
        int srcW = shimmyHeadsImg.getWidth() >> 1;
        int srcH = shimmyHeadsImg.getHeight();
        int dstX = startX + ((facingLeft) ? shimmyHeadXs[frame] : shimmyHeadXs[frame + 2]);
        MapRenderer.setClipRect(g, dstX, yy, srcW, srcH);

        int drawOff = ((facingLeft) ? 0 : srcW);
        g.drawImage(shimmyHeadsImg, dstX - drawOff, yy, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Draws the spray cell in front of the avatar, then either the falling column with its foam
     * or, with no open rows, only the foam at the feet. Nothing is drawn when reach is -1. It sets
     * rendering so the size helpers measure the water strip, and j marks a spray shortened by
     * reach, which trims every later clip to that window.
     */
    private void drawFallingWater(Graphics g, int startX, int srcSize) {
        if (reach == -1) {
            return;
        }

        rendering = true;
        int fh = currentHeight();
        int fw = currentWidth();
        int fx = startX;
        // fy puts the water cell's bottom on the feet line, which arrives as srcSize.
        int fy = srcSize - fh;
        int cy = fy;
        int cx = 0;

        if (facingLeft) {
            fx -= fw;
        }

        int j = 0;
        // Example: reach 15 and a 45 px cell facing right clip to the first 15 px from fx; facing
        // left the window is the last 15 px, ending at the front edge.
        if (reach < fw) {
            j = 1;

            if (facingLeft) {
                cx = fx + (fw - reach);
                MapRenderer.setClipRect(g, cx, cy, reach, fh);
            } else {
                cx = fx;
                MapRenderer.setClipRect(g, cx, cy, reach, fh);
            }
        } else {
            MapRenderer.setClipRect(g, fx, fy, fw, fh);
        }

        g.drawImage(currentImage(), fx - currentImageOffsetX(), fy, Graphics.TOP | Graphics.LEFT);

        // FALLING WATER
        if (openRows != 0) {
            // The column and its foam show only on the two looping frames.
            if ((frame == 2) || (frame == 3)) {
                int bx;
                int _bx = (facingLeft) ? Game.fromFixed(targetX) : Game.fromFixed(reachX);

                bx = MapRenderer.getBoardLeft() + _bx;

                int by = srcSize;
                for (int i = 0; i < openRows; i++) {
                    // Pieces of fallingWaterImg repeat every 40 px down the column; the clip
                    // height spanProgress hides whatever lies below the current tip, and the loop
                    // stops at the first piece starting past it. Frame 3 shifts the image 22 px to
                    // show its second cell.
                    int durSub = (i * 40);
                    int _dur = (frame == 2) ? 0 : 22;

                    if (j != 0) {
                        int adjL, adjW;
                        if (!facingLeft) {
                            adjL = cx + ((bx) - cx);
                            adjW = reach - ((bx) - cx);
                        } else {
                            adjL = cx;
                            adjW = 22 - (cx - (bx));
                        }
                        MapRenderer.setClipRect(g, adjL, by, adjW, spanProgress);
                    } else {
                        MapRenderer.setClipRect(g, bx, by, 22, spanProgress);
                    }

                    int drawY = by + durSub;
                    if (drawY > (by + spanProgress)) {
                        break;
                    }

                    g.drawImage(fallingWaterImg, bx - _dur, drawY, Graphics.TOP | Graphics.LEFT);
                }

                //FOAM
                int foamH = foamImg.getHeight();
                int foamY;
                // Once the column is full, the foam sits at its bottom centred on reachY, using
                // foam cell 0 for frame 2 and cell 1 for frame 3; while it grows, cell 2 rides on
                // the tip at the column's x.
                if (fullySpanned) {
                    foamY = by + maxSpan - foamH;

                    if (frame == 2) {
                        int w = foamXs[1] - foamXs[0];
                        int clip = MapRenderer.getBoardLeft() + Game.fromFixed(reachY) - (w >> 1);

                        if (j != 0) {
                            int adjL, adjW;
                            if (!facingLeft) {
                                adjL = cx + ((clip) - cx);
                                adjW = reach - ((clip) - cx);
                            } else {
                                adjL = cx;
                                adjW = w - (cx - (clip));
                            }
                            MapRenderer.setClipRect(g, adjL, foamY, adjW, foamH);
                        } else {
                            MapRenderer.setClipRect(g, clip, foamY, w, foamH);
                        }

                        g.drawImage(foamImg, clip, foamY, Graphics.TOP | Graphics.LEFT);
                    } else if (frame == 3) {
                        int w = foamXs[2] - foamXs[1];
                        int clip = MapRenderer.getBoardLeft() + Game.fromFixed(reachY) - (w >> 1);

                        if (j != 0) {
                            int adjL, adjW;
                            if (!facingLeft) {
                                adjL = cx + ((clip) - cx);
                                adjW = reach - ((clip) - cx);
                            } else {
                                adjL = cx;
                                adjW = w - (cx - (clip));
                            }
                            MapRenderer.setClipRect(g, adjL, foamY, adjW, foamH);
                        } else {
                            MapRenderer.setClipRect(g, clip, foamY, w, foamH);
                        }

                        g.drawImage(foamImg, clip - foamXs[1], foamY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    int w = foamImg.getWidth() - foamXs[2];
                    int foamHR1 = foamImg.getHeight();
                    int foamYR1 = by + spanProgress;
                    int _foamR1 = (facingLeft) ? Game.fromFixed(targetX) : Game.fromFixed(reachX);

                    int foamRx = MapRenderer.getBoardLeft() + _foamR1;

                    if (j != 0) {
                        int adjL, adjW;
                        if (!facingLeft) {
                            adjL = cx + ((foamRx) - cx);
                            adjW = reach - ((foamRx) - cx);
                        } else {
                            adjL = cx;
                            adjW = w - (cx - (foamRx));
                        }
                        MapRenderer.setClipRect(g, adjL, foamYR1, adjW, foamHR1);
                    } else {
                        MapRenderer.setClipRect(g, foamRx, foamYR1, w, foamHR1);
                    }
                    g.drawImage(foamImg, foamRx - foamXs[2], foamYR1, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // no falling column, only the foam at the feet
            int foamH = foamImg.getHeight();
            int foamY = srcSize - foamH;
            if (frame == 2) {
                int w = foamXs[1] - foamXs[0];
                int clip = MapRenderer.getBoardLeft() + Game.fromFixed(reachY) - (w >> 1);

                if (j != 0) {
                    int adjL, adjW;
                    if (!facingLeft) {
                        adjL = cx + ((clip) - cx);
                        adjW = reach - ((clip) - cx);
                    } else {
                        adjL = cx;
                        adjW = w - (cx - (clip));
                    }
                    MapRenderer.setClipRect(g, adjL, foamY, adjW, foamH);
                } else {
                    MapRenderer.setClipRect(g, clip, foamY, w, foamH);
                }
                g.drawImage(foamImg, clip, foamY, Graphics.TOP | Graphics.LEFT);

            } else if (frame == 3) {
                int w = foamXs[2] - foamXs[1];
                int clip = MapRenderer.getBoardLeft() + Game.fromFixed(reachY) - (w >> 1);

                if (j != 0) {
                    int adjL, adjW;
                    if (!facingLeft) {
                        adjL = cx + ((clip) - cx);
                        adjW = reach - ((clip) - cx);
                    } else {
                        adjL = cx;
                        adjW = w - (cx - (clip));
                    }
                    MapRenderer.setClipRect(g, adjL, foamY, adjW, foamH);
                } else {
                    MapRenderer.setClipRect(g, clip, foamY, w, foamH);
                }

                g.drawImage(foamImg, clip - foamXs[1], foamY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Cleared so later size queries in the same paint measure the recoil frame again.
        rendering = false;
    }

    /**
     * Shows the left half of ghostImg at death value 5 and the right half at value 6, centred on
     * px with its bottom at bubbleY; a clip that would start above y 0 is cut to start at 0. It
     * sets Mid.game.redraw on every call, even when nothing is drawn.
     */
    public final void drawGhost(Graphics g, int offX, int offY) {
        switch (deathFrames[frame]) {
            case 5:
                int bx = Game.fromFixed(px) + offX;
                int by = bubbleY + offY;
                int bw = ghostImg.getWidth() >> 1;
                int bh = ghostImg.getHeight();
                int bdstX = bx - (bw >> 1);
                int bdstY = by - bh;

                if (bdstY < 0) {
                    g.setClip(bdstX, 0, bw, bh + bdstY);
                } else {
                    g.setClip(bdstX, bdstY, bw, bh);
                }

                g.drawImage(ghostImg, bdstX, bdstY, Graphics.TOP | Graphics.LEFT);
                break;

            case 6:
                bx = Game.fromFixed(px) + offX;
                by = bubbleY + offY;
                bw = ghostImg.getWidth() >> 1;
                bh = ghostImg.getHeight();
                bdstX = bx - (bw >> 1);
                bdstY = by - bh;

                if (bdstY < 0) {
                    g.setClip(bdstX, 0, bw, bh + bdstY);
                } else {
                    g.setClip(bdstX, bdstY, bw, bh);
                }

                g.drawImage(ghostImg, bdstX - bw, bdstY, Graphics.TOP | Graphics.LEFT);
                break;
        }

        Mid.game.redraw = true;
        return;
    }

    private boolean onMovingTile() {
        if (onMovingPlatform) {
            return true;
        }
        return false;
    }

    /**
     * Example: a footInset of 5 accepts x 6 to 34 within a 40 px tile.
     */
    private boolean isCentered() {
        int local = Game.fromFixed(px) % 40;
        return (local > footInset && local < 40 - footInset);
    }

    /**
     * Counts floors of two rows from the bottom, starting at 1. Example: with 12 rows, feet in row
     * 11 give floor 1, rows 9 and 8 give floor 2, and row 7 gives floor 3.
     */
    public final byte getFloor() {
        return (byte) (((Game.level.rows - (1 + (Game.fromFixed(py) / 40))) >> 1) + 1);
    }

    private void saveBasePos() {
        rendering = false;
        // Spray anchors, offset from the centre by half the recoil width. targetX is 44 px
        // further on and reachX 24 px further on, with 1 px more when facing left. reachY is
        // another 11 px past reachX. Example facing right, px 100, width 20: targetX 154, reachX
        // 134, reachY 145.
        baseY = py;
        targetX = px;
        reachX = px;
        if (facingLeft) {
            targetX -= Game.toFixed(44 + (currentWidth() >> 1) + 1);
            reachX -= Game.toFixed(24 + (currentWidth() >> 1) + 1);
            reachY = reachX - Game.toFixed(11);
        } else {
            targetX += Game.toFixed(44 + (currentWidth() >> 1));
            reachX += Game.toFixed(24 + (currentWidth() >> 1));
            reachY = reachX + Game.toFixed(11);
        }
    }

    public final int getHealth() {
        return health;
    }

    public final boolean hasBothParts() {
        return (hasPipe && hasWheel);
    }

    /**
     * Example: the first hydrant pickup gives 3 and shows the carried message, and a second adds 3
     * for 6. Invisibility reuses the stun flag for 300 moves, which also skips wall hits; ice
     * grants three charges.
     */
    private void applyPickup(byte effectId) {
        switch (effectId) {
            case 1:
                carrying = true;
                if (pickupCount == 0) {
                    pickupCount = 3;
                    Game.hud.showMessage(pickupCount + " " + Mid.game.hydrantsWord + " " + Mid.game.carriedSuffix);
                    return;
                }
                pickupCount += 3;
                Game.hud.showMessage("+3 " + Mid.game.hydrantsWord);
                return;
            case 2: // invisibility
                invisible = true;
                invisibleTimer = 300;
                stunned = true;
                blinking = false;
                setBlinkFrame(true);
                return;
            case 3: // ice
                iced = true;
                iceCharges = 3;
                iceFrame = 0;
                break;
        }
    }

    /**
     * Types 0 to 2 count as rescues. Type 6 and any unlisted type do nothing here.
     */
    private void applyEffect(byte type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                Game.level.countRescue();
                Game.hud.showMessage(Mid.game.msgRescued);
                Mid.game.rescues++;
                return;
            case 3:
                applyPickup((byte) 1);
                return;
            case 4: // invisibility
                Game.hud.showMessage(Mid.game.msgInvisible);
                applyPickup((byte) 2);
                return;
            case 5: // ice
                Game.hud.showMessage(Mid.game.msgIce);
                applyPickup((byte) 3);
                return;
            case 7: // pipe
                hasPipe = true;
                break;
            case 8: // wheel
                hasWheel = true;
                break;
            default:
                return;
        }

        // Only pipe and wheel reach here. Other types return above.
        Game.hud.showMessage(Mid.game.msgPart);
        Game.hud.dirty = true;
        Game.level.progress++;
    }

    /**
     * Steps the four-cell invisibility overlay, wrapping from 3 back to 0, or restarts it at 0;
     * either way the tick is stamped for update's pacing.
     */
    private void setBlinkFrame(boolean reset) {
        if (!reset) {
            blinkFrame++;
            if (blinkFrame >= 4) {
                blinkFrame = 0;
            }
        } else {
            blinkFrame = 0;
        }
        lastBlinkStart = tick;
    }

    /**
     * In the last 75 moves of invisibility the effect is skipped on even ticks, so it flickers as
     * the timer runs out. The state swap below is a direct assignment, not setState, so prevState
     * is untouched.
     */
    private void drawInvisFx(Graphics g, boolean isBehind) {
        if (invisibleTimer <= 75) {
            if (tick % 2 == 0) {
                return;
            }
        }

        int w = invBehindImg.getWidth() / 4;
        int h = invBehindImg.getHeight();
        int dstX;
        int dstY;

        // axe swing and shimmy are placed like a walking frame
        if (state == STATE_SWINGING) {
            state = STATE_WALKING;
            dstY = Game.fromFixed(py) + Game.hud.getScrollY() - currentHeight();
            dstX = Game.fromFixed(px) + MapRenderer.getBoardLeft() - (currentWidth() >> 1);
            state = STATE_SWINGING;
        } else if (state == STATE_SHIMMYING) {
            state = STATE_WALKING;
            dstY = Game.fromFixed(py) + Game.hud.getScrollY() - currentHeight();
            dstX = Game.fromFixed(px) + MapRenderer.getBoardLeft() - (currentWidth() >> 1);
            state = STATE_SHIMMYING;
        } else {
            dstX = Game.fromFixed(px) + MapRenderer.getBoardLeft() - (currentWidth() >> 1);
            dstY = Game.fromFixed(py) + Game.hud.getScrollY() - currentHeight();
        }

        MapRenderer.setClipRect(g, dstX, dstY, w, h);
        g.drawImage(isBehind ? invBehindImg : invFrontImg, dstX - (blinkFrame * w), dstY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawIceFx(Graphics g, boolean isBehind) {
        // The ice strip has three frames. Each wall hit while iced shows the next one. iced is
        // cleared on the third hit, so the frame never runs past the strip.
        int w = iceBehindImg.getWidth() / 3;
        int h = iceBehindImg.getHeight();
        int dstX = Game.fromFixed(px) + MapRenderer.getBoardLeft() - (w >> 1);
        int dstY = Game.fromFixed(py) + Game.hud.getScrollY() - h;

        MapRenderer.setClipRect(g, dstX, dstY, w, h);
        g.drawImage(isBehind ? iceBehindImg : iceFrontImg, dstX - (iceFrame * w), dstY, Graphics.TOP | Graphics.LEFT);
    }

    private boolean isKeyDriven() {
        if (keyDriven) {
            return true;
        }
        return false;
    }

    /**
     * Repeating the current state is ignored, so after any real change prevState differs from
     * state.
     */
    private void setState(byte newState) {
        if (this.state == newState) {
            return;
        }
        prevState = this.state;
        this.state = newState;
    }

    /**
     * Runs at the end of an axe swing, on the tile in the avatar's own column when facing left or
     * the next column when facing right. A sliding tile of type 22 or 24 changes together with the
     * tile one row up, and type 21 or 23 together with the tile one row down; only the steps from
     * 24 and from 23 count toward Mid.game.pushes. The level then removes dead entities and
     * updates hydrants for the avatar's row.
     */
    private void pushBlock() {
        if (facingLeft) {
            Platform orig;
            if ((orig = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py))) != null && orig.isSliding()) {
                if (orig.type == 22) {
                    orig.type = 24;
                    Platform target = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py) - 40);
                    target.type = 23;
                } else if (orig.type == 24) {
                    orig.type = 25;
                    Platform target = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py) - 40);
                    target.type = 26;
                    Mid.game.pushes++;
                } else if (orig.type == 21) {
                    orig.type = 23;
                    Platform target = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py) + 40);
                    target.type = 24;
                } else if (orig.type == 23) {
                    orig.type = 26;
                    Platform target = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py) + 40);
                    target.type = 25;
                    Mid.game.pushes++;
                }
                Mid.playEffect((byte) 2);
                Mid.vibrate(200);
            }
        } else {
            Platform orig;
            if ((orig = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py))) != null && orig.isSliding()) {
                if (orig.type == 22) {
                    orig.type = 24;
                    Platform target = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py) - 40);
                    target.type = 23;
                } else if (orig.type == 24) {
                    orig.type = 25;
                    Platform target = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py) - 40);
                    target.type = 26;
                    Mid.game.pushes++;
                } else if (orig.type == 21) {
                    orig.type = 23;
                    Platform target = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py) + 40);
                    target.type = 24;
                } else if (orig.type == 23) {
                    orig.type = 26;
                    Platform target = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py) + 40);
                    target.type = 25;
                    Mid.game.pushes++;
                }
                Mid.playEffect((byte) 2);
                Mid.vibrate(200);
            }
        }

        Game.level.removeDeadEntities();
        Game.level.updateHydrants(Game.fromFixed(py) / 40);
    }

    /**
     * True only with the axe and a sliding tile at the spot pushBlock would act on; tryUse then
     * swings instead of placing a hydrant.
     */
    private boolean isStandingOnBlock() {
        if (!hasAxe) {
            return false;
        }

        Platform nearby;
        if (facingLeft) {
            nearby = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py));
        } else {
            nearby = Game.level.tileAt(Game.fromFixed(px) + 40, Game.fromFixed(py));
        }

        if (nearby != null && nearby.isSliding()) {
            return true;
        }
        return false;
    }

    /**
     * Scans downward from the avatar's row to the end of its six-row band. Example: feet in row 8
     * give entryRow 2 and bottomLimit 4, so rows 8 to 11 are checked. Fires are then looked up in
     * each open row at reachX and at targetX, both capped to reach.
     */
    private void layoutSlots() {
        int rows = 6; // rows to scan downwards
        int entryRow = (Game.fromFixed(py) / 40) % rows; // 40 = tile size
        int bottomLimit = rows - entryRow;

        // openRows ends as the number of open rows before the first blocking one. It is set before
        // each check, so a block at row i leaves openRows = i. If nothing blocks, it ends at
        // bottomLimit − 1.
        for (int i = 0; i < bottomLimit; i++) {
            openRows = i;

            int checkX;
            if ((checkX = Game.fromFixed(reachY)) >= Game.level.columns * 40 || checkX < 0) {
                break;
            }

            Platform checkTile;
            if ((checkTile = Game.level.tileAt(checkX, Game.fromFixed(baseY) + (i * 40))) != null) {
                // A solid tile stops the column, and so does type 18 when facing right; facing
                // left, an empty cell with a sliding or spring tile to its right also stops it.
                if (checkTile.isSolid() || (checkTile.type == 18 && !facingLeft)) {
                    break;
                }
            } else {
                Platform belowTile;
                if (facingLeft && (checkX / 40) < 6 && (belowTile = Game.level.tileAt(checkX + 40, Game.fromFixed(baseY) + (i * 40))) != null && (belowTile.isSliding() || belowTile.isSpring())) {
                    break;
                }
            }
        }

        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }

        // openRows is at most 5, so index (i << 1) + 1 stays below 11 within the twelve slots.
        for (int i = 0; i <= openRows; i++) {
            // Facing right the fire x is capped at the front edge plus reach minus 1. Example: px
            // 100, a 20 px recoil frame and reach 15 cap reachX's 134 to 124.
            int targetX;
            targetX = Game.fromFixed(reachX);
            rendering = false;

            if (reach != Integer.MAX_VALUE) {
                if (facingLeft) {
                    if (targetX < Game.fromFixed(px) - (currentWidth() >> 1) - reach) {
                        targetX = Game.fromFixed(px) - (currentWidth() >> 1) - reach;
                    }
                } else {
                    if (targetX > Game.fromFixed(px) + (currentWidth() >> 1) + reach - 1) {
                        targetX = Game.fromFixed(px) + (currentWidth() >> 1) + reach - 1;
                    }
                }
            }

            FireSprite foundFire;
            if ((foundFire = Game.level.wallAt(targetX, Game.fromFixed(baseY) + (i * 40))) != null && !foundFire.isDoused()) {
                slots[i << 1] = foundFire;
            }
        }

        for (int i = 0; i <= openRows; i++) {
            int targetY;
            targetY = Game.fromFixed(targetX);
            rendering = false;

            if (reach != Integer.MAX_VALUE) {
                if (facingLeft) {
                    if (targetY < Game.fromFixed(px) - (currentWidth() >> 1) - reach) {
                        targetY = Game.fromFixed(px) - (currentWidth() >> 1) - reach;
                    }
                } else {
                    if (targetY > Game.fromFixed(px) + (currentWidth() >> 1) + reach - 1) {
                        targetY = Game.fromFixed(px) + (currentWidth() >> 1) + reach - 1;
                    }
                }
            }

            FireSprite foundFire;
            if ((foundFire = Game.level.wallAt(targetY, Game.fromFixed(baseY) + (i * 40))) != null) {
                // If the targetX lookup finds the fire already stored from reachX, the scan of
                // further rows stops.
                if (foundFire == slots[i << 1]) {
                    break;
                } else if (!foundFire.isDoused()) {
                    slots[(i << 1) + 1] = foundFire;
                }
            }
        }

        // max span
        int tileSize2 = 40;
        // Example: openRows 3 gives a 120 px column.
        maxSpan = openRows * tileSize2;
        spanProgress = 0;
    }

    private void consumeCharge() {
        iceCharges--;
        iceFrame++;

        if (iceCharges <= 0) {
            Game.hud.showMessage(Mid.game.msgIceGone);
            iced = false;
        }
    }

    /**
     * reach is the free distance from the front edge, xPos, to the first sliding or spring tile
     * ahead: checked first at the edge itself, then within 24 px, then within 44 px or the board
     * edge. Example: facing right at xPos 210 with nothing ahead, findBackHit gives 240 - 210 =
     * 30.
     */
    private void computeReach() {
        rendering = false;

        int xPos = (facingLeft) ? (Game.fromFixed(px) - (currentWidth() >> 1)) : (Game.fromFixed(px) + (currentWidth() >> 1));
        int sx = xPos;

        // Check initial blocking
        if (isBlockedAt(sx)) {
            reach = -1;
            return;
        }

        // Forward scan
        Object[] res = findFrontHit(xPos);
        if (((Boolean) res[0]).booleanValue()) {
            reach = ((Integer) res[1]).intValue();
            return;
        }

        // Further scan
        res = findBackHit(xPos);
        if (((Boolean) res[0]).booleanValue()) {
            reach = ((Integer) res[1]).intValue();
            return;
        }

        reach = Integer.MAX_VALUE;
    }

    // Helper methods
    private boolean isBlockedAt(int xPos) {
        Platform currentTile = Game.level.tileAt(Game.fromFixed(px), Game.fromFixed(py));
        Platform forwardTile = Game.level.tileAt(xPos, Game.fromFixed(py));

        if (facingLeft) {
            if (forwardTile != null) {
                if (currentTile == forwardTile) {
                    if (forwardTile.isSliding()) {
                        if (xPos < forwardTile.posX + 5) {
                            return true;
                        }
                    } else if (forwardTile.isSpring()) {
                        if (xPos < forwardTile.posX + 5) {
                            return true;
                        }
                    }
                } else if (currentTile.isSliding() || currentTile.isSpring()) {
                    return true;
                }
            }
        } else {
            if (forwardTile != null) {
                if (forwardTile.isSliding() || forwardTile.isSpring()) {
                    if (currentTile != forwardTile) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a Boolean hit flag and an Integer reach. Facing left, reach stops 5 px past the left
     * edge of a sliding or spring tile: xPos 60 inside such a tile at posX 40 gives 60 - 45 = 15.
     * Facing right, a different sliding or spring tile 24 px ahead gives the distance to its left
     * edge.
     */
    private Object[] findFrontHit(int xPos) {
        Object[] result = new Object[2];
        result[0] = new Boolean(false);

        Platform currentTile = Game.level.tileAt(xPos, Game.fromFixed(py));

        if (facingLeft) {
            Platform frontUpper = Game.level.tileAt(xPos - 24, Game.fromFixed(py));
            if (currentTile != null) {
                if (currentTile == frontUpper) {
                    if (currentTile.isSliding()) {
                        if ((xPos - 24) < (currentTile.posX + 5)) {
                            result[0] = new Boolean(true);
                            result[1] = new Integer(xPos - (currentTile.posX + 5));
                            return result;
                        }
                    } else if (currentTile.isSpring()) {
                        if ((xPos - 24) < (currentTile.posX + 5)) {
                            result[0] = new Boolean(true);
                            result[1] = new Integer(xPos - (currentTile.posX + 5));
                            return result;
                        }
                    }
                } else {
                    if (frontUpper != null) {
                        if (frontUpper.isSliding()) {
                            if ((xPos - 24) < (frontUpper.posX + 5)) {
                                result[0] = new Boolean(true);
                                result[1] = new Integer(xPos - (frontUpper.posX + 5));
                                return result;
                            }
                        } else if (frontUpper.isSpring()) {
                            if ((xPos - 24) < (frontUpper.posX + 5)) {
                                result[0] = new Boolean(true);
                                result[1] = new Integer(xPos - (frontUpper.posX + 5));
                                return result;
                            }
                        }
                    }

                    if (currentTile.isSliding()) {
                        result[0] = new Boolean(true);
                        result[1] = new Integer(xPos - (currentTile.posX + 5));
                        return result;
                    }
                    if (currentTile.isSpring()) {
                        result[0] = new Boolean(true);
                        result[1] = new Integer(xPos - (currentTile.posX + 5));
                        return result;
                    }
                }
            }
        } else {
            Platform frontUpperR;
            if ((frontUpperR = Game.level.tileAt(xPos + 24, Game.fromFixed(py))) != null) {
                if (frontUpperR != currentTile) {
                    if ((frontUpperR.isSliding() || frontUpperR.isSpring())) {
                        result[0] = new Boolean(true);
                        result[1] = new Integer(frontUpperR.posX - xPos);
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks up to 44 px ahead. The board edge counts first: facing left at xPos 30 gives reach 30,
     * and facing right at xPos 210 also gives 30. Otherwise a sliding or spring tile 24 or 44 px
     * ahead gives the distance to it, measured as in findFrontHit.
     */
    private Object[] findBackHit(int xPos) {
        Object[] result = new Object[2];
        result[0] = new Boolean(false);

        if (facingLeft) {
            if ((xPos - 44) < 0) {
                result[0] = new Boolean(true);
                result[1] = new Integer(xPos);
                return result;
            }
        } else {
            if ((xPos + 44) > 240) {
                result[0] = new Boolean(true);
                result[1] = new Integer(240 - xPos);
                return result;
            }
        }

        if (facingLeft) {
            Platform frontLowerL = Game.level.tileAt(xPos - 24, Game.fromFixed(py));
            Platform backUpperL = Game.level.tileAt(xPos - 44, Game.fromFixed(py));

            if ((frontLowerL != null) && (backUpperL != null)) {
                if ((frontLowerL != backUpperL) && (frontLowerL.isSliding() || frontLowerL.isSpring())) {
                    result[0] = new Boolean(true);
                    if (frontLowerL.isSpring()) {
                        result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                    } else {
                        result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                    }
                    return result;
                } else if ((frontLowerL == backUpperL) && (frontLowerL.isSliding() || frontLowerL.isSpring())) {
                    if (frontLowerL.isSliding()) {
                        if ((xPos - 44) < (frontLowerL.posX + 5)) {
                            result[0] = new Boolean(true);
                            result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                            return result;
                        }
                    } else {
                        if ((xPos - 44) < (frontLowerL.posX + 5)) {
                            result[0] = new Boolean(true);
                            result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                            return result;
                        }
                    }
                }
            } else if ((backUpperL == null) && (frontLowerL != null)) {
                if (frontLowerL.isSliding()) {
                    result[0] = new Boolean(true);
                    result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                    return result;
                }
                if (frontLowerL.isSpring()) {
                    result[0] = new Boolean(true);
                    result[1] = new Integer(xPos - (frontLowerL.posX + 5));
                    return result;
                }
            }
        } else {
            Platform frontLowerR = Game.level.tileAt(xPos + 24, Game.fromFixed(py));
            Platform backUpperR;
            if ((backUpperR = Game.level.tileAt(xPos + 44, Game.fromFixed(py))) != null) {
                if ((backUpperR.isSliding() || backUpperR.isSpring()) && backUpperR != frontLowerR) {
                    result[0] = new Boolean(true);
                    result[1] = new Integer(backUpperR.posX - xPos);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Clears the held direction without touching lastTurnTime, unlike clearInput.
     */
    public final void resetInput() {
        input = 2;
    }

    /**
     * Example: a px of 87 becomes 100, the centre of column 2.
     */
    private void snapToGrid() {
        px = Game.toFixed(((Game.fromFixed(px) / 40) * 40) + 20);
    }
}
