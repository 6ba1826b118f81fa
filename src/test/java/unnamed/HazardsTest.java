/*
 * Lets fire hit the avatar until it dies: each hit costs 4 of 12 health and counts in hitsTaken,
 * blinking covers the time in between, and the death leads to a lost level and then the results
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardsTest {

    @Test
    public void fireCostsHeartsWithBlinkingUntilTheAvatarBurnsAndTheLevelIsLost() {
        Game game = Phone.start();
        Phone.play(0, 2);
        Phone.walkTo(2);
        // One hit takes 12 down to 8.
        assertEquals(8, Game.avatar.getHealth());
        assertEquals(1, game.hitsTaken);
        // Two seconds of blinking, in which the fire does no more harm.
        Phone.waitFor("a blink", () -> Game.avatar.blinking);
        Phone.waitFor("a blink back", () -> !Game.avatar.blinking);
        assertEquals(8, Game.avatar.getHealth());

        Phone.waitFor("the next hit", () -> Game.avatar.getHealth() == 4);
        Phone.waitFor("the last hit", () -> Game.avatar.dead);
        assertEquals(0, Game.avatar.getHealth());
        assertEquals(8, Game.avatar.state);
        assertEquals(1, game.deaths);
        // The ghost rises off the board, then the level is lost.
        assertEquals(0, Game.state);
        Phone.waitFor("the lost level", () -> Game.state == 2);
        assertTrue(game.isFinished());
        Phone.waitFor("the results", () -> Game.state == 1);
        assertFalse(game.isTutorialStepPending());
    }
}
