/*
 * Full-screen canvas that maps device key codes to game actions, forwards each key event to the
 * MIDlet's current screen and paints the MIDlet's offscreen buffer; subclasses build screens and
 * handle the menu callbacks. showMenu and the press and release handlers hold the MIDlet's
 * monitor, the same one the frame loop paints under, so screen changes and key events never
 * interleave with a frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    public gs60dex midlet;
    public Image background;

    public BaseCanvas(gs60dex parent) {
        midlet = parent;
        setFullScreenMode(true);
    }

    public abstract Screen buildScreen(int id);

    public abstract void onSelect(int command, int menu_id, int back_screen, int extra, int val, int value, boolean alt);

    public abstract void onTextEntered(int menu_id, StringBuffer text);

    public abstract void adjustValue(MenuItem item, int command, int menu_id, int back_screen, int extra, int val, int value, int direction);

    public abstract void initScreen(int group);

    public abstract void drawBackground(int r);

    // builds screen id; a screen it returns becomes the current one
    public final void showMenu(int id) {
        synchronized (midlet) {
            Screen screen = buildScreen(id);
            if (screen != null) {
                screen.id = id;
                midlet.showScreen(screen);
            }
        }
    }

    /**
     * Soft keys give 0, so screens test them by key code instead; getGameAction throws
     * IllegalArgumentException for a code the device does not know, which also gives 0.
     */
    public final int actionOf(int keyCode) {
        if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
            return 0;
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (midlet) {
            if (midlet.current != null) {
                midlet.current.keyPressed(keyCode, action);
            }
        }
    }

    /**
     * Only up and down repeat, and each repeat is replayed as a fresh press.
     */
    protected void keyRepeated(int keyCode) {
        int action = actionOf(keyCode);
        if (action == UP || action == DOWN) {
            keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (midlet) {
            if (midlet.current != null) {
                midlet.current.keyReleased(keyCode, action);
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(midlet.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hiding the canvas goes through pauseApp, which acts only when the game screen is current.
     */
    protected void hideNotify() {
        midlet.pauseApp();
    }
}
