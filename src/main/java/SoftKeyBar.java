import javax.microedition.lcdui.Graphics;

/** The soft-key labels at the foot of the screen. */
public final class SoftKeyBar {

    /**
     * Fixed 240 pixels wide, covering y 300 to 319. left may be null; right is always drawn.
     */
    public static void draw(Graphics g, String left, String right) {
        g.setColor(61, 7, 6);
        g.fillRect(0, 300, 240, 20);
        if (left != null) {
            DataUtil.drawText(g, left, 4, 303, 16777215, 1, Graphics.TOP | Graphics.LEFT);
        }
        DataUtil.drawText(g, right, 236, 303, 16777215, 1, Graphics.TOP | Graphics.RIGHT);
    }
}
