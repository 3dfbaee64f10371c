/*
 * Holds one game server's list entry and fills it from a stream in a fixed order. The order is id,
 * name, host and port, backup host and port, region, load, flag text and status. Name and flag
 * text use readText, while the hosts and region use readString, so each read must match the writer
 * field by field.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** A game server of the list (response 32771, saved in "loginServerList"). */
public final class ServerInfo {

    public int id;
    public String name;
    public String host;
    public short port;
    public String backupHost;
    public short backupPort;
    public String region;
    public short load;
    public String flagText;
    public int status;

    /** Reads what LoginScreen.saveServerList writes. */
    public void readFrom(DataInputStream in) throws IOException {
        id = DataUtil.readInt(in);
        name = DataUtil.readText(in);
        host = DataUtil.readString(in);
        port = DataUtil.readShort(in);
        backupHost = DataUtil.readString(in);
        backupPort = DataUtil.readShort(in);
        region = DataUtil.readString(in);
        load = DataUtil.readShort(in);
        flagText = DataUtil.readText(in);
        status = DataUtil.readInt(in);
    }
}
