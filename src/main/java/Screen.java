/*
 * Base for every screen. paint() calls draw() only while dirty is set, so subclasses set dirty in
 * keyPressed to get a new frame. shown() records the time that the timed screens measure against.
 * The right soft key returns to back when back is above 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// One screen of the game: draws itself into midlet.graphics each frame and takes the keys while current.
public class Screen {

    public gs60dex midlet;
    public BaseCanvas canvas;
    public Graphics g;
    public int id;
    public int back;
    public int flags;
    public boolean initDone;
    /**
     * Starts true so that the first paint draws the screen.
     */
    public boolean dirty = true;
    public long shownAt;

    public Screen(gs60dex midlet, BaseCanvas canvas, int back, int flags) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.g = midlet.graphics;
        this.back = back;
        this.flags = flags;
    }

    public void shown() {
        shownAt = System.currentTimeMillis();
    }

    public void paint() {
        if (dirty) {
            dirty = false;
            // Resets the clip to the full 240 by 320, so draw() is not cut off by a clip left from
            // earlier drawing.
            g.setClip(0, 0, 240, 320);
            draw();
        }
    }

    public void draw() {
    }

    public void keyPressed(int keyCode, int action) {
        if (keyCode == BaseCanvas.KEY_SOFT_RIGHT && back > 0) {
            canvas.showMenu(back);
        }
    }

    public void keyReleased(int keyCode, int action) {
    }

    public final boolean isConfirm(int keyCode, int action) {
        // Either the fire action or the left soft key counts as a confirm.
        return action == Canvas.FIRE || keyCode == BaseCanvas.KEY_SOFT_LEFT;
    }

    // the menu background and a title centred at the top
    public final void drawFrame(String title) {
        canvas.drawBackground(0);
        if (title != null) {
            midlet.font.use(1);
            midlet.font.drawString(g, title, 120, 48, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
