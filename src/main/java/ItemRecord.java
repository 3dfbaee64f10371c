import java.io.DataInputStream;
import java.io.IOException;

/** A map of table 6: its name, code and resource path. */
public final class ItemRecord {

    public String name;
    public short code;
    public String path;

    /**
     * Reads in stream order: String name, short code, String path. Changing the order misreads the
     * rest of table 6.
     */
    public ItemRecord(DataInputStream in) throws IOException {
        name = DataUtil.readString(in);
        code = DataUtil.readShort(in);
        path = DataUtil.readString(in);
    }

    /** The tables stay in memory: there is nothing to free. */
    public void release(boolean b) {
    }
}
