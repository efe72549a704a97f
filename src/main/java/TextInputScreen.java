/*
 * Keeps the typed text in a StringBuffer and draws it in a white box with an underscore cursor. On
 * confirm it passes the buffer and this screen's id to the canvas's onTextEntered, then shows menu
 * next. lastKey, tapCount and lastTap carry the multi-tap cycle from one press to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Phone multi-tap entry: keys 0-9, * and # give the characters of keys split at separator;
// pressing a key again within a second changes the last character. * or left deletes, confirm ends.
public final class TextInputScreen extends Screen {

    public String title;
    public StringBuffer buffer;
    public int next;
    public int maxLength;
    public String[] keys = new String[12];
    public int lastKey = -1;
    public int tapCount;
    public long lastTap;

    public TextInputScreen(gs60dex midlet, BaseCanvas canvas, String title, String text, int back, int buttons,
            int next, int x, int maxLength, String keys, char separator, int flags) {
        super(midlet, canvas, back, flags);
        this.title = title;
        this.buffer = new StringBuffer(text);
        this.next = next;
        this.maxLength = maxLength;
        // Splits the key string into twelve slots, which stay empty once the parts run out. For
        // example, "abc|def" with '|' gives "abc", "def" and ten empty slots, because start is
        // clamped to the string's length.
        int start = 0;
        for (int i = 0; i < 12; i++) {
            int end = keys.indexOf(separator, start);
            if (end < 0) {
                end = keys.length();
            }
            this.keys[i] = keys.substring(start, Math.max(start, end));
            start = Math.min(end + 1, keys.length());
        }
    }

    public void draw() {
        drawFrame(title);
        g.setColor(0xFFFFFF);
        g.fillRect(20, 120, 200, 26);
        g.setColor(0x215C89);
        g.drawRect(20, 120, 200, 26);
        g.setFont(midlet.font.font);
        g.drawString(buffer.toString() + "_", 120, 124, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyPressed(int keyCode, int action) {
        dirty = true;
        long now = System.currentTimeMillis();
        int key = keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode - Canvas.KEY_NUM0
                : keyCode == Canvas.KEY_POUND ? 11 : -1;
        if (key >= 0 && keys[key].length() > 0) {
            String chars = keys[key];
            // Pressing the same key again within 1000 ms cycles the last character: "abc" pressed
            // four times quickly gives a, then b, then c, then a again.
            if (key == lastKey && now - lastTap < 1000L && buffer.length() > 0 && chars.length() > 1) {
                tapCount = (tapCount + 1) % chars.length();
                buffer.setCharAt(buffer.length() - 1, chars.charAt(tapCount));
            } else if (buffer.length() < maxLength) {
                tapCount = 0;
                buffer.append(chars.charAt(0));
            } else {
                // At maxLength the new character is refused and lastKey becomes -1, so the next
                // press cannot cycle a character typed with another key.
                key = -1;
            }
            lastKey = key;
            lastTap = now;
        } else if (keyCode == Canvas.KEY_STAR || (keyCode < 0 && action == Canvas.LEFT)) {
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
            }
            lastKey = -1;
        } else if (keyCode < 0 && isConfirm(keyCode, action)) {
            canvas.onTextEntered(id, buffer);
            canvas.showMenu(next);
        } else {
            super.keyPressed(keyCode, action);
        }
    }
}
