/*
 * Holds the game's shared global data and its static helpers. Network fields use the big-endian
 * DataInput/DataOutput forms, with strings as writeUTF text, while saved records use
 * writeText/readText and are kept by record() as the single record of a named RMS store. showAlert
 * and its aliases push a type-15 MenuItem onto the game's menu, and drawDialogs paints that item
 * while it is the current one. The scrolling text panel needs drawPanel first to store its text
 * and rectangle; drawHeader then paints it and clamps the offset that scrollPanel moves.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The game's static helpers (binary I/O, saved records, messages, drawing) and its global data. */
public final class DataUtil {

    /**
     * The one Session whose inbox GameScreen.dispatch drains each frame and which
     * GameMidlet.destroyApp closes.
     */
    public static Session connection = new Session();
    public static Tutorial tutorial = new Tutorial();
    /**
     * Set by the Game constructor from ResourceCache.getInstance().
     */
    public static ResourceCache resources;
    /**
     * Set to the login scene by the Game constructor.
     */
    public static GameScreen startScreen;
    public static Table icons;
    public static Table iconSheet;
    public static Table effectIcon;
    public static Table lockOverlay;
    public static Table heroImage;
    public static TextPanel infoPanel;
    /**
     * Taken from the canvas height in the Game constructor.
     */
    public static int screenHeight;

    public static int[] scratch = new int[4];
    public static String[] mapNames;
    public static short[] mapIds;
    public static String[] mapPaths;
    public static int[] classIds = new int[8];
    public static String[] classNames = {"Chien binh", "Cung thu", "Phap su", "Dao si", "Hiep si", "Sat thu",
            "Thuong nhan", "Tan thu"};
    public static String[] careerNames = {"Can chien", "Tam xa", "Moi nghe"};
    public static String[] gradeNames = {"Thuong", "Tot", "Hiem", "Su thi", "", "", "Nang cap", "Tinh luyen",
            "Than khi"};
    public static String[] upgradeMenuPrimary = {"Nang cap", "Tinh luyen", "Huy"};
    public static String[] upgradeMenuSecondary = {"Nang cap", "Ghep", "Huy"};
    /**
     * Each row has five shorts, the same length as the link arrays the widgets here are built
     * with.
     */
    public static short[][] buttonLinks = {{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {0, 1, 0, 0, 0}, {0, 1, 1, 1, 1}};
    public static int[][] faceTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int[][] colorTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int[][] bodyTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int[][] hairTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int levelCap = 100;
    public static int clientVersion = 25;
    public static short clientKey = 1;

    public static int listCount;
    /**
     * rebuildLists keeps this in the range 0 to listCount inclusive.
     */
    public static int listOffset;
    public static int loginTime;
    public static boolean soundOn;
    public static short itemCount;
    public static int[] itemIds;
    public static String[] itemNames;
    public static byte[] itemKinds;
    public static int[] itemPrices;
    public static int[] itemStocks;
    /**
     * markItem indexes this with positions in itemIds, so when it is set it must be at least as
     * long as itemIds.
     */
    public static byte[] itemFlags;
    public static byte[] questCodes = new byte[16];
    public static String[] questTexts = new String[16];
    public static byte menuCount;
    public static String[] menuNames;
    public static String[] menuHints;

    /**
     * panelText and panelRect are set only by drawPanel; drawHeader reads them with no null check,
     * so drawPanel must run first.
     */
    private static String panelText;
    private static int[] panelRect;
    /**
     * Pixels the panel text is shifted up; drawHeader clamps it after each paint.
     */
    static int panelScroll;

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static byte readByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    /**
     * readUTF reads a two-byte byte count followed by modified UTF-8, the form writeString
     * produces.
     */
    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    public static void writeInt(DataOutputStream out, int v) throws IOException {
        out.writeInt(v);
    }

    public static void writeShort(DataOutputStream out, int v) throws IOException {
        out.writeShort(v);
    }

    public static void writeByte(DataOutputStream out, int v) throws IOException {
        out.writeByte(v);
    }

    /**
     * writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
     */
    public static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s);
    }

    /** The saved records' string form: a char count, then the UTF-16 chars. */
    public static void writeText(DataOutputStream out, String s) throws IOException {
        // readText reads this count back as a signed short, so only lengths up to 32767
        // round-trip.
        out.writeShort(s.length());
        // Each char becomes two big-endian bytes, so "ab" takes 2 + 4 = 6 bytes.
        out.writeChars(s);
    }

    public static String readText(DataInputStream in) throws IOException {
        char[] chars = new char[in.readShort()];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /**
     * GameScreen.dispatch wraps each packet body with this before handing it to a reader.
     */
    public static DataInputStream openStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Skips a block: an int byte count, then the bytes. */
    public static void skipBlock(DataInputStream in) throws IOException {
        // skipBytes may stop early at the end of the stream without throwing.
        in.skipBytes(in.readInt());
    }

    /** Loads (the stored bytes, or null) or stores the one record of the record store of that name. */
    public static byte[] record(boolean load, byte[] data, String store) throws IOException {
        try {
            // Passing true creates the store when it is missing, so loading a name never saved
            // gives an empty store and returns null.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (load) {
                    // Record IDs in a new store start at 1, so the record this method adds first
                    // always has ID 1.
                    return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
                }
                // Adding on the first save and overwriting afterwards keeps the store at exactly
                // one record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                return data;
            } finally {
                // Runs on every path, including the early return when loading.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // RMS exceptions and runtime errors, such as null data when storing, all surface as an
            // IOException carrying the original's toString text.
            throw new IOException(e.toString());
        }
    }

    public static void removeCharacterData(String name) {
        try {
            // deleteRecordStore throws when the store does not exist or is still open; either case
            // is swallowed here.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // nothing was saved for this character
        }
    }

    /** Shows a message over the screen until fire or back closes it (item 15). */
    public static void showAlert(String s) {
        // The alert is the item drawDialogs looks for: it paints the current menu item only when
        // its type is 15.
        GameScreen.game.menu.add(new MenuItem((byte) 15, 220, 56, 88, 70, 17, new short[5], s, true, true));
        GameScreen.game.menu.layout();
    }

    /**
     * Errors and information use the same alert, so they look identical.
     */
    public static void showError(String s) {
        showAlert(s);
    }

    public static void showInfo(String s) {
        showAlert(s);
    }

    public static boolean hasPending() {
        // pendingData is non-null from the start of a request round until dispatch closes or
        // aborts it.
        return Session.pendingData != null;
    }

    public static void drawDialogs(Graphics g) {
        Sprite top = GameScreen.game.menu.current();
        // The && short-circuit means top.type is read only when the menu has items.
        if (GameScreen.game.menu.size() > 0 && top.type == 15) {
            top.paint(g);
        }
    }

    /** Names the focused field above the soft keys. */
    public static void drawTooltip(Graphics g) {
        Sprite item = GameScreen.game.menu.current();
        if (item instanceof InputField && GameScreen.game.menu.size() == 0) {
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the label is centred on x = 120.
            drawText(g, ((InputField) item).label, 120, 280, 8013066, 1, 17);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int font, int anchor) {
        // The font argument is not read; every call draws with ResourceCache.font.
        g.setFont(ResourceCache.font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawSmallText(Graphics g, String s, int x, int y, int color, int font, int anchor) {
        drawText(g, s, x, y, color, font, anchor);
    }

    public static void drawTextPlain(Graphics g, String s, int x, int y, int color, boolean b) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawText(g, s, x, y, color, 1, 20);
    }

    public static void drawLabel(Graphics g, String s, int x, int y, int color, int anchor) {
        drawText(g, s, x, y, color, 1, anchor);
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // Four copies in the outline colour are drawn one pixel off in each direction, i = 0..3
        // giving (x-1, y), (x+1, y), (x, y-1), (x, y+1), then the main text goes on top.
        for (int i = 0; i < 4; ++i) {
            drawText(g, s, x + (i == 0 ? -1 : i == 1 ? 1 : 0), y + (i == 2 ? -1 : i == 3 ? 1 : 0), outline, 1, anchor);
        }
        drawText(g, s, x, y, color, 1, anchor);
    }

    public static void drawFontText(Graphics g, Font font, int value, int x, int y, int color, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(String.valueOf(value), x, y, anchor);
    }

    /** Draws s word-wrapped to width; returns the height it took. */
    public static int drawWrapped(Graphics g, String s, int x, int y, int width, int color) {
        Font font = ResourceCache.font;
        int top = y;
        int start = 0;
        // Each pass draws one line from start to end, adding words while the span still fits in
        // width.
        while (start < s.length()) {
            int end = start;
            int next = start;
            while (next < s.length()) {
                // Searching from next + 1 skips the space at next and finds the end of the
                // following word.
                int space = s.indexOf(' ', next + 1);
                int stop = space < 0 ? s.length() : space;
                // The end > start test always accepts a line's first word, so a word wider than
                // width still gets its own line and the loop advances. Example: "ab cd" where only
                // "ab" fits draws "ab", then "cd", and returns two font heights.
                if (end > start && font.substringWidth(s, start, stop - start) > width) {
                    break;
                }
                end = stop;
                next = stop;
            }
            drawText(g, s.substring(start, end), x, y, color, 1, 20);
            y += font.getHeight();
            // The + 1 skips the space that ended the line.
            start = end + 1;
        }
        // Lines drawn times the font height; an empty string gives 0.
        return y - top;
    }

    /** Sets up the scrolling text panel that drawHeader draws and scrollPanel scrolls. */
    public static void drawPanel(String text, int x, int y, int w, int h, boolean a, boolean b, int c) {
        // Only stores the panel and scrolls back to the top; nothing is drawn until drawHeader.
        panelText = text;
        panelRect = new int[]{x, y, w, h};
        panelScroll = 0;
    }

    public static void drawHeader(Graphics g, int x, int y) {
        int[] r = panelRect;
        g.setColor(16777215);
        g.fillRect(r[0], r[1], r[2], r[3]);
        g.setClip(r[0], r[1], r[2], r[3]);
        // over is how far the text, offset by y, runs past the panel height: 100 pixels of text in
        // a 60-pixel panel with y = 0 gives over = 40.
        int over = y + drawWrapped(g, panelText, r[0] + x + 4, r[1] + y - panelScroll, r[2] - 8, 0) - r[3];
        // Restores the clip to the full 240x320 canvas.
        g.setClip(0, 0, 240, 320);
        // With over > 0 the scroll is clamped into 0..over (55 becomes 40, -8 becomes 0); with
        // over <= 0 it ends between over and 0. The clamp runs after drawing, so a step past the
        // end shows for one paint.
        panelScroll = Math.max(Math.min(over, 0), Math.min(panelScroll, Math.max(over, 0)));
    }

    /** Scrolls the panel by step pixels, up or down. */
    public static void scrollPanel(boolean up, int step) {
        // No clamping here; drawHeader corrects the value on its next paint.
        panelScroll += up ? -step : step;
    }

    public static void drawBackdrop(Graphics g, int fill, int border, int x, int y, int w, int h, int width) {
        g.setColor(border);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        // The border is the whole rectangle, then the inset fill covers all but width pixels on
        // each side: w = 100 with width = 2 leaves a fill 96 wide.
        g.fillRect(x + width, y + width, w - 2 * width, h - 2 * width);
    }

    public static Table createLabel(String s, int maxWidth, int[] colors) {
        return createTextTable(s, maxWidth, colors);
    }

    /** The text drawn in colors[0] into an image of its size. */
    public static Table createTextTable(String s, int maxWidth, int[] colors) {
        Font font = ResourceCache.font;
        // A new mutable image starts white, so the text sits on a white box one pixel wider than
        // the string and one font height tall.
        Image image = Image.createImage(font.stringWidth(s) + 1, font.getHeight());
        // Only colors[0] is used.
        drawText(image.getGraphics(), s, 0, 0, colors[0], 1, 20);
        return new Table(image, image.getWidth(), image.getHeight());
    }

    public static Table loadImage(String name) {
        try {
            // The leading slash makes the name a path from the root of the JAR.
            Image image = Image.createImage("/" + name);
            return new Table(image, image.getWidth(), image.getHeight());
        } catch (IOException e) {
            // A missing resource gives a blank table, so callers always receive a drawable result.
            return Table.blank(1, 1, 1, 1);
        }
    }

    public static int randomRange(int seed, int min, int max) {
        // Masking the sign bit keeps the remainder non-negative; the range is inclusive. Example:
        // seed -1, min 1, max 6 gives 2147483647 % 6 = 1, so 2.
        return max <= min ? min : min + (seed & 0x7fffffff) % (max - min + 1);
    }

    public static int nextSeed(int seed) {
        // A linear congruential step; the multiply wraps in 32 bits and the mask keeps 31 bits, so
        // seed 0 gives 12345.
        return (seed * 1103515245 + 12345) & 0x7fffffff;
    }

    /** Flags a shop item: 0 listed, 1 owned, or the server's value. */
    public static void markItem(int itemId, byte flag) {
        // The null test runs at every iteration, so nothing happens until itemFlags exists; every
        // entry with a matching id is updated, not only the first.
        for (int i = 0; itemFlags != null && i < itemIds.length; ++i) {
            if (itemIds[i] == itemId) {
                itemFlags[i] = flag;
            }
        }
    }

    /** Keeps the list position (sent back in 1038) inside the list. */
    public static void rebuildLists() {
        // Example: with listCount 10, an offset of 11 or -1 resets to 0, while 10 is kept.
        if (listOffset < 0 || listOffset > listCount) {
            listOffset = 0;
        }
    }
}
