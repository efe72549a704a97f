import javax.microedition.lcdui.Image;

// One line of a MenuList. flags: 4 an item, 0x20004 a label (never selected), 0x40004 a value (left/right).
public final class MenuItem {

    public static final int LABEL = 0x20000;
    public static final int VALUE = 0x40000;

    public String text;
    public Image image;
    public int target;
    public int valueId;
    public int value;
    public int flags;

    public MenuItem(String text, Image image, int target, int valueId, int value, int flags) {
        this.text = text;
        this.image = image;
        this.target = target;
        this.valueId = valueId;
        this.value = value;
        this.flags = flags;
    }
}
