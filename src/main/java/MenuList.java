/*
 * Keeps up to 16 MenuItems in the order added and draws the rows that fit between y 76 and 300,
 * moving the window so the selected row stays in view. Up and down move the selection with
 * wrap-around, skipping label items. Left and right on a value item go to canvas.adjustValue. A
 * confirm reports the item to canvas.onSelect and then shows its target screen. Other keys fall
 * through to Screen, which handles back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A list of MenuItems: up/down move over the items that are not labels, fire selects, left/right change a value.
public final class MenuList extends Screen {

    public String title;
    public int kind;
    public MenuItem[] items = new MenuItem[16];
    public int count;
    public int selectedIndex;
    /**
     * With -1, no item is starred until setValue is called, unless an item's value is itself -1.
     */
    public int chosenValue = -1;
    /**
     * The index of the first drawn row, which draw() moves to follow selectedIndex.
     */
    public int top;

    public MenuList(gs60dex midlet, BaseCanvas canvas, String title, int back, int kind, int flags) {
        super(midlet, canvas, back, flags);
        this.title = title;
        this.kind = kind;
    }

    public final void addItem(MenuItem item) {
        // The array has 16 slots, so a seventeenth item throws ArrayIndexOutOfBoundsException.
        items[count++] = item;
    }

    // kind 1: the item whose value is v is shown as chosen
    public final void setValue(int v) {
        chosenValue = v;
    }

    public final boolean selectable(int i) {
        return (items[i].flags & MenuItem.LABEL) == 0;
    }

    public void draw() {
        drawFrame(title);
        int lineHeight = midlet.font.font.getHeight() + 6;
        // With a 14-pixel font, lineHeight is 20, so (300 - 76) / 20 gives 11 rows.
        int rows = (300 - 76) / lineHeight;
        // Scrolls only as far as needed: with 11 rows and top 0, selecting index 11 sets top to 11
        // - 11 + 1 = 1.
        if (selectedIndex < top) {
            top = selectedIndex;
        } else if (selectedIndex >= top + rows) {
            top = selectedIndex - rows + 1;
        }
        for (int i = top; i < count && i < top + rows; i++) {
            MenuItem item = items[i];
            int y = 76 + (i - top) * lineHeight;
            // A label is never highlighted, even when selectedIndex rests on one, as it can at the
            // start.
            boolean selected = i == selectedIndex && selectable(i);
            midlet.font.use(selected ? 2 : 0);
            String text = item.text;
            if ((item.flags & MenuItem.VALUE) != 0) {
                text = "< " + text + " >";
            } else if (kind == 1 && item.value == chosenValue) {
                text = "* " + text + " *";
            }
            if (selected) {
                g.setColor(0x215C89);
                g.fillRect(8, y - 2, 224, lineHeight - 2);
            }
            midlet.font.drawString(g, text, 120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void move(int step) {
        for (int n = 0; n < count; n++) {
            // Adding count keeps the result non-negative: stepping -1 from index 0 with 5 items
            // gives (0 - 1 + 5) % 5 = 4. For a step of 1 or -1, the loop ends after at most count
            // tries, back at the start when every item is a label.
            selectedIndex = (selectedIndex + step + count) % count;
            if (selectable(selectedIndex)) {
                break;
            }
        }
    }

    public void keyPressed(int keyCode, int action) {
        dirty = true;
        // With no items, items[selectedIndex] would be null, so only the back key is handled.
        if (count == 0) {
            super.keyPressed(keyCode, action);
            return;
        }
        MenuItem item = items[selectedIndex];
        if (action == Canvas.UP) {
            move(-1);
        } else if (action == Canvas.DOWN) {
            move(1);
        } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && (item.flags & MenuItem.VALUE) != 0) {
            // Left sends -1 and right sends 1 as the change.
            canvas.adjustValue(item, id, item.target, back, 0, item.valueId, item.value, action == Canvas.LEFT ? -1 : 1);
        } else if (isConfirm(keyCode, action) && selectable(selectedIndex)) {
            // onSelect runs before the switch, and a target of 0 keeps this list shown.
            canvas.onSelect(id, item.target, back, 0, item.valueId, item.value, false);
            if (item.target != 0) {
                canvas.showMenu(item.target);
            }
        } else {
            super.keyPressed(keyCode, action);
        }
    }
}
