/*
 * Draws a vertical list of labels inside the first frame rectangle, with the current pick held in
 * frame and highlighted. Keys 1 and 2 move the pick up and down, stopping at either end rather
 * than wrapping. Fire keys only set confirmed, and the caller then reads frame. drawList scrolls
 * so that, once the pick passes the window, it stays in the last visible row.
 */
import javax.microedition.lcdui.Graphics;

/** A scrolling pick list: after select(fire), confirmed is set and frame is the pick (-1: none). */
public final class ListBox extends Sprite {

    public boolean confirmed;
    public String[] labels;
    private final int top;
    private final int left;
    private final int rowGap;

    public ListBox(String[] labels, byte type, int w, int h, int x, int y, int anchor, short[] links, int top,
            int bottom, int left, int right, int rowGap, int p13) {
        super(type, (short) w, (short) h, (short) x, (short) y, (short) anchor, links);
        this.labels = labels;
        this.top = top;
        this.left = left;
        this.rowGap = rowGap;
        // With no labels, frame starts at -1 and the bounds checks in select keep it there.
        this.frame = labels.length == 0 ? -1 : 0;
    }

    public void select(int key) {
        switch (key) {
            case 1:
                if (frame > 0) {
                    --frame;
                }
                break;
            case 2:
                if (frame < labels.length - 1) {
                    ++frame;
                }
                break;
            case 0:
            case 5:
            case 6:
                confirmed = true;
                break;
            default:
                break;
        }
    }

    public void drawList(Graphics g) {
        // Visible rows are the frame height minus the top inset, divided by the row gap; height
        // 100, top 10 and gap 20 give 4 rows.
        int rows = (frames[0][3] - top) / rowGap;
        // With 4 rows and pick 6, first is 3, so rows 3 to 6 show and the pick sits at the bottom.
        int first = frame < rows ? 0 : frame - rows + 1;
        int y = frames[0][1] + top;
        for (int i = first; i < labels.length && i < first + rows; ++i) {
            if (i == frame) {
                g.setColor(208, 177, 144);
                g.fillRect(frames[0][0] + 2, y, frames[0][2] - 4, rowGap);
            }
            DataUtil.drawText(g, labels[i], frames[0][0] + left, y + 1, 0, 1, 20);
            y += rowGap;
        }
    }
}
