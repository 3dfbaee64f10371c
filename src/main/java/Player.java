/** The player of the account: level, attributes, career, energy and the server's counters. */
public final class Player {

    private static Player instance;

    public Object pendingItem;
    public byte state;
    public short max;
    public short base;
    public short bonus;
    public int current;
    int level = 1;
    int career;
    int energy;
    final int[] attributes = new int[32];

    /**
     * Created on first use without synchronization. getInstance returns this same object.
     */
    public static Player get() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    public static Player getInstance() {
        return get();
    }

    /** The rounds fought: wins, losses and draws together. */
    public static int calculateTimer(int wins, int losses, int draws) {
        // Example: 3 wins, 1 loss and 2 draws give 6.
        return wins + losses + draws;
    }

    public int getLevel() {
        return level;
    }

    /**
     * id must be 0 to 31.
     */
    public int getAttribute(int id) {
        return attributes[id];
    }

    public int getCareer() {
        return career;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Starts the counter (33807's current) anew. */
    public void refresh() {
        current = 0;
    }

    /**
     * Energy changes only when b is true. A negative amount lowers it.
     */
    public void applyBonus(boolean b, int amount) {
        if (b) {
            addEnergy(amount);
        }
    }

    public void addEnergy(int energy) {
        this.energy += energy;
    }
}
