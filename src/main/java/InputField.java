import javax.microedition.lcdui.Graphics;

/** A one-line text field; its text is typed in a native Form (see the CommandListeners). */
public final class InputField extends Sprite {

    public String label;
    public int maxLength;

    public InputField(byte type, int w, int h, int x, int y, int anchor, String label, String text,
            int maxLength, short[] links, boolean visible, boolean enabled) {
        // The other constructor sets the frame and enabled; label, text and length follow.
        this(type, w, h, x, y, anchor, links, visible, enabled);
        this.label = label;
        this.text = text;
        this.maxLength = maxLength;
    }

    public InputField(byte type, int w, int h, int x, int y, int anchor, short[] links, boolean visible,
            boolean enabled) {
        super(type, (short) w, (short) h, (short) x, (short) y, (short) anchor, links);
        this.enabled = enabled;
    }

    public int[] getFrame(int index) {
        return copyFrame(index);
    }

    /** Draws the empty field and its label into the panel; the screen draws the text. */
    public void paintOverlay(Graphics g) {
        // Only the field box and label are drawn; the screen draws the text.
        g.setColor(16777215);
        g.fillRect(box[0], box[1], box[2], box[3]);
        g.setColor(177, 104, 26);
        // Width and height minus one keep the border inside the box.
        g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
        // Right-aligned two pixels left of the box, so the label sits outside it.
        DataUtil.drawText(g, label, box[0] - 2, box[1] + 1, 8013066, 1, Graphics.TOP | Graphics.RIGHT);
    }
}
