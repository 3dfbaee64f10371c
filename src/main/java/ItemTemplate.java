/*
 * Decodes one equipment template of table 4 in the constructor, reading every field straight from
 * the stream in one fixed order. Two arrays are length-prefixed by a byte: the base stats as
 * shorts and the slot masks as ints. If the stream ends early the constructor throws an
 * IOException and no template is built. Any change to the order or width of these reads must match
 * the record layout exactly, or every later field and record in the same sync is misread.
 * setActive does nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** An equipment template of table 4, read in the order of its fields. */
public final class ItemTemplate {

    public byte initialStatus;
    public int effectId;
    public byte grade;
    public short requiredLevel;
    public short[] baseStats;
    public byte quality;
    public byte rarity;
    public int maxBonus;
    public byte refineLevel;
    public byte weaponType;
    public short requiredHp;
    public short requiredAttack;
    public short requiredDefense;
    public short durability;
    /** Each holds up to six stat indices in 5-bit groups, 31 for an empty group. */
    public int[] slotMasks;
    public String name;
    public byte bodyPart;
    public byte career;
    public int iconFrame;
    public int price;
    public byte category;
    public int weight;
    public int iconId;
    public int modelId;
    public String description;
    public int craftId;

    public ItemTemplate(DataInputStream in) throws IOException {
        initialStatus = DataUtil.readByte(in);
        effectId = DataUtil.readInt(in);
        grade = DataUtil.readByte(in);
        requiredLevel = DataUtil.readShort(in);
        // The count comes before its elements, so a count of zero reads no shorts and goes
        // straight on to quality.
        baseStats = new short[DataUtil.readByte(in)];
        for (int i = 0; i < baseStats.length; ++i) {
            baseStats[i] = DataUtil.readShort(in);
        }
        quality = DataUtil.readByte(in);
        rarity = DataUtil.readByte(in);
        maxBonus = DataUtil.readInt(in);
        refineLevel = DataUtil.readByte(in);
        weaponType = DataUtil.readByte(in);
        requiredHp = DataUtil.readShort(in);
        requiredAttack = DataUtil.readShort(in);
        requiredDefense = DataUtil.readShort(in);
        durability = DataUtil.readShort(in);
        // Same pattern as the base stats: a byte count, then that many ints.
        slotMasks = new int[DataUtil.readByte(in)];
        for (int i = 0; i < slotMasks.length; ++i) {
            slotMasks[i] = DataUtil.readInt(in);
        }
        name = DataUtil.readString(in);
        bodyPart = DataUtil.readByte(in);
        career = DataUtil.readByte(in);
        iconFrame = DataUtil.readInt(in);
        price = DataUtil.readInt(in);
        category = DataUtil.readByte(in);
        weight = DataUtil.readInt(in);
        iconId = DataUtil.readInt(in);
        modelId = DataUtil.readInt(in);
        description = DataUtil.readString(in);
        // craftId is the last field, so TableManager's next record begins directly after it.
        craftId = DataUtil.readInt(in);
    }

    /** The tables stay in memory: there is nothing to free. */
    public void setActive(boolean active) {
    }
}
