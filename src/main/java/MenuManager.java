import javax.microedition.lcdui.Graphics;

/**
 * The widgets of the current screen, in the order they were added (the link arrays name these
 * indices), and a stack of modal widgets (alerts, Request, Dialog) on top of them.
 */
public final class MenuManager {

    public Sprite[] items = new Sprite[16];
    private int count;
    private int focused;
    private final int[] modals = new int[8];
    private int depth;

    /**
     * Doubles the array when it is full: 16, 32, 64.
     */
    public void add(Sprite item) {
        if (count == items.length) {
            Sprite[] grown = new Sprite[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }

    /** Makes the last added widget modal: it takes the keys until back() closes it. */
    public void layout() {
        // Records the index, not the widget. The stack holds at most 8 open modals.
        modals[depth++] = count - 1;
    }

    public void back() {
        if (depth > 0) {
            int index = modals[--depth];
            // Widgets added after the modal shift down one place, so their indices, and links that
            // name them, change.
            System.arraycopy(items, index + 1, items, index, count - index - 1);
            items[--count] = null;
        }
    }

    public void removeAll() {
        while (count > 0) {
            items[--count] = null;
        }
        // Focus returns to widget 0 and all modals are dropped.
        focused = 0;
        depth = 0;
    }

    public Sprite find(byte type) {
        for (int i = 0; i < count; ++i) {
            if (items[i].type == type) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * The top modal takes precedence over the focused widget. Gives null when the focus index is
     * past the widgets.
     */
    public Sprite current() {
        if (depth > 0) {
            return items[modals[depth - 1]];
        }
        return focused < count ? items[focused] : null;
    }

    public Sprite get(int index) {
        return items[index];
    }

    public int count() {
        return count;
    }

    public int size() {
        // The modal depth, not the widget count; count() gives that.
        return depth;
    }

    public void clearItems() {
        for (int i = 0; i < count; ++i) {
            items[i].open = false;
        }
    }

    public void setFocus(int index) {
        // An index past the end or a disabled widget leaves the focus where it is. index must not
        // be negative.
        if (index < count && items[index].enabled) {
            focused = index;
        }
    }

    /** Moves by direction 1-4 (up, down, left, right): the widget first, then its links. */
    public void focus(byte direction) {
        Sprite item = current();
        if (item == null) {
            return;
        }
        int before = item.frame;
        item.select(direction);
        // Focus follows the link only with no modal open and only when the widget did not use the
        // key itself (frame unchanged). direction must be 1 or more for links[direction - 1].
        if (depth == 0 && item.frame == before && direction <= 4) {
            setFocus(item.links[direction - 1]);
        }
    }

    /** Marks the carousel row that the cursor moved to. */
    public void choose(byte index) {
        setFocus(index);
    }

    public void paint(Graphics g) {
        Sprite item = current();
        // A modal paints itself. Without one, only a yellow frame 1 pixel outside the focused
        // widget is drawn.
        if (depth > 0) {
            item.paint(g);
        } else if (item != null) {
            g.setColor(16776960);
            g.drawRect(item.frames[0][0] - 1, item.frames[0][1] - 1, item.frames[0][2] + 1, item.frames[0][3] + 1);
        }
    }
}
