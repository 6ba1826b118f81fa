/*
 * Drives the running game through keys and display changes and checks what each one changes: the
 * avatar's facing and position, the sound state and players, the difficulty values set from the
 * menu, and the pause that follows losing the screen. Each test starts with a fresh game from
 * Phone.start followed by Phone.play(0, 0). The two static helpers open the menu and pick an item,
 * and the other tests use them as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import com.vlm.redstar.client.ui.Slot;

/** Walking and standing, and the keys and events around play: sound, menu and pause. */
public class ControlsTest {

    Game game;

    @Before
    public void startTutorial() {
        game = Phone.start();
        Phone.play(0, 0);
    }

    @Test
    public void turnsThenWalksStopsAtTheEdgeAndFidgets() {
        int startX = Game.avatar.px;
        // The first tap against the facing only turns the avatar; px must not change.
        assertFalse(Game.avatar.facingLeft);
        Phone.tap(Canvas.KEY_NUM4);
        Phone.sleep(200);
        assertTrue(Game.avatar.facingLeft);
        assertEquals(startX, Game.avatar.px);

        Phone.press(Canvas.KEY_NUM4);
        // Holding 4 walks until the feet stop footInset pixels from the map's left edge.
        Phone.waitFor("the left edge", () -> Game.fromFixed(Game.avatar.px) == Game.avatar.footInset);
        Phone.sleep(200);
        Phone.release(Canvas.KEY_NUM4);
        assertEquals(Game.avatar.footInset, Game.fromFixed(Game.avatar.px));

        // Standing still for 4 s starts the idle fidget (state 7).
        Phone.waitFor("the fidget", () -> Game.avatar.state == 7);
    }

    @Test
    public void leftSoftKeyTurnsSoundOffAndOn() {
        // The count of white pixels in the corner is taken as the look of the sound-on label, to
        // compare after each toggle.
        int onLabel = Phone.whiteIn(Phone.screen(), 0, 280, 80, 40);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(game.muted);
        assertFalse(Slot.soundEnabled);
        // Muting stops the song player through Mid.stopSongs.
        assertNotEquals(Player.STARTED, Mid.songPlayers[0].getState());
        assertNotEquals(onLabel, Phone.whiteIn(Phone.screen(), 0, 280, 80, 40));
        // The other corner's label stays drawn while the left one changes.
        assertTrue(Phone.whiteIn(Phone.screen(), 160, 280, 80, 40) > 20); // MENU stays

        Phone.tap(Phone.LEFT_SOFT);
        assertFalse(game.muted);
        assertTrue(Slot.soundEnabled);
        assertEquals(Player.STARTED, Mid.songPlayers[0].getState());
        assertEquals(onLabel, Phone.whiteIn(Phone.screen(), 0, 280, 80, 40));
    }

    @Test
    public void rightSoftKeyOpensTheMenuWhoseItemsReturnToTheGame() {
        List menu = openMenu();
        assertTrue(Game.showingMenu);
        assertEquals(5, menu.size());

        // Hard is item 3, which sets difficulty 2 on both the fire and the map's scroll speed.
        choose(menu, 3); // Hard
        assertFalse(Game.showingMenu);
        assertEquals(25, FireSprite.riseDelay);
        assertEquals(6, FireSprite.lifeLimit);
        assertEquals(Game.divideFixed(Game.toFixed(40), Game.toFixed(60)), GameMap.scrollSpeed);

        // Continue leaves the difficulty as it was.
        choose(openMenu(), 0); // Continue
        assertEquals(25, FireSprite.riseDelay);

        choose(openMenu(), 1); // Easy
        assertEquals(12, FireSprite.riseDelay);
        assertEquals(Game.divideFixed(Game.toFixed(40), Game.toFixed(100)), GameMap.scrollSpeed);
    }

    @Test
    public void losingTheScreenPausesUntilAKey() {
        Phone.press(Canvas.KEY_NUM6);
        Phone.sleep(200);
        // Showing another screen hides the canvas, and hideNotify pauses the game.
        Mid.display.setCurrent(new Form("Call"));
        Phone.waitFor("the pause", () -> Game.paused);
        int x = Game.avatar.px;
        Phone.sleep(300);
        // While paused the avatar does not move, though 6 is still held.
        assertEquals(x, Game.avatar.px);
        assertEquals(game.pauseText, MapRenderer.message);

        Mid.display.setCurrent(game);
        Phone.waitFor("the game", () -> Mid.display.getCurrent() == game);
        // Coming back does not unpause; only a key does.
        assertTrue(Game.paused);
        assertTrue(Phone.whiteIn(Phone.screen(), 0, 150, 240, 20) > 20);
        // This key is spent on unpausing and not passed to the avatar.
        Phone.tap(Canvas.KEY_NUM5);
        assertFalse(Game.paused);
        Phone.release(Canvas.KEY_NUM6);
    }

    static List openMenu() {
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Mid.display.getCurrent() instanceof List);
        return (List) Mid.display.getCurrent();
    }

    static void choose(List menu, int item) {
        menu.setSelectedIndex(item, true);
        // Calls commandAction directly, as the UI would on a selection.
        Phone.game.commandAction(List.SELECT_COMMAND, menu);
        Phone.waitFor("the game", () -> Mid.display.getCurrent() == Phone.game);
    }
}
