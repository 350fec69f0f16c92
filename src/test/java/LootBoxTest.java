import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Opening a treasure box from the menu adds its gold and every entry (money, drug, equipment,
 * enhance stone) to the player and shows one text per entry.
 */
public class LootBoxTest {
	@Test
	public void openingABoxAddsEveryRewardTypeAndShowsItsTexts() {
		GameCanvas canvas = GameHarness.newGame();
		GameData gd = canvas.gameData;
		GameHarness.openMenu(10); // 第一个宝箱是 0 号
		assertEquals(6, GameCanvas.gameState);
		LootBox box = canvas.box;
		// One flag per reward type, indexed by column 0 of the reward table row that an entry's id
		// picks; the box must hold all four types.
		boolean[] types = new boolean[4];
		for (int i = 0; i < box.rewardEntries.length; i++)
			types[GameData.rewardTable[box.rewardEntries[i][0]][0]] = true;
		assertArrayEquals(new boolean[] { true, true, true, true }, types);

		// Start gold 2000, plus the 50 of the money entry, plus 100 from the box itself, which
		// gets no text line.
		assertEquals(2000 + 100 + 50, gd.gold);
		assertEquals(3, gd.backpack.drugs[gd.backpack.indexOfDrug(0)].count);
		assertEquals(1, ShopTest.count(gd, 0, 0));
		assertEquals(1, ShopTest.count(gd, 4, 0));
		assertEquals(2, gd.crystals);
		assertArrayEquals(new String[] { "得到金钱：50", "得到物品：金创药X3", "得到装备：铁剑X1", "得到装备：寒光剑X1",
				"得到强化晶石x2" }, box.rewardTexts);

		// Fire, not soft-right, closes the box, clears canvas.box and returns to the menu.
		GameHarness.fire();
		assertEquals(0, GameCanvas.gameState);
		assertNull(canvas.box);
	}
}
