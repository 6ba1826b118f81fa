package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in this JVM and plays it the way the emulator does: keys in,
 * state and drawing out. Surefire gives every test class a JVM, and so a phone, of its own.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Game game;

    static Game start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "unnamed.Mid"});
            game = Mid.game;
        }
        return game;
    }

    /** Starts level n (0 is the tutorial part given) as the game does between levels. */
    static void play(int n, int tutorialPart) {
        start();
        synchronized (game) {
            game.tutorialIndex = tutorialPart;
            game.startLevel(n);
        }
        waitFor("the level to start", () -> Game.state == 0);
    }

    static void press(int key) {
        game.keyPressed(key);
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!done.call().booleanValue()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen as the canvas draws it now, HUD included, as ARGB pixels. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        if (Game.hud != null) {
            Game.hud.dirty = true;
        }
        game.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** The flat colour of a placeholder image, as the screen holds it. */
    static int colourOf(String png) {
        int[] pixel = new int[1];
        Mid.loadImage(png).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    /** How many pixels of the rectangle are white, as text is drawn. */
    static int whiteIn(int[] pixels, int x, int y, int w, int h) {
        int count = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((pixels[j * 240 + i] & 0xFFFFFF) == 0xFFFFFF) {
                    count++;
                }
            }
        }
        return count;
    }

    static int col() {
        return Game.fromFixed(Game.avatar.px) / 40;
    }

    static int row() {
        return Game.fromFixed(Game.avatar.py) / 40;
    }

    /** Walks on the avatar's row until it stands in column c. */
    static void walkTo(int c) {
        int key = c < col() ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
        press(key);
        waitFor("column " + c, () -> col() == c && Game.fromFixed(Game.avatar.px) % 40 > 12
                && Game.fromFixed(Game.avatar.px) % 40 < 28);
        release(key);
        waitFor("a stop", () -> Game.avatar.state == 0 || Game.avatar.state == 9);
    }

    /** Takes the ladder in this cell with the key given and waits for the row two away. */
    static void ladder(int key) {
        int target = row() + (key == UP ? -2 : 2);
        tap(key);
        waitFor("row " + target, () -> row() == target && Game.avatar.state == 0);
        sleep(450); // the climb keeps the avatar still for 400 ms
    }

    /** Holds a key until the avatar reaches row r, by walking or falling. */
    static void walkUntilRow(int key, int r) {
        press(key);
        waitFor("row " + r, () -> row() == r);
        release(key);
        waitFor("landing", () -> Game.avatar.state == 0 || Game.avatar.state == 7);
    }

    private Phone() {
    }
}
