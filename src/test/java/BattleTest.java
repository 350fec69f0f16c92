import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The battle, played with key events through GameCanvas and BattleScene: the commands of the
 * wheel (attack, skill, item, defend, shop), escape, winning, levelling, losing, the boss battle
 * and the bought features, then a few of the rules the battle rests on.
 */
public class BattleTest {
	// -- reading the battle's state (read only; the game is driven by keys) --

	private static Object read(Object owner, String name) {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static BattleScene battle() { return GameHarness.canvas.battle; }

	private static int mode() { return ((Integer) read(battle(), "mode")).intValue(); }

	private static int menuMode() { return ((Integer) read(battle(), "menuMode")).intValue(); }

	private static Enemy enemy(int i) { return ((Enemy[]) read(battle(), "enemies"))[i]; }

	private static Actor ally(int i) { return ((Actor[]) read(battle(), "allyUnits"))[i]; }

	private static int drugCount(GameData data, int id) {
		int i = data.backpack.indexOfDrug(id);
		return i < 0 ? 0 : data.backpack.drugs[i].count;
	}

	// -- playing --

	/** Taps keys: f fire, u d l r arrows, R right soft key (取消). */
	private static void keys(String taps) {
		for (int i = 0; i < taps.length(); i++)
			switch (taps.charAt(i)) {
			case 'f': GameHarness.fire(); break;
			case 'u': GameHarness.up(); break;
			case 'd': GameHarness.down(); break;
			case 'l': GameHarness.left(); break;
			case 'r': GameHarness.right(); break;
			case 'R': GameHarness.softRight(); break;
			default: throw new IllegalArgumentException(taps);
			}
	}

	/** Frames until the battle waits for a hero's command (mode 0), shows the result page (9) or has ended. */
	private static void settle() {
		GameHarness.until(() -> battle() == null || mode() == 0 || mode() == 9, 3000, "the battle waits for a key");
	}

	/** The selected hero: 攻击 (wheel centre) on the first living enemy. */
	private static void attack() {
		// Fire opens the wheel, fire picks 攻击 at the centre, and fire takes the first living
		// enemy.
		keys("fff");
		settle();
	}

	/** The selected hero: 防御 (wheel right). */
	private static void defend() {
		keys("frf");
		settle();
	}

	/** The selected hero: 技能 (wheel left), skill row (0 or 1), its first target. */
	private static void skill(int row) {
		keys(row == 0 ? "flfff" : "flfdff");
		settle();
	}

	/** The selected hero: 物品 (wheel down), drug row (0 or 1), now picking the target. */
	private static void openItem(int row) {
		// This stops at the target choice; callers press the keys that pick the hero.
		keys(row == 0 ? "fdff" : "fdfdf");
	}

	private static void attackUntilWon() {
		// The 60-attack cap makes a stuck battle fail instead of looping.
		for (int i = 0; i < 60 && battle() != null && mode() != 9; i++)
			attack();
		assertEquals("the result page shows", 9, mode());
	}

	/** Pages through 战斗奖励, 获得经验 and any level-up pages back to the menu. */
	private static void leaveResults() {
		// At most 6 presses: rewards, exp and up to four level-up pages.
		for (int i = 0; i < 6 && battle() != null; i++)
			GameHarness.fire();
		assertEquals(0, GameCanvas.gameState);
		assertNull(GameHarness.canvas.battle);
	}

	// -- the jobs --

	@Test
	public void attackHurtsTheEnemyAndWinningPaysGoldAndExp() {
		GameCanvas c = GameHarness.newGame();
		c.startBattle(new int[][] { { 0, 1 } }, false); // 小毛贼 level 1: 10 gold, 8 exp
		int hp = enemy(0).hp;
		attack();
		assertTrue("hero 0's blow hurts", enemy(0).hp < hp);
		assertEquals("the next hero's turn", 1, c.battle.selectedUnit);
		attackUntilWon();
		assertTrue(GameCanvas.battleWon);
		assertEquals(2000 + 10, c.gameData.gold);
		// Integer sharing: 8 / 3 = 2 each, and the remainder is lost.
		for (int h = 0; h < 3; h++)
			assertEquals("8 exp shared by 3", 8 / 3, c.gameData.getExp(h));
		leaveResults();
	}

	@Test
	public void skillPaysItsQiAndHurtsTheEnemyButNotWithoutQi() {
		GameCanvas c = GameHarness.newGame();
		c.gameData.setQi(1, 0);
		c.startBattle(new int[][] { { 18, 1 } }, false); // 山贼头目: 320 HP
		Skill s = c.gameData.skills[0][0]; // 剑气, single target
		int qi = c.gameData.getQi(0), hp = enemy(0).hp;
		skill(0);
		assertEquals(qi - s.totalCost, c.gameData.getQi(0));
		assertTrue(enemy(0).hp < hp);
		assertEquals(1, c.battle.selectedUnit);
		// hero 1 has no Qi: 真气不足, nothing paid, still its turn
		keys("flff");
		assertEquals("真气不足", 3, menuMode());
		assertEquals(0, c.gameData.getQi(1));
		GameHarness.fire();
		assertEquals(0, menuMode());
		assertEquals(1, c.battle.selectedUnit);
	}

	@Test
	public void skillEffectsHealBuffAndFreeze() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.battleSlots = new int[] { 4, 3, 0 };
		d.setLevel(3, 3); // 战意
		d.setLevel(0, 3); // 寒冰剑
		d.setHp(4, 40);
		c.startBattle(new int[][] { { 18, 1 } }, false);
		Skill heal = d.skills[4][0], buff = d.skills[3][1], ice = d.skills[0][1];
		// 岳灵 回春术 (kind 1) on herself, ally slot 0
		skill(0);
		// Healing is capped at max HP: min(40 + max x percent / 100, max).
		assertEquals(Math.min(40 + d.getMaxHp(4) * heal.percentValue / 100, d.getMaxHp(4)), d.getHp(4));
		assertEquals(d.getMaxQi(4) - heal.totalCost, d.getQi(4));
		// 韩烈 战意 (kind 2) on the three allies
		skill(1);
		for (int i = 0; i < 3; i++) {
			assertEquals(buff.percentValue, ally(i).attackBonus);
			assertEquals(buff.turnValue, ally(i).attackBuffTurns);
		}
		// 风逸 寒冰剑 (ice) freezes the enemy (resistance 0); the round ends, one turn counted off
		int hp = enemy(0).hp;
		skill(1);
		assertTrue(enemy(0).hp < hp);
		Actor frozen = ((Actor[]) read(battle(), "enemyUnits"))[0];
		// Freezing counts down once when the round ends, so one turn is already gone.
		assertEquals(ice.turnValue - 1, frozen.frozenTurns);
	}

	@Test
	public void drugHealsAHurtHeroAndIsUsedUp() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.backpack.addDrug(0, 3); // 金创药
		d.setHp(0, 50);
		c.startBattle(new int[][] { { 0, 1 } }, false);
		Drug drug = d.backpack.drugs[0];
		openItem(0);
		keys("f"); // target: hero 0
		settle();
		assertEquals(50 + d.getMaxHp(0) * drug.healPercent / 100 + drug.lifeBonus, d.getHp(0));
		assertEquals(2, drugCount(d, 0));
		assertEquals(1, c.battle.selectedUnit);
	}

	@Test
	public void defendRaisesDefenceByHalfAndSoftensTheEnemysBlow() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		c.startBattle(new int[][] { { 0, 5 } }, false); // 小毛贼 level 5: attack 26, no skills
		defend();
		// The bonus is half the defence rounded down: defence 7 gives 3.
		assertEquals(d.getDefense(0) >> 1, ally(0).defenseBonus);
		assertEquals(2, ally(0).defenseBuffTurns);
		assertEquals(1, c.battle.selectedUnit);
		defend();
		defend(); // the round ends, the enemy strikes one hero
		int attack = enemy(0).attack, hit = -1;
		for (int h = 0; h < 3; h++)
			if (d.getHp(h) < d.getMaxHp(h)) {
				// The blow is attack minus 1.5 times defence (the half rounded down). The
				// assertion accepts either a single blow or a doubled one.
				int blow = attack - (d.getDefense(h) + (d.getDefense(h) >> 1));
				int lost = d.getMaxHp(h) - d.getHp(h);
				assertTrue("lost " + lost + ", blow " + blow, lost == blow || lost == 2 * blow);
				hit = h;
			}
		assertTrue("someone was hit", hit >= 0);
		assertEquals(1, ally(hit).defenseBuffTurns);
	}

	@Test
	public void escapeDrugEndsTheBattleWithoutRewards() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.backpack.addDrug(21, 1); // 遁地符
		c.startBattle(new int[][] { { 0, 1 } }, false);
		openItem(0);
		keys("f");
		assertEquals("逃跑成功", 4, menuMode());
		keys("f");
		assertEquals(0, GameCanvas.gameState);
		assertNull(c.battle);
		assertSame(d, c.gameData);
		assertFalse(GameCanvas.battleWon);
		assertEquals(2000, d.gold);
		assertEquals(0, d.getExp(0));
		assertEquals(0, drugCount(d, 21));
	}

	@Test
	public void battleShopSellsADrugAndRefusesWithoutGold() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		c.startBattle(new int[][] { { 0, 1 } }, false);
		keys("fuf"); // 商店 (wheel up)
		assertEquals(4, mode());
		Drug ware = ((DropTable) read(battle(), "shopList")).items[0];
		keys("ff"); // quantity 1, buy
		assertEquals(2, menuMode());
		assertEquals(2000 - ware.price, d.gold);
		assertEquals(1, drugCount(d, ware.id));
		keys("f");
		assertEquals(0, menuMode());
		assertEquals(0, c.pendingScreen);
		// too little gold: 金钱不够, nothing changes; closing the notice asks for the purchase screen
		d.gold = ware.price - 1;
		keys("ff");
		assertEquals(2, menuMode());
		assertEquals(1, ((Byte) read(battle(), "shopResult")).intValue());
		assertEquals(ware.price - 1, d.gold);
		assertEquals(1, drugCount(d, ware.id));
		keys("f");
		// Only closing the 金钱不够 notice sets pendingScreen to 11; a successful buy leaves it at 0.
		assertEquals(11, c.pendingScreen);
		assertEquals(0, menuMode());
	}

	@Test
	public void winningPastTheNextLevelRaisesItAndTeachesASkill() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.setLevel(0, 2);
		d.setExp(0, d.getNextLevelExp(0) - 1);
		c.startBattle(new int[][] { { 0, 2 } }, false); // 8 exp, 2 a hero
		attackUntilWon();
		assertEquals(3, d.getLevel(0));
		// Level 2 needs 2 x 2 x 20 + 40 = 120. 119 + 2 = 121 reaches level 3 with 1 left over.
		assertEquals(1, d.getExp(0));
		assertEquals(d.getMaxHp(0), d.getHp(0));
		assertEquals("寒冰剑 is learned at level 3", 2, d.skills[0].length);
		assertEquals(new Skill(1, 1).displayName, d.skills[0][1].displayName);
		assertEquals(1, ((Integer) read(battle(), "upgradeCount")).intValue());
		int[][] queue = (int[][]) read(battle(), "upgradeQueue");
		assertEquals(0, queue[0][0]); // ally slot 0
		assertEquals(0, queue[0][1]); // learned
		assertEquals(1, queue[0][2]); // skill slot 1
		// subCursor 2 is the level-up page, after rewards (0) and exp (1).
		keys("ff"); // rewards, exp, then the level-up page
		assertEquals(2, ((Integer) read(battle(), "subCursor")).intValue());
		keys("f");
		assertEquals(0, GameCanvas.gameState);
	}

	@Test
	public void losingShowsTheDefeatNoticeAndStartsANewGame() {
		GameCanvas c = GameHarness.newGame();
		GameData old = c.gameData;
		old.gold = 5;
		for (int h = 0; h < 3; h++)
			old.setHp(h, 1);
		c.startBattle(new int[][] { { 31, 10 } }, false);
		boolean notice = false;
		// The heroes only defend, so the battle ends in defeat; the loop is capped at 3000 frames.
		for (int i = 0; i < 3000 && c.battle != null; i++) {
			if (mode() == 10)
				notice = true;
			if (mode() == 0)
				keys("frf"); // 防御
			else
				GameHarness.frame();
		}
		assertTrue("战斗失败 shown", notice);
		assertEquals(0, GameCanvas.gameState);
		assertFalse(GameCanvas.battleWon);
		assertNotSame(old, c.gameData);
		// The new game starts with its own gold and full HP, not the old 5 gold or 1 HP.
		assertEquals(2000, c.gameData.gold);
		assertEquals(c.gameData.getMaxHp(0), c.gameData.getHp(0));
	}

	@Test
	public void bossBattleRefusesEscapeAndPaysTheBossRewards() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.backpack.addDrug(21, 1);
		for (int h = 0; h < 3; h++) { // strong enough to win
			d.setLevel(h, 10);
			d.setHp(h, d.getMaxHp(h));
		}
		c.startBattle(new int[][] { { 28, 1 } }, true); // 魔教之主
		openItem(0);
		keys("f");
		assertEquals("不能使用", 5, menuMode());
		assertEquals(1, drugCount(d, 21));
		keys("fRRR"); // back to choosing a hero
		int gold = enemy(0).baseGold, exp = enemy(0).baseExp;
		attackUntilWon();
		assertEquals(2000 + gold, d.gold);
		// Boss exp is split by 3 for each surviving hero, whatever the levels.
		for (int h = 0; h < 3; h++)
			if (d.getHp(h) > 0)
				assertEquals("boss exp, whatever the levels", exp / 3, d.getExp(h));
		// The escape drug is still the only drug, so nothing dropped.
		assertEquals("no drops", 1, d.backpack.drugs.length);
		leaveResults();
	}

	@Test
	public void boughtFeaturesStayOffAndTheMultipliersWorkWhenSet() {
		GameCanvas c = GameHarness.newGame();
		assertEquals(1, c.goldMultiplier);
		assertEquals(1, c.expMultiplier);
		c.goldMultiplier = 2;
		c.expMultiplier = 2;
		c.startBattle(new int[][] { { 0, 1 } }, false);
		attackUntilWon();
		assertEquals(2000 + 2 * 10, c.gameData.gold);
		// Sharing happens before doubling: 2 x (8 / 3) = 4, not 16 / 3 = 5.
		assertEquals(2 * (8 / 3), c.gameData.getExp(0));
		leaveResults();
		assertFalse(GameCanvas.hasRevive);
		assertFalse(GameCanvas.annihilateRequested);
		assertFalse(GameCanvas.stoneDropEnabled);
		assertEquals(0, c.gameData.crystals);
	}

	@Test
	public void reviveRestoresTheFallenPartyOnce() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		for (int h = 0; h < 3; h++)
			d.setHp(h, 1);
		GameCanvas.hasRevive = true;
		c.startBattle(new int[][] { { 31, 10 } }, false);
		// The heroes defend until the revive is used up.
		for (int i = 0; i < 200 && GameCanvas.hasRevive; i++)
			defend();
		assertFalse(GameCanvas.hasRevive);
		assertEquals(2, GameCanvas.gameState);
		assertSame(d, c.gameData);
		for (int h = 0; h < 3; h++) {
			assertEquals(d.getMaxHp(h), d.getHp(h));
			assertEquals(100, d.getRage(h));
		}
		assertEquals(0, mode());
	}

	@Test
	public void annihilateKillsEveryEnemyWhenSetAndTheBossWheelRefusesIt() throws Exception {
		GameCanvas c = GameHarness.newGame();
		c.startBattle(new int[][] { { 0, 1 }, { 1, 1 }, { 2, 1 } }, false);
		GameCanvas.annihilateRequested = true;
		// The flag is set after startBattle; the battle clears it when it acts.
		GameHarness.until(() -> mode() == 9, 3000, "the result page");
		assertFalse(GameCanvas.annihilateRequested);
		for (int i = 0; i < 3; i++)
			assertEquals(0, enemy(i).hp);
		assertTrue(GameCanvas.battleWon);
		leaveResults();
		// The wheel's 灭 entry (subCursor 5) is reached by no key; the test sets it.
		c.startBattle(new int[][] { { 28, 1 } }, true);
		keys("f");
		Field cursor = BattleScene.class.getDeclaredField("subCursor");
		cursor.setAccessible(true);
		cursor.setInt(battle(), 5);
		keys("f");
		assertEquals("当前战斗不能用灭", 6, cursor.getInt(battle()));
		keys("f");
		assertEquals(5, cursor.getInt(battle()));
		assertEquals(1, mode());
		assertTrue(enemy(0).hp > 0);
	}

	// -- rules --

	@Test
	public void aBlowOnAHigherDefenceStillTakesOnePoint() {
		GameCanvas c = GameHarness.newGame();
		// Damage never drops below 1.
		c.startBattle(new int[][] { { 31, 40 } }, false); // defence 92 against a level-1 blow of ~30
		int hp = enemy(0).hp;
		attack();
		assertEquals(hp - 1, enemy(0).hp);
		// and the other way: level-40 heroes against a level-1 小毛贼 (attack 18)
		c = GameHarness.newGame();
		GameData d = c.gameData;
		for (int h = 0; h < 3; h++) {
			d.setLevel(h, 40);
			d.setHp(h, d.getMaxHp(h));
		}
		c.startBattle(new int[][] { { 0, 1 } }, false);
		defend();
		defend();
		defend();
		int lost = 0;
		for (int h = 0; h < 3; h++)
			lost += d.getMaxHp(h) - d.getHp(h);
		// Only one hero is struck, and only for the minimum of 1.
		assertEquals(1, lost);
	}

	@Test
	public void aFallenHeroIsSkippedAndGetsNoExpButStillTakesAShare() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.setHp(0, 0);
		c.startBattle(new int[][] { { 0, 1 } }, false);
		assertEquals(1, c.battle.selectedUnit);
		keys("u");
		// Up from hero 1 wraps to hero 2, skipping the fallen hero 0.
		assertEquals("up wraps past the fallen hero 0", 2, c.battle.selectedUnit);
		keys("d");
		assertEquals(1, c.battle.selectedUnit);
		attackUntilWon();
		assertEquals(0, d.getHp(0));
		assertEquals(0, d.getExp(0));
		assertEquals(8 / 3, d.getExp(1));
	}

	@Test
	public void drugsOnAFallenHeroOnlyReviveAndAFreeDrugKeepsTheTurn() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.setHp(1, 0);
		d.backpack.addDrug(0, 1); // 金创药: HP only
		d.backpack.addDrug(9, 1); // 回魂散: HP and Qi, revives
		d.backpack.addDrug(3, 1); // 大还丹: special, the turn goes on
		c.startBattle(new int[][] { { 18, 1 } }, false);
		int revive = d.backpack.drugs[1].healPercent;
		openItem(0);
		keys("df"); // on the fallen hero 1
		assertEquals("不能使用", 5, menuMode());
		assertEquals(1, drugCount(d, 0));
		assertEquals(0, d.getHp(1));
		keys("fRRR");
		openItem(1);
		keys("df");
		settle();
		// The hero had 0 HP, so the result is just max x percent / 100.
		assertEquals(d.getMaxHp(1) * revive / 100, d.getHp(1));
		assertEquals(0, drugCount(d, 9));
		assertEquals(2, c.battle.selectedUnit);
		openItem(1); // 大还丹 on hero 0
		keys("f");
		settle();
		assertEquals(0, drugCount(d, 3));
		assertEquals("大还丹 keeps hero 2's turn", 2, c.battle.selectedUnit);
	}

	@Test
	public void aFrozenEnemyLosesItsTurnButCanStillBeAttacked() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.setLevel(0, 3);
		d.setHp(0, d.getMaxHp(0));
		c.startBattle(new int[][] { { 18, 1 } }, false);
		skill(1); // 寒冰剑, 1 turn
		defend();
		defend();
		for (int h = 0; h < 3; h++)
			assertEquals("the frozen enemy did not strike", d.getMaxHp(h), d.getHp(h));
		int hp = enemy(0).hp;
		attack();
		assertTrue(enemy(0).hp < hp);
	}

	@Test
	public void aRageSkillForThePartyCoversATeamOfTwo() {
		GameCanvas c = GameHarness.newGame();
		GameData d = c.gameData;
		d.battleSlots = new int[] { 0, 2, -1 };
		d.setLevel(2, 8); // 天罡护体: rage, every ally
		d.setRage(2, 100);
		c.startBattle(new int[][] { { 18, 1 } }, false);
		attack();
		keys("flfdddf"); // hero 2's fourth skill
		// The empty slot (-1) is not counted, so "every ally" means two.
		assertEquals(2, ((int[]) read(battle(), "affectedUnits")).length);
		keys("f");
		settle();
		assertEquals(100 - d.skills[2][3].totalCost, d.getRage(2));
	}
}
