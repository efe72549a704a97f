/*
 * Plays arcade mode end to end from the main menu: through screen 29 into the game, past the intro
 * text states 22 and 2, into the play states until cells appear, then on to game-over state 24,
 * where fire leads to menu 26.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {

    @Test
    public void playsAnArcadeGameFromTheIntroToGameOverAndBackToPlay() throws Exception {
        gs60dex m = Phone.start();
        Phone.mainMenu(m);
        Phone.keys(m, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(m, 29, 3000);
        Phone.key(m, Phone.FIRE);
        GameBoard game = m.gameScreen.game;
        assertEquals(m.gameScreen, m.current);
        assertEquals(2, game.phase);
        assertEquals(22, game.state);
        Phone.key(m, Phone.FIRE);
        Phone.waitState(m, 2, 5000);
        assertTrue(m.gameScreen.game.textBuffer.toString().endsWith("Level 1"));
        Phone.key(m, Phone.FIRE);
        Phone.playUntil(m, 10000, 0x21, 0x22);
        assertTrue(game.cellCount > 0);
        Phone.playUntil(m, 120000, 24);
        assertEquals("Game over", game.textBuffer.toString());
        Phone.key(m, Phone.FIRE);
        Phone.waitFor(m, 26, 3000);
    }
}
