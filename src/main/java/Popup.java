import java.io.DataInputStream;
import java.io.IOException;

/** A profile's header (read from a stream), or a menu of actions on an item. */
public final class Popup {

    public int classId;
    public String title;
    public String name;
    public int missionId;
    public String[] labels;
    public byte type;
    public Equipment item;
    public int selected;

    /** String name; byte hasTitle; [String title]; byte classId; int missionId. */
    public Popup(DataInputStream in) throws IOException {
        name = DataUtil.readString(in);
        // Any non-zero byte means a title follows. With zero, title stays null.
        if (DataUtil.readByte(in) != 0) {
            title = DataUtil.readString(in);
        }
        // classId comes from a signed byte, so it lies in -128 to 127.
        classId = DataUtil.readByte(in);
        missionId = DataUtil.readInt(in);
    }

    /**
     * This form reads nothing. item and selected are set afterwards.
     */
    public Popup(String[] labels, byte type) {
        this.labels = labels;
        this.type = type;
    }

    public void setItem(Equipment item) {
        this.item = item;
    }

    public void setSelected(int index) {
        this.selected = index;
    }
}
