/*
 * Checks that the game's data loaders fill their fields from their data files, by building Drug,
 * EquipmentInfo, Enemy, Skill and LootBox objects with known ids and comparing the fields to fixed
 * values. Enemy stats are checked as a base plus level times growth. Skill cost is checked as per
 * level for one skill and flat for the other. A negative id must leave every checked field empty,
 * zero or null. The last test reloads the same classes through a loader whose resource streams
 * hand out at most one byte per read, and compares the results with the normally loaded ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loaders read their data files into the right fields: drugs, items, enemies at a level,
 * skills at a level, boxes; a negative id loads nothing.
 */
public class DataLoadTest {
	@BeforeClass
	public static void lcdui() {
		GameHarness.newGame(); // iApp.app, through which the name tables load
	}

	@Test
	public void drugsDescribeTheirEffect() {
		Drug heal = new Drug(0, 2);
		assertEquals("金创药", heal.displayName);
		assertEquals(20, heal.price);
		assertEquals("单回+30%+30生命", heal.description);
		assertEquals("特:单回+100%+0生命", new Drug(3, 1).description);
		assertEquals("单体复活全恢复", new Drug(8, 1).description);
		assertEquals("全体复活50%气血", new Drug(12, 1).description);
		assertEquals("单体恢复30怒气", new Drug(14, 1).description);
		assertEquals("全部逃跑", new Drug(21, 1).description);
	}

	@Test
	public void itemsGrowWithTheirEnhanceLevel() {
		EquipmentInfo sword = new EquipmentInfo(4, 1, 1);
		assertEquals(0, sword.type);
		assertEquals(500, sword.price);
		assertEquals(10, sword.level);
		assertEquals("等级10寒光剑+1,攻15-24,暴4", sword.description);
		assertEquals("神器等级1云锦仙衣+2,防19,命+136,闪7,冰抗70,毒抗70,混乱抗70", new EquipmentInfo(8, 2, 1).description);
	}

	@Test
	public void enemyStatsAreBasePlusLevelTimesGrowth() {
		Enemy boss = new Enemy(28, 4);
		assertEquals("魔教之主", boss.displayName);
		// At level 4 this is 500 + 120 = 620, and attack is 32 + 12 = 44.
		assertEquals(500 + 4 * 30, boss.maxHp);
		assertEquals(32 + 4 * 3, boss.attack);
		assertEquals(8 + 4, boss.defense);
		assertEquals(300 + 4 * 5, boss.resistances[0]);
		assertEquals(10, boss.critRate);
		assertEquals(5, boss.dodgeRate);
		assertEquals(150, boss.baseExp);
		assertEquals(300, boss.baseGold);
		assertArrayEquals(new int[] { 31, 28, -1 }, boss.skills);
	}

	@Test
	public void skillCostIsPerLevelForQiAndFlatForRage() {
		Skill qi = new Skill(0, 2);
		assertEquals(3 * 5, qi.totalCost);
		assertEquals("消耗15真气", qi.costText);
		assertEquals("二重单体140%伤害", qi.effectText);
		Skill rage = new Skill(3, 3);
		assertEquals(60, rage.totalCost);
		assertEquals("三重绝技单体260%伤害忽防33%", rage.effectText);
		assertEquals(2, new Skill(14, 0).targetCount);
		assertEquals(3, new Skill(14, 1).targetCount);
	}

	@Test
	public void boxesListTheirRewardRows() {
		LootBox box = new LootBox(7);
		assertEquals(0, box.gold);
		assertArrayEquals(new int[][] { { 0, 127 }, { 40, 1 }, { 43, 1 }, { 44, 1 }, { 45, 5 } }, box.rewardEntries);
	}

	@Test
	public void aNegativeIdLoadsNothing() {
		Drug drug = new Drug(-1, 0);
		assertEquals("", drug.displayName);
		assertEquals("", drug.description);
		assertEquals(0, drug.price);
		EquipmentInfo item = new EquipmentInfo(-1, 0, 0);
		assertEquals("", item.name);
		assertEquals(0, item.price + item.level + item.getAttackMax());
		Enemy enemy = new Enemy(-1, 5);
		assertNull(enemy.displayName);
		assertEquals(0, enemy.maxHp + enemy.attack + enemy.critRate + enemy.baseGold);
		Skill skill = new Skill(-1, 2);
		assertNull(skill.displayName);
		assertEquals(0, skill.totalCost);
		LootBox box = new LootBox(-1);
		assertEquals(0, box.gold);
		assertEquals(0, box.rewardEntries.length);
		assertEquals(0, box.rewardTexts.length);
	}

	/**
	 * The game's classes loaded again, their resource streams giving one byte a read: a jar's
	 * inflater too may give fewer bytes than asked.
	 */
	private static final ClassLoader trickle = new URLClassLoader(new URL[] { GameCanvas.class.getProtectionDomain().getCodeSource().getLocation() }, DataLoadTest.class.getClassLoader()) {
		// The game's classes sit in the default package, so a dotless name is first defined from
		// this loader's own URL, giving a separate copy whose resource reads go through the
		// trickling stream. Names not found there, such as this test class, and all dotted names
		// fall through to the parent.
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// The lock and findLoadedClass keep a class from being defined twice by this loader,
			// which would throw a LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null && name.indexOf('.') < 0)
					try {
						c = findClass(name);
					} catch (ClassNotFoundException testClass) {
					}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}

		public InputStream getResourceAsStream(String name) {
			InputStream in = super.getResourceAsStream(name);
			return in == null ? null : new FilterInputStream(in) {
				public int read(byte[] b, int off, int len) throws IOException {
					// Bulk reads, including read(byte[]), which delegates here, are capped at one
					// byte, so any loader that expects one read to fill its buffer gets short
					// rows.
					return super.read(b, off, Math.min(len, 1));
				}
			};
		}
	};

	/** A field of the class name built by trickle from args. */
	private static Object loaded(String name, String field, Integer... args) throws Exception {
		Class<?> type = trickle.loadClass(name);
		Constructor<?> make = type.getDeclaredConstructors()[0]; // each has one
		make.setAccessible(true);
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// The boxed ints are unboxed to the constructor's int parameters; a wrong argument count
		// throws IllegalArgumentException.
		return f.get(make.newInstance((Object[]) args));
	}

	@Test
	public void theLoadersReadWholeRowsFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
		// The reloaded classes have their own statics, so the app set up in lcdui does not serve
		// them and a fresh iApp from this loader must load the name tables first.
		trickle.loadClass("iApp").getDeclaredConstructor().newInstance(); // its name tables
		// Equal values mean each row was read whole despite the one-byte reads.
		assertEquals(new Drug(0, 2).description, loaded("Drug", "description", 0, 2));
		assertEquals(new EquipmentInfo(4, 1, 1).description, loaded("EquipmentInfo", "description", 4, 1, 1));
		assertEquals(new Enemy(28, 4).maxHp, loaded("Enemy", "maxHp", 28, 4));
		assertEquals(new Skill(3, 3).effectText, loaded("Skill", "effectText", 3, 3));
		assertArrayEquals(new LootBox(7).rewardEntries, (int[][]) loaded("LootBox", "rewardEntries", 7));
	}
}
