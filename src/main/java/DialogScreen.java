import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A titled text (lines split at backslashes, scrolled with up/down when long) with buttons:
// 1 OK goes to next (back when next is 0); 5 Yes goes to next (-1 ends the MIDlet), No to back;
// -1 any confirm goes to next.
public final class DialogScreen extends Screen {

    public static final int TEXT_TOP = 76;
    public static final int TEXT_HEIGHT = 220;

    public String title;
    public String text;
    public int buttons;
    public int next;
    public int scroll;
    public int extent;

    public DialogScreen(gs60dex midlet, BaseCanvas canvas, String title, String text, int back, int buttons, int next,
            int x, int flags) {
        super(midlet, canvas, back, flags);
        this.title = title;
        this.text = text;
        this.buttons = buttons;
        this.next = next;
    }

    public void draw() {
        drawFrame(title);
        midlet.font.use(0);
        extent = midlet.drawWrappedText(true, text, 120, TEXT_TOP, 220, TEXT_HEIGHT, 0, 0, 0, 0,
                Graphics.TOP | Graphics.HCENTER, scroll);
    }

    public void keyPressed(int keyCode, int action) {
        dirty = true;
        int step = midlet.font.font.getHeight() + 2;
        if (action == Canvas.UP) {
            scroll = scroll > step ? scroll - step : 0;
        } else if (action == Canvas.DOWN) {
            if (scroll + TEXT_HEIGHT < extent) {
                scroll += step;
            }
        } else if (isConfirm(keyCode, action)) {
            int target = buttons == 1 && next == 0 ? back : next;
            if (target == -1) {
                midlet.exitApp();
            } else {
                canvas.showMenu(target);
            }
        } else {
            super.keyPressed(keyCode, action);
        }
    }
}
