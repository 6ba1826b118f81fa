package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Jumping, falling and ladders on map 1. */
public class MovesTest {

    @Before
    public void startMapOne() {
        Phone.play(1, 0);
    }

    @Test
    public void jumpsLandBumpHeadsAndFallThroughWornFloors() {
        int x = Game.avatar.px;
        int y = Game.avatar.py;
        Mid.effectPlayers[1] = null; // as when its file fails to load
        Phone.tap(Phone.UP);
        Phone.waitFor("the jump sound", () -> Mid.effectPlayers[0].getState() == Player.STARTED);
        Phone.waitFor("the rise", () -> Game.avatar.py < y - Game.toFixed(30));
        Phone.waitFor("the landing", () -> Game.avatar.py == y && Game.avatar.state == 0);
        assertEquals(x, Game.avatar.px);

        // 3 drifts right, over a tile, and lands on the floor.
        Phone.tap(Canvas.KEY_NUM3);
        Phone.waitFor("the landing", () -> Game.avatar.state == 0);
        assertEquals(y, Game.avatar.py);
        assertEquals(3, Phone.col());

        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        // A straight jump under the type 1 tile above bumps it down to type 3.
        Platform above = Game.level.tileAt(20, 100);
        assertEquals(1, above.type);
        Phone.tap(Phone.UP);
        Phone.waitFor("the bump", () -> above.type == 3);
        Phone.waitFor("the landing", () -> Game.avatar.state == 0);
        assertEquals(3, Phone.row());

        // The type 2 floor wears down under foot to the broken type 4 and drops the avatar.
        Platform worn = Game.level.tileAt(100, 140);
        Phone.walkUntilRow(Canvas.KEY_NUM6, 5);
        assertEquals(4, worn.type);
        assertEquals(2, Phone.col());
    }

    @Test
    public void laddersClimbAndDescendTwoRows() {
        Phone.walkTo(0);
        Phone.ladder(Phone.DOWN);
        assertEquals(3, Phone.row());
        assertEquals(0, Phone.col());
        Phone.walkTo(1);
        Phone.ladder(Phone.UP);
        assertEquals(1, Phone.row());
        assertEquals(1, Phone.col());
    }
}
