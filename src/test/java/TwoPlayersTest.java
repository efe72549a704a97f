/*
 * Plays a two-player match to its end by pressing FIRE on each panel and hint between turns and
 * dropping pairs otherwise. It then checks the collected panel texts, the settings of each player
 * and the turn count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayersTest {

    @Test
    public void playsAMatchOfSixTurnsAndReturnsToTheSetUp() throws Exception {
        gs60dex m = Phone.start();
        Phone.mainMenu(m);
        Phone.keys(m, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(m, 28, 3000);
        // On set-up screen 28, DOWN and two RIGHT presses change a setting before FIRE starts the
        // match in phase 4.
        Phone.keys(m, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        GameBoard game = m.gameScreen.game;
        assertEquals(4, game.phase);
        StringBuffer panels = new StringBuffer();
        long end = System.currentTimeMillis() + 300000;
        while (m.current == m.gameScreen) {
            assertTrue(System.currentTimeMillis() < end);
            int state = game.state;
            // Panel text of states 14, 16 and 20 is recorded with a | separator; state 30 is only
            // dismissed. At 14, player index 0 must have difficulty 2 and level 0, index 1
            // difficulty 1 and level 2.
            if (state == 14 || state == 16 || state == 20 || state == 30) {
                if (state != 30) {
                    panels.append(game.textBuffer).append('|');
                }
                if (state == 14) {
                    assertEquals(game.playerIndex == 0 ? 2 : 1, game.difficulty);
                    assertEquals(game.playerIndex == 0 ? 0 : 2, game.level);
                }
                Phone.key(m, Phone.FIRE);
                continue;
            }
            Phone.playUntil(m, 60000, 14, 16, 20, 2);
            if (game.state == 2) {
                Phone.key(m, Phone.FIRE);
            }
        }
        Phone.waitFor(m, 27, 3000);
        String text = panels.toString();
        // The panels must show both players across three rounds and end with the result, after six
        // turns in all.
        assertTrue(text, text.startsWith("Player 1\\Round 1\\|"));
        assertTrue(text, text.indexOf("Player 2\\Round 1\\|") > 0);
        assertTrue(text, text.indexOf("Player 2\\Round 2\\|") > 0);
        assertTrue(text, text.indexOf("Player 1\\Round 3\\|") > 0);
        assertTrue(text, text.indexOf("P2 plays next") > 0);
        assertTrue(text, text.endsWith(" wins the round!|") || text.endsWith("It is a draw!|"));
        assertEquals(6, game.turnCount);
    }
}
