/*
 * Loads one guild-side record in strict stream order. A Popup header comes first and supplies the
 * title, class id and mission id used for the three text tables. Then come ints, up to equipCount
 * equipment items placed by their slot, attribute shorts, gold and win/loss/draw counts, and rank.
 * timer and maxCount are derived from what was read. unload refreshes the equipped items and drops
 * the tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GuildData {

	Table skillTable, classTable, noGuildTable;
	Popup header;
	short energy, mana, stamina;
	int level, score, rank;
	short defense, agility, luck, charm;
	int gold;
	Equipment[] equipped;
	int wins, losses, draws, equipCount;
	int maxCount;
	int timer;

	final public int getClassId() {
		return header.classId;
	}

	final public void load(DataInputStream in) throws IOException {
		header = new Popup(in);
		if (header.title != null) {
			skillTable = DataUtil.createTextTable(header.title, 10, new int[] { 0 });
		} 
		classTable = DataUtil.createTextTable(DataUtil.classNames[header.classId], 10, new int[] { 0 });
		noGuildTable = DataUtil.createTextTable("Khong co bang hoi", 10, new int[] { 0 });
		
		level = DataUtil.readInt(in);
		score = DataUtil.readInt(in);
		// Two ints are read only to keep the stream aligned.
		DataUtil.readInt(in);
		DataUtil.readInt(in);
		
		equipCount = DataUtil.readByte(in);
		equipped = new Equipment[4];
		for (int n = 0; n < equipCount; n += 1) {
			ItemLoader.reset();
			Equipment item = (Equipment) ItemLoader.readItem(in);
			// Each item's slot indexes a 4-entry array, so slots must be 0–3; a later item with
			// the same slot replaces the earlier one.
			equipped[item.slot] = item;
		}

		energy = DataUtil.readShort(in);
		mana = DataUtil.readShort(in);
		stamina = DataUtil.readShort(in);
		defense = DataUtil.readShort(in);
		luck = DataUtil.readShort(in);
		DataUtil.readShort(in);
		
		agility = DataUtil.readShort(in);
		charm = DataUtil.readShort(in);

		gold = DataUtil.readInt(in);
		wins = DataUtil.readInt(in);
		losses = DataUtil.readInt(in);
		draws = DataUtil.readInt(in);

		Player.getInstance();
		timer = Player.calculateTimer(wins, losses, draws);
		rank = DataUtil.readShort(in);
		Mission quest;
		// maxCount comes from the header's mission, or 1 if none is registered.
		if ((quest = QuestRegistry.findMission(header.missionId)) != null) {
			maxCount = quest.count;
		} else {
			maxCount = 1;
		}
	}

	final public void unload() {
		for (int i = 0; i < equipped.length; i += 1) {
			if (equipped[i] != null) {
				equipped[i].refresh();
			}
		}
		equipped = null;
		classTable = null;
		noGuildTable = null;
		skillTable = null;
	}
}
