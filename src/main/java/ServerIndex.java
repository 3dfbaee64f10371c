/** The keys of table 7's class slots, from the first slot on. */
public final class ServerIndex {

    private static int first;

    public static void reset() {
        first = 0;
    }

    public static int lookup(byte index) {
        return first + index;
    }
}
