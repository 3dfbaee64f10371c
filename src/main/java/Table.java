/*
 * Wraps one Image that may be cut into a grid of equal frames, numbered row by row from the top
 * left. draw paints the whole image, and drawFrame and drawIcon cut out one frame. drawArrow
 * ignores the image and fills a 16-pixel triangle. blank builds transparent images of a given
 * size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image, optionally cut into equal frames in rows: every drawable of the game. */
public final class Table {

    public final Image image;
    private final int frameWidth;
    private final int frameHeight;

    public Table(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** A blank (fully transparent) placeholder of the given size. */
    public static Table blank(int width, int height, int frameWidth, int frameHeight) {
        return new Table(Image.createRGBImage(new int[width * height], width, height, true), frameWidth,
                frameHeight);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        // A 256x64 sheet of 16x16 frames has 16 columns and 4 rows. Frame 20 is therefore column
        // 4, row 1, at source (64, 16).
        int columns = image.getWidth() / frameWidth;
        // Negative frames and frames past the last row draw nothing.
        if (frame >= 0 && frame < columns * (image.getHeight() / frameHeight)) {
            // Transform 0 copies the region without rotating or mirroring it.
            g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                    0, x, y, anchor);
        }
    }

    public void drawIcon(Graphics g, int x, int y, int icon, int anchor) {
        drawFrame(g, x, y, icon, anchor);
    }

    /** An arrow triangle with its corner at (x, y): 3 right, 4 left, 5 up, 6 down. */
    public void drawArrow(Graphics g, int x, int y, int direction, int anchor) {
        g.setColor(177, 104, 26);
        switch (direction) {
            case 3:
                g.fillTriangle(x, y, x + 8, y + 8, x, y + 16);
                break;
            case 4:
                g.fillTriangle(x + 8, y, x, y + 8, x + 8, y + 16);
                break;
            case 5:
                g.fillTriangle(x - 8, y + 8, x, y, x + 8, y + 8);
                break;
            default:
                // Direction 6, and any other value not listed, draws the downward triangle.
                g.fillTriangle(x - 8, y, x, y + 8, x + 8, y);
                break;
        }
    }
}
