/*
 * Runs the game on its own thread, which steps play about every 40 ms and then repaints, while
 * key, visibility and menu callbacks arrive from the UI. tick, both key handlers, shutdown and the
 * menu's state changes all lock on this canvas, so a step never overlaps them. A state byte
 * carries each level from play (0) to a frozen board (2), then to the next tutorial part or map,
 * or to the results screen (1), where a key restarts a level. The avatar, map and HUD live in
 * static fields that startLevel replaces, so init must load the images and build level 0 before
 * the thread starts.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.vlm.redstar.client.ui.Slot;

/**
 * The game canvas: runs the loop, takes the keys, starts and ends levels, and draws the text
 * panel, the results screen and, through the HUD, the board.
 */
public final class Game extends Canvas implements Runnable, CommandListener {

    /** The last map; the tutorial is level 0 and maps 1 up to this follow it. */
    private static final int LAST_LEVEL = 3;

    /** Ticks the frozen board stays up after a level ends: about 2 s at 40 ms a tick. */
    private static final int OVER_TICKS = 50;

    /**
     * Statics shared by the game's classes: startLevel replaces avatar, level and hud, and init
     * sets the others, which shutdown partly clears.
     */
    public static Avatar avatar;
    public static GameMap level;
    public static MapRenderer hud;
    public static GameFont font;
    public static Image indicatorImage;
    public static int screenWidth, screenHeight;

    /** 0 playing, 1 results screen, 2 level over. */
    public static byte state;
    /**
     * paused is set by hideNotify and cleared by the next key; showingMenu is true while the menu
     * list is displayed. tick moves nothing while either is set. inputLocked is set by finish and
     * showResults and cleared by startLevel.
     */
    public static boolean paused, showingMenu, inputLocked;
    /**
     * frameCount goes up once a tick; animating is true on every second tick and shimmerTick on
     * every third.
     */
    public static int frameCount;
    public static boolean animating, shimmerTick;

    /**
     * One generator shared by every caller of random.
     */
    private static final Random random = new Random();

    private final Mid midlet;
    private boolean running;
    /**
     * Built on the first openMenu and reused after that.
     */
    private List menu;

    /**
     * 0 is the tutorial, whose part is tutorialIndex (0 to 4); 1 to LAST_LEVEL are the maps.
     */
    int levelIndex;
    int tutorialIndex;
    /**
     * How long, in ms, a tutorial hint stays on the panel.
     */
    public int messageDuration = 3000;
    /**
     * gameOver makes finish act once per level until startLevel clears it; redraw asks tick to
     * mark the HUD dirty.
     */
    public boolean muted, redraw, gameOver;
    /**
     * won is what nextLevel reads; loadFailed is set only by onLoadError; partDone is set by
     * advanceTutorial and checked in tick.
     */
    private boolean won, loadFailed, partDone;
    /**
     * Ticks counted in state 2; nextLevel runs on the first tick past OVER_TICKS.
     */
    private int overTicks;
    /**
     * 0 or 1 by the level's parity, or 2 for the tune of a won level.
     */
    private byte song;
    String panelText;
    /**
     * Time in ms, as System.currentTimeMillis, at which the panel stops being drawn.
     */
    private long panelUntil;
    /**
     * leaveResults compares this by reference with victoryTitle, so it must hold the field itself,
     * as showResults is given it.
     */
    String resultTitle;

    /**
     * These carry over from level to level; startLevel resets only parts, and leaveResults clears
     * the rest after the victory.
     */
    public int score, jumps, rescues, valvesTurned, pushes, hydrantsPlaced, hitsTaken, deaths, parts;

    /**
     * On-screen text; the tests compare game state with these same fields, so a change here
     * changes what they expect.
     */
    public String rescueLabel = "rescued";
    public String officeLabel = "parts";
    public String freefallLabel = "Floor";
    public String rescueEndText = "Everyone is out!";
    public String officeEndText = "Sprinklers are on!";
    public String soundOnLabel = "Sound on";
    public String soundOffLabel = "Sound off";
    public String hintLabel = "5 use, 7 spray";
    public String menuLabel = "Menu";
    public String pauseText = "Paused: press a key";
    public String msgSprinklersOn = "Sprinklers on!";
    public String msgGasOff = "Gas shut off";
    public String msgAxe = "Got the axe";
    public String msgOut = "Out of the building!";
    public String msgIceGone = "The ice is gone";
    public String msgRescued = "Rescued!";
    public String msgInvisible = "Invisible!";
    public String msgIce = "Ice armour!";
    public String msgPart = "Got a part";
    public String missingPartsMessage = "Bring the pipe and wheel";
    public String hydrantsWord = "hydrants";
    public String hydrantWord = "hydrant";
    public String leftSuffix = "left";
    public String noneWord = "No";
    public String noneSuffix = "left";
    public String carriedSuffix = "carried";
    public String loadErrorText = "The map could not be read";
    /**
     * Indexed by tutorialIndex; nextLevel advances it while it is below 4, so five hints are
     * needed.
     */
    public String[] tutorialHints = {
        "4 and 6 walk to the person",
        "3 jumps right, 2 climbs a ladder",
        "Hold 7 to spray, ahead and below",
        "Bring pipe and wheel, 5 at control",
        "8 goes down ladders to the exit"
    };
    public String gameOverTitle = "Game over";
    public String victoryTitle = "Well done!";
    public String pressKeyText = "Press a key";
    /**
     * Must match, one for one and in order, the values array built in paintResults.
     */
    public String[] resultLabels = {
        "Score", "Jumps", "People rescued", "Valves turned", "Blocks pushed",
        "Hydrants placed", "Hits taken", "Deaths", "Parts"
    };
    /**
     * The order matters: commandAction treats index 4 as Exit and indexes 1 to 3 as difficulty 0
     * to 2.
     */
    public String[] menuItems = {"Continue", "Easy", "Normal", "Hard", "Exit"};

    public Game(Mid midlet) {
        this.midlet = midlet;
    }

    /**
     * The order counts: the screen size and font come before anything that draws, and
     * startLevel(0) builds the avatar, map and HUD before the thread starts, because tick uses
     * them. running is set before the thread starts so the loop does not end at once.
     */
    public final void init() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = new GameFont();
        Avatar.loadImages();
        Sprite.loadImages();
        Platform.loadImages();
        MapRenderer.loadImages();
        FireSprite.loadImages();
        Hydrant.loadImages();
        indicatorImage = Mid.loadImage("/indicator.png");
        Mid.loadSongs();
        Mid.loadEffects();
        startLevel(0);
        running = true;
        new Thread(this).start();
    }

    /**
     * Being synchronized, it waits for a tick in progress to finish; with running false, the next
     * tick returns at once and the loop in run ends.
     */
    public final synchronized void shutdown() {
        running = false;
        Mid.stopSongs();
        Mid.releaseSongs();
        Mid.releaseEffects();
        Avatar.unloadImages();
        Sprite.unloadImages();
        Platform.unloadImages();
        MapRenderer.clearAll();
        FireSprite.releaseImages();
        Hydrant.unloadImages();
        indicatorImage = null;
        if (level != null) {
            level.release();
        }
    }

    /**
     * Paces the loop to 40 ms a tick: a tick of 15 ms sleeps 25 ms, and one of 45 ms gives a wait
     * of -5, so it sleeps 1 ms. Sleeping outside the lock lets key and menu events get in between
     * ticks.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            long wait = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Locked with the key handlers and shutdown, so input and shutdown wait for the whole step to
     * finish.
     */
    private synchronized void tick() {
        // After shutdown the step and its repaint are both skipped.
        if (!running) {
            return;
        }
        try {
            frameCount++;
            animating = frameCount % 2 == 0;
            shimmerTick = frameCount % 3 == 0;
            // Only live play moves the avatar and the map; paused, the menu, the frozen board and
            // the results screen all hold it still.
            if (state == 0 && !paused && !showingMenu) {
                avatar.move();
                level.update();
                // A tutorial part reached its end marker, and it is won once its own hint has left
                // the panel.
                if (partDone && !isTutorialStepPending()) {
                    finish(true);
                }
            }
            // The results screen paints without the HUD, so the HUD is not updated there.
            if (state != 1) {
                hud.update();
            }
            // Pausing stops this count too, so the frozen board stays for 51 unpaused ticks before
            // the next step.
            if (state == 2 && !paused && ++overTicks > OVER_TICKS) {
                nextLevel();
            }
            if (redraw) {
                redraw = false;
                hud.dirty = true;
            }
        } catch (Throwable t) {
        }
        repaint();
    }

    /** Level 0 is the tutorial part tutorialIndex; counters carry over from level to level. */
    void startLevel(int n) {
        // Releases the old map before the new one is built.
        if (level != null) {
            level.release();
        }
        levelIndex = n;
        // Cleared first, so the check after the map is built sees only an onLoadError made since
        // this call began.
        loadFailed = false;
        partDone = false;
        // Parts count per level; the other counters carry over.
        parts = 0;
        level = new GameMap(n);
        if (loadFailed) {
            // The avatar and HUD are not rebuilt; the results screen shows the error, and a key
            // there calls startLevel with the same index again.
            showResults(loadErrorText);
            return;
        }
        avatar = new Avatar(level.startPos[0], level.startPos[1], (byte) 3);
        hud = new MapRenderer();
        gameOver = false;
        state = 0;
        inputLocked = false;
        // Levels 0 and 2 play song 0, and levels 1 and 3 play song 1.
        song = (byte) (n % 2);
        Mid.playSong(song, -1);
        // Drops any panel left over from the previous level.
        panelText = null;
        if (isTutorial()) {
            showMessage(tutorialHints[tutorialIndex], messageDuration);
        }
    }

    private void nextLevel() {
        // A lost level goes to the results screen, where a key retries it.
        if (!won) {
            showResults(gameOverTitle);
        } else if (isTutorial() && tutorialIndex < 4) {
            tutorialIndex++;
            startLevel(0);
        } else if (levelIndex < LAST_LEVEL) {
            startLevel(levelIndex + 1);
        } else {
            showResults(victoryTitle);
        }
    }

    /**
     * state 1 stops play, HUD updates and pausing on hide, and keyPressed then routes any key to
     * leaveResults.
     */
    private void showResults(String title) {
        resultTitle = title;
        state = 1;
        inputLocked = true;
    }

    /** A key on the results screen retries the level, or after the victory starts anew. */
    private void leaveResults() {
        // The victory screen leads to a fresh run from map 1, without the tutorial and with the
        // counters cleared; any other title retries levelIndex, a load error included.
        if (resultTitle == victoryTitle) {
            score = jumps = rescues = valvesTurned = pushes = hydrantsPlaced = hitsTaken = deaths = 0;
            startLevel(1);
        } else {
            startLevel(levelIndex);
        }
    }

    /** Ends the level once with its result; the next step follows after the frozen board. */
    public final void finish(boolean won) {
        // Later calls, win or loss, are ignored until startLevel clears gameOver.
        if (gameOver) {
            return;
        }
        gameOver = true;
        this.won = won;
        // Freezes the board: tick stops moving things and starts counting overTicks.
        state = 2;
        inputLocked = true;
        overTicks = 0;
        hud.dirty = true;
        // Only a win changes the music; a loss keeps the level's song playing.
        if (won) {
            song = 2;
            Mid.playSong(song, 1);
        }
    }

    public final boolean isFinished() {
        return gameOver;
    }

    public final boolean hasExit() {
        // True for the tutorial and maps 1 and 2, false on the last map.
        return levelIndex < LAST_LEVEL;
    }

    public final boolean isTutorial() {
        return levelIndex == 0;
    }

    /** The end marker ends the part as won, once its hint is no longer showing. */
    public final void advanceTutorial() {
        partDone = true;
    }

    public final boolean isTutorialStepPending() {
        // Compared by reference, so a different message on the panel also ends the wait. Example:
        // the hint shows for 3000 ms from the start and the end marker is reached at 1 s, so the
        // part ends at about 3 s.
        return isTutorial() && panelText == tutorialHints[tutorialIndex]
                && System.currentTimeMillis() < panelUntil;
    }

    public final void showMessage(String text, int ms) {
        panelText = text;
        panelUntil = System.currentTimeMillis() + ms;
    }

    public final void onLoadError() {
        loadFailed = true;
    }

    /**
     * At most two parts a level: with 0 or 1 collected it allows one more, with 2 it refuses.
     */
    public final boolean canCollectPart() {
        return parts < 2;
    }

    public final void collectPart() {
        parts++;
    }

    /**
     * Checked in order: a key while paused only unpauses; on the results screen any key moves on;
     * -6 toggles sound and -7 opens the menu; every other key goes to the avatar, on the frozen
     * board too.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (paused) {
            paused = false;
            hud.dirty = true;
        } else if (state == 1) {
            leaveResults();
        } else if (keyCode == -6) {
            toggleSound();
        } else if (keyCode == -7) {
            openMenu();
        } else {
            avatar.onKey(keyCode, true);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Releases reach the avatar only in play.
        if (state == 0) {
            avatar.onKeyReleased(keyCode);
        }
    }

    /**
     * Called when the canvas is hidden, by a call screen for example; the menu hides it too, so
     * that case is excluded, as is the results screen, which has no HUD to show the message.
     */
    protected final void hideNotify() {
        if (!showingMenu && state != 1) {
            paused = true;
            hud.showMessage(pauseText);
            hud.dirty = true;
        }
    }

    private void toggleSound() {
        // Slot.soundEnabled follows the mute state; unmuting restarts the current song with the
        // same second argument it was first played with.
        muted = !muted;
        Slot.soundEnabled = !muted;
        if (muted) {
            Mid.stopSongs();
            Mid.stopEffects();
        } else {
            Mid.playSong(song, song == 2 ? 1 : -1);
        }
        hud.dirty = true;
    }

    /**
     * The list is built once with this game as its listener, so commandAction gets its selection.
     */
    private void openMenu() {
        if (menu == null) {
            menu = new List(menuLabel, List.IMPLICIT, menuItems, null);
            menu.setCommandListener(this);
        }
        showingMenu = true;
        Mid.display.setCurrent(menu);
    }

    /** Continue, Easy, Normal, Hard (difficulty 0 to 2) and Exit, in that order. */
    public final void commandAction(Command c, Displayable d) {
        int item = menu.getSelectedIndex();
        if (item == 4) {
            midlet.destroyApp(true);
            return;
        }
        if (item > 0) {
            GameMap.setDifficulty((byte) (item - 1));
            FireSprite.setDifficulty((byte) (item - 1));
        }
        // The lock covers only the shared state, and clearInput drops keys held when the menu
        // opened.
        synchronized (this) {
            showingMenu = false;
            avatar.clearInput();
            hud.dirty = true;
        }
        Mid.display.setCurrent(this);
    }

    /**
     * The results screen replaces the board; otherwise the panel is drawn on top of it until
     * panelUntil.
     */
    protected final void paint(Graphics g) {
        if (state == 1) {
            paintResults(g);
            return;
        }
        hud.paint(g);
        if (panelText != null && System.currentTimeMillis() < panelUntil) {
            int y = MapRenderer.boardTop + 4;
            // Resets the clip the HUD leaves, then draws a black box 232 px wide with a white
            // outline one pixel inside its edge, and the text centred on the screen.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(MapRenderer.boardLeft + 4, y, 232, font.height + 6);
            g.setColor(0xFFFFFF);
            g.drawRect(MapRenderer.boardLeft + 4, y, 231, font.height + 5);
            font.draw(g, panelText, screenWidth >> 1, y + 3);
        }
    }

    /**
     * The title is at one font height from the top and each stat line is font.height + 2 further
     * down, drawn one more font height lower: with a height of 12 the title is at 12 and the first
     * stat at 26 + 12 = 38.
     */
    private void paintResults(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth >> 1;
        int y = font.height;
        font.draw(g, resultTitle, x, y);
        // Must stay in the same order as resultLabels.
        int[] values = {score, jumps, rescues, valvesTurned, pushes, hydrantsPlaced, hitsTaken, deaths, parts};
        for (int i = 0; i < values.length; i++) {
            y += font.height + 2;
            font.draw(g, resultLabels[i] + ": " + values[i], x, y + font.height);
        }
        font.draw(g, pressKeyText, x, screenHeight - 2 * font.height);
    }

    /**
     * 16.16 fixed point: toFixed(3) is 196608.
     */
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int fromFixed(int value) {
        return value >> 16;
    }

    /**
     * The product is formed in a long so it does not overflow before the shift: 1.5 (98304) times
     * 2.0 (131072) gives 3.0 (196608).
     */
    public static int multiplyFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /**
     * The dividend is shifted in a long before dividing, which keeps the fraction: toFixed(40)
     * over toFixed(60) gives 43690, about 0.667. A zero b throws ArithmeticException.
     */
    public static int divideFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        // nextInt throws IllegalArgumentException for n of 0 or less.
        return random.nextInt(n);
    }
}
