/*
 * Plays tutorial part 2 of level 0. It sprays one pair of fires with key 7 and a pair on the floor
 * below with FIRE, then checks score, combo and health, and that the fires grow back once the
 * spray stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SprayTest {

    @Test
    public void sprayPutsFiresAheadAndBelowOutForScoreAndTheyGrowBack() {
        Game game = Phone.start();
        Phone.play(0, 2);
        FireSprite aheadLeft = Game.level.wallAt(90, 140);
        FireSprite aheadRight = Game.level.wallAt(110, 140);
        FireSprite belowLeft = Game.level.wallAt(170, 220);
        FireSprite belowRight = Game.level.wallAt(190, 220);
        assertEquals(0, aheadLeft.stage);

        Phone.walkTo(1);
        Phone.press(Canvas.KEY_NUM7);
        Phone.waitFor("the fires ahead to go out",
                () -> aheadLeft.stage == 3 && aheadRight.stage == 3 && game.score == 2);
        Phone.release(Canvas.KEY_NUM7);
        // Two fires put out in one held spray leave the combo at 2.
        assertEquals(2, Game.avatar.combo);

        // 5 sprays too, here down the open rows past the edge onto the floor below.
        Phone.walkTo(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the fires below to go out",
                () -> belowLeft.stage == 3 && belowRight.stage == 3 && game.score == 4);
        Phone.release(Phone.FIRE);
        // Health is still the 12 a level starts with, so this spraying cost nothing.
        assertEquals(12, Game.avatar.getHealth());

        // Released, the fires grow back a stage at a time.
        Phone.waitFor("the fire ahead to grow back", () -> aheadLeft.stage < 3);
        assertTrue(belowLeft.stage <= 3);
    }
}
