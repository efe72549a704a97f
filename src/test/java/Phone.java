import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs the gs60dex MIDlet in MicroEmulator without a window and presses its keys.
public final class Phone {

    /**
     * Negative so they never clash with the positive KEY_NUM codes of Canvas.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static gs60dex start(String... extra) throws Exception {
        // Three fixed options, then the extras, then the MIDlet name last; e.g. two extras give
        // six slots, with the extras at 3 and 4 and the name at 5.
        String[] args = new String[extra.length + 4];
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        args[2] = "memory";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "gs60dex";
        Headless.main(args);
        // The MIDlet becomes current some time after Headless.main; poll every 50 ms for up to 20
        // s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() instanceof gs60dex) {
                return (gs60dex) MIDletBridge.getCurrentMIDlet();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public static void key(gs60dex m, int code) throws InterruptedException {
        // Press and release go straight to the canvas from the test thread; the 80 ms pause lets
        // the MIDlet react before the next key.
        m.canvas.keyPressed(code);
        m.canvas.keyReleased(code);
        Thread.sleep(80);
    }

    public static void keys(gs60dex m, int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(m, codes[i]);
        }
    }

    public static void digit(gs60dex m, int d) throws InterruptedException {
        // KEY_NUM0 to KEY_NUM9 are consecutive, so d must be 0 to 9; e.g. 7 gives KEY_NUM7.
        key(m, Canvas.KEY_NUM0 + d);
    }

    // waits until the screen built for id is current
    public static Screen waitFor(gs60dex m, int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Screen s = m.current;
            // A screen counts only once initDone is set, so callers never read a half-built
            // screen.
            if (s != null && s.id == id && s.initDone) {
                return s;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + id + " not shown; current is " + (m.current == null ? "none" : "" + m.current.id));
    }

    // plays by dropping every pair straight down and taking every first-time hint, until one of the states
    public static void playUntil(gs60dex m, long millis, int... states) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int state = m.gameScreen.game.state;
            for (int i = 0; i < states.length; i++) {
                if (state == states[i]) {
                    return;
                }
            }
            if (state == 0x21 || state == 0x22) {
                // Unlike key(), there is no 80 ms pause here, so the pair keeps dropping quickly;
                // only the 10 ms loop pause applies.
                m.canvas.keyPressed(DOWN);
                m.canvas.keyReleased(DOWN);
            } else if (state == 30) {
                key(m, FIRE);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no state of the list reached; state is " + m.gameScreen.game.state);
    }

    // from a first start through the language list (English) and the sound question to the main menu
    public static void mainMenu(gs60dex m) throws Exception {
        waitFor(m, 73, 12000);
        keys(m, FIRE, FIRE);
        waitFor(m, 6, 3000);
    }

    // from the level's intro to play; returns the bombs laid out
    public static int[] startLevel(gs60dex m) throws Exception {
        key(m, FIRE);
        waitState(m, 2, 5000);
        key(m, FIRE);
        playUntil(m, 10000, 0x21, 0x22);
        // A copy, so later play cannot change the returned layout.
        return (int[]) m.gameScreen.game.board.clone();
    }

    // waits until the game board reaches a state
    public static void waitState(gs60dex m, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The state is checked before the deadline, so a state already reached returns at once
        // even with millis 0.
        while (m.gameScreen.game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; state is " + m.gameScreen.game.state);
            }
            Thread.sleep(20);
        }
    }
}
