/*
 * Models a 40 px platform cell whose type byte selects both its frame in one of two image strips
 * and its behaviour. That behaviour covers which avatar positions land on it or are blocked by it,
 * whether it moves, slides or springs, whether it is solid, and how it wears down under damage.
 * Collision tests convert the avatar's fixed point coordinates to pixels (tempX and tempY, plus px
 * in touchesRight) and compare them with posX, the cell's left edge, and posY, its bottom edge.
 * The strip images are static and must be loaded with loadImages before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {

    /** render stuff */
    private static Image stripImage;
    private static Image stripImageAlt;


    /** fields */
    byte type;
    /**
     * Wear points; only types 1 to 4 lose them, and takeDamage maps the remaining value to types 2
     * to 4.
     */
    short life;

    /** coordinate of platform type position */
    int posX, posY;


    /** constructor */
    public Platform(byte type, int posX, int posY) {
        this.type = type;
        // Plain pixels, unlike the avatar's fixed point coordinates.
        this.posX = posX;
        this.posY = posY;

        // Types 2, 3 and 4 start with the life that takeDamage assigns to those looks, so a type 3
        // platform begins with 4; any other type starts at 8.
        switch(type) {
            default : this.life = 8; break;
            case 4: this.life = 2; break;
            case 3: this.life = 4; break;
            case 2: this.life = 6; break;
        }

    }


    /** static methods */
    public static void loadImages() {
        stripImage = Mid.loadImage("/platformStrip.png");
        stripImageAlt = Mid.loadImage("/platformStrip2.png");
    }

    public static void  unloadImages() {
        stripImage = null;
        stripImageAlt = null;
    }
    

    /**methods */
    public final void paint(Graphics g, int dx, int dy) {
        final int drawX = this.posX + dx;
        final int drawY = this.posY + dy;
        // Limits drawing to the 40 by 40 cell above posY.
        MapRenderer.setClipRect(g, drawX, drawY - 40, 40, 40);
        // Each type is a 40 px frame in a strip, and types from SECOND_STRIP_START up use the
        // second strip. For example, type 19 is frame 2 there and is drawn 80 px to the left. The
        // strip's bottom is aligned with posY.
        if(type < Platform.SECOND_STRIP_START) {
            g.drawImage(stripImage,
                        drawX - (type * 40),
                        drawY - stripImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(stripImageAlt,
                        drawX - ( (type - SECOND_STRIP_START) * 40),
                        drawY - stripImageAlt.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
    }


    public final void takeDamage(byte damageType) {
        // Only types 1 to 4 lose life: 1 per avatar hit and 4 per head bump. Life is not
        // floored at zero. Other types start at 8 and lose nothing here, so only types 1 to 4
        // change appearance below. For example, type 1 at life 8 bumped from below drops to
        // 4 and becomes type 3.
        switch(this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
                if(damageType == DAMAGE_AVATAR)
                    this.life -= 1;
                else if(damageType == DAMAGE_HEAD_BUMP)
                    this.life -= 4;
                // The look is recomputed from life on every call, for any type: life 2 or less
                // gives type 4, 3 to 4 gives type 3, 5 to 6 gives type 2, and 7 or more keeps the
                // type.
                break;
        }
        // change appearance
        if(this.life <= 2)
            this.type = 4;
        else if(this.life <= 4)
            this.type = 3;
        else if(this.life <= 6)
            this.type = 2;
    }

    /**
     * Tests the avatar's proposed position: every hit needs y at or below getTop(), posY - 5, and
     * some types add an x condition. Types 4, 18, 21, 23 and any unlisted value never hit.
     */
    public final boolean isHitBy(Avatar a) {
        
        // convert avatars tempX/tempY to real world pixels
        final int x = Game.fromFixed(a.tempX);
        final int y = Game.fromFixed(a.tempY);

        switch(this.type) {
            // Types 5 and 7 catch only the right or left half, split at posX + 20; 11 stops 5 px
            // short of the right edge and 12 starts 5 px in from the left.
            case 5:
              if(y >= (posY - 5) && x >= (posX + 20)) {
                return true;
              }
            break;
            case 7:
              if(y >= (posY - 5) && x <= (posX + 20)) {
                return true;
              }
            break;
            case 11:
                if(y >= (posY - 5) && x <= (posX + 35)) {
                    return true;
                }
            break;
            case 12:
                if(y >= (posY - 5) && x >= (posX + 5)) {
                    return true;
                }
            break;
            case 16:
                // Type 16 has a middle gap and hits only when a foot, footInset from x, reaches an
                // edge: with posX 80 and footInset 6, x 84 hits and x 90 misses.
                if(y >= (posY - 5) && (x-a.footInset <= posX || x+a.footInset >= posX + 40)) {
                    return true;
                }
            break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25:
                // is entity near bounds?
                if(y >= (posY - 5))
                    return true;
            break;
        }
        return false;
    }

    /**
     * Only p and the avatar supply geometry; this takes part only in the identity test. The
     * avatar's top, y - frameHeight, blocks once it reaches p.posY. Type 6 is absent from this
     * list although isHitBy includes it.
     */
    public final boolean isBlockedBy(Avatar a, Platform p) {
        // convert avatars tempX/tempY to real world pixels
        final int x = Game.fromFixed(a.tempX);
        final int y = Game.fromFixed(a.tempY);

        // check if the supplied platform
        // is overlapping or close by and blocking movement
        if(p == null || p==this) return false;

        switch(p.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25:
                // Full-width types compare with <=, while 11, 12 and 16 below use <.
                if(y-a.frameHeight <= p.posY) {
                    return true;
                }
                break;
            case 11:
                if(x <= p.posX + 40 - 5) {
                    if(y-a.frameHeight < p.posY)
                        return true;
                }
                break;
            case 12:
                if(x >= p.posX + 5) {
                    if(y-a.frameHeight < p.posY)
                        return true;
                }
                break;
            case 16:
                if((x-a.footInset <= p.posX || x+a.footInset >= p.posX + 40)) {
                    if(y-a.frameHeight < p.posY)
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * Only spring and sliding types answer. The result is true when the proposed left foot edge is
     * under posX + 5: with posX 80 and footInset 6, tempX 90 gives 84, which passes.
     */
    public final boolean touchesLeft(Avatar a) {
        int x;
        if(this.isSliding()) {
            if((x = Game.fromFixed(a.tempX)) - (a.footInset) < this.posX +5) {
                return true;
            }
        }
        else if(this.isSpring()) {
            if((x = Game.fromFixed(a.tempX)) - (a.footInset) < this.posX +5) {
                return true;
            }
        }
        return false;
    }

    /**
     * First rejects an avatar whose current left foot edge, from px, is already at or past posX +
     * 5. Otherwise the result is true when the proposed right foot edge reaches posX: posX 80,
     * footInset 6, px 70 and tempX 76 give 64, then 82.
     */
    public final boolean touchesRight(Avatar a) {
        int x;
        if(this.isSliding()) {
            if((x = Game.fromFixed(a.px)) -(a.footInset) >= this.posX +5) {
                return false;
            }
        }
        else if(this.isSpring()) {
            if((x = Game.fromFixed(a.px)) -(a.footInset) >= this.posX +5) {
                return false;
            }
        }

        if(this.isSliding()) {
            if((x = Game.fromFixed(a.tempX)) + (a.footInset) >= this.posX) {
                return true;
            }
        }
        else if(this.isSpring()) {
            if((x = Game.fromFixed(a.tempX)) + (a.footInset) >= this.posX) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same threshold isHitBy uses.
     */
    public final int getTop() {
        return this.posY - 5;
    }
    /**
     * Avatar y that puts its top, y - frameHeight, at posY.
     */
    public final int getLandingY(Avatar a) {
        return this.posY + a.frameHeight;
    }

    public final boolean isMoving() {
        switch(this.type){
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Of these, 22 and 24 also count as solid.
     */
    public final boolean isSliding() {
        switch(this.type){
            case 21:
            case 22:
            case 23:
            case 24:
                return true;
            default:
                return false;
        }
    }

    /**
     * Type 17 is also solid; both springs draw from the second strip.
     */
    public final boolean isSpring() {
        switch(type) {
            case 17:
            case 18:
                return true;
        }
        return false;
    }

    /**
     * The isHitBy full-surface list plus 11 and 12; 4, 5, 7, 16, 18, 21, 23 and any other value
     * are not solid.
     */
    public final boolean isSolid() {
        switch(type) {
            default:
                return false;
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25:
                return true;
        }
    }

    /** constants */
    // types from here on are drawn from the second strip
    public static final byte SECOND_STRIP_START = 17;

    // damage type
    public static final byte DAMAGE_AVATAR = 0;
    /**
     * Any other damage value costs nothing but still reapplies the look.
     */
    public static final byte DAMAGE_HEAD_BUMP = 1;
}
