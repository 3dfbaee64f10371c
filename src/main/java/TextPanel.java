/*
 * Keeps a list of text lines with one colour each and paints them as wrapped text, going down from
 * a starting y. Callers call init first, which empties both lists and sets the position fields,
 * then call addLine for each line; paint then draws the lines in the order they were added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The item info panel: coloured lines, drawn from its location down. */
public final class TextPanel extends Sprite {

    /**
     * Index i of lines and index i of colors describe the same line. addLine is the only method
     * here that appends, and it appends to both lists, so they stay the same length.
     */
    public final Vector lines = new Vector();
    public final Vector colors = new Vector();
    public int location;
    public int showWay;
    public int exInfo;

    public void init(int location, int showWay, int exInfo) {
        lines.removeAllElements();
        colors.removeAllElements();
        this.location = location;
        this.showWay = showWay;
        this.exInfo = exInfo;
    }

    /** cmd holds location, showWay and exInfo. */
    public void initFromArray(int[] cmd, boolean b) {
        // Missing entries become 0. For example, {4} gives location 4 with showWay and exInfo both
        // 0.
        init(cmd[0], cmd.length > 1 ? cmd[1] : 0, cmd.length > 2 ? cmd[2] : 0);
    }

    public void addLine(String text, int color) {
        lines.addElement(text);
        colors.addElement(new Integer(color));
    }

    public void paint(Graphics g) {
        int y = location;
        for (int i = 0; i < lines.size(); ++i) {
            // The value drawWrapped returns is added to y, so each line starts below the previous
            // one. Text is drawn from x 8 in a box 224 wide.
            y += DataUtil.drawWrapped(g, (String) lines.elementAt(i), 8, y, 224,
                    ((Integer) colors.elementAt(i)).intValue());
        }
    }
}
