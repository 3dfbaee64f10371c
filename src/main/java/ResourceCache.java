import javax.microedition.lcdui.Font;

/** The shared resources: the UI font, the zodiac icons, the zone names and the key bits. */
public final class ResourceCache {

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Table[] tables;
    public static String[] zoneNames = new String[0];
    /**
     * Each key is a distinct bit, so several held keys fit in one int.
     */
    public static int keyUp = 1;
    public static int keyDown = 2;
    public static int keyLeft = 4;
    public static int keyRight = 8;
    /**
     * Row spacing: font height plus 2 pixels, fixed when the class loads.
     */
    public static int gap = font.getHeight() + 2;
    private static ResourceCache instance;

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    /** Creates the drawables the screens share; the art is not part of the game, so they are blank. */
    public void load() {
        // A non-null tables means the blanks already exist, so repeat calls keep the current
        // drawables.
        if (tables == null) {
            tables = new Table[12];
            for (int i = 0; i < tables.length; ++i) {
                tables[i] = Table.blank(12, 12, 12, 12);
            }
            // A 256x64 sheet of 16x16 frames holds 16 columns by 4 rows, 64 frames.
            DataUtil.icons = Table.blank(256, 64, 16, 16);
            DataUtil.iconSheet = Table.blank(256, 64, 16, 16);
            DataUtil.effectIcon = Table.blank(256, 64, 16, 16);
            DataUtil.lockOverlay = Table.blank(16, 16, 16, 16);
            DataUtil.heroImage = Table.blank(32, 48, 32, 48);
        }
    }
}
