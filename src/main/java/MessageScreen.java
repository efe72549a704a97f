/*
 * Fills the screen black and writes the text centred at y 150. Once initDone is set and millis
 * have passed since shown(), paint switches to the screen next.
 */
import javax.microedition.lcdui.Graphics;

// A text over the menu background, then the screen next.
public final class MessageScreen extends Screen {

    public String text;
    public long millis;
    public int next;

    public MessageScreen(gs60dex midlet, BaseCanvas canvas, String text, long millis, int next, int flags) {
        super(midlet, canvas, 0, flags);
        this.text = text;
        this.millis = millis;
        this.next = next;
    }

    public void paint() {
        super.paint();
        // The time is checked on every paint, not only when dirty, so the switch comes even though
        // the text is drawn just once.
        if (initDone && System.currentTimeMillis() - shownAt > millis) {
            canvas.showMenu(next);
        }
    }

    public void draw() {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        midlet.font.drawString(g, text, 120, 150, Graphics.TOP | Graphics.HCENTER);
    }
}
