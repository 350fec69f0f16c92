import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The heroes' rules in GameData that the panel, the shops and the battles rest on: stats with
 * equipment, moving items between slots and the backpack, level-ups and skills, drugs on a
 * fallen hero, and which items a slot may take.
 */
public class GameDataTest {
	private GameData data;

	@Before
	public void newGame() {
		data = GameHarness.newGame().gameData;
	}

	private int[] candidateIds() {
		// Null candidates means nothing fits the slot.
		if (data.candidates == null)
			return null;
		int[] ids = new int[data.candidates.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = data.candidateCells[i][0];
		return ids;
	}

	@Test
	public void statsAddTheEquipmentWithItsEnhanceGrowths() {
		// hero 0 at level 1: attack 22+4 .. 30+5, crit 5, ice resist 50+5
		assertEquals(26, data.getAttackMin(0));
		assertEquals(35, data.getAttackMax(0));
		assertEquals(5, data.getCritRate(0));
		assertEquals(55, data.getResist(0, 0));
		// 秋水剑 +2: attack 10-17 grown 12% x step each step, crit 3 + 1 x 2
		data.backpack.addEquipment(3, 2, 1);
		int previewMin = data.previewAttackMin(0, 0, 3, 2);
		data.equipItem(0, 0, 3, 2);
		// Steps 1 and 2 add 10*12/100 = 1 and 10*24/100 = 2 to the minimum, and 17*12/100 = 2 and
		// 17*24/100 = 4 to the maximum.
		assertEquals(26 + 10 + 1 + 2, data.getAttackMin(0));
		assertEquals(35 + 17 + 2 + 4, data.getAttackMax(0));
		// The preview taken before equipping equals the stat afterwards.
		assertEquals(previewMin, data.getAttackMin(0));
		assertEquals(5 + 3 + 2, data.getCritRate(0));
		// 铁甲 +1: defense 8 + 0, life 40 + 4, ice resist 20 + 5
		data.backpack.addEquipment(29, 1, 1);
		data.equipItem(0, 1, 29, 1);
		assertEquals(170 + 30 + 44, data.getMaxHp(0));
		assertEquals(5 + 2 + 8, data.getDefense(0));
		assertEquals(55 + 25, data.getResist(0, 0));
	}

	@Test
	public void equipSwapAndUnequipMoveItemsAndCapHp() {
		data.backpack.addEquipment(0, 0, 1);
		data.backpack.addEquipment(1, 0, 1);
		data.equipItem(0, 0, 0, 0);
		assertEquals(0, data.heroEquipment[0][0].resourceIndex);
		assertEquals(1, data.backpack.equipment.length);
		assertEquals(1, data.backpack.equipment[0].resourceIndex);
		// Swapping returns the worn sword to the backpack.
		data.equipItem(0, 0, 1, 0);// the old sword goes back
		assertEquals(1, data.heroEquipment[0][0].resourceIndex);
		assertEquals(1, data.backpack.equipment.length);
		assertEquals(0, data.backpack.equipment[0].resourceIndex);
		data.equipItem(0, 0, -1, -1);
		assertEquals(-1, data.heroEquipment[0][0].resourceIndex);
		assertEquals(2, data.backpack.equipment.length);

		data.backpack.addEquipment(27, 0, 1);// 皮甲 life 20
		data.equipItem(0, 1, 27, 0);
		data.setHp(0, data.getMaxHp(0));
		assertEquals(220, data.getHp(0));
		data.equipItem(0, 1, -1, -1);
		// Max HP falls from 220 to 200 and HP is capped to it.
		assertEquals(200, data.getHp(0));
	}

	@Test
	public void levelUpsLearnAndRaiseSkills() {
		assertEquals(1, data.skills[0].length);
		assertArrayEquals(new int[] { -1, 0 }, data.getLevelUpSkill(0));
		data.setLevel(0, 3);// slot 1 unlocks at 3
		assertEquals(2, data.skills[0].length);
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, data.skillLevels[0]);
		assertArrayEquals(new int[] { 0, 1 }, data.getLevelUpSkill(0));
		// Reading the level-up skill clears it, so a second read gives {-1, 0}.
		assertArrayEquals(new int[] { -1, 0 }, data.getLevelUpSkill(0));
		data.setLevel(0, 4);// a learned skill rises every 3 levels
		assertArrayEquals(new int[] { 2, 1, 0, 0 }, data.skillLevels[0]);
		assertEquals(2, data.skills[0].length);
		assertArrayEquals(new int[] { 1, 0 }, data.getLevelUpSkill(0));
		data.setLevel(0, 7);// raise slots 0 and 1 and learn slot 2 at once: the new skill is shown
		// Level 7 raises slots 0 and 1 and learns slot 2.
		assertArrayEquals(new int[] { 3, 2, 1, 0 }, data.skillLevels[0]);
		assertArrayEquals(new int[] { 0, 2 }, data.getLevelUpSkill(0));
	}

	@Test
	public void onAFallenHeroOnlyARevivingDrugWorks() {
		data.backpack.addDrug(0, 1);// 金创药, heal only
		data.backpack.addDrug(8, 1);// 还魂丹 100/100
		data.backpack.addDrug(9, 1);// 回魂散 30% HP, 10% Qi
		data.setHp(1, 0);
		data.setQi(1, 0);
		data.useItem(1, 0, 0);
		assertEquals(0, data.getHp(1));
		data.useItem(1, 0, 1);// row 0 + scroll 1: drug 8
		assertEquals(data.getMaxHp(1), data.getHp(1));
		assertEquals(data.getMaxQi(1), data.getQi(1));
		assertEquals(100, data.getRage(1));

		data.setHp(1, 0);
		data.setQi(1, 0);
		data.setRage(1, 0);
		data.useItem(1, 2, 0);
		assertEquals(data.getMaxHp(1) * 30 / 100, data.getHp(1));
		assertEquals(data.getMaxQi(1) * 10 / 100, data.getQi(1));
		// This drug leaves rage at 0, unlike 还魂丹, which sets it to 100.
		assertEquals(0, data.getRage(1));
	}

	@Test
	public void beginEquipListsOnlyItemsTheHeroMayWearInThatSlot() {
		data.backpack.addEquipment(0, 0, 1);// sword
		data.backpack.addEquipment(9, 0, 1);// blade
		data.backpack.addEquipment(13, 0, 1);// blade, level 10
		data.backpack.addEquipment(9, 2, 1);// blade +2
		data.backpack.addEquipment(26, 0, 1);// clothes
		data.beginEquip(0, 1);// hero 1 uses blades
		// The sword, the clothes and the level 10 blade are left out. The two id 9 blades are
		// listed apart by enhance level.
		assertArrayEquals(new int[] { 9, 9 }, candidateIds());
		assertEquals(2, data.candidateCells[1][1]);
		data.beginEquip(0, 0);
		assertArrayEquals(new int[] { 0 }, candidateIds());
		data.beginEquip(1, 1);
		assertArrayEquals(new int[] { 26 }, candidateIds());
		data.beginEquip(2, 1);
		// Nothing fits, and both arrays are null rather than empty.
		assertNull(data.candidates);
		assertNull(data.candidateCells);
		data.setLevel(1, 10);
		data.beginEquip(0, 1);
		// Once hero 1 is level 10, blade 13 is listed, in backpack order.
		assertArrayEquals(new int[] { 9, 13, 9 }, candidateIds());
	}
}
