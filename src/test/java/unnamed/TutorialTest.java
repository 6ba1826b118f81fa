/*
 * Runs tutorial parts on the shared phone and follows Game.state from play (0) to the end of a
 * part (2). The game then loads the next part by itself, with tutorialIndex raised by one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The tutorial parts, their hints, their ends and their order. */
public class TutorialTest {

    @Test
    public void aPartEndsOnItsGoalOnlyOnceItsHintIsGoneAndTheNextPartFollows() {
        Game game = Phone.start();
        Phone.play(0, 0);
        assertTrue(game.isTutorialStepPending());
        Phone.walkTo(4);
        assertEquals("1/1 " + game.rescueLabel, Game.level.getStatus());
        // The rescue is counted, but the part keeps running while its hint is pending.
        assertTrue(game.isTutorialStepPending());
        assertEquals(0, Game.state);

        Phone.waitFor("the end of the part", () -> Game.state == 2);
        assertTrue(!game.isTutorialStepPending());
        Phone.waitFor("part 1", () -> game.tutorialIndex == 1 && Game.state == 0);
        assertTrue(game.isTutorial());
        assertTrue(game.isTutorialStepPending());
    }

    @Test
    public void theEndMarkerEndsAPart() {
        Game game = Phone.start();
        Phone.play(0, 1);
        Phone.walkTo(2);
        // Key 3 takes the avatar up onto the row-4 ledge, where the ladder starts.
        Phone.tap(Canvas.KEY_NUM3);
        Phone.waitFor("the ledge", () -> Phone.row() == 4 && Game.avatar.state == 0);
        Phone.ladder(Phone.UP);
        Phone.press(Canvas.KEY_NUM4);
        Phone.waitFor("the end of the part", () -> Game.state == 2);
        Phone.release(Canvas.KEY_NUM4);
        // Status stays 0/1, so the marker ends the part with no rescue.
        assertEquals("0/1 " + game.rescueLabel, Game.level.getStatus());
        Phone.waitFor("part 2", () -> game.tutorialIndex == 2 && Game.state == 0);
    }
}
