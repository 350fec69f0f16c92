import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		gd.backpack.addEquipment(50, 5, 1); // 龙纹戒 等级60 价1500：+5 几率 80，费用 3600
		gd.backpack.addEquipment(40, 0, 1); // 铁靴 等级10 价300：+0 几率 100，费用 60

		GameHarness.openMenu(9);
		GameHarness.fire(); // 武器强化
		GameHarness.fire(); // 强化对话框
		GameHarness.seed(2); // 掷出 8 < 100：成功
		GameHarness.fire();
		// The new game's gold less the cost of 100 gives 1900.
		assertEquals(1900, gd.gold);
		assertEquals(2, gd.crystals);
		// The +0 sword becomes the +1 sword rather than a second item.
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
		gd.gold = 4000;
		GameHarness.seed(1); // 掷出 85，不小于 80：失败
		GameHarness.fire();
		// A failed roll still takes the 3600 gold and the stone, and the ring stays +5.
		assertEquals(4000 - 3600, gd.gold);
		assertEquals(1, gd.crystals);
		assertEquals(1, ShopTest.count(gd, 50, 5));
		assertEquals(0, ShopTest.count(gd, 50, 6));
		GameHarness.fire();

		// 没有晶石
		gd.crystals = 0;
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(400, gd.gold);
		GameHarness.fire();

		// 金钱不足：关掉提示后 pendingScreen 为 42
		gd.crystals = 1;
		gd.gold = 3599;
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(3599, gd.gold);
		assertEquals(1, gd.crystals);
		assertEquals(1, ShopTest.count(gd, 50, 5));
		GameHarness.fire();
		assertEquals(42, canvas.pendingScreen);

		// 几率 bought for one item: its cost is shown as charged, and it is dropped for the next item
		gd.gold = 4000;
		GameHarness.fire();
		GameHarness.right();
		GameHarness.right();
		// Two presses right raise the shown cost from 3600 to 3800 and the chance from 80% to 82%.
		assertTrue(GameHarness.screen().contains("3800\n82%"));
		GameHarness.softRight();
		GameHarness.down();
		GameHarness.fire(); // 铁靴
		assertTrue(GameHarness.screen().contains("60\n100%"));
		GameHarness.fire();
		// Only the boots' 60 is charged, with no trace of the extra 200.
		assertEquals(4000 - 60, gd.gold);
		assertEquals(1, ShopTest.count(gd, 40, 1));
	}
}
