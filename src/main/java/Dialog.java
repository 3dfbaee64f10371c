/*
 * Confirms a deletion with a random four-digit code the user must type back. Direction keys move
 * focus between the text field (frame 0) and the confirm target (frame 1); fire on the field opens
 * the native editor, and fire on the target checks the typed text. paint outlines whichever widget
 * has focus.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The delete confirmation: the user types the shown code into field and confirms on target.
 * After select(fire) frame is -2 when the code matched; otherwise 0 (field) or 1 (target).
 */
public final class Dialog extends Sprite {

    public byte style;
    public int id;
    public InputField field;
    public Sprite target;

    private Dialog(byte type, byte style, String text) {
        super(type, (short) 176, (short) 170, (short) 88, (short) 20, (short) 17, new short[5]);
        this.style = style;
        this.text = text;
        // nextInt(9000) gives 0..8999, so the code is 1000..9999 and always fits the field's
        // four-character limit.
        this.id = 1000 + new Random().nextInt(9000);
        this.field = new InputField((byte) 4, 50, 16, 100, 120, 20, "Nhap ma", "", 4, new short[5], true, true);
        this.target = new MenuItem((byte) 0, 50, 18, 63, 145, 20, new short[5], "Xoa", true, true);
    }

    public static Dialog create(byte type, byte style, String text) {
        return new Dialog(type, style, text);
    }

    public void select(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Any direction flips focus between 0 and 1.
                frame = 1 - frame;
                break;
            case 0:
            case 5:
            case 6:
                if (frame == 0) {
                    // Opens a native Form for typing; the field's text changes only after that
                    // form returns.
                    GameScreen.game.editField(field);
                } else if (field.text.equals(String.valueOf(id))) {
                    frame = -2;
                } else {
                    // A wrong code sends focus back to the field.
                    frame = 0;
                }
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        // frame 0 outlines the field; any other value, including -2, outlines the target.
        short[] f = (frame == 0 ? field : target).frames[0];
        g.setColor(16776960);
        g.drawRect(f[0] - 2, f[1] - 2, f[2] + 3, f[3] + 3);
    }
}
