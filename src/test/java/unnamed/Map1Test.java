/*
 * Plays map 1 from a fresh game: people to rescue, the axe and door, hydrants, the ice and
 * invisibility powerups, springs and moving floors, and the map's end leading to map 2. The static
 * helpers get the avatar down to row 5 and hold a key until it stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Map 1: people, the axe and the door, powerups, blocks and moving floors, and its end. */
public class Map1Test {

    Game game;

    @Before
    public void startMapOne() {
        game = Phone.start();
        Phone.play(1, 0);
    }

    @Test
    public void fixedPeopleAndRandomExtrasAreRescuedByTouch() {
        // Five people to rescue: three placed by the map and two extras.
        assertEquals("0/5 " + game.rescueLabel, Game.level.getStatus());
        assertNotNull(Game.level.entityAt(20, 75));
        assertNotNull(Game.level.entityAt(220, 75));
        assertNotNull(Game.level.entityAt(220, 475));
        // A cell maps to a point as column × 40 + 20 and row × 40 + 35: {4, 9} is (180, 395).
        // Exactly two of the three cells must hold someone.
        int extras = 0;
        int[][] candidates = {{4, 9}, {2, 11}, {3, 11}};
        for (int i = 0; i < candidates.length; i++) {
            if (Game.level.entityAt(candidates[i][0] * 40 + 20, candidates[i][1] * 40 + 35) != null) {
                extras++;
            }
        }
        assertEquals(2, extras);

        int rescues = game.rescues;
        Phone.walkTo(0);
        assertEquals("1/5 " + game.rescueLabel, Game.level.getStatus());
        assertEquals(game.msgRescued, MapRenderer.message);
        assertEquals(rescues + 1, game.rescues);
    }

    @Test
    public void theAxeFromTheTileSwingsTheDoorOpen() {
        Phone.walkTo(2);
        Phone.tap(Phone.FIRE);
        assertEquals(game.msgAxe, MapRenderer.message);
        // Using the axe tile turns it into type 20.
        assertEquals(20, Game.level.tileAt(100, 60).type);
        Platform lower = Game.level.tileAt(180, 60);
        Platform upper = Game.level.tileAt(180, 20);

        holdUntilStopped(Canvas.KEY_NUM6);
        assertEquals(3, Phone.col());
        Phone.tap(Canvas.KEY_NUM0);
        // Each push moves the two door tiles on: first to 24 and 23, then to 25 and 26.
        Phone.waitFor("the first push", () -> lower.type == 24 && upper.type == 23);
        Phone.waitFor("the swing to end", () -> Game.avatar.state == 0);
        int pushes = game.pushes;
        Phone.tap(Phone.DOWN);
        Phone.waitFor("the second push", () -> lower.type == 25 && upper.type == 26);
        // Only the second push is checked against the counter read after the first.
        assertEquals(pushes + 1, game.pushes);

        Phone.walkTo(5);
        assertEquals("1/5 " + game.rescueLabel, Game.level.getStatus());
    }

    @Test
    public void stopsAgainstSpringsAndShimmiesOnMovingFloors() {
        toRowFive();
        holdUntilStopped(Canvas.KEY_NUM6);
        assertEquals(4, Phone.col());
        // A spring stops the avatar short of the 200 px line.
        assertTrue(Game.fromFixed(Game.avatar.px) + Game.avatar.footInset < 200);

        Phone.walkTo(1);
        Phone.press(Canvas.KEY_NUM4);
        // State 9 is the shimmy on a moving floor.
        Phone.waitFor("the shimmy", () -> Game.avatar.state == 9);
        Phone.release(Canvas.KEY_NUM4);
    }

    @Test
    public void aHydrantPackPlacesHydrantsThatKeepTheirRowsFiresOut() {
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkTo(1);
        assertTrue(Game.avatar.carrying);
        // The pack gives three hydrants, and placing one leaves two.
        assertEquals(3, Game.avatar.pickupCount);
        assertEquals("3 " + game.hydrantsWord + " " + game.carriedSuffix, MapRenderer.message);

        int placed = game.hydrantsPlaced;
        Phone.tap(Phone.DOWN);
        assertEquals(2, Game.avatar.pickupCount);
        assertEquals(placed + 1, game.hydrantsPlaced);
        assertEquals(1, Game.level.hydrants.size());
        FireSprite fire = Game.level.wallAt(230, 140);
        Phone.waitFor("the row's fires to go out", () -> fire.stage == 3);
        // Unheld fires start growing back after 100 ticks; held ones do not.
        Phone.sleep(6000);
        assertEquals(3, fire.stage);
    }

    @Test
    public void iceTakesThreeHitsThenMelts() {
        toRowFive();
        Phone.walkTo(3);
        assertTrue(Game.avatar.iced);
        assertEquals(3, Game.avatar.iceCharges);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.press(Canvas.KEY_NUM6);
        Phone.waitFor("the ice to melt", () -> !Game.avatar.iced);
        Phone.release(Canvas.KEY_NUM6);
        // The ice took the hits, so health stays at 12.
        assertEquals(12, Game.avatar.getHealth());
        assertEquals(game.msgIceGone, MapRenderer.message);
    }

    @Test
    public void invisibilityWalksThroughEveryHazard() {
        int hits = game.hitsTaken;
        toRowFive();
        Phone.walkTo(4);
        assertTrue(Game.avatar.invisible);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkUntilRow(Canvas.KEY_NUM6, 9);
        assertEquals(12, Game.avatar.getHealth());
        assertEquals(hits, game.hitsTaken);
        // The ice taken on the way was not needed.
        assertEquals(3, Game.avatar.iceCharges);
    }

    @Test
    public void rescuingEveryoneEndsTheMapAndTheNextOneBegins() {
        Phone.walkTo(2);
        Phone.tap(Phone.FIRE);
        holdUntilStopped(Canvas.KEY_NUM6);
        for (int door = 24; door <= 25; door++) {
            Phone.tap(Canvas.KEY_NUM0);
            // Copied into a local the lambda can capture, since door changes in the loop.
            int pushed = door;
            Phone.waitFor("a push", () -> Game.level.tileAt(180, 60).type == pushed);
            Phone.waitFor("the swing to end", () -> Game.avatar.state == 0);
        }
        Phone.walkTo(5);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkUntilRow(Canvas.KEY_NUM6, 5);
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        // Through the gas, the explosion and the fire, blinking after the first hit, to the gap.
        Phone.walkUntilRow(Canvas.KEY_NUM6, 9);
        assertEquals(8, Game.avatar.getHealth());
        Phone.walkTo(3);
        Phone.press(Canvas.KEY_NUM7);
        Phone.waitFor("the fire to go out", () -> Game.level.wallAt(85, 375).stage == 3
                && Game.level.wallAt(105, 375).stage == 3);
        Phone.release(Canvas.KEY_NUM7);
        Phone.walkUntilRow(Canvas.KEY_NUM4, 11);
        Phone.press(Canvas.KEY_NUM6);
        Phone.waitFor("the end of the map", () -> Game.state == 2);
        Phone.release(Canvas.KEY_NUM6);
        // Every rescue done, the map ends with its end message, then map 2 starts.
        assertEquals("5/5 " + game.rescueLabel, Game.level.getStatus());
        assertEquals(game.rescueEndText, MapRenderer.message);
        Phone.waitFor("map 2", () -> Game.state == 0);
        assertEquals(2, game.levelIndex);
        assertEquals(1, Game.level.levelType);
    }

    /** Down the ladder, and through the floor that wears away, to row 5. */
    static void toRowFive() {
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        Phone.walkUntilRow(Canvas.KEY_NUM6, 5);
    }

    /**
     * Samples px every 100 ms and stops when two samples match; the first sample is compared with
     * -1, so it does not count.
     */
    static void holdUntilStopped(int key) {
        Phone.press(key);
        int[] last = {-1};
        Phone.waitFor("a stop", () -> {
            int x = Game.avatar.px;
            boolean still = x == last[0];
            last[0] = x;
            Phone.sleep(100);
            return still;
        });
        Phone.release(key);
        Phone.waitFor("standing", () -> Game.avatar.state == 0);
    }
}
