/*
 * Moves a hydrant down from the top of its six-row block to just above the bottom of its own row.
 * It then grows two water jets sideways along that row until each meets a spring or sliding
 * platform or the limit of the scan, and puts out fires at the jet tips. Construction computes the
 * jet limits from Game.level.tiles, so Game.level must be set first. Each update either advances
 * the vertical move or lengthens the jets by 20 px and runs updateHits against Game.level.walls.
 * paint draws the body, jets and end caps from the static images and toggles the jet animation.
 * Positions are fixed point, while limits, jet lengths and tile math are plain pixels with 40 px
 * tiles split into 20 px halves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hydrant rises to its tile row, then sprays left and right along that row and douses the fire
 * cells that the spray tips reach. Images must be loaded before a hydrant is constructed, because
 * the constructor calls updateBounds, which reads bodyImage.
 */
public final class Hydrant {


    /**fields - coordinates**/
    int posX, posY;  // X, Y coords in fixed point format
    /**
     * Tile indices of the hydrant's cell; row also picks which row of tiles and walls the jets
     * scan.
     */
    int column, row; // tile indices

    /** fields - state **/
    boolean rising;

    /** fields - bounds for spray **/
    private int leftSpray;
    /**
     * Jet lengths in pixels, measured outward from the body's left and right edges; update grows
     * each by 20 and caps it at its limit.
     */
    private int rightSpray;
    private int leftLimit;
    /**
     * Maximum jet lengths set by updateBounds, never below 0.
     */
    private int rightLimit;
    /**
     * Indexes into Game.level.walls, which holds two half-tile cells per tile; they start under
     * the body and later follow the jet tips.
     */
    private int leftTile; // half-tile index
    private int rightTile;
    /**
     * Every fire sprite reached, each added once, whether or not it was already doused.
     */
    Vector hits = new Vector();

    /** statics **/
    private static Image bodyImage;
    private static Image sprayImage;

    /** constants **/
    private static final int riseSpeed = Game.toFixed(10);

    public Hydrant(int column, int row) {
        this.column = column;
        this.row = row;        
        // Horizontal centre of the tile: column 2 gives 100 px.
        this.posX = Game.toFixed(column * 40 + 20);
        // Starts at the top of the row's six-row block: row 8 rounds down to row 6, which is 240
        // px.
        this.posY    = Game.toFixed((row - row % 6) * 40);
        this.rising = true;
        this.leftSpray = 0;
        this.rightSpray = 0;
        // The first cells checked are the two halves of the hydrant's own tile.
        leftTile = (column * 2);
        rightTile = (column * 2 + 1);

        this.updateBounds();
    }

    /** static methods */
    
    public static void loadImages() {
        // Any failure is swallowed, leaving the images as they were.
        try {
            bodyImage = Image.createImage("/hydrant.png");
            sprayImage = Image.createImage("/hydrantSpirt.png");
        }
        catch(Throwable t) {}
    }
    /**
     * After this, loadImages must run again before any hydrant is built or painted.
     */
    public static void unloadImages() {
        bodyImage = null;
        sprayImage = null;
    }

    /** methods */
    public final void paint(Graphics g, int dx, int dy) {
        final int drawX = Game.fromFixed(posX) + dx;
        final int drawY = Game.fromFixed(posY) + dy;
        paintBody(g, drawX, drawY);
        if(rising) {
            // While moving, only the two 5 px end caps are drawn at the body's edges, 15 px above
            // its base; the return also skips the animation toggle below.
            paintLeftEnd(g, drawX - (bodyImage.getWidth()>>1), drawY-15);
            paintRightEnd(g, drawX - (bodyImage.getWidth()>>1) + bodyImage.getWidth(), drawY-15);            
            return;
        }
        else {
            // draw left spray
            final int sprayCount = 1 + leftSpray / 20;
            // One 20 px segment per whole 20 px of jet plus a last partial one: leftSpray 50 gives
            // 3 segments, the last clipped to 10 px starting 50 px left of the body. When the
            // length is a multiple of 20 the last clip has zero width.
            for(int i=0; i<sprayCount; ++i) {
                // Adding i makes neighbouring segments show alternate slices.
                final int flip = (animFlip?1:0)+i;
                if(i == sprayCount-1) {
                    // possibly partial tile
                    MapRenderer.setClipRect(g, drawX - (bodyImage.getWidth()>>1) - i*20 - (leftSpray%20),
                                           drawY - 15 - (sprayImage.getHeight()>>1),
                                           leftSpray%20,
                                           sprayImage.getHeight());

                }
                else {
                    MapRenderer.setClipRect(g, drawX - (bodyImage.getWidth()>>1) - (i+1)*20,
                                        drawY - 15 - (sprayImage.getHeight()>>1),
                                        20,
                                        sprayImage.getHeight());
                }
                // On odd frames the strip is shifted by 20 px, so the clip shows a different 20 px
                // slice.
                g.drawImage(sprayImage, drawX - (bodyImage.getWidth()>>1) - 5 - (flip%2)*20 - (i+1)*20, drawY - 15 - (sprayImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
            }
            // The cap is drawn at the jet tip.
            paintLeftEnd(g, drawX - (bodyImage.getWidth()>>1) - leftSpray, drawY - 15);
            // draw right spray and then its end
            final int sprayCountR = 1 + rightSpray / 20;
            for(int i=0; i< sprayCountR; ++i) {
                final int flip = (animFlip?1:0)+i;
                if(i == sprayCountR - 1) {
                    // possibly partial tile
                    MapRenderer.setClipRect(g, drawX - (bodyImage.getWidth()>>1) + bodyImage.getWidth() + i*20,
                                           drawY - 15 - (sprayImage.getHeight()>>1),
                                           (rightSpray%20),
                                           sprayImage.getHeight());

                }
                else {
                     MapRenderer.setClipRect(g, drawX - (bodyImage.getWidth()>>1) + bodyImage.getWidth() + i*20,
                                           drawY - 15 - (sprayImage.getHeight()>>1),
                                           20,
                                           sprayImage.getHeight());
                }
                // Mirrors the left jet, with segments starting at the body's right edge and
                // running right.
                g.drawImage(sprayImage, drawX - (bodyImage.getWidth()>>1) + bodyImage.getWidth() - 5  - (flip%2)*20 + i*20, drawY - 15 - (sprayImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
            }
            paintRightEnd(g, drawX - (bodyImage.getWidth()>>1) + bodyImage.getWidth() + rightSpray, drawY - 15);
        }
        // update animation
        if(Game.shimmerTick) {
            animFlip = !animFlip;
        }
    }


    private static void paintBody(Graphics g, int x, int y) {
        // Body is centred on x with its bottom at y.
        MapRenderer.setClipRect(g, x -(bodyImage.getWidth()>>1)  , y-bodyImage.getHeight(), bodyImage.getWidth(), bodyImage.getHeight());
        g.drawImage(bodyImage, x -(bodyImage.getWidth()>>1), y-bodyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    private static void paintLeftEnd(Graphics g, int x, int y) {
        // Shows the first 5 px of the spray strip, ending at x.
        MapRenderer.setClipRect(g, x -5  , y - (sprayImage.getHeight()>>1), 5, sprayImage.getHeight());
        g.drawImage(sprayImage, x -5  , y - (sprayImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
    }
    private static void paintRightEnd(Graphics g, int x, int y) {
        MapRenderer.setClipRect(g, x  , y - (sprayImage.getHeight()>>1), 5, sprayImage.getHeight());
        // Shifts the strip so its last 5 px fall in the clip that starts at x.
        g.drawImage(sprayImage, x - (sprayImage.getWidth() - 5), y - (sprayImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
    }


    /** update */

    boolean animFlip = true;
    public final void update() {
        if(rising) {
            this.posY += riseSpeed;
            // Target is 5 px above the row's bottom: row 8 gives 355, reached from 240 on the 12th
            // step, which is clamped from 360.
            final int toY = Game.toFixed((row + 1) * 40 - 5);
            if(this.posY >= toY) {
                this.posY = toY;
                rising = false;
            }
        }
        else {
            // spray out
            this.leftSpray += 20;
            if(this.leftSpray > leftLimit)
                this.leftSpray = leftLimit;
            this.rightSpray += 20;
            if(this.rightSpray > rightLimit)
                this.rightSpray = rightLimit;
            // The cells checked here were computed on the previous call, so a tip position is
            // checked one update after it is reached.
            updateHits();
        }
    }
   
    /**douse fires */
    private void updateHits() {
        FireSprite f = null;
        // Each row holds columns*2 wall cells, hence the doubled row stride.
        if( (f=Game.level.walls[leftTile + (row * Game.level.columns*2)]) != null) {
            if( f.isFire()  ) {
                // first time hit? - add
                if(!hits.contains(f)) {
                    hits.addElement(f);
                }
                // douse
                if(!f.isDoused()) {
                   f.douse(true);
                }

            }
        }
        if( (f=Game.level.walls[rightTile + (row * Game.level.columns*2)]) != null) {
            if( f.isFire() ) {
                // first time hit? - add
                if(!hits.contains(f)) {
                    hits.addElement(f);
                }
                // douse
                if(!f.isDoused()) {
                   f.douse(true);
                }

            }
        }

        // update tiles
        int spriteAdjust;
        final int leftX = Game.fromFixed(posX)-(bodyImage.getWidth()>>1) - leftSpray;
        spriteAdjust = 0;
        // Offsets above 20 px within a tile pick its right half: leftX 65 is tile 1 at offset 25,
        // giving cell 3; an offset of exactly 20 stays in the left half.
        if(leftX%40 > 20) {
            spriteAdjust = 1;
        }
        leftTile = (leftX / 40) * 2 + spriteAdjust;

        final int rightX = Game.fromFixed(posX)-(bodyImage.getWidth()>>1) + bodyImage.getWidth() + rightSpray;
        spriteAdjust = 0;
        if(rightX%40 > 20) {
            spriteAdjust = 1;
        }
        rightTile = (rightX / 40) * 2 + spriteAdjust;
    }

    public final void updateBounds() {
        // left
        for(int i = column; i >= 0; --i) {
            Platform p = Game.level.tiles[i + row * Game.level.columns];
            if(p != null) {
                if(p.isSpring()) {
                    // For example, with posX 140 px, a body 20 px wide and a spring in column 1:
                    // 140 - 10 - 5 - 80 gives 45.
                    leftLimit = Game.fromFixed(posX)-(bodyImage.getWidth()>>1) - 5 - (40 * i + 40);
                    break;
                }
                else if(p.isSliding()) {
                    leftLimit = Game.fromFixed(posX)-(bodyImage.getWidth()>>1) - 5 - (40 * i + 40);
                    break;
                }
            }
            leftLimit = Game.fromFixed(posX)-(bodyImage.getWidth()>>1) - 5;
        }
        if(leftLimit < 0)
            leftLimit = 0;

        // right
        for(int i = column; i < 6; ++i) {
            Platform p = Game.level.tiles[i + row * Game.level.columns];
            if(p != null && (p.isSpring() || p.isSliding()) && i != column) {
                // Distance from the body's right edge to the stop tile's left edge, less 5.
                rightLimit = (40 * i) - ( Game.fromFixed(posX)-(bodyImage.getWidth()>>1) + bodyImage.getWidth() ) -5;
                break;
            }
            rightLimit = 240 - (Game.fromFixed(posX)-(bodyImage.getWidth()>>1) + bodyImage.getWidth()) - 5;
        }

        if(rightLimit < 0)
            rightLimit = 0;
    }
}
