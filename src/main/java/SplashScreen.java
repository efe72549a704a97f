/*
 * Fills the screen with one colour and draws the optional image centred at 120,160. Each paint
 * measures the time since shown() and moves to timeMenu once maxMillis have passed. A key moves to
 * keyMenu only after minMillis have passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A colour fill with a centred image: timeMenu after maxMillis, keyMenu on a key after minMillis.
public final class SplashScreen extends Screen {

    public int colour;
    public long minMillis;
    public long maxMillis;
    public int keyMenu;
    public int timeMenu;
    public Image image;

    public SplashScreen(gs60dex midlet, BaseCanvas canvas, int colour, long minMillis, long maxMillis, int back,
            int keyMenu, int timeMenu, String image, int flags) {
        super(midlet, canvas, back, flags);
        this.colour = colour;
        this.minMillis = minMillis;
        this.maxMillis = maxMillis;
        this.keyMenu = keyMenu;
        this.timeMenu = timeMenu;
        if (image != null) {
            try {
                // If the image fails to load, image stays null and the screen shows only the
                // colour.
                this.image = Image.createImage(image);
            } catch (Exception e) {
            }
        }
    }

    public void paint() {
        super.paint();
        // Checked on every paint, since the screen is drawn once and never set dirty again.
        if (System.currentTimeMillis() - shownAt > maxMillis) {
            canvas.showMenu(timeMenu);
        }
    }

    public void draw() {
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
        if (image != null) {
            g.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void keyPressed(int keyCode, int action) {
        // With minMillis at 1000, a key at 600 ms does nothing and must be pressed again later.
        if (System.currentTimeMillis() - shownAt > minMillis) {
            canvas.showMenu(keyMenu);
        }
    }
}
