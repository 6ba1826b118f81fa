/*
 * Chooses Exit from the menu and checks that the MIDlet has let go of its game, players, images
 * and map tiles, and that the game loop has stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheMidletAndReleasesItsPlayersAndImages() {
        Game game = Phone.start();
        List menu = ControlsTest.openMenu();
        menu.setSelectedIndex(4, true);
        game.commandAction(List.SELECT_COMMAND, menu);

        assertNull(Mid.game);
        assertNull(Mid.songPlayers[0]);
        assertNull(Mid.effectPlayers[0]);
        assertNull(Sprite.civilianImage);
        assertNull(FireSprite.fireImage);
        assertNull(Game.indicatorImage);
        assertNull(Game.level.tiles);
        // An unchanged frameCount after 200 ms shows that the loop no longer ticks.
        int frames = Game.frameCount;
        Phone.sleep(200);
        assertEquals(frames, Game.frameCount);
    }
}
