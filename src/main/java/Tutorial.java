/** The guide overlay's state: its step (select) and the level the server reports (33809). */
public final class Tutorial extends Sprite {

    public short level;

    public void select(int step) {
        // The step is stored in the sprite's frame field.
        this.frame = step;
    }
}
