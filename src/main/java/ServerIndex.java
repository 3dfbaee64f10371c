/** The keys of table 7's class slots: a slot's key is its index. */
public final class ServerIndex {

    /** Nothing is kept from one lookup to the next. */
    public static void reset() {
    }

    /**
     * Identity: index 3 gives key 3. A negative byte gives a negative key, which ItemTable.get
     * answers with null.
     */
    public static int lookup(byte index) {
        return index;
    }
}
