import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The second synced set (request 84): the missions. isReady() is false while the sync is outstanding;
 * hasUpdate() when a full set replaced one the client already held.
 */
public final class GroupRegistry {

    private static GroupRegistry instance;
    Mission[] missions = new Mission[0];
    private int version;
    private boolean syncing;
    private boolean updated;

    public static GroupRegistry get() {
        if (instance == null) {
            instance = new GroupRegistry();
        }
        return instance;
    }

    public boolean isReady() {
        return !syncing;
    }

    public boolean hasUpdate() {
        return updated;
    }

    /** The version held. */
    public void writeAll(DataOutputStream out) throws IOException {
        // Set when the request is written; cleared only when a read completes.
        syncing = true;
        updated = false;
        DataUtil.writeInt(out, version);
    }

    /** int version; short n; n x mission. */
    public void readAll(DataInputStream in) throws IOException {
        // Version 0 means nothing is held yet, so the first set is not an update.
        updated = version != 0;
        // Emptied first so the full set replaces every held mission.
        missions = new Mission[0];
        readDelta(in);
    }

    /** As readAll; each mission replaces the one of its id. */
    public void readDelta(DataInputStream in) throws IOException {
        version = DataUtil.readInt(in);
        // n is a signed short; 0 or negative reads no missions.
        for (int n = DataUtil.readShort(in); n > 0; --n) {
            Mission mission = new Mission(in);
            int i = 0;
            while (i < missions.length && missions[i].id != mission.id) {
                ++i;
            }
            // A new id grows the array by one, so n new missions cost n copies.
            if (i == missions.length) {
                Mission[] grown = new Mission[i + 1];
                System.arraycopy(missions, 0, grown, 0, i);
                missions = grown;
            }
            missions[i] = mission;
        }
        // A read that throws before this line leaves isReady() false.
        syncing = false;
    }
}
