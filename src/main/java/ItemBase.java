import java.io.DataInputStream;
import java.io.IOException;

/** An item of the inventory. Read from the network as: byte grade; byte slot; then the kind's own fields. */
public abstract class ItemBase {

    /** The name colour by enhance level. */
    public static int[] levelColors = {0, 32768, 255, 8388736, 16744448, 16711680};

    public int id;
    public byte status;
    public Effect effect;
    public byte grade;
    public short level;
    public byte refineLevel;
    public int cooldown;
    public int slot;

    public ItemBase() {
    }

    /**
     * Reads grade then slot before the kind's fields. An IOException becomes a RuntimeException,
     * so callers see no checked exception.
     */
    public ItemBase(DataInputStream in, int id) {
        this.id = id;
        try {
            grade = DataUtil.readByte(in);
            slot = DataUtil.readByte(in);
            readFrom(in);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Runs from ItemBase's constructor, before a subclass's own field initializers, so a field set
     * here must have no initializer.
     */
    protected abstract void readFrom(DataInputStream in) throws IOException;
}
