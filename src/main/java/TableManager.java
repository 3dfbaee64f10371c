import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The static tables synced with the server (request 83): 4 item templates, 6 maps, 7 class slots.
 * isLoaded() is false while the sync is outstanding.
 */
public final class TableManager {

    private static TableManager instance;
    private final ItemTable[] tables = new ItemTable[8];
    private boolean syncing;

    public static TableManager get() {
        if (instance == null) {
            instance = new TableManager();
        }
        return instance;
    }

    public static TableManager getInstance() {
        return get();
    }

    public boolean isLoaded() {
        return !syncing;
    }

    public ItemTable table(byte id) {
        // Tables are created on first access, so just asking for one adds it to what writeAll
        // reports.
        if (tables[id] == null) {
            tables[id] = new ItemTable();
        }
        return tables[id];
    }

    public Object row(byte table, int key, boolean load) {
        return table(table).get(key, load);
    }

    public Object getRecord(byte table, int key, boolean load) {
        return row(table, key, load);
    }

    /** The versions held: byte n; n x {byte table; int version}. */
    public void writeAll(DataOutputStream out) throws IOException {
        // Marks a sync as outstanding. It clears only when a read finishes, so a failed read
        // leaves isLoaded false.
        syncing = true;
        // Counts first because n is written before the entries.
        int n = 0;
        for (int i = 0; i < tables.length; ++i) {
            n += tables[i] == null ? 0 : 1;
        }
        DataUtil.writeByte(out, n);
        for (byte i = 0; i < tables.length; ++i) {
            if (tables[i] != null) {
                DataUtil.writeByte(out, i);
                DataUtil.writeInt(out, tables[i].version);
            }
        }
    }

    /** Replaces tables: byte n; n x {byte table; int version; short rows; rows x record}. */
    public void readAll(DataInputStream in) throws IOException {
        read(in, true);
    }

    /** Updates rows: as readAll, but each record follows its short key. */
    public void readDelta(DataInputStream in) throws IOException {
        read(in, false);
    }

    private void read(DataInputStream in, boolean full) throws IOException {
        // Table ids must be 0 to 7, the size of tables.
        for (int n = DataUtil.readByte(in); n > 0; --n) {
            byte id = DataUtil.readByte(in);
            if (full) {
                // A full read drops the old rows, so rows missing from the new data do not remain.
                tables[id] = null;
            }
            ItemTable table = table(id);
            table.version = DataUtil.readInt(in);
            for (int rows = DataUtil.readShort(in), i = 0; i < rows; ++i) {
                // Full reads key rows 0, 1, 2 and so on. Deltas read a short key before each
                // record, and that key must not be negative.
                table.put(full ? i : DataUtil.readShort(in), readRecord(id, in));
            }
        }
        syncing = false;
    }

    /**
     * Only 4, 6 and 7 have a record format. Any other id stops the read, with the tables before it
     * already updated.
     */
    private static Object readRecord(byte table, DataInputStream in) throws IOException {
        switch (table) {
            case 4:
                return new ItemTemplate(in);
            case 6:
                return new ItemRecord(in);
            case 7:
                return new SlotRecord(in);
            default:
                throw new IOException("Invalid table " + table);
        }
    }
}
