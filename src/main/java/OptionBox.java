/**
 * A left/right spinner over labels. Frame 0 of its rectangles is the value box, 1 and 2 hold the
 * right and left arrows, `distance` from its centre.
 */
public final class OptionBox extends Sprite {

    public String[] labels;

    public OptionBox(String[] labels, byte initial, byte type, int w, int h, int x, int y, int anchor,
            int distance, int p9, int p10, int arrowWidth, int arrowHeight, short[] links, int p14) {
        super(type, (short) w, (short) h, (short) x, (short) y, (short) anchor, links);
        this.labels = labels;
        // select takes remainders by frameCount, so labels must not be empty.
        this.frameCount = labels.length;
        this.frame = initial;
        setFrameCapacity(3);
        // Example: box x 20, w 100, distance 40, arrowWidth 8. centre is 70, the right arrow sits
        // at 102 and the left at 30.
        int centre = frames[0][0] + (w >> 1);
        frames[1] = new short[]{(short) (centre + distance - arrowWidth), frames[0][1], (short) arrowWidth,
                (short) arrowHeight};
        frames[2] = new short[]{(short) (centre - distance), frames[0][1], (short) arrowWidth, (short) arrowHeight};
    }

    /** 3 and 4 step back and forth, wrapping; fire opens or closes the arrows. */
    public void select(int key) {
        switch (key) {
            case 3:
                // Adds frameCount first so that frame 0 wraps to the last label instead of -1.
                frame = (frame + frameCount - 1) % frameCount;
                break;
            case 4:
                frame = (frame + 1) % frameCount;
                break;
            case 0:
            case 5:
            case 6:
                open = !open;
                break;
            default:
                break;
        }
    }
}
