package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * White text in the phone's system font. Each draw sets the clip to the text's own rectangle
 * first, since callers leave the clip of the last sprite drawn.
 */
public final class GameFont {

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public final int height = font.getHeight();

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** Graphics.LEFT puts the left edge at x, Graphics.RIGHT the right edge; the top is at y. */
    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        int width = font.stringWidth(text);
        int left = anchor == Graphics.RIGHT ? x - width : x;
        g.setClip(left, y, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Centred on x, top at y. */
    public final void draw(Graphics g, String text, int x, int y) {
        draw(g, text, x - (font.stringWidth(text) >> 1), y, Graphics.LEFT);
    }
}
