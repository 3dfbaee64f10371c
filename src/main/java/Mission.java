import java.io.DataInputStream;
import java.io.IOException;

/** A mission: its id and how many times it counts. */
public final class Mission {

    public int id;
    public int count;

    /**
     * Stream order: int id, then int count.
     */
    public Mission(DataInputStream in) throws IOException {
        id = DataUtil.readInt(in);
        count = DataUtil.readInt(in);
    }
}
