/*
 * Loads a skill's fourteen stats from the /skill_data resource and its name from the skill_name
 * string table. It then derives the level-scaled values and builds the cost and effect texts. The
 * constructor must run loadSkillData before computeStats, because computeStats copies stats into
 * fields and then drops the array, so it can run only once. A negative id skips loading and leaves
 * every stat at 0.
 */
import java.io.DataInputStream;

public final class Skill {
	/**
	 * Index 10 is the tens sign and index 11 the hundreds sign, both used when spelling out
	 * levels.
	 */
	private static final String[] chineseNumerals = { "零", "一", "二", "三", "四",
			"五", "六", "七", "八", "九", "十", "百" };
	private String skillName = null;
	private int[] stats = null;
	private int level = 0;
	int kind = 0;//功能 0伤害 1恢复生命 2攻击增加 3防御增加 4复活
	//14个属性
	int costType = 0;// 消耗 0真气 1怒气
	int element = 0;// 1冰冻 2毒 3混乱 4忽防
	int targetCount = 0;// 1单体 2双体 3三体 其他全体
	private int basePercent = 0;// 百分比 初始值
	private int baseTurns = 0;// 回合 初始值
	private int baseCost = 0;// 消耗 初始值
	private int percentGrowth = 0;// 百分比 每级增长
	private int turnGrowth = 0;// 回合 每级增长
	private int costGrowth = 0;// 消耗 每级增长
	int unlockLevel = 0;
	int radius=0;
	int cooldown=0;
	int percentValue = 0;
	int turnValue = 0;
	int totalCost = 0;
	int effectAnimation=0;
	String effectText = null;
	String displayName = null;
	String costText = null;

	Skill(int skillId, int level) {
		stats = new int[14];
		this.level = level;
		if (skillId >= 0) {
			loadSkillData("/skill_data", skillId);
		}
		computeStats();
	}

	private void computeStats() {
		displayName = skillName;
		kind = stats[0];
		costType = stats[1];
		element = stats[2];
		targetCount = stats[3];
		// A two-target skill counts as three targets at any level above 0, so the two-target text
		// appears only at level 0.
		if (level > 0&& targetCount==2) {
			targetCount = 3;
		}
		basePercent = stats[4];
		baseTurns = stats[5];
		baseCost = stats[6];
		percentGrowth = stats[7];
		turnGrowth = stats[8];
		costGrowth = stats[9];
		unlockLevel = stats[10];
		radius=stats[11];
		cooldown=stats[12];
		effectAnimation=stats[13];
		stats = null;// 释放内存
		// Growth is linear: base 120, growth 5 and level 3 give 135.
		percentValue = basePercent + level * percentGrowth;
		turnValue = baseTurns + level * turnGrowth;
		if (costType == 0) {
			// The same rounded-down amount is added level + 1 times. With base 20, growth 10 and
			// level 2, it adds 22 three times for 66. Any other cost type leaves the cost at 0 and
			// the cost text empty.
			for (int i = 0; i < level + 1; i++) {
				totalCost += (baseCost * (100 + costGrowth)) / 100;
			}
		} else if (costType == 1) {
			totalCost += baseCost;
		}
		// 设置描述
		costText = "";
		if (this.costType == 0) {
			costText += "消耗" + totalCost + "真气";
		} else if (this.costType == 1) {
			costText += "消耗" + totalCost + "怒气";
		}
		// A kind outside 0 to 4 leaves this text empty.
		effectText = "";
		if (kind == 0 || kind == 1 || kind == 4) {
			// 招式描述
			if (this.level < 10 && this.level >= 0) {
				// Levels 10 to 99 spell tens, the tens sign and units, so 15 reads 一十五. Levels 100
				// to 999 add hundreds, so 123 reads 一百二十三. A negative level, or 1000 and above,
				// gets no level prefix.
				effectText += chineseNumerals[this.level] + "重";
			} else if (this.level >= 10 && this.level < 100) {
				effectText += chineseNumerals[this.level / 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			} else if (this.level / 10 >= 10 && this.level / 10 < 100) {
				effectText += chineseNumerals[this.level / 100]
						+ chineseNumerals[11]
						+ chineseNumerals[(this.level / 10) % 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			}
			if (this.costType == 1) {
				effectText += "绝技";
			}
			// Only kinds 0, 1 and 4 show target and element text. Kinds 2 and 3 omit both.
			if (this.targetCount <= 1) {
				effectText += "单体";
			} else if (this.targetCount == 2) {
				effectText += "双体";
			} else if (this.targetCount == 3) {
				effectText += "三体";
			} else {
				effectText += "全体";
			}
			if (kind == 0) {
				effectText += percentValue + "%伤害";
			} else if (kind == 1) {
				effectText += "恢复" +  percentValue + "%生命";
			} else if (kind == 4) {
				effectText += "复活恢复" + percentValue + "%生命";
			}
			if (this.element == 4) {
				// The ignore-defense amount comes from turnValue, shown as a percent, not from
				// percentValue.
				effectText += "忽防" + turnValue + "%";
			}
			if (this.element == 1) {
				effectText += "冰冻";
			} else if (this.element == 2) {
				effectText += "毒";
			} else if (this.element == 3) {
				effectText += "混乱";
			}
		} else if (kind == 2) {
			//攻击增加
			if (this.level < 10 && this.level >= 0) {
				effectText += chineseNumerals[this.level] + "重";
			} else if (this.level >= 10 && this.level < 100) {
				effectText += chineseNumerals[this.level / 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			} else if (this.level / 10 >= 10 && this.level / 10 < 100) {
				effectText += chineseNumerals[this.level / 100]
						+ chineseNumerals[11]
						+ chineseNumerals[(this.level / 10) % 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			}
			if (this.costType == 1) {
				effectText += "绝技";
			}
			effectText+="攻击增加"+percentValue+"%"+turnValue+"回合";
		} else if (kind == 3) {
			//防御增加
			if (this.level < 10 && this.level >= 0) {
				effectText += chineseNumerals[this.level] + "重";
			} else if (this.level >= 10 && this.level < 100) {
				effectText += chineseNumerals[this.level / 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			} else if (this.level / 10 >= 10 && this.level / 10 < 100) {
				effectText += chineseNumerals[this.level / 100]
						+ chineseNumerals[11]
						+ chineseNumerals[(this.level / 10) % 10]
						+ chineseNumerals[10]
						+ chineseNumerals[this.level % 10] + "重";
			}
			if (this.costType == 1) {
				effectText += "绝技";
			}
			effectText+="防御增加"+percentValue+"%"+turnValue+"回合";
		}
	}
	
	private void loadSkillData(String name, int groupID) {
		try {
			byte[] bz = new byte[2];
			DataInputStream iS = new DataInputStream(this.getClass().getResourceAsStream(name));
			skillName = GraphicsUtil.readStringTable("skill_name", groupID);
			iS.readFully(bz);
			// Each row holds two bytes per stat, which is why the row length is bz[1] doubled.
			byte[][] bz_data = new byte[bz[0]][bz[1] << 1];
			for (int i = 0; i < bz_data.length; i++) {
				iS.readFully(bz_data[i]);
			}
			int[] t_data = new int[bz_data[groupID].length];
			for (int i = 0; i < t_data.length; i++) {
				t_data[i] = bz_data[groupID][i];
			}
			// 每个属性由两个字节组成：高位左移7位加低位
			for (int i = 0, u = 0; i < t_data.length; i++) {
				if (i % 2 == 0) {
					// Bytes are signed, so each half lies between -128 and 127. For example, bytes
					// 1 and 44 give 128 + 44 = 172.
					stats[u] = t_data[i] << 7;
				}
				if (i % 2 == 1) {
					stats[u] += t_data[i];
					u++;
				}
			}
			iS.close();
		} catch (Exception e) {
			// Exceptions are only printed. Stats keeps any values already read and 0 everywhere
			// else.
			e.printStackTrace();
		}
	}
}
