/*
 * Course-mode tests driven by key presses on a started MIDlet. enterCode goes from menu 26 to
 * entry screen 37, types the digits, confirms and returns the dialog shown on screen 39. The first
 * test plays an entered code's three levels, records a time and a name, and checks that the code
 * reproduces the first layout. The second test decodes a code read from course screen 34 and
 * checks that two bad codes are refused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CourseTest {

    static DialogScreen enterCode(gs60dex m, String code) throws Exception {
        Phone.waitFor(m, 26, 3000);
        Phone.keys(m, Phone.UP, Phone.FIRE);
        Phone.waitFor(m, 37, 3000);
        for (int i = 0; i < code.length(); i++) {
            Phone.digit(m, code.charAt(i) - '0');
        }
        Phone.key(m, Phone.FIRE);
        return (DialogScreen) Phone.waitFor(m, 39, 3000);
    }

    @Test
    public void playsTheCourseOfAnEnteredCodeIntoTheCourseTimes() throws Exception {
        gs60dex m = Phone.start();
        Phone.mainMenu(m);
        Phone.key(m, Phone.FIRE);
        DialogScreen decoded = enterCode(m, "1200042");
        assertEquals("Difficulty\\Easy\\\\Course\\Master\\\\Class\\A\\\\Code: 1200042", decoded.text);
        Phone.key(m, Phone.FIRE);
        GameBoard game = m.gameScreen.game;
        assertEquals(1, game.phase);
        assertEquals(12, game.level);
        int[] layout = Phone.startLevel(m);
        for (int level = 0; level < 3; level++) {
            if (level > 0) {
                Phone.waitState(m, 12, 5000);
                assertTrue(game.textBuffer.toString().endsWith((3 - level) + (level == 2 ? " level to go" : " levels to go")));
                Phone.startLevel(m);
            }
            // Each level lasts at least 1.1 s, so the three levels together reach the 3000 ms
            // asserted. finishRound runs under m's monitor, like the frame loop and the key
            // handlers.
            Thread.sleep(1100);
            synchronized (m) {
                game.finishRound();
            }
        }
        Phone.waitState(m, 28, 5000);
        long time = m.recordTimes[0][3][0][0];
        assertTrue(time >= 3000);
        Phone.key(m, Phone.FIRE);
        Phone.waitFor(m, 53, 3000);
        // Digits 2 to 9, pressed once each, type their first letters, adgjmptw. The two further
        // presses of 2 follow, and only those first eight letters are checked.
        for (int d = 2; d <= 9; d++) {
            Phone.digit(m, d);
        }
        Phone.digit(m, 2);
        Phone.digit(m, 2);
        Phone.key(m, Phone.FIRE);
        MenuList times = (MenuList) Phone.waitFor(m, 40, 3000);
        assertEquals("Master", times.items[1].text);
        assertTrue(times.items[3].text, times.items[3].text.startsWith("1. adgjmptw"));
        Phone.key(m, Phone.SOFT_RIGHT);
        Phone.waitFor(m, 54, 3000);
        Phone.keys(m, Phone.SOFT_RIGHT, Phone.FIRE);
        enterCode(m, "1200042");
        Phone.key(m, Phone.FIRE);
        assertArrayEquals(layout, Phone.startLevel(m));
    }

    @Test
    public void theCourseScreenCodeDecodesToItsChoicesAndBadCodesAreRefused() throws Exception {
        gs60dex m = Phone.start();
        Phone.mainMenu(m);
        Phone.keys(m, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(m, 34, 3000);
        // These moves change the options on screen 34, so its code, shown as item 7, decodes to
        // Hard, Expert and class B.
        Phone.keys(m, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        MenuList course = (MenuList) Phone.waitFor(m, 34, 3000);
        String code = course.items[7].text;
        assertEquals(7, code.length());
        Phone.key(m, Phone.SOFT_RIGHT);
        DialogScreen decoded = enterCode(m, code);
        assertEquals("Difficulty\\Hard\\\\Course\\Expert\\\\Class\\B\\\\Code: " + code, decoded.text);
        Phone.keys(m, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        // One seven-digit code that the decoder rejects and one code only six digits long.
        String[] bad = { "4812345", "300000" };
        for (int i = 0; i < bad.length; i++) {
            DialogScreen refused = enterCode(m, bad[i]);
            assertEquals("This code is not valid. Please check it and try again.", refused.text);
            Phone.key(m, Phone.FIRE);
            Phone.waitFor(m, 37, 3000);
            Phone.key(m, Phone.SOFT_RIGHT);
        }
    }
}
