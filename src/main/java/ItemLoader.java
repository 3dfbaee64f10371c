import java.io.DataInputStream;
import java.io.IOException;

/** Reads items from a stream: int id, then the item (see ItemBase). */
public final class ItemLoader {

    /** Nothing is kept from one item to the next. */
    public static void reset() {
    }

    /**
     * Every item is read as Equipment. The int id is read before any of the item's own bytes.
     */
    public static ItemBase readItem(DataInputStream in) throws IOException {
        return new Equipment(in, DataUtil.readInt(in));
    }
}
