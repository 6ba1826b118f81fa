/*
 * Draws one 240 by 240 px band of the level, six rows of 40 px cells centred on screen, chosen
 * from the avatar's vertical position. It also draws a heads-up display above and below the band
 * and a short floating message. update must run before paint each frame: it sets rowIndex, the
 * band shown, and marks the screen dirty when the avatar changes floor, so paint clears the whole
 * screen and redraws the HUD once. paint stacks the layers back to front, each clipped to the
 * board through setClipRect so a strip image shows only one cell or frame. showMessage places text
 * over the avatar's cell, update ages it, and drawMessage draws it while the band is unchanged.
 */
package unnamed;

import com.vlm.redstar.client.ui.UiMode;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    /**
     * Start x of each clutter kind in the clutter strip. A kind's width runs to the next start;
     * the last kind, 12, runs to the strip's right edge.
     */
    public static final short[] clutterXs = new short[] {
            0, 38, 54, 61, 86, 93, 116, 152, 188, 208, 237, 267, 280
    };

    /**
     * The board is a 240 px square centred on the screen, 6 cells of 40 px each way.
     */
    public static final int boardLeft = (Game.screenWidth >> 1) - 120;

    public static final int boardRight = (Game.screenWidth >> 1) + 120;

    public static final int boardTop = (Game.screenHeight >> 1) - 120;

    public static final int boardBottom = (Game.screenHeight >> 1) + 120;

    private static Image tileImage;

    private static Image clutterImage;

    private static Image heartImage;

    private static Image heartEmptyImage;

    private static Image exitImage;

    /**
     * Index of the 240 px band of level rows shown; band n covers rows 6n to 6n+5.
     */
    byte rowIndex = 0;

    /**
     * Floor the avatar stood on at the last update; -1 makes the first update mark the screen
     * dirty.
     */
    byte lastFloor = -1;

    /**
     * Height of the strips above and below the board where the HUD goes; on a 320 px tall screen
     * it is 40.
     */
    public final int hudOffset;

    /**
     * Wall-clock time after which update clears the message.
     */
    private static long messageExpire;

    public static String message = null;

    private static int messageY;

    private static int messageX;

    /**
     * Pixels the message has risen so far, counting up by one per unpaused update until it reaches
     * messageDuration.
     */
    private static int messageElapsed;

    private static int messageDuration;

    /**
     * Band in which the message was shown; drawMessage hides it in any other band.
     */
    private int messageRow;

    /**
     * When set, paint clears the whole screen and redraws the HUD, then clears the flag.
     */
    public boolean dirty = true;

    public MapRenderer() {
        this.hudOffset = (Game.screenHeight - 240) >> 1;
        message = null;
    }

    public static void loadImages() {
        tileImage = Mid.loadImage("/tileStrip.png");
        clutterImage = Mid.loadImage("/clutterStrip.png");
        heartImage = Mid.loadImage("/Heart.png");
        heartEmptyImage = Mid.loadImage("/HeartEmpty.png");
        exitImage = Mid.loadImage("/exitSign.png");
    }

    public static void releaseImages() {
        tileImage = null;
        clutterImage = null;
        heartImage = null;
        heartEmptyImage = null;
        exitImage = null;
    }

    /**
     * The HUD is drawn only on a dirty frame in state 0, while board layers are redrawn every
     * frame in states 0 and 2. Draw order is stacking order: out fires sit beneath clutter,
     * entities and the avatar, while burning fires, gas and explosions come after the avatar and
     * cover it.
     */
    public final void paint(Graphics graphics) {
        if (this.dirty) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            if (Game.state == 0) {
                this.drawHud(graphics);
            }

            this.dirty = false;
        }

        switch(Game.state) {
            case 0:
            case 2:
                this.drawTiles(graphics);
                this.drawPlatforms(graphics);
                this.drawOutFires(graphics);
                this.drawClutter(graphics);
                this.drawSprites(graphics);
                this.drawExit(graphics);
                this.drawHydrants(graphics);
                this.drawAvatar(graphics);
                this.drawHazards(graphics);
                this.drawGhost(graphics);
                drawMessage(graphics);
        }

    }

    private void drawTiles(Graphics graphics) {
        // An exception from any cell stops the rest of this layer for the frame and is dropped.
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 6; ++col) {
                    // terrainCodes holds columns entries per level row, and only the first six are
                    // read. The code picks a 40 px frame: code 2 shifts the strip 80 px left, so
                    // its pixels 80 to 119 fill the cell.
                    byte tile = Game.level.terrainCodes[(this.rowIndex * 6 + row) * Game.level.columns + col];
                    // col 0 lands on boardLeft and row 0 on boardTop, since three cells from the
                    // centre is 120 px.
                    int x = (Game.screenWidth >> 1) + (col - 3) * 40;
                    int y = (Game.screenHeight >> 1) + (row - 3) * 40;
                    setClipRect(graphics, x, y, 40, 40);
                    graphics.drawImage(tileImage, x - tile * 40, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawOutFires(Graphics graphics) {
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 12; ++col) {
                    FireSprite sprite;
                    // walls holds columns*2 entries per level row, and 12 are scanned per row
                    // here. Only out fires (type 0, stage 3) are drawn at this layer.
                    if ((sprite = Game.level.walls[(this.rowIndex * 6 + row) * Game.level.columns * 2 + col]) != null && sprite.type == 0 && sprite.stage == 3) {
                        sprite.draw(graphics, getBoardLeft(), this.getScrollY());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawHazards(Graphics graphics) {
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 12; ++col) {
                    FireSprite sprite;
                    // Draws every other sprite in walls, so burning fires, gas and explosions
                    // cover the avatar.
                    if ((sprite = Game.level.walls[(this.rowIndex * 6 + row) * Game.level.columns * 2 + col]) != null && (sprite.type == 0 && sprite.stage != 3 || sprite.type != 0)) {
                        sprite.draw(graphics, getBoardLeft(), this.getScrollY());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawPlatforms(Graphics graphics) {
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 6; ++col) {
                    Platform platform;
                    if ((platform = Game.level.tiles[(this.rowIndex * 6 + row) * Game.level.columns + col]) != null) {
                        platform.paint(graphics, getBoardLeft(), this.getScrollY());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawAvatar(Graphics graphics) {
        Game.avatar.paint(graphics, getBoardLeft(), this.getScrollY());
    }

    private void drawGhost(Graphics graphics) {
        if (Game.avatar.dead) {
            Game.avatar.drawGhost(graphics, getBoardLeft(), this.getScrollY());
        }
    }

    private void drawSprites(Graphics graphics) {
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 6; ++col) {
                    int cellX = col;
                    // cellY is the level row, not the row within the band.
                    int cellY = this.rowIndex * 6 + row;
                    Sprite sprite;
                    // entities are keyed by column in the low byte and row above it
                    if ((sprite = (Sprite)Game.level.entities.get(new Integer(cellX | cellY << 8))) != null) {
                        sprite.paint(graphics, getBoardLeft(), this.getScrollY());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawExit(Graphics graphics) {
        switch(Game.level.levelType) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // The sign shows only on level type 2 and when the target row is within this
                // band's rows, including the first row of the next band.
                if (Game.level.targetPos[1] < this.rowIndex * 6 || Game.level.targetPos[1] > (this.rowIndex + 1) * 6) {
                    return;
                }

                // Example: target (3, 8) with rowIndex 1 gives x = screen centre + 20 and y =
                // centre + 200 - 30 - 240 = centre - 70. That is 30 px above the top of local row
                // 2, which lies at centre - 40.
                int x = (Game.screenWidth >> 1) + (Game.level.targetPos[0] - 3) * 40 + 20;
                // The band offset is subtracted so the sign lands inside the visible band. The -30
                // raises it above the cell centre.
                int y = (Game.screenHeight >> 1) + (Game.level.targetPos[1] - 3) * 40 - 30 - this.rowIndex * 6 * 40;
                setClipRect(graphics, x - (exitImage.getWidth() >> 1), y - (exitImage.getHeight() >> 1), exitImage.getWidth(), exitImage.getHeight());
                graphics.drawImage(exitImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            default:
        }
    }

    private void drawHydrants(Graphics graphics) {
        for(int i = 0; i < Game.level.hydrants.size(); ++i) {
            Hydrant hydrant;
            // A hydrant is drawn only when its row falls in rows 6*rowIndex to 6*rowIndex+5.
            if ((hydrant = (Hydrant)Game.level.hydrants.elementAt(i)).row >= this.rowIndex * 6 && hydrant.row < (this.rowIndex + 1) * 6) {
                hydrant.paint(graphics, getBoardLeft(), this.getScrollY());
            }
        }

    }

    private void drawClutter(Graphics graphics) {
        try {
            for(int row = 0; row < 6; ++row) {
                for(int col = 0; col < 6; ++col) {
                    byte kind;
                    // -1 marks a cell with no clutter.
                    if ((kind = Game.level.clutterKinds[(this.rowIndex * 6 + row) * Game.level.columns + col]) != -1) {
                        int srcX = clutterXs[kind];
                        // Example: kind 1 starts at 38 and the next kind at 54, so it is 16 px
                        // wide.
                        int width = (kind < 12 ? clutterXs[kind + 1] : clutterImage.getWidth()) - clutterXs[kind];
                        int x = (Game.screenWidth >> 1) + (col - 3) * 40;
                        int y = (Game.screenHeight >> 1) + (row - 3) * 40;
                        // A centred kind 1 moves x by (40-16)>>1 = 12; the shift binds after the
                        // subtraction.
                        if (clutterAlign(kind) == 1) {
                            x += 40 - width >> 1;
                            setClipRect(graphics, x, y, width, 40);
                            graphics.drawImage(clutterImage, x - srcX, y, Graphics.TOP | Graphics.LEFT);
                        } else if (clutterAlign(kind) == 0) {
                            setClipRect(graphics, x, y, width, 40);
                            graphics.drawImage(clutterImage, x - srcX, y, Graphics.TOP | Graphics.LEFT);
                        } else if (clutterAlign(kind) == 2) {
                            x += 40;
                            setClipRect(graphics, x - width, y, width, 40);
                            graphics.drawImage(clutterImage, x - srcX - width, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Drops the same images as releaseImages and also clears any message.
     */
    public static void clearAll() {
        message = null;
        tileImage = null;
        clutterImage = null;
        heartImage = null;
        heartEmptyImage = null;
        exitImage = null;
    }

    /**
     * Trims a rectangle to the board and sets it as the clip; anything starting right of or below
     * the board gets an empty clip. On each axis only one side is trimmed, the left or top being
     * checked first. Example: x = boardLeft - 10 with width 40 becomes x = boardLeft with width
     * 30.
     */
    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        if (x > boardRight || y > boardBottom) {
            graphics.setClip(0, 0, 0, 0);
            return;
        }

        if (x < boardLeft) {
            width -= boardLeft - x;
            x = boardLeft;
        } else if (x + width > boardRight) {
            width -= x + width - boardRight;
        }

        if (y < boardTop) {
            height -= boardTop - y;
            y = boardTop;
        } else if (y + height > boardBottom) {
            height -= y + height - boardBottom;
        }

        graphics.setClip(x, y, width, height);
    }

    public final void update() {
        try {
            // Band index from the avatar's y in pixels: y 500 gives band 2.
            this.rowIndex = (byte)(Game.fromFixed(Game.avatar.py) / 240);
            byte floor;
            if (this.lastFloor != (floor = Game.avatar.getFloor())) {
                // A floor change forces a full clear and HUD redraw on the next paint.
                this.dirty = true;
                this.lastFloor = floor;
            }

            // While paused, the message neither rises nor expires here. Once unpaused, a message
            // whose two seconds ran out during the pause is cleared on the first update.
            if (message != null && !Game.paused) {
                if (messageElapsed < messageDuration) {
                    ++messageElapsed;
                    if (messageElapsed >= messageDuration) {
                        messageElapsed = messageDuration;
                    }
                }

                if (System.currentTimeMillis() > messageExpire) {
                    message = null;
                }
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Runs only when paint finds dirty set, so the HUD text is not refreshed on other frames.
     */
    private void drawHud(Graphics graphics) {
        if (Game.showingMenu || Game.paused || Game.avatar.dead) {
            return;
        }

        graphics.setColor(0);
        if (!Game.avatar.dead && !Game.paused) {
            // Hearts start 2 px from the left, centred in the top strip; status text is
            // right-aligned 3 px from the right edge at the same height.
            drawHearts(graphics, 2, (this.hudOffset >> 1) - (heartImage.getHeight() >> 1));
            int statusX = Game.screenWidth - 3;
            int statusY = (this.hudOffset >> 1) - (Game.font.height >> 1);
            Game.font.draw(graphics, Game.level.getStatus(), statusX, statusY, Graphics.RIGHT);
            int hintY;
            int labelWidth;
            // The bottom strip shows the sound label at left and the menu label at right, or, in
            // hint layout, only the hint label.
            if (!UiMode.isHintLayout()) {
                String soundLabel;
                if (!Mid.game.muted) {
                    soundLabel = Mid.game.soundOnLabel;
                } else {
                    soundLabel = Mid.game.soundOffLabel;
                }

                labelWidth = Game.font.stringWidth(soundLabel) + 3;
                // Narrows the clip to the label's width plus 3 px inside the bottom strip.
                graphics.setClip(0, Game.screenHeight - this.hudOffset, labelWidth, this.hudOffset);
                int labelY = Game.screenHeight - (this.hudOffset >> 1) - (Game.font.height >> 1);
                Game.font.draw(graphics, soundLabel, 2, labelY, Graphics.LEFT);
            } else {
                hintY = Game.screenHeight - (this.hudOffset >> 1) - (Game.font.height >> 1);
                Game.font.draw(graphics, Mid.game.hintLabel, 2, hintY, Graphics.LEFT);
            }
        }

        if (!UiMode.isHintLayout()) {
            if (Game.paused || Game.avatar.dead || Game.showingMenu) {
                return;
            }

            String menuText = null;
            menuText = Mid.game.menuLabel.toUpperCase();
            int menuWidth = Game.font.stringWidth(menuText) + 3;
            graphics.setClip(Game.screenWidth - menuWidth, Game.screenHeight - this.hudOffset, menuWidth, this.hudOffset);
            int menuX = Game.screenWidth - 3;
            int menuY = Game.screenHeight - (this.hudOffset >> 1) - (Game.font.height >> 1);
            Game.font.draw(graphics, menuText, menuX, menuY, Graphics.RIGHT);
        }

    }

    public static int getBoardLeft() {
        return boardLeft;
    }

    public final int getScrollY() {
        // Screen y of level pixel 0 for this band; adding a level y gives its screen y, so band 1
        // shifts everything up 240 px.
        return boardTop - this.rowIndex * 240;
    }

    /**
     * Health counts quarter hearts, four per full heart: health 11 draws two full hearts and one
     * heart with three quarters.
     */
    private static void drawHearts(Graphics graphics, int x, int y) {
        int heartX;
        int health;
        int fullHearts;
        int quarters;

        heartX = x;

        health = Game.avatar.getHealth();
        fullHearts = health / 4;
        quarters = health % 4;

        for(int i = 0; i < fullHearts; ++i) {
            graphics.setClip(heartX, y, heartImage.getWidth(), heartImage.getHeight());
            graphics.drawImage(heartImage, heartX, y, Graphics.TOP | Graphics.LEFT);
            heartX += heartImage.getWidth();
        }

        if (quarters > 0) {
            // half uses the full heart's width for both sides, so the heart is treated as square.
            int half = heartImage.getWidth() >> 1;
            graphics.setClip(heartX, y, heartEmptyImage.getWidth(), heartEmptyImage.getHeight());
            graphics.drawImage(heartEmptyImage, heartX, y, Graphics.TOP | Graphics.LEFT);
            // Quarters are filled with clipped copies of the full heart over the empty one. With
            // 3, the top-left is added, then the fall-through adds the bottom-right, and the code
            // after the switch adds the bottom-left. With 2, the bottom-right and bottom-left are
            // added; with 1, only the bottom-left.
            switch(quarters) {
                case 1:
                    break;
                case 3:
                    graphics.setClip(heartX, y, half, half);
                    graphics.drawImage(heartImage, heartX, y, Graphics.TOP | Graphics.LEFT);
                    // falls through
                case 2:
                    graphics.setClip(heartX + half, y + half, half, half);
                    graphics.drawImage(heartImage, heartX, y, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    return;
            }

            graphics.setClip(heartX, y + half, half, half);
            graphics.drawImage(heartImage, heartX, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Null or empty text clears the message. Otherwise the text lasts two seconds and starts
     * centred on the avatar's cell, half a font height up. It then rises one pixel per update for
     * 20 minus half the font height updates, and is cleared at once if the avatar's row lies
     * outside the band.
     */
    public final void showMessage(String text) {
        if (text == null || text.length() <= 0) {
            message = null;
            return;
        }

        try {
            message = text;
            messageExpire = System.currentTimeMillis() + 2000L;
            this.messageRow = this.rowIndex;
            short[] position = computeMessagePosition((byte)(Game.fromFixed(Game.avatar.px) / 40), (byte)(Game.fromFixed(Game.avatar.py) / 40));
            if (position == null) {
                message = null;
                return;
            }

            this.messageX = position[0];
            this.messageY = position[1] - (Game.font.height >> 1);
            messageElapsed = 0;
            messageDuration = 20 - (Game.font.height >> 1);
            int textWidth = Game.font.stringWidth(message);
            // Keeps the text 2 px inside the board: width 100 centred at boardLeft + 20 moves to
            // boardLeft + 52.
            if (this.messageX - (textWidth >> 1) < boardLeft) {
                this.messageX = boardLeft + (textWidth >> 1) + 2;
            } else if (this.messageX + (textWidth >> 1) > boardRight) {
                this.messageX = boardRight - (textWidth >> 1) - 2;
            }
        } catch (Throwable ignored) {
        }

    }

    private void drawMessage(Graphics graphics) {
        if (message != null) {
            if (this.messageRow != this.rowIndex) {
                return;
            }

            int x = Game.screenWidth >> 1;
            int y;
            // When paused, the text goes to the screen's centre x and half a font height above the
            // board's middle, since hudOffset + 120 is the screen's vertical centre.
            if (Game.paused) {
                y = this.hudOffset + 120 - (Game.font.height >> 1);
            } else {
                y = this.messageY - messageElapsed;
                x = this.messageX;
            }

            Game.font.draw(graphics, message, x, y);
        }

    }

    /**
     * Converts a level cell to the screen centre of that cell within the band, or returns null
     * when the row is outside it. Example: cell (4, 9) in band 1 gives x = centre + 1*40 + 20 =
     * centre + 60 and y = centre + 0*40 + 20 = centre + 20.
     */
    private short[] computeMessagePosition(byte cellX, byte cellY) {
        try {
            if (cellY < this.rowIndex * 6 || cellY > (this.rowIndex + 1) * 6) {
                return null;
            }

            short[] position;
            (position = new short[2])[0] = (short)((Game.screenWidth >> 1) + (cellX % 6 - 3) * 40 + 20);
            position[1] = (short)((Game.screenHeight >> 1) + (cellY % 6 - 3) * 40 + 20);
            return position;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Alignment within the cell: 2 right, 0 left, 1 centre.
     */
    private static byte clutterAlign(byte kind) {
        switch(kind) {
            case 2:
            case 9:
                return 2;
            case 10:
                return 0;
            default:
                return 1;
        }
    }
}
