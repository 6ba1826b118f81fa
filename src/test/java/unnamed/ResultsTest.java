/*
 * Plays two full rounds on the shared phone and checks what key 5 does on the results screen.
 * After a death on map 2 it restarts that map with full health and the death count kept. After map
 * 3 is finished it starts over at map 1 with score, jumps and rescues cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The results screen after a loss and after the last map. */
public class ResultsTest {

    Game game = Phone.start();

    @Test
    public void afterALossAKeyRetriesTheLevelWithTheCountersKept() {
        Phone.play(2, 0);
        Phone.walkTo(3); // into the gas
        Phone.waitFor("the results", () -> Game.state == 1);
        assertEquals(game.gameOverTitle, game.resultTitle);
        assertEquals(1, game.deaths);

        Phone.tap(Canvas.KEY_NUM5);
        // This is read straight after tap returns, so the key handler itself leaves the results
        // state without waiting for a frame.
        assertEquals(0, Game.state);
        assertEquals(2, game.levelIndex);
        assertEquals(12, Game.avatar.getHealth());
        assertEquals(1, game.deaths);
    }

    @Test
    public void afterTheLastMapAKeyStartsANewGameAtMapOne() {
        Phone.play(3, 0);
        assertEquals(game.freefallLabel + " 6/6", Game.level.getStatus());
        Phone.walkTo(5);
        Phone.ladder(Phone.DOWN);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkTo(1);
        Phone.press(Canvas.KEY_NUM7);
        Phone.waitFor("the fire to go out", () -> Game.level.wallAt(90, 220).stage == 3
                && Game.level.wallAt(110, 220).stage == 3);
        Phone.release(Canvas.KEY_NUM7);
        Phone.walkTo(5);
        Phone.ladder(Phone.DOWN);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkUntilRow(Canvas.KEY_NUM6, 11);
        Phone.walkTo(0);
        Phone.tap(Phone.DOWN);
        // The exit message is set as soon as DOWN is pressed at the target, before the results
        // screen shows.
        assertEquals(game.msgOut, MapRenderer.message);
        Phone.waitFor("the results", () -> Game.state == 1);
        assertEquals(game.victoryTitle, game.resultTitle);

        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(0, Game.state);
        assertEquals(1, game.levelIndex);
        assertEquals(0, game.score);
        assertEquals(0, game.jumps);
        assertEquals("0/5 " + game.rescueLabel, Game.level.getStatus());
    }
}
