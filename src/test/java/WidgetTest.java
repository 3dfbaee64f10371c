/*
 * Checks widget primitives on their own: the byte layout of ShortListRecord, how Sprite turns an
 * anchor point into a box, wrapping in OptionBox against clamping in ListBox, and the key latch,
 * where a press counts as just pressed for one frame and as pressed until the key is released.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class WidgetTest extends GameHarness {

    @Test
    public void shortListRecordRoundTripsAndRefusesANegativeLength() throws Exception {
        ShortListRecord record = new ShortListRecord();
        record.value = 7;
        record.flag = 2;
        // A count above 255 checks that the count and the values survive as wider-than-byte
        // fields.
        record.count = 300;
        record.values = new short[300];
        record.values[299] = -5;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.writeTo(new DataOutputStream(bytes));
        ShortListRecord read = new ShortListRecord();
        read.readFrom(DataUtil.openStream(bytes.toByteArray()));
        assertEquals(7, read.value);
        assertEquals(2, read.flag);
        assertEquals(300, read.count);
        assertEquals(-5, read.values[299]);

        ShortListRecord bad = new ShortListRecord();
        // The bytes are int value 1, short flag 0 and int count -1. The negative count leaves
        // count 0 and no array.
        bad.readFrom(DataUtil.openStream(new byte[]{0, 0, 0, 1, 0, 0, -1, -1, -1, -1}));
        assertEquals(0, bad.count);
        assertNull(bad.values);
    }

    @Test
    public void spriteAnchorsItsBoxAndOffsetsItsFrame() {
        Sprite centred = new Sprite((byte) 0, (short) 82, (short) 23, (short) 88, (short) 118,
                (short) (Graphics.HCENTER | Graphics.TOP), null);
        // With HCENTER|TOP, x = 88 − 82/2 = 47 and y stays 118.
        assertArrayEquals(new short[]{47, 118, 82, 23}, centred.box);
        assertArrayEquals(new int[]{79, 176, 82, 23}, centred.copyFrame(0));
        Sprite corner = new Sprite((byte) 9, (short) 10, (short) 20, (short) 100, (short) 50,
                (short) (Graphics.RIGHT | Graphics.BOTTOM), null);
        // With RIGHT|BOTTOM, the frame's x = 100 − 10 = 90 and y = 50 − 20 = 30.
        assertArrayEquals(new int[]{90, 30, 10, 20}, corner.copyFrame(0));
    }

    @Test
    public void optionBoxWrapsAndListBoxStopsAtItsEnds() {
        OptionBox box = new OptionBox(new String[]{"a", "b", "c"}, (byte) 0, (byte) 93, 58, 17, 86, 45, 17,
                37, 17, 0, 9, 17, new short[5], 1);
        // Code 3 steps back from entry 0 and wraps to 2, code 4 steps forward from 2 and wraps to
        // 0, and code 5 opens the box.
        box.select(3);
        assertEquals(2, box.frame);
        box.select(4);
        assertEquals(0, box.frame);
        box.select(5);
        assertTrue(box.open);

        ListBox list = new ListBox(new String[]{"a", "b"}, (byte) 90, 140, 160, 20, 38, 20, new short[5], 5, 0,
                10, 10, 16, 1);
        // Code 1 at the top and code 2 at the bottom leave the frame where it is, and only code 5
        // confirms.
        list.select(1);
        list.select(2);
        list.select(2);
        assertEquals(1, list.frame);
        assertFalse(list.confirmed);
        list.select(5);
        assertTrue(list.confirmed);
        // An empty list starts with no selection, so its frame is -1.
        assertEquals(-1, new ListBox(new String[0], (byte) 90, 140, 160, 20, 38, 20, new short[5], 5, 0, 10, 10,
                16, 1).frame);
    }

    @Test
    public void keyIsHeldForOneFrameAndPressedUntilReleased() {
        game.keyPressed(FIRE);
        assertTrue(GameScreen.justPressed(32));
        assertTrue(GameScreen.isPressed(32));
        game.frame();
        // After one frame the press is no longer new, but it still counts as held until
        // keyReleased.
        assertFalse(GameScreen.justPressed(32));
        assertTrue(GameScreen.isPressed(32));
        game.keyReleased(FIRE);
        assertFalse(GameScreen.isPressed(32));
    }
}
