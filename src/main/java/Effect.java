/** An item's special effect. */
public final class Effect {

    public int id;
    public boolean active;
    public boolean shown;

    /**
     * Stores the three values as given, with no checks on the id.
     */
    public Effect(int id, boolean active, boolean shown) {
        this.id = id;
        this.active = active;
        this.shown = shown;
    }
}
