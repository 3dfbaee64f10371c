import java.io.DataInputStream;
import java.io.IOException;

/** Reads the game server's answer to request 91: the names of its zones. */
public final class Network {

    private static final Network instance = new Network();

    public static Network get() {
        return instance;
    }

    /** byte n; n x String zone name. */
    public void handle(DataInputStream in) throws IOException {
        // The count is a signed byte, so there are at most 127 names. zoneNames is replaced only
        // after every name is read.
        String[] names = new String[DataUtil.readByte(in)];
        for (int i = 0; i < names.length; ++i) {
            names[i] = DataUtil.readString(in);
        }
        ResourceCache.zoneNames = names;
    }
}
