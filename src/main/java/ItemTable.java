/** The rows of one synced table, by key. */
public final class ItemTable {

    public int version;
    /**
     * Indices are the keys themselves, and an empty array makes every get return null until put
     * fills a slot.
     */
    private Object[] rows = new Object[0];

    public Object get(int key, boolean load) {
        // The load flag is not used.
        return key >= 0 && key < rows.length ? rows[key] : null;
    }

    void put(int key, Object record) {
        // Grows to exactly key+1 slots, so skipped keys stay null; put(5) on an empty table makes
        // six slots.
        if (key >= rows.length) {
            Object[] grown = new Object[key + 1];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            rows = grown;
        }
        rows[key] = record;
    }
}
