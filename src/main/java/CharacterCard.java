import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A character of the account (response 33793) and its preview. The art is not part of the game, so
 * the preview is a plain figure whose colours are the appearance parts.
 */
public final class CharacterCard {

    /**
     * Eight entries, so any part value masked with & 7 picks one; negative shorts also land in
     * 0..7.
     */
    private static final int[] PALETTE = {0xF2C9A0, 0x8B4513, 0x2E8B57, 0x4169E1, 0xB22222, 0xDAA520, 0x800080,
            0x222222};

    public int id;
    public String name;
    public byte gender;
    public byte hairStyle;
    public int level;
    public short hairColor;
    public short faceStyle;
    public short bodyStyle;
    public short skinColor;
    public int focusIndex;
    private Table image;
    private int frame;
    private int ticks;

    /** int id; String name; byte gender; byte zodiac; int level; short hair colour, face, body, skin. */
    public CharacterCard(DataInputStream in) throws IOException {
        // Fields are read in wire order; moving one read shifts every later field.
        id = DataUtil.readInt(in);
        name = DataUtil.readString(in);
        gender = DataUtil.readByte(in);
        hairStyle = DataUtil.readByte(in);
        level = DataUtil.readInt(in);
        hairColor = DataUtil.readShort(in);
        faceStyle = DataUtil.readShort(in);
        bodyStyle = DataUtil.readShort(in);
        skinColor = DataUtil.readShort(in);
    }

    public CharacterCard(Table image, byte kind) {
        this.image = image;
        this.name = "";
    }

    /** Part 0 the skin colour, 1 the face, 2 the body and hair colour, from values. */
    public void applyParts(int part, int[] values) {
        switch (part) {
            case 0:
                skinColor = (short) values[0];
                break;
            case 1:
                faceStyle = (short) values[0];
                break;
            default:
                bodyStyle = (short) values[0];
                hairColor = (short) values[1];
                break;
        }
    }

    public void setPart(int index) {
        gender = (byte) index;
    }

    public void setFrame(int frame, int focus) {
        this.frame = frame;
        this.focusIndex = focus;
    }

    public void tick() {
        ++ticks;
    }

    /** Draws the figure standing on (x, y). */
    public void drawPreview(Graphics g, int x, int y) {
        // Bob of one pixel: (ticks >> 3) & 1 is 0 for ticks 0..7 and 1 for 8..15, so the figure
        // rises every other 8 ticks.
        y -= (ticks >> 3) & 1;
        if (image != null) {
            image.draw(g, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Offset by 2 so body style 0 takes index 2, not the colour at index 0 that skin 0 uses.
        g.setColor(PALETTE[(bodyStyle + 2) & 7]);
        // Each unit of gender shortens the body by 4 pixels; gender 1 gives 20.
        g.fillRect(x - 8, y - 24, 16, 24 - gender * 4);
        g.setColor(PALETTE[skinColor & 7]);
        g.fillArc(x - 7, y - 38, 14, 14, 0, 360);
        g.setColor(PALETTE[hairColor & 7]);
        g.fillArc(x - 7, y - 40, 14, 10, 0, 180);
        g.setColor(0);
        // Half-gap between the eyes is 2..5, from the low two bits of faceStyle.
        int eyes = 2 + (faceStyle & 3);
        g.fillRect(x - eyes, y - 32, 2, 2);
        g.fillRect(x + eyes - 1, y - 32, 2, 2);
    }
}
