/*
 * Builds a loot box's rewards in two steps. loadBoxData adds one row of signed bytes from the
 * /box_data resource into a 47-slot count array, and buildRewards then turns that array into gold,
 * reward index and count pairs, and one display text per pair. A negative id skips the load, so
 * the box has 0 gold and no entries.
 */
import java.io.DataInputStream;

public final class LootBox {
	private int[] rewardCounts = null;
	public int gold = 0;
	public int[][] rewardEntries = null;
	public String[] rewardTexts = null;

	LootBox(int lootId) {
		// Slot 0 is gold. Slot i, from 1 to 46, counts reward table row i - 1.
		this.rewardCounts = new int[47];
		this.gold = 0;
		this.rewardEntries = null;
		this.rewardTexts = null;
		if (lootId >= 0) {
			loadBoxData("/box_data", lootId);
		}
		buildRewards();
	}

	private void buildRewards() {
		int activeCount = 0;
		int writeIndex = 0;
		this.gold = this.rewardCounts[0];
		for (int i = 1; i < this.rewardCounts.length; i++) {
			// Counts of zero or below, including negative signed bytes, are skipped here and in
			// the fill loop, so the array size matches the number of writes.
			if (this.rewardCounts[i] > 0) {
				activeCount++;
			}
		}
		this.rewardEntries = new int[activeCount][2];
		for (int i = 1; i < this.rewardCounts.length; i++) {
			if (this.rewardCounts[i] > 0) {
				// Example: counts {50, 0, 3, 0, 2, ...} give gold 50 and the entries {1, 3} and
				// {3, 2}.
				this.rewardEntries[writeIndex][0] = i - 1;
				this.rewardEntries[writeIndex][1] = this.rewardCounts[i];
				writeIndex++;
			}
		}
		this.rewardTexts = new String[this.rewardEntries.length];
		for (int i = 0; i < this.rewardEntries.length; i++) {
			// Column 0 of the reward row picks the text: money, an item named through Drug, an
			// equipment named through EquipmentInfo, or crystals. Any other value leaves the text
			// null.
			if (GameData.rewardTable[this.rewardEntries[i][0]][0] == 0) {
				this.rewardTexts[i] = "得到金钱："
						+ this.rewardEntries[i][1];
			} else if (GameData.rewardTable[this.rewardEntries[i][0]][0] == 1) {
				Drug lootDrug = new Drug(
						GameData.rewardTable[this.rewardEntries[i][0]][1],
						this.rewardEntries[i][1]);
				this.rewardTexts[i] = "得到物品："
						+ lootDrug.displayName + "X"
						+ this.rewardEntries[i][1];
			} else if (GameData.rewardTable[this.rewardEntries[i][0]][0] == 2) {
				EquipmentInfo lootEquipment = new EquipmentInfo(
						GameData.rewardTable[this.rewardEntries[i][0]][1], 0,
						this.rewardEntries[i][1]);
				this.rewardTexts[i] = "得到装备："
						+ lootEquipment.name + "X"
						+ this.rewardEntries[i][1];
			} else if (GameData.rewardTable[this.rewardEntries[i][0]][0] == 3) {
				this.rewardTexts[i] = "得到强化晶石x"
						+ this.rewardEntries[i][1];
			}
		}
	}

	private void loadBoxData(String name, int groupID) {
		try {
			byte[] bz = new byte[2];
			DataInputStream iS = new DataInputStream(this.getClass().getResourceAsStream(name));
			iS.readFully(bz);
			// The two header bytes give the number of rows and the length of each row. Row groupID
			// holds this box's counts.
			byte[][] bz_data = new byte[bz[0]][bz[1]];
			for (int i = 0; i < bz_data.length; i++) {
				iS.readFully(bz_data[i]);
			}
			int[] t_data = new int[bz_data[groupID].length];
			for (int i = 0; i < t_data.length; i++) {
				t_data[i] = bz_data[groupID][i];
			}
			for (int i = 0; i < t_data.length; i++) {
				this.rewardCounts[i] += t_data[i];
			}
			iS.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
