/*
 * Base UI element holding a type, an anchor position, a size and a list of frame rectangles (x, y,
 * width, height). The full constructor turns the anchor point into a top-left corner using the
 * MIDP Graphics anchor bits. It stores that corner in box and, shifted by (32, 58) except for
 * types 9 and 10, in frames[0]. Paint, input and tick hooks are empty here for subclasses to fill
 * in. Frame lookups return copies, and setFrameCapacity resizes the frame table while keeping
 * existing rows.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int alignFlags;
    public static ResourceCache manager = ResourceCache.getInstance();
    public short[][] frames;
    public int frameCount;
    protected boolean dirty;
    public int frame;
    public int currentIndex;
    public boolean enabled = true;
    public boolean open;
    public String text;
    public byte type;
    public short posX;
    public short posY;
    public short[] box;
    public short sizeX;
    public short extent;
    public int frameCapacity;
    short[] links;
    protected boolean selected;
    private byte kind;

    public Sprite(byte typeId, short size, short ext, short px, short py, short align,
            short[] links) {
        this.links = new short[4];
        this.frameCapacity = 1;
        this.text = "";
        this.dirty = false;
        this.selected = false;
        this.frame = 0;
        this.currentIndex = 0;
        this.frames = new short[frameCapacity][4];
        this.box = new short[4];
        this.alignFlags = align;
        this.type = typeId;
        this.posX = px;
        this.posY = py;
        this.sizeX = size;
        this.extent = ext;

        // 0x32 isolates TOP, BOTTOM and VCENTER; e.g. VCENTER with py 100 and extent 40 moves the
        // top edge to 80.
        switch (align & 0x32) {
            case Graphics.VCENTER:
                py -= ext >> 1;
                break;
            case Graphics.BOTTOM:
                py -= ext;
                break;
        }

        // 0x0d isolates LEFT, RIGHT and HCENTER; LEFT and TOP leave the point as given.
        switch (align & 0xd) {
            case Graphics.HCENTER:
                px -= size >> 1;
                break;
            case Graphics.RIGHT:
                px -= size;
                break;
        }

        this.box[0] = px;
        this.box[1] = py;
        this.box[2] = size;
        this.box[3] = ext;

        // Types 9 and 10 keep unshifted coordinates in frames[0]; box never gets the offset.
        if (typeId != 9 && typeId != 10) {
            px += 32;
            py += 58;
        }
        this.frames[0][0] = px;
        this.frames[0][1] = py;
        this.frames[0][2] = size;
        this.frames[0][3] = ext;
        this.links = links;
    }

    public Sprite() {
        this.links = new short[4];
        this.frameCapacity = 1;
        this.text = "";
        this.dirty = false;
        this.selected = false;
        this.frame = 0;
        this.currentIndex = 0;
        this.frames = new short[frameCapacity][4];
        this.box = new short[4];
    }

    public void paint(Graphics g) {
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Ignores both arguments and always returns a copy of frame 0.
     */
    public int[] resolve(int index, int[] out) {
        return copyFrame(0);



    }

    /**
     * Returns a fresh array, so callers can modify the result without touching frames.
     */
    public int[] copyFrame(int index) {
        int[] result = new int[4];
        result[0] = this.frames[index][0];
        result[1] = this.frames[index][1];
        result[2] = this.frames[index][2];
        result[3] = this.frames[index][3];
        return result;
    }

    public final byte getKind() {
        return this.kind;
    }

    public int getFrame() {
        return this.frame;
    }

    public int[] copyFrameOf(int index) {
        int[] result = new int[4];
        result[0] = this.frames[index][0];
        result[1] = this.frames[index][1];
        result[2] = this.frames[index][2];
        result[3] = this.frames[index][3];
        return result;
    }

    public final int[] getCurrentFrame() {
        return this.copyFrame(this.currentIndex);
    }

    public int getFrameCount() {
        return 0;
    }

    public void onHit(byte type) {
    }

    public final void markDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Only values in 0 to frameCount - 1 are accepted; while frameCount is 0, every value is
     * ignored.
     */
    public void setFrame(int frame) {
        if (frame < this.frameCount && frame >= 0) {
            this.frame = frame;
        }

    }

    /**
     * Rows up to the smaller of the old and new sizes are shared, not copied, and added rows start
     * as zeros.
     */
    public final void setFrameCapacity(int frameCapacity) {
        this.frameCapacity = frameCapacity;
        short[][] newFrames = new short[this.frameCapacity][4];
        for (int i = 0; i < this.frames.length && i < this.frameCapacity; ++i) {
            newFrames[i] = this.frames[i];
        }
        this.frames = newFrames;
    }

    public final void setLinks(short[] links) {
        this.links = links;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public void select(int selected) {
    }

    public void onTick(int tick) {
    }
}
