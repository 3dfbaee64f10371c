/*
 * A modal choice box whose rows depend on mode: three rows in mode 0, two in mode 15. Keys 1 or 3
 * and 2 or 4 move the highlight and wrap around at either end. A fire key sets finished, and
 * result() then maps the highlighted row to an action code.
 */
import javax.microedition.lcdui.Graphics;

/** The choices on a character slot: mode 0 enter, delete or cancel; mode 15 create or cancel. */
public final class Request extends Sprite {

    private static final String[] NAMES = {"Vao game", "Xoa", "Huy"};
    private static final String[] CREATE = {"Tao", "Huy"};
    private static final int[] RESULTS = {0, 1, -1};
    /**
     * Cancel maps to -1 in both modes; in mode 15, frame 1 gives -1.
     */
    private static final int[] CREATE_RESULTS = {0, -1};

    public boolean finished;
    public byte mode;
    private final String[] names;

    public Request(byte type, byte mode) {
        // The box is 90 wide at (88, 60) with anchor 17. Its height is 48 for two rows and 68 for
        // three, and its links are five zeros.
        super(type, (short) 90, (short) (mode == 15 ? 48 : 68), (short) 88, (short) 60, (short) 17, new short[5]);
        this.mode = mode;
        this.names = mode == 15 ? CREATE : NAMES;
    }

    public void select(int key) {
        switch (key) {
            case 1:
            case 3:
                // Adding the length before the modulo keeps the index non-negative; from row 0 of
                // three it goes to row 2.
                frame = (frame + names.length - 1) % names.length;
                break;
            case 2:
            case 4:
                frame = (frame + 1) % names.length;
                break;
            case 0:
            case 5:
            case 6:
                finished = true;
                break;
            default:
                break;
        }
    }

    public int result() {
        return (mode == 15 ? CREATE_RESULTS : RESULTS)[frame];
    }

    public void paint(Graphics g) {
        short[] f = frames[0];
        g.setColor(235, 222, 211);
        g.fillRect(f[0], f[1], f[2], f[3]);
        for (int i = 0; i < names.length; ++i) {
            if (i == frame) {
                g.setColor(208, 177, 144);
                // Each row is 20 pixels high, starting 4 pixels inside the box.
                g.fillRect(f[0] + 4, f[1] + 4 + i * 20, f[2] - 8, 20);
            }
            DataUtil.drawText(g, names[i], f[0] + (f[2] >> 1), f[1] + 7 + i * 20, 8013066, 1, 17);
        }
    }
}
