/*
 * Tests the office kind on tutorial part 3 and map 2: the control names the missing parts, the
 * valve shuts off the gas in its band, and with both parts and the way cleared the control turns
 * on the sprinklers, puts out the fires and leads on to map 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The office kind: valve, pipe, wheel and the sprinkler control. */
public class OfficeTest {

    /**
     * JUnit builds a new instance for each test, so each test starts from its own Phone.start.
     */
    Game game = Phone.start();

    @Test
    public void theControlNamesWhatIsMissingBeforeBothParts() {
        Phone.play(0, 3);
        Phone.walkTo(1);
        Phone.tap(Phone.FIRE);
        // Without the parts the control only shows this message in the panel.
        assertEquals(game.missingPartsMessage, game.panelText);
        assertEquals("0/2 " + game.officeLabel, Game.level.getStatus());
        Phone.sleep(500);
        // The level goes on; a failed use does not end it.
        assertEquals(0, Game.state);
    }

    @Test
    public void theValveShutsTheGasOffInItsBand() {
        Phone.play(2, 0);
        int valvesTurned = game.valvesTurned;
        Phone.walkTo(1);
        Phone.tap(Phone.FIRE);
        assertEquals(game.msgGasOff, MapRenderer.message);
        assertEquals(valvesTurned + 1, game.valvesTurned);
        // Stage 1 for the gas at this spot after the valve is turned.
        assertEquals(1, Game.level.wallAt(130, 220).stage);
        Phone.walkTo(4);
        assertEquals(12, Game.avatar.getHealth());
    }

    @Test
    public void pipeAndWheelLetTheControlTurnTheSprinklersOnAndTheNextMapBegins() {
        Phone.play(2, 0);
        Phone.walkTo(5);
        // Left on, the gas cost the avatar one hit on the way.
        assertEquals(8, Game.avatar.getHealth()); // the gas, left on
        assertEquals("1/2 " + game.officeLabel, Game.level.getStatus());
        Phone.ladder(Phone.UP);
        Phone.walkTo(4);
        assertEquals("2/2 " + game.officeLabel, Game.level.getStatus());
        assertEquals(2, game.parts);
        // The sign over the ready control blinks the first frame of its strip.
        Image sign = Image.createImage(16, 10);
        Graphics g = sign.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 8, 10);
        Game.indicatorImage = sign;
        Phone.waitFor("the sign", () -> Arrays.stream(Phone.screen()).anyMatch(p -> p == 0xFF123456));
        Phone.walkTo(3);
        Phone.press(Canvas.KEY_NUM7);
        Phone.waitFor("the fire to go out", () -> Game.level.wallAt(90, 140).stage == 3);
        Phone.release(Canvas.KEY_NUM7);
        Phone.walkTo(0);
        Phone.tap(Phone.FIRE);
        assertEquals(game.msgSprinklersOn, MapRenderer.message);

        Phone.waitFor("the end of the map", () -> Game.state == 2);
        // Each wall of type 0 must be out (stage 3) when the map ends.
        for (int i = 0; i < Game.level.walls.length; i++) {
            FireSprite w = Game.level.walls[i];
            assertTrue(w == null || w.type != 0 || w.stage == 3);
        }
        assertEquals(game.officeEndText, MapRenderer.message);
        Phone.waitFor("map 3", () -> Game.state == 0);
        assertEquals(3, game.levelIndex);
    }
}
