/*
 * Runs the MIDlet twice on MicroEmulator's file record store. The first test checks that an arcade
 * game saved by one run can be continued by the next with its level and score. The second checks
 * that starting a new arcade game over a saved one asks first. The helpers restart the MIDlet,
 * click through the start screens and advance a game two levels by adding score and ending rounds
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedGameTest {

    /**
     * Also called by LanguageTest, so each class gets its own new user.home.
     */
    @BeforeClass
    public static void ownRecordStoreFolder() throws Exception {
        File home = Files.createTempDirectory("gs60dex").toFile();
        System.setProperty("user.home", home.getPath());
    }

    // the MIDlet with MicroEmulator's file record store, as the start command runs it
    static gs60dex run() throws Exception {
        // Exits the running MIDlet and waits until the bridge stops reporting it, then retries
        // start until a different instance comes back, so callers never get the old one.
        gs60dex previous = (gs60dex) MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            previous.exitApp();
            while (MIDletBridge.getCurrentMIDlet() == previous) {
                Thread.sleep(50);
            }
        }
        gs60dex m = null;
        while (m == null || m == previous) {
            m = Phone.start("--rms", "file");
        }
        return m;
    }

    // to the main menu, through the language list when this is the first start
    static void mainMenu(gs60dex m) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (m.current == null || m.current.id != 6) {
            // Acts only once the screen is initialised; FIRE takes the first entry of the language
            // list and of the sound question, and a later start goes straight to the sound
            // question.
            if (m.current != null && (m.current.id == 73 || m.current.id == 22) && m.current.initDone) {
                Phone.key(m, Phone.FIRE);
            }
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static int arcadeTwoLevelsOn(gs60dex m) throws Exception {
        mainMenu(m);
        Phone.keys(m, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(m, 29, 3000);
        // One-based number of the starting level: with selectedLevel 0 the game starts at level 1
        // and the method returns 3.
        int first = m.selectedLevel + 1;
        Phone.key(m, Phone.FIRE);
        GameBoard game = m.gameScreen.game;
        Phone.key(m, Phone.FIRE);
        for (int level = 0; level < 2; level++) {
            Phone.startLevel(m);
            Thread.sleep(300);
            // Instead of playing, adds 1000 points and ends the round under the MIDlet's lock,
            // then waits for state 10 and presses on.
            synchronized (m) {
                game.score += 1000;
                game.finishRound();
            }
            Phone.playUntil(m, 30000, 10);
            Phone.key(m, Phone.FIRE);
        }
        Phone.waitState(m, 2, 5000);
        assertEquals("Level " + (first + 2), game.textBuffer.toString());
        return first + 2;
    }

    @Test
    public void aSecondRunContinuesTheArcadeGameTheFirstRunSaved() throws Exception {
        gs60dex first = run();
        int level = arcadeTwoLevelsOn(first);
        int score = first.gameScreen.game.score;
        gs60dex second = run();
        assertNotSame(first, second);
        Phone.waitFor(second, 22, 12000);
        mainMenu(second);
        Phone.key(second, Phone.FIRE);
        MenuList play = (MenuList) Phone.waitFor(second, 26, 3000);
        assertEquals("Continue arcade game", play.items[0].text);
        Phone.key(second, Phone.FIRE);
        DialogScreen info = (DialogScreen) Phone.waitFor(second, 58, 3000);
        assertEquals("Difficulty\\Easy\\\\Level\\" + level + "\\\\Score\\" + score, info.text);
        Phone.key(second, Phone.FIRE);
        GameBoard game = second.gameScreen.game;
        Phone.waitState(second, 2, 5000);
        assertEquals("Level " + level, game.textBuffer.toString());
        assertEquals(score, game.score);
        assertEquals(1, second.continueCount);
    }

    @Test
    public void aNewGameOverASavedOneAsksFirst() throws Exception {
        gs60dex m = run();
        arcadeTwoLevelsOn(m);
        synchronized (m) {
            m.gameScreen.pause();
        }
        Phone.waitFor(m, 41, 3000);
        Phone.keys(m, Phone.UP, Phone.FIRE);
        Phone.waitFor(m, 6, 3000);
        Phone.keys(m, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // the saved score (2000 and the time bonus) is good enough for the table: the name entry comes first
        DialogScreen warning = (DialogScreen) Phone.waitFor(m, 31, 3000);
        assertEquals("Choosing \"Arcade\" ends your saved Arcade game, and it cannot be continued later. Go on?", warning.text);
        // SOFT_RIGHT declines, back to the play menu with saveMode still 2; the second time FIRE
        // accepts, leading to screen 53 with saveMode 0.
        Phone.key(m, Phone.SOFT_RIGHT);
        Phone.waitFor(m, 26, 3000);
        assertEquals(2, m.saveMode);
        Phone.keys(m, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(m, 31, 3000);
        Phone.key(m, Phone.FIRE);
        Phone.waitFor(m, 53, 3000);
        assertEquals(0, m.saveMode);
    }
}
