import java.io.DataInputStream;
import java.io.IOException;

/** Reads items from a stream: int id, then the item (see ItemBase). */
public final class ItemLoader {

    private static int read;

    /** Starts a new count of the items read. */
    public static void reset() {
        read = 0;
    }

    public static ItemBase readItem(DataInputStream in) throws IOException {
        ++read;
        return new Equipment(in, DataUtil.readInt(in));
    }
}
