import java.io.DataInputStream;
import java.io.IOException;

/** A class slot of table 7. */
public final class SlotRecord {

    public int id;

    /**
     * Table 7 rows hold a single int id.
     */
    public SlotRecord(DataInputStream in) throws IOException {
        id = DataUtil.readInt(in);
    }

    /** The tables stay in memory: there is nothing to free. */
    public void release(boolean b) {
    }
}
