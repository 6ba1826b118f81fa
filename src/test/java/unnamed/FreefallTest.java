/*
 * Plays the last tutorial part through: the floor count drops as the avatar takes two ladders
 * down, fire appears on a row as the view scrolls, and taking the exit freezes the board and then
 * starts map 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FreefallTest {

    @Test
    public void fireSpreadsAsTheViewScrollsWhileTheAvatarClimbsDownToTheExit() {
        Game game = Phone.start();
        Phone.play(0, 4);
        assertEquals(game.freefallLabel + " 3/3", Game.level.getStatus());
        // No fire stands in this cell when the part starts.
        assertNull(Game.level.wallAt(20, 60));

        Phone.walkTo(5);
        Phone.ladder(Phone.DOWN);
        assertEquals(game.freefallLabel + " 2/3", Game.level.getStatus());
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        assertEquals(game.freefallLabel + " 1/3", Game.level.getStatus());

        // The exit sign hangs over the exit ladder, drawn from exitSign.png.
        assertEquals(Phone.colourOf("/exitSign.png"), Phone.screen()[210 * 240 + 220]);

        // About 8 s in, the scroll has reached row 1 and set its floor's fires.
        Phone.waitFor("fire on row 1", () -> Game.level.wallAt(20, 60) != null);
        Phone.walkTo(5);
        Phone.tap(Phone.DOWN);
        // Taking the exit ends the part at once with the frozen board.
        assertEquals(2, Game.state);
        Phone.waitFor("map 1", () -> Game.state == 0);
        assertEquals(1, game.levelIndex);
        assertFalse(game.isTutorial());
        assertNotNull(Game.avatar);
    }
}
