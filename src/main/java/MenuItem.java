/*
 * A Sprite drawn in one of two ways. As a button it shows icon 6 of the shared icon sheet, an
 * outline cursor and text centred along the top. Through paint it becomes a filled, outlined box
 * with wrapped text inset four pixels. The visible argument is not stored.
 */
import javax.microedition.lcdui.Graphics;

/** A labelled button or menu row; type 15 is an alert's message box. */
public final class MenuItem extends Sprite {

    public MenuItem(byte type, int w, int h, int x, int y, int anchor, short[] links, String text,
            boolean visible, boolean enabled) {
        super(type, (short) w, (short) h, (short) x, (short) y, (short) anchor, links);
        this.text = text;
        this.enabled = enabled;
    }

    public void drawCursor(Graphics g) {
        g.setColor(177, 104, 26);
        // Width and height minus one keep the outline inside the box, since drawRect covers one
        // extra pixel each way.
        g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
    }

    public void drawHint(Graphics g) {
        // x is the box's left edge plus half its width, and anchor 17 is HCENTER|TOP, so the text
        // is centred.
        DataUtil.drawText(g, text, box[0] + (box[2] >> 1), box[1] + 3, 8013066, 1, 17);
    }

    public void drawButton(Graphics g) {
        DataUtil.icons.drawIcon(g, box[0], box[1], 6, 20);
        drawCursor(g);
        drawHint(g);
    }

    public void paint(Graphics g) {
        short[] f = frames[0];
        g.setColor(255, 243, 225);
        g.fillRect(f[0], f[1], f[2], f[3]);
        g.setColor(61, 7, 6);
        g.drawRect(f[0], f[1], f[2] - 1, f[3] - 1);
        DataUtil.drawWrapped(g, text, f[0] + 4, f[1] + 4, f[2] - 8, 0);
    }
}
