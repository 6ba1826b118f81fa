/*
 * Models one fire, gas flame or explosion on the level. Each sprite has a type code (0 fire, 1
 * gas, 2 explosion), a stage and an animation frame, all drawn from three shared image strips.
 * loadImages must run before the first sprite is built, because the constructor measures frame
 * widths from the loaded strips once. Each tick the caller runs update, which advances timer and
 * age and returns false once the sprite should go; checkHit and getDamage read the same stage to
 * decide contact and harm. douse, stopDousing and markForReward switch a fire between rising
 * toward stage 3, where it is out, and falling toward stage 0, where update reports it gone;
 * setDifficulty retunes the shared timing for every sprite at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireSprite {

    /**
     * Pixel width of one frame in each strip, set once by initFrameSizes as the strip width
     * divided by its frame count (11, 4 and 6).
     */
    public static int fireFrameWidth;

    public static int gasFrameWidth;

    public static int explodeFrameWidth;

    /**
     * Update counts between fire stage steps and between explosion frame steps; each is compared
     * with >, so a step takes one update more than the value. setDifficulty overwrites these
     * defaults.
     */
    public static int decayDelay = 100;

    public static int riseDelay = 12;

    public static int frameDelay = 5;

    /**
     * Extra stages an explosion spends showing frame 0 after stages 0 to 5, before its stage wraps
     * back to 0.
     */
    public static byte extraFrames = 3;

    /**
     * Number of updates after a hit during which checkHit reports no further hit; it is also how
     * long a gas sprite stays alive after its last hit.
     */
    public static int lifeLimit = 12;

    static Image fireImage;

    static Image gasFireImage;

    static Image explodeImage;

    int originX;

    int originY;

    /**
     * 0 fire, 1 gas, 2 explosion; draw, update, checkHit and getDamage each branch on it.
     */
    byte type;

    /**
     * For fire, 0 to 3, where 3 is out; for gas, 0 is burning and any other stage shows the last
     * frame; for an explosion, a counter from 0 up to 5 + extraFrames.
     */
    byte stage;

    int frame = 0;

    private boolean doused = false;

    /**
     * Updates since the last stage change or state switch; every rule that moves stage resets it.
     */
    int timer;

    /**
     * Asks for a score point when the fire next reaches stage 3; rewarded records that the
     * one-time combo increase has been paid.
     */
    boolean rewardPending = false;

    boolean rewarded = false;

    /**
     * Updates since the last hit; starting it at lifeLimit lets the very first checkHit count.
     */
    int age;

    static boolean initialized = false;

    public FireSprite(int originX, int originY, byte type, byte stage, int frame) {
        this.originX = originX;
        this.originY = originY;
        this.type = type;
        this.stage = stage;
        this.frame = frame;
        this.timer = 0;
        this.age = lifeLimit;
        // Frame widths are measured on the first construction only, so the strips must already be
        // loaded.
        if (!initialized) {
            initFrameSizes();
        }
    }

    public static void loadImages() {
        fireImage = Mid.loadImage("/fireStrip.png");
        gasFireImage = Mid.loadImage("/gasFireStrip.png");
        explodeImage = Mid.loadImage("/explodeStrip.png");
    }

    public static void releaseImages() {
        fireImage = null;
        gasFireImage = null;
        explodeImage = null;
    }

    private static void initFrameSizes() {
        // Frames sit side by side; fire has three frames for each of stages 0 to 2 plus two for
        // stage 3, 3*3+2 = 11.
        fireFrameWidth = fireImage.getWidth() / 11;
        gasFrameWidth = gasFireImage.getWidth() / 4;
        explodeFrameWidth = explodeImage.getWidth() / 6;
        initialized = true;
    }

    /**
     * Levels 1 and 2 share settings. Any other value returns before lifeLimit is written and
     * leaves every field unchanged. Because the fields are static, live sprites use the new values
     * on their next update.
     */
    public static void setDifficulty(byte difficulty) {
        int limit;
        switch(difficulty) {
            case 0:
                decayDelay = 125;
                riseDelay = 12;
                frameDelay = 5;
                extraFrames = 5;
                limit = 12;
                break;
            case 1:
            case 2:
                decayDelay = 75;
                riseDelay = 25;
                frameDelay = 4;
                extraFrames = 3;
                limit = 6;
                break;
            default:
                return;
        }

        lifeLimit = limit;
    }

    /**
     * Each strip is shifted left by srcX under a clip one frame wide and 40
     * px tall above the base line, so only one frame shows. For fire, the frame also advances here
     * on each draw while Game.animating is set.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        int srcX;
        int drawX;
        switch(this.type) {
            case 0:
                // Fire frames sit in stage groups of three: stage 2, frame 1 gives srcX =
                // (6+1)*fireFrameWidth, the eighth frame.
                srcX = this.stage * 3 * fireFrameWidth + this.frame * fireFrameWidth;
                drawX = this.originX - fireFrameWidth / 2 + offsetX;
                int fireBaseY = this.originY + offsetY;
                MapRenderer.setClipRect(graphics, drawX, fireBaseY - 40, fireFrameWidth, 40);
                graphics.drawImage(fireImage, drawX - srcX, fireBaseY - fireImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // An out fire (stage 3) loops its two frames; the other stages loop three.
                if (this.stage == 3) {
                    if (Game.animating) {
                        ++this.frame;
                        if (this.frame == 2) {
                            this.frame = 0;
                        }
                    }
                } else if (Game.animating) {
                    ++this.frame;
                    if (this.frame == 3) {
                        this.frame = 0;
                    }
                }
                break;
            case 1:
                srcX = this.frame * gasFrameWidth;
                drawX = this.originX - gasFrameWidth / 2 + offsetX;
                // Gas and explosion frames sit 5 px higher than a fire at the same origin.
                int gasBaseY = this.originY + offsetY - 5;
                MapRenderer.setClipRect(graphics, drawX, gasBaseY - 40, gasFrameWidth, 40);
                graphics.drawImage(gasFireImage, drawX - srcX, gasBaseY - gasFireImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // Only a burning gas (stage 0) animates; any other stage holds frame 3, the last
                // in its strip.
                if (this.stage == 0) {
                    if (Game.animating) {
                        ++this.frame;
                        if (this.frame == 3) {
                            this.frame = 0;
                        }
                    }
                } else {
                    this.frame = 3;
                }
                break;
            // Explosion frames are advanced by updateExplode, not here.
            case 2:
                srcX = this.frame * explodeFrameWidth;
                drawX = this.originX - explodeFrameWidth / 2 + offsetX;
                int explodeBaseY = this.originY + offsetY - 5;
                MapRenderer.setClipRect(graphics, drawX, explodeBaseY - 40, explodeFrameWidth, 40);
                graphics.drawImage(explodeImage, drawX - srcX, explodeBaseY - explodeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Fire and explosions follow their own rules. Gas, and any unknown type, lives while age is at
     * most lifeLimit. Age starts at lifeLimit, so a gas sprite never hit returns false on its
     * first update, and each hit buys it lifeLimit more updates.
     */
    public final boolean update() {
        ++this.timer;
        ++this.age;
        boolean alive;
        switch(this.type) {
            case 0:
                alive = this.updateFire();
                break;
            case 1:
            default:
                if (this.age > lifeLimit) {
                    alive = false;
                } else {
                    alive = true;
                }
                break;
            case 2:
                alive = this.updateExplode();
        }

        return alive;
    }

    /**
     * While doused, the fire rises one stage every riseDelay+1 updates up to 3, where it is out.
     * Otherwise it falls one stage every decayDelay+1 updates and is removed at stage 0.
     */
    private boolean updateFire() {
        boolean alive = true;
        if (this.doused) {
            // A fire already at stage 3 stays there while doused, and its timer keeps counting.
            if (this.stage < 3 && this.timer > riseDelay) {
                this.stage = (byte)(this.stage + 1);
                this.frame = 0;
                this.timer = 0;
                // The first paid reward adds one to combo and to score and clears the request. If
                // rewarded is already set, rewardPending adds only a score point and stays set, so
                // each later rise to 3 scores again.
                if (this.stage == 3) {
                    if (this.rewardPending && !this.rewarded) {
                        Game.avatar.combo++;
                        this.rewarded = true;
                        this.rewardPending = false;
                        Mid.game.score++;
                    } else if (this.rewardPending) {
                        Mid.game.score++;
                    }
                }
            }
        } else {
            // Returning false here removes a fire that is not doused while the game is paused or
            // while a hydrant holds it.
            if (Game.paused) {
                return false;
            }

            if (Game.level.hydrantHolds(this)) {
                return false;
            }

            // With decayDelay 100, a stage-2 fire drops to 1 on the 101st update after its last
            // reset, then 101 updates later drops to 0 and returns false.
            if (this.stage > 0 && this.timer > decayDelay) {
                this.stage = (byte)(this.stage - 1);
                this.frame = 0;
                this.timer = 0;
            }

            if (this.stage == 0) {
                return false;
            }
        }

        return alive;
    }

    /**
     * Always returns true. With extraFrames 3, stage cycles 0 to 8 and the frame shown is the
     * stage when below 6, else 0. Frame 0 therefore holds for four steps (stages 6, 7, 8 and 0),
     * each lasting frameDelay+1 updates.
     */
    private boolean updateExplode() {
        boolean alive = true;
        if (this.timer > frameDelay) {
            ++this.stage;
            this.timer = 0;
            if (this.stage >= 6 + extraFrames) {
                this.stage = 0;
            }

            this.frame = (byte)(this.stage < 6 ? this.stage : 0);
        }

        return alive;
    }

    /**
     * Starts the rise toward stage 3 and resets the timer, so the first step waits riseDelay+1
     * updates. It also hands this sprite to Game.level.queueWall. rewardPending replaces any
     * earlier value.
     */
    public final void douse(boolean rewardPending) {
        this.doused = true;
        this.rewardPending = rewardPending;
        this.timer = 0;
        Game.level.queueWall(this);
    }

    public final void stopDousing() {
        // Stopping has no effect while a hydrant holds this sprite.
        if (Game.level.hydrantHolds(this)) {
            return;
        }

        // Back to decaying; the timer reset makes the next drop wait decayDelay+1 updates.
        this.doused = false;
        this.timer = 0;
    }

    /**
     * Returns false during the lifeLimit cool-down after a hit. Otherwise the avatar's tempX and
     * tempY are taken within a 20 by 40 px cell. Each hit except a stage-0 fire resets age to 0,
     * which starts the cool-down again.
     */
    public final boolean checkHit(Avatar avatar) {
        boolean hit;
        if (this.age < lifeLimit) {
            hit = false;
        } else {
            // Example: tempX converting to 47 gives cellX 7, inside the stage-1 band of 6 to 14.
            int cellX = Game.fromFixed(avatar.tempX) % 20;
            int cellY = Game.fromFixed(avatar.tempY) % 40;
            switch(this.type) {
                case 0:
                    switch(this.stage) {
                        case 0:
                            // A stage-0 fire hits anywhere in the cell and leaves age as it was.
                            hit = true;
                            return hit;
                        case 1:
                            if (cellX > 5 && cellX < 15 && cellY > 20) {
                                this.age = 0;
                                hit = true;
                            } else {
                                hit = false;
                            }

                            return hit;
                        case 2:
                            if (cellX > 8 && cellX < 30 && cellY > 10) {
                                this.age = 0;
                                hit = true;
                            } else {
                                hit = false;
                            }

                            return hit;
                        case 3:
                            hit = false;
                            return hit;
                        default:
                            hit = false;
                            return hit;
                    }
                case 1:
                    if (this.stage == 0) {
                        this.age = 0;
                        hit = true;
                        return hit;
                    }
                    // A gas sprite past stage 0 falls through to no hit.
                    break;
                case 2:
                    switch(this.stage) {
                        case 0:
                            hit = false;
                            return hit;
                        case 1:
                        case 2:
                            if (cellX > 5 && cellX < 15 && cellY > 20) {
                                this.age = 0;
                                hit = true;
                            } else {
                                hit = false;
                            }

                            return hit;
                        // Explosion stages 3 and 4 hit anywhere in the cell.
                        case 3:
                        case 4:
                            this.age = 0;
                            hit = true;
                            return hit;
                        case 5:
                            hit = false;
                            return hit;
                        default:
                            hit = false;
                            return hit;
                    }
            }

            hit = false;
        }

        return hit;
    }

    /**
     * Gives damage only for the type and stage pairs in which checkHit can report a hit; every
     * other case gives 0.
     */
    public final byte getDamage() {
        byte damage = 0;
        switch(this.type) {
            case 0:
                if (this.stage == 0) {
                    damage = 4;
                } else if (this.stage == 1) {
                    damage = 2;
                } else if (this.stage == 2) {
                    damage = 1;
                }
                break;
            case 1:
                if (this.stage == 0) {
                    damage = 4;
                }
                break;
            case 2:
                switch(this.stage) {
                    case 1:
                    case 2:
                        damage = 2;
                        break;
                    case 3:
                    case 4:
                        damage = 4;
                }
        }

        return damage;
    }

    public final boolean isFire() {
        boolean fire;
        if (this.type == 0) {
            fire = true;
        } else {
            fire = false;
        }

        return fire;
    }

    public final boolean isDoused() {
        boolean result;
        if (this.doused) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Fire is set to its risen stage and no longer doused, so it then decays. rewardPending is only
     * paid out by the rise to stage 3 in updateFire.
     */
    public final void markForReward() {
        if (this.isFire()) {
            this.doused = false;
            if (this.type == 0) {
                this.stage = 3;
            }

            this.rewardPending = true;
            // The timer reset makes the first decay step from stage 3 wait decayDelay+1 updates.
            this.timer = 0;
            this.frame = 0;
        }
    }
}
