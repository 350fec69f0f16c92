import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The character panel (menu entry 2) played with the keys: hero pages, equipping from the
 * backpack, drugs, selling, skills and the battle team, checked in the game's data.
 */
public class EquipPanelTest {
	private GameCanvas canvas;
	private GameData data;

	@Before
	public void newGame() {
		canvas = GameHarness.newGame();
		data = canvas.gameData;
	}

	/** Reads one of the panel's private int states (read only). */
	private int panel(String name) throws Exception {
		Field field = EquipPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		// The field names must match EquipPanel's own names.
		return field.getInt(canvas.panel);
	}

	private static void repeat(int gameAction, int times) {
		GameHarness.press(GameHarness.key(gameAction), times);
	}

	/** Backpack equipment as "id+enhance x count" entries. */
	private String backpack() {
		StringBuilder s = new StringBuilder();
		EquipmentInfo[] items = data.backpack.equipment;
		// An empty backpack has a null equipment array, not an empty one.
		for (int i = 0; items != null && i < items.length; i++)
			s.append(items[i].resourceIndex).append('+').append(items[i].enhanceLevel).append('x').append(items[i].count).append(' ');
		// trim drops the last space, so an empty backpack gives "".
		return s.toString().trim();
	}

	@Test
	public void heroPagesSwitchHeroesAndTheSkillPageListsTheHerosSkills() throws Exception {
		data.setLevel(0, 5);// slots 0-2 learned
		GameHarness.openMenu(2);
		for (int i = 1; i <= 4; i++) {
			GameHarness.down();
			// Down wraps over the four heroes: the fourth press goes from 3 back to 0.
			assertEquals(i % 4, panel("heroIndex"));
		}
		// Up wraps from 0 to 3.
		GameHarness.up();
		assertEquals(3, panel("heroIndex"));
		GameHarness.down();
		assertEquals(0, panel("heroIndex"));

		GameHarness.fire();
		GameHarness.down();
		GameHarness.down();
		GameHarness.fire();// 查看技能
		assertEquals(4, panel("menuState"));
		String shown = GameHarness.screen();
		// At level 5, three slots are learned.
		assertEquals(3, data.skills[0].length);
		for (int i = 0; i < 3; i++)
			assertTrue(data.skills[0][i].displayName, shown.contains(data.skills[0][i].displayName));
		GameHarness.right();
		assertEquals(1, panel("heroIndex"));
		shown = GameHarness.screen();
		assertTrue(shown.contains(data.skills[1][0].displayName));
		// The page shows only the current hero's skills.
		assertFalse(shown.contains(data.skills[0][0].displayName));
		GameHarness.softRight();
		assertEquals(1, panel("menuState"));
	}

	@Test
	public void equipSwapAndUnequipFromTheCharacterPage() {
		data.backpack.addEquipment(9, 0, 1);// 柴刀 3-9, blade class of hero 1
		data.backpack.addEquipment(10, 0, 1);// 朴刀 5-12
		int min = data.getAttackMin(1), max = data.getAttackMax(1);
		GameHarness.openMenu(2);
		GameHarness.down();// hero 1
		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();// 更换装备, weapon slot
		GameHarness.fire();// the list: 卸下, 柴刀, 朴刀
		GameHarness.down();
		GameHarness.fire();// compare
		GameHarness.fire();// confirm
		assertEquals(9, data.heroEquipment[1][0].resourceIndex);
		// The 柴刀's 3-9 is added to the bare range.
		assertEquals(min + 3, data.getAttackMin(1));
		assertEquals(max + 9, data.getAttackMax(1));
		assertEquals("10+0x1", backpack());

		GameHarness.fire();// the list: 卸下, 朴刀
		GameHarness.down();
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(10, data.heroEquipment[1][0].resourceIndex);
		assertEquals(min + 5, data.getAttackMin(1));
		// The 柴刀 returns to the backpack and the 朴刀 leaves it.
		assertEquals("9+0x1", backpack());

		GameHarness.fire();
		GameHarness.fire();// 卸下
		assertEquals(-1, data.heroEquipment[1][0].resourceIndex);
		assertEquals(min, data.getAttackMin(1));
		assertEquals(max, data.getAttackMax(1));
		// Both blades are back, listed by id.
		assertEquals("9+0x1 10+0x1", backpack());

		// five blades: the list scrolls down to the last
		data.backpack.addEquipment(11, 0, 1);
		data.backpack.addEquipment(12, 0, 1);
		data.backpack.addEquipment(44, 0, 1);
		GameHarness.fire();// 卸下 and five blades, five rows in view
		// 卸下 plus five blades is six rows, one more than the view. Five presses down reach the
		// last one, 44.
		repeat(Canvas.DOWN, 5);
		GameHarness.fire();
		GameHarness.fire();
		assertEquals(44, data.heroEquipment[1][0].resourceIndex);
	}

	@Test
	public void equipFromTheBackpackTabChecksTheHerosWeaponClass() {
		data.backpack.addEquipment(0, 0, 1);// 铁剑, sword class: hero 0 yes, hero 1 no
		GameHarness.openMenu(2);
		GameHarness.right();// backpack equipment
		pickHeroForItem(1);
		assertTrue(GameHarness.screen().contains("不能使用"));
		assertEquals(-1, data.heroEquipment[1][0].resourceIndex);
		assertEquals("0+0x1", backpack());
		GameHarness.fire();

		pickHeroForItem(0);// the last item in the backpack
		assertTrue(GameHarness.screen().contains("装备成功"));
		assertEquals(0, data.heroEquipment[0][0].resourceIndex);
		// Equipping the last item leaves the array null.
		assertNull(data.backpack.equipment);
		GameHarness.fire();

		GameHarness.left();// character page: take the sword off again
		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.fire();// 卸下
		assertEquals("0+0x1", backpack());
		GameHarness.softRight();
		GameHarness.softRight();
		GameHarness.right();
		pickHeroForItem(1);// still refused
		assertTrue(GameHarness.screen().contains("不能使用"));
		assertEquals(-1, data.heroEquipment[1][0].resourceIndex);
		assertEquals("0+0x1", backpack());
	}

	/** On the backpack equipment list: 装备使用 on the first item for party position hero. */
	private static void pickHeroForItem(int hero) {
		GameHarness.fire();
		GameHarness.fire();
		// Each press down moves one party position in the picker.
		repeat(Canvas.DOWN, hero);
		GameHarness.fire();
	}

	@Test
	public void aDrugHealsTheChosenHeroAndNotAFallenOne() {
		data.backpack.addDrug(0, 2);// 金创药 30% + 30
		data.setHp(1, 10);
		data.setHp(2, 0);
		GameHarness.openMenu(2);
		GameHarness.right();
		GameHarness.right();// drugs
		GameHarness.fire();
		GameHarness.fire();// 装备使用 -> hero picker
		GameHarness.down();// hero 1
		GameHarness.fire();
		GameHarness.fire();// use
		// The integer division rounds 30% down before the flat 30 is added.
		assertEquals(10 + data.getMaxHp(1) * 30 / 100 + 30, data.getHp(1));
		assertEquals(1, data.backpack.drugs[0].count);
		GameHarness.fire();// back to the list

		GameHarness.fire();
		GameHarness.fire();
		GameHarness.down();
		GameHarness.down();// hero 2, fallen
		GameHarness.fire();
		GameHarness.fire();
		// A fallen hero is not healed and the drug is not used up.
		assertEquals(0, data.getHp(2));
		assertEquals(1, data.backpack.drugs[0].count);
	}

	@Test
	public void sellingEquipmentAndDrugsPaysAQuarterOfThePrice() {
		data.backpack.addEquipment(0, 0, 2);// 铁剑 80
		data.backpack.addEquipment(26, 0, 1);// 布衣 50
		data.backpack.addDrug(0, 3);// 金创药 20
		int gold = data.gold;
		GameHarness.openMenu(2);
		GameHarness.right();
		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();// 淘汰出售
		GameHarness.down();// quantity 2
		GameHarness.fire();
		// 80 * 2 / 4 = 40.
		assertEquals(gold + 80 * 2 / 4, data.gold);
		assertEquals("26+0x1", backpack());

		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();
		GameHarness.fire();// the last item
		// 40 + 50 / 4 = 40 + 12 = 52.
		assertEquals(gold + 40 + 50 / 4, data.gold);
		assertNull(data.backpack.equipment);
		GameHarness.frames(2);

		GameHarness.right();// drugs
		GameHarness.fire();
		GameHarness.down();
		GameHarness.fire();
		repeat(Canvas.DOWN, 3);// quantity 3, the stock
		GameHarness.fire();
		// 52 + 20 * 3 / 4 = 52 + 15 = 67. Selling the whole stock leaves drugs null.
		assertEquals(gold + 52 + 20 * 3 / 4, data.gold);
		assertNull(data.backpack.drugs);
		GameHarness.frames(2);
	}

	@Test
	public void battleTeamJoinsAndLeavesAndRefusesTheHeroAndAFourth() throws Exception {
		GameHarness.openMenu(2);
		GameHarness.left();// team
		GameHarness.fire();// hero 0
		assertTrue(GameHarness.screen().contains("主角不能离队"));
		// Three slots, with -1 marking an empty one.
		assertArrayEquals(new int[] { 0, 1, 2 }, data.battleSlots);
		GameHarness.fire();
		repeat(Canvas.DOWN, 3);
		GameHarness.fire();// hero 3, team full
		assertTrue(GameHarness.screen().contains("队伍不能超过三人"));
		assertArrayEquals(new int[] { 0, 1, 2 }, data.battleSlots);
		GameHarness.fire();

		GameHarness.up();
		GameHarness.fire();// hero 2 leaves
		// Leaving leaves a -1 hole in place; the slots are not compacted.
		assertArrayEquals(new int[] { 0, 1, -1 }, data.battleSlots);
		GameHarness.down();
		GameHarness.fire();// hero 3 joins
		// Joining fills the empty slot.
		assertArrayEquals(new int[] { 0, 1, 3 }, data.battleSlots);

		data.setHp(0, 0);// with the hero down the last standing teammate stays
		repeat(Canvas.UP, 2);
		GameHarness.fire();// hero 1 leaves, hero 3 still stands
		assertArrayEquals(new int[] { 0, -1, 3 }, data.battleSlots);
		repeat(Canvas.DOWN, 2);
		GameHarness.fire();
		// Hero 3 is now the only one standing, so it may not leave.
		assertTrue(GameHarness.screen().contains("队友体力不足"));
		assertArrayEquals(new int[] { 0, -1, 3 }, data.battleSlots);
	}
}
