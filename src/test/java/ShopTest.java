import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Buying in the shops as a player does: a drug and a weapon are paid and land in the backpack,
 * too little gold is refused, and the 神兵 shop shows its detail page before the quantity dialog.
 */
public class ShopTest {
	@Test
	public void buyingPaysPriceTimesQuantityAndRefusesWithoutGold() {
		GameCanvas canvas = GameHarness.newGame();
		GameData gd = canvas.gameData;
		assertEquals(2000, gd.gold);

		// 药店：第一行金创药，单价 20，买 3 个
		GameHarness.openMenu(3);
		// Pick the row, open the quantity dialog, raise the quantity to 3 with two downs, confirm:
		// 3 × 20 = 60.
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.down();
		GameHarness.down();
		GameHarness.fire();
		assertEquals(2000 - 20 * 3, gd.gold);
		assertEquals(3, gd.backpack.drugs[gd.backpack.indexOfDrug(0)].count);
		// Dismiss the result, then two soft-rights leave the shop.
		GameHarness.fire();
		GameHarness.softRight();
		GameHarness.softRight();
		assertEquals(0, GameCanvas.gameState);

		// 兵器铺一：第二行青钢剑，单价 120
		GameHarness.openMenu(4);
		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();
		GameHarness.fire();
		// 1940 is 2000 less the 60 spent on drugs.
		assertEquals(1940 - 120, gd.gold);
		assertEquals(1, count(gd, 1, 0));
		GameHarness.fire();

		// 金钱不足：拒绝，什么都不变；关掉提示后 pendingScreen 为 40
		gd.gold = 100;
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(100, gd.gold);
		assertEquals(1, count(gd, 1, 0));
		assertEquals(0, canvas.pendingScreen);
		GameHarness.fire();
		assertEquals(40, canvas.pendingScreen);
		GameHarness.softRight();
		GameHarness.softRight();

		// 神兵阁：先是详情页，再是数量对话框，第三次确定才买下
		gd.gold = 2000;
		// Three fires pass the list and the detail page to the dialog without paying; the fourth
		// buys at 1200.
		GameHarness.openMenu(8);
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(2000, gd.gold);
		assertEquals(0, count(gd, 8, 0));
		GameHarness.fire();
		assertEquals(2000 - 1200, gd.gold);
		assertEquals(1, count(gd, 8, 0));
	}

	/** Backpack count of item id at enhance level plus, 0 if none. */
	static int count(GameData gd, int id, int plus) {
		// Equipment is null while the backpack holds none; the first entry matching both id and
		// level gives the count.
		if (gd.backpack.equipment != null)
			for (int i = 0; i < gd.backpack.equipment.length; i++)
				if (gd.backpack.equipment[i].resourceIndex == id && gd.backpack.equipment[i].enhanceLevel == plus)
					return gd.backpack.equipment[i].count;
		return 0;
	}
}
