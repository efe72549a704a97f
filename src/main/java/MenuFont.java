import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The menu font: the bitmap font file is art this project lacks, so text is drawn with the
// system font in the registered (text, outline) colour pairs.
public final class MenuFont {

    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public int[] textColors = new int[8];
    public int[] outlineColors = new int[8];
    public int colorCount;
    public int text = 0xFFFFFF;
    public int outline = 0x000000;

    /**
     * Name, pairs and flags go unused: the given system font is taken and the colour pairs start
     * empty.
     */
    public final void load(gs60dex midlet, String name, Font systemFont, int pairs, int flags) {
        font = systemFont;
        colorCount = 0;
    }

    /**
     * Adds the next colour pair. The arrays hold 8, so a ninth call runs past them.
     */
    public final void addColors(int textColor, int outlineColor) {
        textColors[colorCount] = textColor;
        outlineColors[colorCount] = outlineColor;
        colorCount++;
    }

    public final void build() {
        use(0);
    }

    // the colour pair of the text drawn next
    public final void setColors(int textColor, int outlineColor) {
        text = textColor;
        outline = outlineColor;
    }

    /**
     * A pair not yet added leaves the current colours as they are.
     */
    public final void use(int pair) {
        if (pair < colorCount) {
            setColors(textColors[pair], outlineColors[pair]);
        }
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // The outline is the text drawn one pixel off in each of four directions, with the text
        // colour drawn on top.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(text);
        g.drawString(s, x, y, anchor);
    }
}
