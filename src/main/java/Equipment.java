/*
 * Builds a piece of equipment from an item-template record (table 4) and renders its stats into
 * text panels and icons. The int-array constructor can roll durability, enhance level, slot-mask
 * choice and stat bonuses from a seed in otherParams[2], then writes the advanced seed back for
 * the caller. The stream constructor and readFrom restore the same fields from saved data instead.
 * Stats sit in a 17-entry array indexed by attribute number, and the same indices select the
 * labels in statLabels. isUpgraded (grade 6–8) changes the rolls, the range formula, the
 * requirement checks and the layout of the description.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Equipment extends ItemBase {
	private short attackReq;
	ItemTemplate template;
	private short defenseReq;
	public int exp;
	/**
	 * Indexed by attribute number 0–16: 0–7 are the percent-style attributes tracked by mainSlot,
	 * 8 is damage (getDamage, getPower), 10 is combined with baseBonus in getRange, and 15–16 show
	 * as percentages for upgraded items.
	 */
	private short[] stats;
	private short hpReq;
	/**
	 * Controls both how many 5-bit attribute groups of the slot mask are read (enhanceLevel + 1)
	 * and the bonus size; it also indexes levelColors when the name is drawn.
	 */
	public byte enhanceLevel;
	public boolean isRanged;

	/**
	 * The last attribute in 0–7 given a value while building or reading, or -1 if there is none.
	 */
	public byte mainSlot;
	public byte tier;
	public byte quality;
	public byte rarity;
	/**
	 * Copied from template.baseStats[10] for upgraded items only; added to stats[10] by getRange.
	 */
	private byte baseBonus;
	private short maxBonus;
	public short durability;
	private short maxDurability;
	public boolean broken = false;
	
	/**
	 * Attribute indices shown in the stat section of appendDescription, in display order;
	 * upgradeSlots replaces this list for grade 6–8.
	 */
	private static final byte[] defaultSlots = {12,11,8,9,10,13,14,15,16};
	private static final byte[] upgradeSlots = {8,9,10,15,16};
	/**
	 * One label per attribute index 0–16, shared by appendDescription and showComparison.
	 */
	private static String[] statLabels = new String[] {
    ">Trung doc", "Te liet", "Chong mat", "Dong bang",
    "Mu", "Yeu", ">Lan lon", "Hung", "Sat thuong:",
    "Mo ta:", "Pham vi no:", "Mau:", "Ao giap:", "Di chuyen:",
    "Nhay kha nang:", "Phong thu+", "Phuc hoi+"
  };
	
	/**
	 * otherParams layout: [0] is the enhance level or -1 to roll it, [1] is the slot-mask index or
	 * -1 to roll it, [2] is the seed, where 0 turns rolling off; null means the defaults of level
	 * 0 and mask 0.
	 */
	public Equipment(int staticId, int[] otherParams) {
		tier = -1;
		template = (ItemTemplate) TableManager.getInstance().getRecord((byte) 4, staticId, false);
		// For an unknown id, construction stops here, leaving template null and stats unallocated.
		if (template == null) {
			new StringBuffer().append("create equip error at static table ID:").append(staticId)
					.append(".  !!!!!!!!!!!!!!!!!!!!").toString();
			return;
		}
		this.status = template.initialStatus;

		if (template.effectId != -1) {
			this.effect = new Effect(template.effectId, false, false);
		}
		this.grade = template.grade;
		this.level = template.requiredLevel;
		if (this.isUpgraded()) {
			this.baseBonus = (byte) template.baseStats[10];
			this.quality = template.quality;
			this.rarity = template.rarity;
			this.maxBonus = (short) template.maxBonus;
			this.refineLevel = template.refineLevel;
			// Types 1, 5, 6 and 8 are marked melee and 2, 3, 4 and 9 ranged; any other type keeps
			// the default false.
			switch (this.template.weaponType) {
				case 1:
				case 5:
				case 6:
				case 8:
					isRanged = false;
					break;
				case 2:
				case 3:
				case 4:
				case 9:
					isRanged = true;
					break;
				default:
					break;
			}
			this.stats = new short[17];
		} else {
			this.stats = new short[17];
		}
		this.hpReq = template.requiredHp;
		this.attackReq = template.requiredAttack;
		this.defenseReq = template.requiredDefense;
		this.durability = template.durability;
		this.enhanceLevel = 0;
		int optionalslot = 0, rand = 0, seed = 0;
		boolean random = false;
		// Rolling needs at least three params and a non-zero seed; otherwise maxDurability is the
		// template value unchanged.
		if (otherParams != null && otherParams.length > 2) {
			seed = otherParams[2];

			if (seed != 0) {
				random = true;

			}

			// Spread is one eighth of the template durability; e.g. 80 gives spread 10, so the
			// rolled maximum falls in randomRange(seed, 70, 90).
			int spread = template.durability >> 3;
			this.maxDurability = (short) DataUtil.randomRange(seed, (template.durability - spread),
					(template.durability + spread));

		} else {
			this.maxDurability = template.durability;
		}

		this.durability = this.maxDurability;

		if (otherParams != null) {
			if (otherParams.length > 0) {
				if (otherParams[0] == -1) {
					if (random) {
						seed = DataUtil.nextSeed(seed);
						// rand is taken per thousand against cumulative thresholds; e.g. for an
						// upgraded item rand 150 is at least 30 and below 180, so the level
						// becomes 2, and anything 400 or above keeps level 0.
						rand = seed % 1000;
						if (this.isUpgraded()) {
							if (rand < 5) {
								this.enhanceLevel = 4;
							} else if (rand < 30) {
								this.enhanceLevel = 3;
							} else if (rand < 180) {
								this.enhanceLevel = 2;
							} else if (rand < 400) {
								this.enhanceLevel = 1;
							}
						} else {
							// Only non-upgraded items can roll level 5.
							if (rand < 2) {
								this.enhanceLevel = 5;
							} else if (rand < 8) {
								this.enhanceLevel = 4;
							} else if (rand < 30) {
								this.enhanceLevel = 3;
							} else if (rand < 180) {
								this.enhanceLevel = 2;
							} else if (rand < 400) {
								this.enhanceLevel = 1;
							}
						}
					}
				} else {
					this.enhanceLevel = (byte) otherParams[0];
				}
			}

			if (otherParams.length > 1) {
				if (otherParams[1] == -1) {
					if (random) {
						seed = DataUtil.nextSeed(seed);
						// Picks which of the template's slot masks applies; the seed only advances
						// when this roll happens.
						optionalslot = seed % template.slotMasks.length;
					}
				} else {
					optionalslot = otherParams[1];
				}
			}
		}

		// Without a roll or an explicit index this is mask 0, so every template is expected to
		// carry at least one mask.
		int slotMask = template.slotMasks[optionalslot];

		mainSlot = -1;
		// Reads enhanceLevel + 1 groups, so each level unlocks one more attribute from the mask;
		// e.g. i = 1 extracts bits 5–9.
		for (int i = 0; i <= this.enhanceLevel; i++) {
			// each 5-bit group of the mask holds one attribute index, 31 means an empty slot
			byte attr = (byte) (((31 << (i * 5)) & slotMask) >> (i * 5));
			short base;
			switch (attr) {
				case 10:
					if (this.isUpgraded()) {
						// Upgraded items store 1 here, and getRange then reports baseBonus + 1.
						this.stats[attr] = 1;
					} else {
						this.stats[attr] = template.baseStats[attr];
					}
					break;
				case 31:
					break;
				default:
					base = template.baseStats[attr];
					if (random) {
						seed = DataUtil.nextSeed(seed);
						// The fixed bonus is base * level * 8 / 128, which is base * level / 16;
						// e.g. base 40 at level 2 gives 640 >> 7 = 5, so the stat becomes 45. With
						// a seed the bonus instead lies between 5 and 960 >> 7 = 7.
						this.stats[attr] = (short) (base + DataUtil.randomRange(seed,
								(template.baseStats[attr] * (this.enhanceLevel << 3)) >> 7,
								(template.baseStats[attr] * ((this.enhanceLevel + 1) << 3)) >> 7));
					} else {
						this.stats[attr] = (short) (base + ((template.baseStats[attr] * (this.enhanceLevel << 3)) >> 7));
					}
					if (attr >= 0 && attr <= 7) {
						this.mainSlot = attr;
					}
					break;
			}
		}
		if (random) {
			// Returns the advanced seed through the caller's array, so the next roll continues the
			// same sequence.
			otherParams[2] = seed;
		}
		new StringBuffer().append("Theo bang khang de tao ra vu khi:").append(this.template.name).append("Thanh cong").toString();
	}

	public Equipment(DataInputStream d, int id) {
		super(d, id);
		tier = -1;
	}

	/**
	 * Body parts 3 and 4 keep a quarter of the value (after ×1.5 first for quality 3), and part 5
	 * keeps half. Weapon types 2, 4 and 8 then quarter the value again, boosting it by half first
	 * only when a body-part rule already applied. E.g. 100 with part 3, quality 3 and type 2: 150,
	 * then 37, then 55, then 13.
	 */
	public final int scaleByCategory(int v) {
		boolean needScale = false;
		switch (template.bodyPart) {
			case 3:
			case 4:
				if (quality == 3) {
					v += v >> 1;
				}
				v = v >> 2;
				needScale = true;
				break;
			case 5:
				v = v >> 1;
				needScale = true;
				break;
			default:
				break;
		}

		switch (template.weaponType) {
			case 2:
			case 4:
			case 8:
				if (needScale) {
					v += v >> 1;
				}
				v = v >> 2;
				break;
		}
		return v;
	}

	/**
	 * Writes matching rows into two panels so the same row lines up in each. A requirement row
	 * appears when either item has it and gets colour 16711680 if the player's attribute (17 hp,
	 * 18 attack, 19 defense) is below it. Career 2 is accepted for any career. Each non-zero stat
	 * row gives colour 822284 to the larger side and 0 to both when the values are equal.
	 */
	public static void showComparison(Equipment equip, Equipment other, TextPanel infoEquip,
			TextPanel infoOther) {
		Player p = Player.getInstance();
		ItemTemplate equipTmp = equip.template;
		ItemTemplate otherTmp = other.template;
		int i;

		infoEquip.addLine(new StringBuffer().append("Cap:").append(equip.level).toString(),
				((p.getLevel()) >= equip.level ? 0 : 16711680));
		infoOther.addLine(new StringBuffer().append("Cap:").append(other.level).toString(),
				((p.getLevel()) >= other.level ? 0 : 16711680));

		if (equip.attackReq != 0 || other.attackReq != 0) {
			i = p.getAttribute(18);
			infoEquip.addLine(new StringBuffer().append("Tan cong can:").append(equip.attackReq).toString(),
					(i >= equip.attackReq ? 0 : 16711680));
			infoOther.addLine(new StringBuffer().append("Tan cong can:").append(other.attackReq).toString(),
					(i >= other.attackReq ? 0 : 16711680));
		}
		if (equip.defenseReq != 0 || other.defenseReq != 0) {
			i = p.getAttribute(19);
			infoEquip.addLine(new StringBuffer().append("Phong thu can:").append(equip.defenseReq).toString(),
					(i >= equip.defenseReq ? 0 : 16711680));
			infoOther.addLine(new StringBuffer().append("Phong thu can:").append(other.defenseReq).toString(),
					(i >= other.defenseReq ? 0 : 16711680));
		}
		if (equip.hpReq != 0 || other.hpReq != 0) {
			i = p.getAttribute(17);
			infoEquip.addLine(new StringBuffer().append("Mau:").append(equip.hpReq).toString(),
					(i >= equip.hpReq ? 0 : 16711680));
			infoOther.addLine(new StringBuffer().append("Mau:").append(other.hpReq).toString(),
					(i >= other.hpReq ? 0 : 16711680));
		}

		infoEquip.addLine((DataUtil.careerNames[equipTmp.career]), (equipTmp.career == 2 ? 0
				: p.getCareer() == equipTmp.career ? 0 : 16711680));
		infoOther.addLine((DataUtil.careerNames[otherTmp.career]), (otherTmp.career == 2 ? 0
				: p.getCareer() == otherTmp.career ? 0 : 16711680));

		for (i = 0; i < 17; i++) {
			// getStatValue is used so index 10 compares ranges that include baseBonus.
			int attrEquip = equip.getStatValue(i);
			int attrOther = other.getStatValue(i);
			if (attrEquip == 0 && attrOther == 0) {
				continue;
			}
			if(attrEquip > attrOther) {				
				infoEquip.addLine(new StringBuffer().append(statLabels[i]).append(attrEquip).toString(),
						822284);
				infoOther.addLine(new StringBuffer().append(statLabels[i]).append(attrOther).toString(),
						0);
			} else if(attrEquip < attrOther) {
				infoEquip.addLine(new StringBuffer().append(statLabels[i]).append(attrEquip).toString(),
						0);
				infoOther.addLine(new StringBuffer().append(statLabels[i]).append(attrOther).toString(),
						822284);
			} else {			
				infoEquip.addLine(new StringBuffer().append(statLabels[i]).append(attrEquip).toString(),
						0);
				infoOther.addLine(new StringBuffer().append(statLabels[i]).append(attrOther).toString(),
						0);
			}
		}
	}

	public final Popup createUpgradeMenu() {
		// Only grade 3 items get a menu, with the list chosen by whether the career is 0; other
		// grades return null.
		if (grade == 3) {
			Popup p = new Popup(template.career == 0 ? DataUtil.upgradeMenuPrimary : DataUtil.upgradeMenuSecondary,
					(byte) 5);
			p.setItem(this);
			p.setSelected(0);
			return p;
		}
		return null;
	}

	public final void paint(Graphics g, int x, int y) {
		DataUtil.iconSheet.drawFrame(g, x, y, template.iconFrame, 20);
		// The overlay appears when the level/attribute requirements or durability fail (flags 0x01
		// | 0x02).
		if (!this.canUse(0x03))
			DataUtil.lockOverlay.draw(g, x, y, 20);
		if (this.effect != null) {
			DataUtil.effectIcon.drawFrame(g, x + 16, y + 16, 42, 40);
		}
	}

	public final void paintIcon(Graphics g, int x, int y) {
		DataUtil.iconSheet.drawFrame(g, x, y, template.iconFrame, 20);
	}

	public final short getStat(int i) {
		return stats[i];
	}

	public final int getStatValue(int i) {
		switch (i) {
			case 10: {
				return getRange();
			}
			default:
				return stats[i];
		}
	}


	/**
	 * The rate is 6 for melee grade 6, 7 for grade 7, 5 for grade 8 and 4 otherwise, including
	 * ranged grade 6, which falls through to the default. E.g. damage 80, levelCap 60, level 50
	 * and grade 7 give 80 + 70 + 10 = 160.
	 */
	public final int getPower() {
		int rate;
		switch (grade) {
			case 6:
				if (!isRanged) {
					rate = 6;
					break;
				}
				// ranged items use the default rate
			default:
				rate = 4;
				break;
			case 7:
				rate = 7;
				break;
			case 8:
				rate = 5;
				break;
		}
		return stats[8] + (DataUtil.levelCap - level) * rate + (stats[8] >> 3);
	}


	public final int getCost() {
		return template.price;
	}

	public final byte getCategory() {
		return this.template.category;
	}

	public final int getExp() {
		return exp;
	}


	public final int getDamage() {
		return stats[8];
	}

	public final short[] getStats() {
		return stats;
	}


	public final int getRange() {
		// Upgraded items add the template's base bonus, so a rolled item with stats[10] = 1
		// reports baseBonus + 1.
		return isUpgraded() ? baseBonus + stats[10] : stats[10];
	}

	public final int getMaxRange() {
		return maxBonus + stats[10];

	}

	public final int getWeight() {
		return this.template.weight;
	}

	public final String getName() {
		return this.template.name;
	}

	public final int getEnhanceLevel() {
		return this.enhanceLevel;
	}

	/**
	 * Scales level by (enhanceLevel + 1) squared and by the fraction of durability missing. E.g.
	 * level 20, enhance 1, durability 40/100 gives 20 * 4 * 10 * 60 / 100 = 480. A maxDurability
	 * of 0 raises ArithmeticException.
	 */
	public final int getRepairCost() {
		return level * (enhanceLevel + 1) * (enhanceLevel + 1) * 10 * (maxDurability - durability) / maxDurability;
	}

	public final int getSellPrice() {
		// Category 0 sells for a tenth of the price; every other category sells at the full
		// template price.
		switch (this.template.category) {
			case 0:
				return template.price / 10;
			case 1:
				return template.price;
			case 2:
				return this.template.price;
			default:
				return this.template.price;
		}

	}

	public final int getIconId() {
		return this.template.iconId;
	}

	public final ItemTemplate getTemplate() {
		return template;
	}

	public final int getModelId() {
		return template.modelId;
	}

	/**
	 * In brief mode it writes the name (coloured by enhance level) and one status line, and
	 * prefixes stat rows with ",". Upgraded items check only flag 0x01, then durability and
	 * cooldown (0x04); others check 0x03. Full mode writes level, the lock for status 2, each
	 * non-zero requirement, career (non-upgraded only) and durability. The slot stats, then
	 * attributes 0–7, then (full only) the description follow, all into the shared infoPanel.
	 */
	private void appendDescription(boolean brief) {
		int i = 0,j;
		String s = null;
		String line, prefix;
		Player p = null;

		if (brief) {
			s = new StringBuffer().append(this.template.name).append(",").toString();
			DataUtil.infoPanel.addLine(s, levelColors[enhanceLevel]);
			if (this.isUpgraded()) {
				if (!canUse(0x01)) {
					DataUtil.infoPanel.addLine("Thieu Cap", 16711680);
					DataUtil.infoPanel.addLine(DataUtil.gradeNames[grade], 0);
				} else {
					if (durability <= 0) {
						DataUtil.infoPanel.addLine("Do ben la 0:", 16711680);
					} else if (!canUse(0x04)) {
						DataUtil.infoPanel.addLine(new StringBuffer().append("Can lam mat").append(cooldown).append("Vong,").toString(), 16711680);
					}
					DataUtil.infoPanel.addLine(new StringBuffer().append(DataUtil.gradeNames[grade]).append("Trang bi:")
							.append(this.template.requiredLevel).toString(), 0);
				}
			} else if (!canUse(0x03)) {
				DataUtil.infoPanel.addLine("Khong dung duoc", 16711680);
				DataUtil.infoPanel.addLine(DataUtil.gradeNames[grade], 0);
			} else {
				DataUtil.infoPanel.addLine(new StringBuffer().append(DataUtil.gradeNames[grade]).append("Trang bi:")
						.append(this.template.requiredLevel).toString(), 0);
			}
		} else {
			p = Player.getInstance();
			i = p.getLevel();
			s = new StringBuffer().append("Cap:").append(level).toString();
			DataUtil.infoPanel.addLine(s, (i >= level ? 0 : 16711680));
			if (status == 2) {
				DataUtil.infoPanel.addLine("Khoa", 0);	
			}
			if (attackReq > 0) {
				i = p.getAttribute(18);
				s = new StringBuffer().append("Tan cong can:").append(attackReq).toString();
				DataUtil.infoPanel.addLine(s, (i >= attackReq ? 0 : 16711680));
			}

			if (defenseReq > 0) {
				i = p.getAttribute(19);
				s = new StringBuffer().append("Phong thu can:").append(defenseReq).toString();
				DataUtil.infoPanel.addLine(s, (i >= defenseReq ? 0 : 16711680));
			}

			if (hpReq > 0) {
				i = p.getAttribute(17);
				s = new StringBuffer().append("Mau:").append(hpReq).toString();
				DataUtil.infoPanel.addLine(s, (i >= hpReq ? 0 : 16711680));
			}

			if (!this.isUpgraded()) {
				DataUtil.infoPanel.addLine(DataUtil.careerNames[this.template.career],
						(this.template.career == 2 ? 0
								: p.getCareer() == this.template.career ? 0 : 16711680));
			}

			s = new StringBuffer().append("Do ben:").append(this.durability).append("/")
					.append(this.maxDurability).toString();
			DataUtil.infoPanel.addLine(s, (this.durability == 0 ? 16711680 : 0));
		}

		boolean upgraded = false;
		byte[] slots = null;
		if (this.isUpgraded()) {
			upgraded = true;
			slots = upgradeSlots;
		} else {
			slots = defaultSlots;
		}
		for (j = 0; j < slots.length; ++j) {
			s = null;
			switch (slots[j]) {
				case 10:
					if (this.isUpgraded()) {
						// When the base bonus exceeds 9, the template's maximum bonus is displayed
						// instead.
						short max = (this.baseBonus > 9 ? this.maxBonus : this.baseBonus);
						if (this.stats[10] != 0) {							
							s = new StringBuffer().append(max).append("+").append(this.stats[10]).toString();
						} else {
							s = new StringBuffer().append(max).append("").toString();
						}
					} else {
						i = this.getRange();
						if (i != 0) {
							s = new StringBuffer().append(i).append("").toString();
						}
					}
					break;
				case 15:
				case 16:
					 if (this.isUpgraded() && this.stats[slots[j]] != 0) {
						 // Stored in tenths of a percent and capped at 100; e.g. 355 shows 35%.
						 i = this.stats[slots[j]] / 10;
						 if (i > 100) i = 100;
						 s = new StringBuffer().append("Ti le tu dong").append(i).append("%").toString();
						 break;
					 }
					// otherwise shown as a plain value
				default:
					if (this.stats[slots[j]] != 0) {
						s = new StringBuffer().append(this.stats[slots[j]]).append("").toString();
					}
					break;
			}
			if (s != null) {
				prefix = (brief ? "," : "");
				line = new StringBuffer().append(prefix).append(statLabels[slots[j]]).append(s).toString();
				DataUtil.infoPanel.addLine(line, 0);
			}
		}

		// Attributes 0–7 use the same tenths-of-percent scale with a cap of 100. Positive values
		// get a "+", and non-upgraded items get an extra suffix on the label.
		for (i = 0, j = 0; i <= 7; i += 1) {
			if ((j = this.stats[i]) != 0) {
				prefix = (brief ? "," : "");
				s = new StringBuffer().append(prefix).append(upgraded ? statLabels[i] : new StringBuffer().append(statLabels[i]).append("Khang").toString()).toString();
				if (j > 0) {
					s += "+";
				}
				s += (j / 10 > 100 ? 100 : j / 10) + "%";
				DataUtil.infoPanel.addLine(s, 0);
			}
		}

		if (!brief) {
			DataUtil.infoPanel.addLine(this.template.description, 0);
		}
	}

	public final void showInfo(int location, int showWay, int exInfo) {
		// The panel is created once and shared; init resets it before lines are appended.
		if (DataUtil.infoPanel == null) {
			DataUtil.infoPanel = new TextPanel();
		}
		DataUtil.infoPanel.init(location, showWay, exInfo);

		appendDescription(true);
	}

	public final void showInfoFromArray(int[] cmd) {
		if (DataUtil.infoPanel == null) {
			DataUtil.infoPanel = new TextPanel();
		}
		DataUtil.infoPanel.initFromArray(cmd, false);
		appendDescription(false);
	}

	/**
	 * True only when enhanceLevel is at least 3 and status is 1.
	 */
	public final boolean isSpecial() {
		if (this.enhanceLevel < 3)
			return false;
		else {
			if (this.status == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bit 0x01 checks level, attributes and career (2 means any), 0x02 checks durability above 0,
	 * and 0x04 checks that cooldown is 0. Checks run in that order and return at the first
	 * failure; a rule of 0 returns true.
	 */
	public final boolean canUse(int rule) {
		boolean b = true;
		Player p = Player.getInstance();
		if ((rule & 0x01) != 0) {
			b = (p.getLevel() >= level && p.getAttribute(17) >= hpReq
					&& p.getAttribute(18) >= attackReq
					&& p.getAttribute(19) >= defenseReq
					&& (template.career == p.getCareer() || template.career == 2));
			if (!b)
				return b;
		}
		if ((rule & 0x02) != 0) {
			b = durability > 0;
			if (!b)
				return b;
		}
		if ((rule & 0x04) != 0) {
			b = cooldown == 0;
		}
		return b;
	}

	public final boolean canEquip() {
		return this.canUse(0x01 | 0x02);
	}

	public final boolean isCraftable() {
		if (this.grade == 3 && this.template.craftId != -1)
			return true;
		return false;
	}

	public final boolean isRare() {
		return this.template.category == 2;
	}

	public final boolean isUpgraded() {
		if (grade >= 6 && grade <= 8)
			return true;
		return false;
	}

	/**
	 * Stream order: int static id, int exp, short level, byte count, then count pairs of (byte
	 * attribute, short value), byte enhance level, shorts for hp, attack and defense requirements,
	 * max durability and durability, and for upgraded items bytes for quality, rarity and refine
	 * level. The writer must use the same order.
	 */
	protected final void readFrom(DataInputStream dis) throws IOException {
		int staticId = DataUtil.readInt(dis);
		boolean upgraded = false;
		mainSlot = -1;
		template = (ItemTemplate) TableManager.getInstance().getRecord((byte) 4, staticId, false);
		this.exp = DataUtil.readInt(dis);
		this.level = DataUtil.readShort(dis);
		
		// Branches on the grade already set on this object; stats is allocated only for grades 0–3
		// and 6–8.
		switch (this.grade) {
			case 0:
			case 1:
			case 2:
			case 3:
					this.stats = new short[17];
				break;
			case 6:
			case 7:
			case 8:
				upgraded = true;
				this.stats = new short[17];
				this.baseBonus = (byte) this.template.baseStats[10];
				break;
			default:
				break;
		}

		byte len = DataUtil.readByte(dis);
		for (byte i = 0, attr; i < len; i += 1) {
			attr = DataUtil.readByte(dis);
			stats[attr] = DataUtil.readShort(dis);
			if (attr >= 0 && attr <= 7) {
				this.mainSlot = attr;
			}
		}

		this.enhanceLevel = DataUtil.readByte(dis);
		this.hpReq = DataUtil.readShort(dis);
		this.attackReq = DataUtil.readShort(dis);
		this.defenseReq = DataUtil.readShort(dis);
		this.maxDurability = DataUtil.readShort(dis);
		this.durability = DataUtil.readShort(dis);

		if (upgraded) {
			this.quality = DataUtil.readByte(dis);
			this.rarity = DataUtil.readByte(dis);
			this.maxBonus = (short) this.template.maxBonus;
			this.refineLevel = DataUtil.readByte(dis);
		}
		switch (this.template.weaponType) {

			case 1:
			case 5:
			case 6:
			case 8:
				isRanged = false;
				break;
			case 2:
			case 3:
			case 4:
			case 9:
				isRanged = true;
				break;
			default:
				break;
		}

	}

	public final void refresh() {
		template.setActive(false);
	}

	public final void repair() {
		this.durability = this.maxDurability;

	}

	/**
	 * Ignores j and sets status 2, which the full description shows as a lock line.
	 */
	public final void setBroken(byte j) {
		this.status = 2;
	}
}
