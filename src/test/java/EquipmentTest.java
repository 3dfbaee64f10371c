/*
 * Writes a binary table with two equipment templates, loads it through TableManager, and checks
 * Equipment behaviour: seeded rolls, stats chosen from the stat masks, reading items from the
 * wire, info panel lines and colours, comparisons, use rules, prices and painting. It also checks
 * GuildData's profile load and unload. The helper methods write fields in the exact order the
 * readers consume them, so any change to the format must be copied here. setUp sets the shared
 * Player so all of the templates' requirements are met, and tests lower single values to see red
 * lines.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class EquipmentTest extends GameHarness {

    /**
     * RED is 0xFF0000. BETTER is the colour the comparison uses for the better value.
     */
    static final int RED = 16711680, BETTER = 822284;
    // 5-bit groups, 31 empty: slot 0 = stats 8, 10; slot 1 = 3, empty, 12, 13
    static final int MASK0 = 8 | 10 << 5 | 0x3ffffc00, MASK1 = 3 | 31 << 5 | 12 << 10 | 13 << 15 | 0x3ff00000;
    /**
     * p is the shared player that requirement checks read. out writes into bytes, which in() hands
     * over and then clears.
     */
    Player p = Player.getInstance();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    // rows: 0 = grade 3 melee (career 0), 1 = grade 6 ranged weapon
    @Before
    public void setUp() throws IOException {
        // Stream header: one table, id 4, version 1, two rows. The same layout is used in
        // LoginFlowTest's sync test.
        out.writeByte(1);
        out.writeByte(4);
        out.writeInt(1);
        out.writeShort(2);
        // Row 0 has grade 3, body part 3 and weapon type 0. Row 1 has grade 6, body part 5 and
        // weapon type 4; items built from row 1 read back as ranged.
        template(3, 3, 0);
        template(6, 5, 4);
        TableManager.get().readAll(in());
        p.level = 20;
        p.career = 0;
        // Attributes 17 to 19 equal the template's requirement shorts 30, 20 and 0, so every
        // requirement is met exactly. Lowering attribute 17 to 29 is enough to make canUse fail.
        p.attributes[17] = 30;
        p.attributes[18] = 20;
        p.attributes[19] = 0;
        // Cleared so each test starts without a panel left over from an earlier one.
        DataUtil.infoPanel = null;
    }

    void template(int grade, int bodyPart, int weaponType) throws IOException {
        out.writeByte(0);
        out.writeInt(-1);
        out.writeByte(grade);
        out.writeShort(10);
        out.writeByte(17);
        // Seventeen base values of 80, one per stat index. getStats returns 17 entries.
        for (int i = 0; i < 17; ++i) {
            out.writeShort(80);
        }
        out.write(new byte[] {1, 2, 0, 0, 0, 9, 4, (byte) weaponType});
        out.writeShort(30);
        out.writeShort(20);
        out.writeShort(0);
        out.writeShort(80);
        out.writeByte(2);
        // The two masks are written in slot order, so mask 0 applies to slot 0 and mask 1 to slot
        // 1.
        out.writeInt(MASK0);
        out.writeInt(MASK1);
        out.writeUTF("Kiem");
        out.writeByte(bodyPart);
        out.writeByte(0);
        out.writeInt(1);
        out.writeInt(500);
        out.writeByte(0);
        out.write(new byte[12]);
        out.writeUTF("Mo ta");
        out.writeInt(5);
    }

    DataInputStream in() {
        // Takes a snapshot of everything written so far, then resets bytes so the next in() starts
        // empty.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        bytes.reset();
        return in;
    }

    /**
     * Writes one item record in the order ItemLoader.readItem and Equipment(in, id) read it.
     * staticId picks the template row. The signed short -40 comes back as stat 3, and the final
     * bytes end with durability 50 among them.
     */
    void item(int grade, int slot, int staticId) throws IOException {
        out.writeInt(99);
        out.write(new byte[] {(byte) grade, (byte) slot});
        out.writeInt(staticId);
        out.writeInt(7);
        out.writeShort(12);
        out.writeByte(2);
        out.writeByte(3);
        out.writeShort(-40);
        out.writeByte(10);
        out.writeShort(5);
        out.writeByte(1);
        out.write(new byte[] {0, 1, 0, 2, 0, 3, 0, 60, 0, 50});
        // Only grades above 5 carry the extra bytes for quality, rarity and refine level. With
        // grade 3 nothing extra is written, yet the stream still ends exactly (available is 0).
        if (grade > 5) {
            out.write(new byte[] {4, 5, 6});
        }
    }

    /**
     * Flattens a panel to "text=colour|" per line, so a whole panel can be compared as one string.
     */
    String lines(TextPanel panel) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < panel.lines.size(); ++i) {
            s.append(panel.lines.elementAt(i)).append('=').append(panel.colors.elementAt(i)).append('|');
        }
        return s.toString();
    }

    @Test
    public void seedRollsTheSameItemAndAdvances() {
        // Index 2 holds the seed. Two equal seeds give equal stats and enhance levels, and each
        // constructor writes the advanced seed back into the array.
        int[] a = {-1, -1, 12345}, b = {-1, -1, 12345};
        Equipment e = new Equipment(0, a), f = new Equipment(0, b);
        assertArrayEquals(e.getStats(), f.getStats());
        assertEquals(e.enhanceLevel, f.enhanceLevel);
        assertEquals(a[2], b[2]);
        // The seed has moved on from 12345, and durability is rolled between 70 and 90 around the
        // template's 80.
        assertNotEquals(12345, a[2]);
        assertTrue(e.durability >= 70 && e.durability <= 90);
        assertFalse(Arrays.equals(e.getStats(), new Equipment(0, new int[] {-1, -1, 999}).getStats()));
    }

    @Test
    public void levelAndSlotPickMaskGroups() {
        // With {2, 1}, stats 3 and 12 are 90 and all others are 0. Those are the non-empty stats
        // among the first three groups of MASK1 (3, empty, 12).
        Equipment e = new Equipment(0, new int[] {2, 1});
        short[] expected = new short[17];
        expected[3] = expected[12] = 90;
        assertArrayEquals(expected, e.getStats());
        assertEquals(3, e.mainSlot);
        assertEquals(80, e.durability);
        // With mask 0, {0, 0} yields stat 8 and {1, 0} yields stat 10, which are MASK0's first two
        // groups.
        assertEquals(80, new Equipment(0, new int[] {0, 0}).getStat(8));
        assertEquals(80, new Equipment(0, new int[] {1, 0}).getStat(10));
        assertEquals(1, new Equipment(1, new int[] {1, 0}).getStat(10));
        // An unknown template id such as 9 leaves template null.
        assertNull(new Equipment(9, null).template);
    }

    @Test
    public void readItemReadsNormalGrade() throws IOException {
        item(3, 2, 0);
        DataInputStream in = in();
        Equipment e = (Equipment) ItemLoader.readItem(in);
        // Nothing may be left in the stream, which proves the reader consumed every byte written
        // for grade 3.
        assertEquals(0, in.available());
        assertEquals(3, e.grade);
        assertEquals(2, e.slot);
        assertEquals(12, e.level);
        assertEquals(-40, e.getStat(3));
        assertEquals(5, e.getRange());
        assertEquals(3, e.mainSlot);
        assertEquals(1, e.enhanceLevel);
        assertEquals(50, e.durability);
        assertEquals(0, e.quality);
        assertFalse(e.isRanged);
    }

    @Test
    public void readFromUpgradedGradeReadsExtras() throws IOException {
        item(7, 0, 1);
        DataInputStream in = in();
        // The leading int is read here, so the constructor reads the rest of the record.
        Equipment e = new Equipment(in, in.readInt());
        assertEquals(0, in.available());
        assertEquals(4, e.quality);
        assertEquals(5, e.rarity);
        assertEquals(6, e.refineLevel);
        assertEquals(85, e.getRange());
        assertEquals(14, e.getMaxRange());
        assertTrue(e.isRanged);
    }

    @Test
    public void showInfoFillsPanel() {
        Equipment e = new Equipment(0, new int[] {2, 1});
        e.showInfo(1, 2, 3);
        // showInfo gives the short panel. showInfoFromArray({4}) gives the full panel with level,
        // requirements, class, durability, stats and description, placed at location 4 through
        // initFromArray.
        assertEquals("Kiem,=255|Su thiTrang bi:10=0|,Ao giap:90=0|,Dong bangKhang+9%=0|", lines(DataUtil.infoPanel));
        e.showInfoFromArray(new int[] {4});
        assertEquals("Cap:10=0|Tan cong can:20=0|Mau:30=0|Can chien=0|Do ben:80/80=0|Ao giap:90=0|"
                + "Dong bangKhang+9%=0|Mo ta=0|", lines(DataUtil.infoPanel));
        assertEquals(4, DataUtil.infoPanel.location);
    }

    @Test
    public void unmetRequirementsInRed() {
        // Level 5, attribute 18 set to 19 and career 1 turn the level, attack-requirement and
        // class lines red. The line showing 30 stays uncoloured because attribute 17 still meets
        // it.
        p.level = 5;
        p.attributes[18] = 19;
        p.career = 1;
        Equipment e = new Equipment(0, new int[] {0, 0});
        e.showInfoFromArray(new int[] {0});
        assertTrue(lines(DataUtil.infoPanel).startsWith(
                "Cap:10=" + RED + "|Tan cong can:20=" + RED + "|Mau:30=0|Can chien=" + RED + "|"));
        e.showInfo(0, 0, 0);
        // In the short form, the second line says the item can't be used, in red.
        assertEquals("Khong dung duoc=" + RED, lines(DataUtil.infoPanel).split("\\|")[1]);
    }

    @Test
    public void comparisonMarksBetterValue() {
        TextPanel a = new TextPanel(), b = new TextPanel();
        // Compares the {2, 1} roll with the {0, 1} roll. In panel a, the rows where a has the
        // higher value are coloured BETTER; the same rows in b keep colour 0.
        Equipment.showComparison(new Equipment(0, new int[] {2, 1}), new Equipment(0, new int[] {0, 1}), a, b);
        assertEquals("Cap:10=0|Tan cong can:20=0|Mau:30=0|Can chien=0|Dong bang90=" + BETTER + "|Ao giap:90="
                + BETTER + "|", lines(a));
        assertTrue(lines(b).endsWith("|Dong bang80=0|Ao giap:0=0|"));
    }

    @Test
    public void useRulesFollowPlayer() {
        Equipment e = new Equipment(0, new int[] {0, 0});
        assertTrue(e.canEquip());
        p.attributes[17] = 29;
        // canUse(1) fails when attribute 17 is below 30 or when the career differs.
        assertFalse(e.canUse(1));
        p.attributes[17] = 30;
        p.career = 1;
        assertFalse(e.canUse(1));
        p.career = 0;
        e.durability = 0;
        // Durability 0 still allows canUse(1), but canEquip then fails. A cooldown of 2 blocks
        // canUse(4).
        assertTrue(e.canUse(1));
        assertFalse(e.canEquip());
        e.cooldown = 2;
        assertFalse(e.canUse(4));
    }

    @Test
    public void valueRules() {
        Equipment e = new Equipment(0, new int[] {3, 0});
        e.durability = 40;
        // The expected cost works out to 800: 10 * 16 * 10 = 1600, times durability 40 is 64000,
        // divided by the maximum 80.
        assertEquals(10 * 16 * 10 * 40 / 80, e.getRepairCost());
        e.repair();
        assertEquals(80, e.durability);
        assertEquals(50, e.getSellPrice());
        // 80 + 360 + 10 = 450, the same for both templates.
        assertEquals(80 + 90 * 4 + 10, new Equipment(0, new int[] {0, 0}).getPower());
        assertEquals(80 + 90 * 4 + 10, new Equipment(1, new int[] {0, 0}).getPower());
        assertFalse(e.isSpecial());
        e.status = 1;
        assertTrue(e.isSpecial());
        // setBroken(0) moves status to 2.
        e.setBroken((byte) 0);
        assertEquals(2, e.status);
        assertTrue(e.isCraftable());
        assertFalse(new Equipment(1, null).isCraftable());
        // scaleByCategory(100) gives 25 for template 0 and 18 for template 1.
        assertEquals(25, e.scaleByCategory(100));
        assertEquals(18, new Equipment(1, null).scaleByCategory(100));
        Popup menu = e.createUpgradeMenu();
        assertSame(DataUtil.upgradeMenuPrimary, menu.labels);
        assertSame(e, menu.item);
        // Template 1 offers no upgrade menu.
        assertNull(new Equipment(1, null).createUpgradeMenu());
    }

    @Test
    public void paintDrawsIconAndLock() {
        // An 8x4 sheet cut into 4x4 cells, red on the left and green on the right. Painting shows
        // the green cell.
        DataUtil.iconSheet = new Table(filled(8, 4, 0xff0000, 0x00ff00), 4, 4);
        DataUtil.lockOverlay = new Table(filled(2, 2, 0x0000ff, 0x0000ff), 2, 2);
        Equipment e = new Equipment(0, null);
        Image screen = Image.createImage(4, 4);
        e.paint(screen.getGraphics(), 0, 0);
        assertEquals(0x00ff00, pixel(screen, 0));
        // At durability 0, the 2x2 blue lock overlay covers the top-left corner: pixel (0,0) turns
        // blue and (3,3) stays green.
        e.durability = 0;
        e.paint(screen.getGraphics(), 0, 0);
        assertEquals(0x0000ff, pixel(screen, 0));
        assertEquals(0x00ff00, pixel(screen, 3));
    }

    static Image filled(int w, int h, int left, int right) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(left);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(right);
        // w - w / 2 fills the remaining column when w is odd.
        g.fillRect(w / 2, 0, w - w / 2, h);
        return image;
    }

    static int pixel(Image image, int xy) {
        int[] rgb = new int[1];
        // Reads the single pixel at (xy, xy) and masks off the alpha byte.
        image.getRGB(rgb, 0, 1, xy, xy, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void loadReadsProfileAndUnloadReleases() throws IOException {
        // Registers one group with id 42, which the profile below refers to.
        out.writeInt(1);
        out.writeShort(1);
        out.writeInt(42);
        out.writeInt(3);
        GroupRegistry.get().readAll(in());
        // The profile is written field by field in load's read order. The two items use slot bytes
        // 3 and 1, so equipped[3] and equipped[1] are filled and equipped[0] stays null.
        out.writeUTF("An");
        out.writeByte(1);
        out.writeUTF("Rong");
        out.writeByte(2);
        out.writeInt(42);
        for (int i = 1; i <= 4; ++i) {
            out.writeInt(i);
        }
        out.writeByte(2);
        item(3, 3, 0);
        item(6, 1, 1);
        for (int i = 1; i <= 8; ++i) {
            // Writes the shorts 11 to 18. load takes energy 11, luck 15, agility 17 and charm 18
            // from them.
            out.writeShort(10 + i);
        }
        // The trailing ints 9, 1, 2, 3 and the short 7 end the record; gold reads 9 and rank reads
        // 7.
        out.write(new byte[] {0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 7});
        GuildData g = new GuildData();
        DataInputStream in = in();
        g.load(in);
        assertEquals(0, in.available());
        assertEquals("An", g.header.name);
        assertNotNull(g.skillTable);
        assertNotNull(g.classTable);
        assertNotNull(g.noGuildTable);
        assertEquals(2, g.getClassId());
        assertEquals(1, g.level);
        assertEquals(2, g.score);
        assertEquals(3, g.equipped[3].grade);
        assertEquals(6, g.equipped[1].grade);
        assertNull(g.equipped[0]);
        assertEquals(11, g.energy);
        assertEquals(15, g.luck);
        assertEquals(17, g.agility);
        assertEquals(18, g.charm);
        assertEquals(9, g.gold);
        assertEquals(6, g.timer);
        assertEquals(7, g.rank);
        assertEquals(3, g.maxCount);
        // unload sets equipped and the tables to null.
        g.unload();
        assertNull(g.equipped);
        assertNull(g.classTable);
        assertNull(g.skillTable);
    }
}
