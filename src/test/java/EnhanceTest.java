import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Enhancing a weapon and a piece of equipment from the menu: gold and one stone are paid before
 * the roll, success raises the +level in the backpack, failure keeps it; the level/10 cap, too
 * little gold and no stone are refused and cost nothing.
 */
public class EnhanceTest {
	@Test
	public void enhancingPaysGoldAndStoneAndRaisesTheLevelOnSuccess() {
		GameCanvas canvas = GameHarness.newGame();
		GameData gd = canvas.gameData;
		gd.crystals = 3;
		gd.backpack.addEquipment(4, 0, 1); // 寒光剑 等级10 价500：+0 费用 100，最高 +1
		gd.backpack.addEquipment(40, 0, 1); // 铁靴 等级10 价300：+0 费用 60

		GameHarness.openMenu(9);
		GameHarness.fire(); // 武器强化
		GameHarness.fire(); // 强化对话框
		GameHarness.seed(2); // 掷出 5 < 100：成功
		GameHarness.fire();
		assertEquals(1900, gd.gold);
		assertEquals(2, gd.crystals);
		assertEquals(0, ShopTest.count(gd, 4, 0));
		assertEquals(1, ShopTest.count(gd, 4, 1));
		GameHarness.fire();

		// 已到 10/10 = +1：拒绝，不付钱
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(1900, gd.gold);
		assertEquals(2, gd.crystals);
		GameHarness.fire();
		GameHarness.softRight();

		GameHarness.down();
		GameHarness.fire(); // 装备强化
		GameHarness.fire();
		GameHarness.seed(15); // 掷出 100，不小于 100：失败
		GameHarness.fire();
		assertEquals(1900 - 60, gd.gold);
		assertEquals(1, gd.crystals);
		assertEquals(1, ShopTest.count(gd, 40, 0));
		assertEquals(0, ShopTest.count(gd, 40, 1));
		GameHarness.fire();

		// 没有晶石
		gd.crystals = 0;
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(1840, gd.gold);
		GameHarness.fire();

		// 金钱不足：关掉提示后 pendingScreen 为 42
		gd.crystals = 1;
		gd.gold = 59;
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(59, gd.gold);
		assertEquals(1, gd.crystals);
		assertEquals(1, ShopTest.count(gd, 40, 0));
		GameHarness.fire();
		assertEquals(42, canvas.pendingScreen);
	}
}
