package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void opensOnTheFirstTutorialPartWithItsHudAndSong() {
        Game game = Phone.start();
        Phone.waitFor("the first frames", () -> Game.frameCount > 5);

        assertEquals(0, Game.state);
        assertTrue(game.isTutorial());
        assertEquals(0, game.tutorialIndex);
        assertEquals("0/1 " + game.rescueLabel, Game.level.getStatus());
        assertEquals(12, Game.avatar.getHealth());
        assertEquals(Player.STARTED, Mid.songPlayers[0].getState());

        int[] screen = Phone.screen();
        // Three full hearts side by side in the top strip, drawn from Heart.png.
        int heart = Phone.colourOf("/Heart.png");
        for (int i = 0; i < 3; i++) {
            assertEquals(heart, screen[14 * 240 + 2 + 12 * i + 6]);
        }
        assertTrue(screen[14 * 240 + 2 + 36 + 6] != heart);
        // The status top right, the sound label bottom left, MENU bottom right.
        assertTrue(Phone.whiteIn(screen, 120, 0, 120, 40) > 20);
        assertTrue(Phone.whiteIn(screen, 0, 280, 80, 40) > 20);
        assertTrue(Phone.whiteIn(screen, 160, 280, 80, 40) > 20);
    }
}
