/*
 * Runs a turn-based battle between up to three allies and up to five enemies on a 320x240 screen.
 * The constructor stores the party and enemy configuration. initBattle sizes the per-battle arrays
 * and places units, and createSprites and loadImages build the actors and images. The owner then
 * calls update() each tick for input, AI and rules, and paint(g) each frame for drawing. Both
 * dispatch on the shared mode field and its sub-states (subCursor, menuMode, subPhase, aiStep,
 * moveStep, phaseStep). Ally HP, Qi and rage live in GameData, enemy HP in Enemy objects, and
 * per-unit turn state such as statuses, buffs and damage popups lives on the Actor objects. The
 * allyReady and enemyReady arrays mark who may still act in the current round.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
	/**
	 * Top-level state read by both update and paint: 0 choose ally, 1 command wheel, 2 attack, 3
	 * skill menu, 4 shop, 5 item menu, 6 defend, 7 annihilate sequence, 8 enemy turn, 9 result
	 * pages, 10 defeat notice, 11 reward tally, 12 confused allies acting on their own.
	 */
	private int mode = 0;
	/**
	 * Public because the owner reads it; initBattle fills it, and its layout switch only places 1
	 * to 3 allies, so every per-ally array is sized from it.
	 */
	public int allyCount = 0;
	private int enemyCount = 0;
	/**
	 * Index into allyIds and allyUnits of the ally whose turn it is; skill, item and defend code
	 * all treat this ally as the actor.
	 */
	public int selectedUnit = 0;
	/**
	 * Holds an enemy index while an attack target is being chosen (mode 2) and an ally index while
	 * an item target is being chosen (mode 5).
	 */
	private int targetIndex = 0;
	/**
	 * Overloaded cursor whose meaning depends on mode: the wheel slot in mode 1, choose/attacking
	 * in mode 2, the highlighted list row 0..2 in the menus, the step in mode 7, and the page in
	 * mode 9.
	 */
	private int subCursor = 0;
	/**
	 * Enemy-turn stage: 0 picks the next ready enemy and applies its poison, 1 chooses an action,
	 * 2 walks to an ally and hits it, 3 is a confused hit on another enemy, and 4 and 5 cast skill
	 * slot 0 or 1.
	 */
	private int aiStep = 0;
	/**
	 * Index of the enemy currently taking its turn; set in aiStep 0 and used by every later step.
	 */
	private int actingEnemy = 0;
	/**
	 * Index of the unit an enemy attacks; an ally index in aiStep 2 and an enemy index in aiStep
	 * 3.
	 */
	private int aiTarget = 0;
	/**
	 * One shared value that paint uses for every visible damage popup: 0 normal digits, 1 the
	 * image shown for a miss, 2 the critical digit set, 3 a plus sign for healing. Because only
	 * one value exists, the latest roll decides how all popups on screen look.
	 */
	private int hitResult = 0;
	/**
	 * Index of the first list entry shown; the selected entry is always subCursor + scrollOffset,
	 * and that sum indexes skills, shop items and drugs.
	 */
	private int scrollOffset = 0;
	/**
	 * Sub-state inside the skill, shop and item modes (list, target pick, result notice and so
	 * on); each mode gives the numbers its own meaning.
	 */
	private int menuMode = 0;
	/**
	 * Animation stage of a skill being cast, used by both the ally skill code in update and
	 * updateEnemySkill.
	 */
	private int subPhase = 0;
	/**
	 * Stage of the confused-ally turn in mode 12: 0 find an ally, 1 pick a target, 2 attack an
	 * enemy, 3 attack an ally.
	 */
	private int phaseStep = 0;
	/**
	 * Stage of attackEnemy and attackAlly: 0 walk, 1 swing and hit, 2 pause and death check, 3 end
	 * the turn. Both reset it to 0 when they finish.
	 */
	private int moveStep = 0;
	/**
	 * Ally acting in mode 12 and the unit it chose; confusedTarget is an enemy index in phaseStep
	 * 2 and an ally index in phaseStep 3.
	 */
	private int confusedAlly = 0;
	private int confusedTarget = 0;
	/**
	 * Number of units being bought in the shop; kept between 1 and the space left under the 99
	 * carry cap.
	 */
	private int quantity = 0;
	/**
	 * Outcome of the last purchase as set in update: 0 bought, 1 not enough gold, 2 the total
	 * would pass 99.
	 */
	private byte shopResult = 0;
	/**
	 * Drop list built by collectRewards as rows of {item id, count}; id 50 marks the stone entry,
	 * which is added to crystals instead of the backpack, and unused rows hold -1.
	 */
	private int[][] drops = null;
	/**
	 * Number of filled rows at the front of drops; the result panel switches to its fixed
	 * scrolling layout when this is above 2.
	 */
	private int rewardCount = 0;
	private int goldReward = 0;
	/**
	 * First drop row shown when more than two drops are listed; 0 means the gold line is still
	 * visible at the top.
	 */
	private int rewardScroll = 0;
	/**
	 * Walks upgradeQueue one level-up page at a time; upgradeCount is how many of its rows are
	 * filled.
	 */
	private int upgradeIndex = 0;
	private int upgradeCount = 0;
	/**
	 * Rows of {ally index, skill change, skill slot} built by collectRewards. The skill change is
	 * -1 for none, 0 for a skill learned and 1 for a skill level raised. It holds three rows, one
	 * per possible ally.
	 */
	private int[][] upgradeQueue = null;
	/**
	 * Recomputed by drawSkillPanel on every frame, so the down-key clamp in update depends on
	 * paint having drawn the skill list at least once.
	 */
	private int skillCount = 0;
	/**
	 * Targets of the skill being cast. They hold enemy indexes for ally attack skills (menuMode 1)
	 * and ally indexes for ally support skills (menuMode 2) and for enemy skills.
	 */
	private int affectedCount;
	private int[] affectedUnits = null;
	/**
	 * Screen tint flags read by paint; skill code sets blackFlash before the effect plays, the
	 * annihilate sequence sets redFlash, and paint clears both when a blink ends.
	 */
	private boolean blackFlash = false;
	private boolean redFlash = false;
	/**
	 * Set by update, advanced and cleared by paint; the blink and shake therefore last a number of
	 * drawn frames, and mode 7 waits for paint to clear them.
	 */
	private boolean shaking = false;
	private int shakeTick = 0;
	private boolean blinking = false;
	private int blinkTick = 0;
	/**
	 * Counts update ticks in mode 10 before the defeat is reported to GameCanvas.
	 */
	private int defeatTick = 0;
	public boolean battleLost = false;
	private boolean turnDone = false;
	/**
	 * Stats of the allies in this battle; the revive branch in update writes through game.gameData
	 * instead.
	 */
	private GameData playerData = null;
	private GameCanvas game = null;
	private Enemy[] enemies = null;
	private Actor[] allyUnits = null;
	private Position[] allySprites = null;
	private Actor[] enemyUnits = null;
	private Position[] enemySprites = null;
	/**
	 * Fixed pool of effect actors. effectCount is the high-water mark, and slots are reused by
	 * spawnEffect rather than removed, so every slot below effectCount is non-null once something
	 * has been spawned into it; paint and update rely on that.
	 */
	private Actor[] effects = new Actor[100];
	/**
	 * Number of pool slots in use; createSprites resets it to 0 for a new battle.
	 */
	private int effectCount = 0;
	private Position effectSprite = null;
	private DropTable shopList = null;
	/**
	 * Three ally slots from top to bottom. A single ally uses the middle slot, two allies use
	 * slots 0 and 2, and three use all of them.
	 */
	private static final int[][] heroPositions = { { 230, 115 }, { 250, 155 }, { 230, 195 } };
	/**
	 * Five enemy slots, so the layout in initBattle supports at most five enemies; the same 1, 2
	 * and 3+ scheme as the allies picks from them.
	 */
	private static final int[][] enemyPositions = { { 70, 114 }, { 50, 144 }, { 30, 174 }, { 90, 129 }, { 70, 159 } };
	/**
	 * Drop candidates by level band: row 0 for enemy level below 30, row 1 for 30 to 59, row 2 for
	 * 60 and up. The entries are item ids passed to Drug and addDrug.
	 */
	private static final int[][] dropTable = { { 0, 1, 3, 4, 5 }, { 6, 7, 8, 9, 10 }, { 11, 12, 13 } };
	/**
	 * Home positions of the units on the field; every move, push-back and popup reset returns a
	 * unit to these values.
	 */
	private int[][] allyPositions = null;
	private int[][] enemyPositionsOnField = null;
	private int[][] enemyConfig = null;
	private int[] allyIds = null;
	/**
	 * Public so the owner can read it. refreshAllyReady sets it from HP and freeze, and each ally
	 * is cleared when it finishes acting.
	 */
	public boolean[] allyReady = null;
	private boolean[] enemyReady = null;
	/**
	 * Used by endAllyTurn as a flag meaning another ally still acts this round; it is false only
	 * when the ally round has ended.
	 */
	private boolean needRefresh = false;
	/**
	 * Per-unit cooldown counters; initBattle zeroes them, and applyItemEffect is the only shown
	 * reader.
	 */
	private int[] allyCooldown = null;
	private int[] enemyCooldown = null;
	/**
	 * Fixed indexes used by the draw code: 0 backdrop, 1 and 2 top and bottom bars, 3 selection
	 * marker, 4 and 5 the plain and highlighted five-cell command strips, 6 small digits, 7 wheel
	 * back, 10 and 11 label and three-row bar strip for one unit, 12 and 13 rage label and gauge,
	 * 14 three-row bar strip for the party view, 15 popup digits, 16 the miss image, 17 critical
	 * digits.
	 */
	private Image[] battleImages;
	/**
	 * Tiles passed to drawTiledPanel and drawFrameTiles for every notice and menu frame.
	 */
	private Image[] resultImages;
	/**
	 * Only when true does an escape item (drug type 3) work; otherwise the item menu shows its
	 * cannot-use notice.
	 */
	private boolean allowRun = false;
	private boolean annihilateAllowed = true;
	/**
	 * Shared tick counter for the short pauses in many stages; each stage that uses it resets it
	 * to 0 before moving on, so two stages never count with it at once.
	 */
	private int timer;
	/**
	 * In boss battles the enemy panel drops the level text, no items drop, and each ally's
	 * experience is the plain sum of the enemies' base experience.
	 */
	private boolean isBossBattle = false;
	/**
	 * Marquee offset for long description lines. paint increases it and menu key handlers reset it
	 * to 0, so the text starts over after each cursor move.
	 */
	private int scrollPixels = 0;

	/**
	 * Only stores references and flags. Nothing is allocated here, so initBattle, then
	 * createSprites and loadImages, must run before update or paint.
	 */
	BattleScene(GameCanvas gameref, int[] allyIds, int[][] enemyCfg, boolean allowRunBattle, boolean canAnnihilate, boolean isBigBoss)
	{
		this.game = gameref;
		this.enemyConfig = enemyCfg;
		this.allyIds = allyIds;
		this.allowRun = allowRunBattle;
		this.annihilateAllowed = canAnnihilate;
		this.isBossBattle = isBigBoss;
		this.defeatTick = 0;
		this.battleLost = false;
	}

	/**
	 * Allocates per-battle arrays and lays out the field for allyCount allies and enemyCount
	 * enemies; enemyConfig must hold at least enemyCount rows.
	 */
	public final void initBattle(GameData gameData, int allyCount, int enemyCount)
	{
		// The counts set here size every array below; enemyConfig must have at least enemyCount
		// rows, or the Enemy loop throws.
		this.allyCount = allyCount;
		this.enemyCount = enemyCount;
		this.playerData = gameData;
		this.enemies = new Enemy[enemyCount];
		this.allyPositions = new int[allyCount][2];
		this.enemyPositionsOnField = new int[enemyCount][2];
		this.allyReady = new boolean[allyCount];
		this.enemyReady = new boolean[enemyCount];
		this.allyCooldown = new int[allyCount];
		this.enemyCooldown = new int[enemyCount];
		this.needRefresh = true;
		this.timer = 0;
		// New Java int arrays already start at zero, so these loops only make the reset explicit.
		for(int i = 0; i < allyCooldown.length; i++)
			this.allyCooldown[i] = 0;

		for(int i = 0; i < enemyCooldown.length; i++)
			this.enemyCooldown[i] = 0;

		// Each config row's first two values go to the Enemy constructor; column 0 also picks the
		// sprite and starting pose in createSprites.
		for(int i = 0; i < enemies.length; i++)
			this.enemies[i] = new Enemy(this.enemyConfig[i][0], this.enemyConfig[i][1]);

		// An allyCount outside 1..3 matches no case and leaves every ally position at (0, 0).
		switch(allyCount)
		{
		case 1: // 1 Ally
		{
			this.allyPositions[0][0] = heroPositions[1][0];
			this.allyPositions[0][1] = heroPositions[1][1];
			break;
		}
		case 2: // 2 Allies
		{
			// i << 1 maps allies 0 and 1 to slots 0 and 2, leaving the middle slot empty; ally 1
			// therefore stands at (230, 195).
			for(int i = 0; i < allyPositions.length; i++)
			{
				this.allyPositions[i][0] = heroPositions[i << 1][0];
				this.allyPositions[i][1] = heroPositions[i << 1][1];
			}
			break;
		}
		case 3: // 3 Allies
		{
			for(int i = 0; i < allyPositions.length; i++)
			{
				this.allyPositions[i][0] = heroPositions[i][0];
				this.allyPositions[i][1] = heroPositions[i][1];
			}
			break;
		}
		}

		// Same layout as the allies. With two enemies, i << 1 picks slots 0 and 2, so enemy 1
		// stands at (30, 174).
		if(enemyCount == 1) // 1 Enemy
		{
			this.enemyPositionsOnField[0][0] = enemyPositions[1][0];
			this.enemyPositionsOnField[0][1] = enemyPositions[1][1];
		} else
			if(enemyCount == 2) // 2 Enemies
			{
				for(int i = 0; i < enemyPositionsOnField.length; i++)
				{
					this.enemyPositionsOnField[i][0] = enemyPositions[i << 1][0];
					this.enemyPositionsOnField[i][1] = enemyPositions[i << 1][1];
				}

			} else if(enemyCount >= 3) // 3 or more Enemies
			{
				for(int i = 0; i < enemyPositionsOnField.length; i++)
				{
					this.enemyPositionsOnField[i][0] = enemyPositions[i][0];
					this.enemyPositionsOnField[i][1] = enemyPositions[i][1];
				}
			}
	}

	/**
	 * Builds one Actor per unit at its home position and resets the effect pool. initBattle must
	 * have run first, because this reads allyPositions, enemyPositionsOnField and allyReady.
	 */
	public final void createSprites()
	{
		allySprites = new Position[allyCount];
		enemySprites = new Position[enemyCount];
		allyUnits = new Actor[allyCount];
		for(int i = 0; i < allyCount; i++)
		{
			// heroSpritePaths returns a new two-entry array on each call: [0] the .sprite file and
			// [1] the .png sheet.
			allySprites[i] = new Position(heroSpritePaths(allyIds[i])[0], heroSpritePaths(allyIds[i])[1]);
			allyUnits[i] = new Actor(allySprites[i], 0, allyPositions[i][0], allyPositions[i][1]);
			// Action 5 is the downed pose that every HP check in this class uses at 0 HP. Action 4
			// is the low-HP pose at or below 30% of max: with maxHp 250, 250 * 3 / 10 = 75, so HP
			// 75 shows action 4 and HP 76 does not.
			if(playerData.getHp(allyIds[i]) <= 0)
			{
				allyUnits[i].setAction(5);
				allyReady[i] = false;
			} else
				if(playerData.getHp(allyIds[i]) <= (playerData.getMaxHp(allyIds[i]) * 3) / 10)
				{
					allyUnits[i].setAction(4);
				}
		}

		enemyUnits = new Actor[enemyCount];
		for(int i = 0; i < enemyCount; i++)
		{
			enemySprites[i] = new Position(enemySpritePaths(enemyConfig[i][0])[0], enemySpritePaths(enemyConfig[i][0])[1]);
			enemyUnits[i] = new Actor(enemySprites[i], 1, enemyPositionsOnField[i][0], enemyPositionsOnField[i][1]);
			// Enemy ids 16, 17 and 29 use hero sheets (see enemySpritePaths) and start in action 6
			// rather than the default pose.
			if(enemyConfig[i][0] == 16 || enemyConfig[i][0] == 17 || enemyConfig[i][0] == 29)
				enemyUnits[i].setAction(6);
		}

		// One Position is shared by every effect actor that spawnEffect creates during this
		// battle.
		this.effectSprite = new Position("/battle/act/effect.sprite", "/battle/act/effect.png");
		// Clears the pool so effects left from an earlier battle on this object are not drawn or
		// updated again.
		for(int i = 0; i < effects.length; i++)
			this.effects[i] = null;

		this.effectCount = 0;
	}

	/**
	 * Drops the actors. paint and update read these arrays on every call, so after this they throw
	 * until createSprites runs again; their catch blocks log that error.
	 */
	public final void releaseSprites()
	{
		this.allyUnits = null;
		this.allySprites = null;
		this.enemyUnits = null;
		this.enemySprites = null;
	}

	/**
	 * Package-visible so drawHeroPanel and other code can build a hero portrait. Ids outside 0..4
	 * return two empty strings.
	 */
	static String[] heroSpritePaths(int heroId)
	{
		String[] paths = new String[2];
		paths[0] = "";
		paths[1] = "";
		switch(heroId)
		{
		case 0:
			paths[0] = "/battle/act/feng.sprite";
			paths[1] = "/battle/act/feng.png";
			break;
		case 1:
			paths[0] = "/battle/act/liu.sprite";
			paths[1] = "/battle/act/liu.png";
			break;
		case 2:
			paths[0] = "/battle/act/chen.sprite";
			paths[1] = "/battle/act/chen.png";
			break;
		case 3:
			paths[0] = "/battle/act/han.sprite";
			paths[1] = "/battle/act/han.png";
			break;
		case 4:
			paths[0] = "/battle/act/yue.sprite";
			paths[1] = "/battle/act/yue.png";
			break;
		}

		return paths;
	}
	private static String[] enemySpritePaths(int enemyId)
	{
		String[] paths = new String[2];
		paths[0] = "";
		paths[1] = "";
		// Ids 0..31 each have a sheet, and several share one: 16 and 17 use the same hero sheet,
		// 19 and 20 reuse 11's sheet, 30 and 31 reuse those of 23 and 24, and 29 uses another hero
		// sheet. Any other id returns empty strings.
		switch(enemyId)
		{
		case 0:
			paths[0] = "/battle/act/xiaomaozui.sprite";
			paths[1] = "/battle/act/xiaomaozui.png";
			break;
		case 1:
			paths[0] = "/battle/act/qiangdao.sprite";
			paths[1] = "/battle/act/qiangdao.png";
			break;
		case 2:
			paths[0] = "/battle/act/mengmiancike.sprite";
			paths[1] = "/battle/act/mengmiancike.png";
			break;
		case 3:
			paths[0] = "/battle/act/jianghudaoke.sprite";
			paths[1] = "/battle/act/jianghudaoke.png";
			break;
		case 4:
			paths[0] = "/battle/act/jianghujianke.sprite";
			paths[1] = "/battle/act/jianghujianke.png";
			break;
		case 5:
			paths[0] = "/battle/act/fanjiesenren.sprite";
			paths[1] = "/battle/act/fanjiesenren.png";
			break;
		case 6:
			paths[0] = "/battle/act/yinsen.sprite";
			paths[1] = "/battle/act/yinsen.png";
			break;
		case 7:
			paths[0] = "/battle/act/milindaoke.sprite";
			paths[1] = "/battle/act/milindaoke.png";
			break;
		case 8:
			paths[0] = "/battle/act/milinjianke.sprite";
			paths[1] = "/battle/act/milinjianke.png";
			break;
		case 9:
			paths[0] = "/battle/act/daijianyizhe.sprite";
			paths[1] = "/battle/act/daijianyizhe.png";
			break;
		case 10:
			paths[0] = "/battle/act/baigujianke.sprite";
			paths[1] = "/battle/act/baigujianke.png";
			break;
		case 11:
			paths[0] = "/battle/act/mojiaodizi.sprite";
			paths[1] = "/battle/act/mojiaodizi.png";
			break;
		case 12:
			paths[0] = "/battle/act/baihuahufa.sprite";
			paths[1] = "/battle/act/baihuahufa.png";
			break;
		case 13:
			paths[0] = "/battle/act/huhuadizi.sprite";
			paths[1] = "/battle/act/huhuadizi.png";
			break;
		case 14:
			paths[0] = "/battle/act/mojiaoshengtu.sprite";
			paths[1] = "/battle/act/mojiaoshengtu.png";
			break;
		case 15:
			paths[0] = "/battle/act/huashandizi.sprite";
			paths[1] = "/battle/act/huashandizi.png";
			break;
		case 16:
			paths[0] = "/battle/act/chen.sprite";
			paths[1] = "/battle/act/chen.png";
			break;
		case 17:
			paths[0] = "/battle/act/chen.sprite";
			paths[1] = "/battle/act/chen.png";
			break;
		case 18:
			paths[0] = "/battle/act/qiangdaotoumu.sprite";
			paths[1] = "/battle/act/qiangdaotoumu.png";
			break;
		case 19:
			paths[0] = "/battle/act/mojiaodizi.sprite";
			paths[1] = "/battle/act/mojiaodizi.png";
			break;
		case 20:
			paths[0] = "/battle/act/mojiaodizi.sprite";
			paths[1] = "/battle/act/mojiaodizi.png";
			break;
		case 21:
			paths[0] = "/battle/act/zhanglao01.sprite";
			paths[1] = "/battle/act/zhanglao01.png";
			break;
		case 22:
			paths[0] = "/battle/act/renwoxing.sprite";
			paths[1] = "/battle/act/renwoxing.png";
			break;
		case 23:
			paths[0] = "/battle/act/zhanglao02.sprite";
			paths[1] = "/battle/act/zhanglao02.png";
			break;
		case 24:
			paths[0] = "/battle/act/zhanglao03.sprite";
			paths[1] = "/battle/act/zhanglao03.png";
			break;
		case 25:
			paths[0] = "/battle/act/zhanglao04.sprite";
			paths[1] = "/battle/act/zhanglao04.png";
			break;
		case 26:
			paths[0] = "/battle/act/hufa01.sprite";
			paths[1] = "/battle/act/hufa01.png";
			break;
		case 27:
			paths[0] = "/battle/act/hufa02.sprite";
			paths[1] = "/battle/act/hufa02.png";
			break;
		case 28:
			paths[0] = "/battle/act/dongfangjue.sprite";
			paths[1] = "/battle/act/dongfangjue.png";
			break;
		case 29:
			paths[0] = "/battle/act/liu.sprite";
			paths[1] = "/battle/act/liu.png";
			break;
		case 30:
			paths[0] = "/battle/act/zhanglao02.sprite";
			paths[1] = "/battle/act/zhanglao02.png";
			break;
		case 31:
			paths[0] = "/battle/act/zhanglao03.sprite";
			paths[1] = "/battle/act/zhanglao03.png";
			break;
		}

		return paths;
	}
	/**
	 * Index 0 is the backdrop chosen by backdropIndex; the draw code addresses the other entries by
	 * fixed index.
	 */
	public final void loadImages(int backdropIndex)
	{
		// The old array is dropped before the new images load, so a second call replaces every
		// image.
		this.resultImages = null;
		this.resultImages = new Image[3];
		this.resultImages[0] = GraphicsUtil.loadImage("/battle/k0.png");
		this.resultImages[1] = GraphicsUtil.loadImage("/battle/k1.png");
		this.resultImages[2] = GraphicsUtil.loadImage("/battle/k2.png");
		this.battleImages = null;
		this.battleImages = new Image[18];
		// The backdrop file is chosen by number: backdropIndex 3 loads "/battle/b_bat/3.png".
		this.battleImages[0] = GraphicsUtil.loadImage("/battle/b_bat/" + backdropIndex + ".png");
		this.battleImages[1] = GraphicsUtil.loadImage("/battle/top_back.png");
		this.battleImages[2] = GraphicsUtil.loadImage("/battle/bottom_back.png");
		this.battleImages[3] = GraphicsUtil.loadImage("/battle/a_zhishi.png");
		this.battleImages[4] = GraphicsUtil.loadImage("/battle/c_zi.png");
		this.battleImages[5] = GraphicsUtil.loadImage("/battle/cs_zi.png");
		this.battleImages[6] = GraphicsUtil.loadImage("/battle/b_num.png");
		this.battleImages[7] = GraphicsUtil.loadImage("/battle/c_back.png");
		this.battleImages[8] = GraphicsUtil.loadImage("/battle/zi_mie.png");
		this.battleImages[9] = GraphicsUtil.loadImage("/battle/mie_back.png");
		this.battleImages[10] = GraphicsUtil.loadImage("/battle/hm_zi.png");
		this.battleImages[11] = GraphicsUtil.loadImage("/battle/hm_cao.png");
		this.battleImages[12] = GraphicsUtil.loadImage("/battle/z_nu.png");
		this.battleImages[13] = GraphicsUtil.loadImage("/battle/nu_cao.png");
		this.battleImages[14] = GraphicsUtil.loadImage("/battle/ahm_cao.png");
		this.battleImages[15] = GraphicsUtil.loadImage("/battle/h_num.png");
		this.battleImages[16] = GraphicsUtil.loadImage("/battle/sanb.png");
		this.battleImages[17] = GraphicsUtil.loadImage("/battle/bo_num.png");
	}
	/**
	 * After this, paint throws on its first draw until loadImages runs again, and the error is
	 * logged.
	 */
	public final void unloadImages()
	{
		this.resultImages = null;
		this.battleImages = null;
	}

	/**
	 * Draws one frame in layers: backdrop, screen tint, units and effects sorted by y, the top and
	 * bottom bars, then the mode's panel. It also advances the shake, blink, popup and marquee
	 * timers, so some battle timing counts painted frames.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			GraphicsUtil.resetClip(g);
			// While shaking, the backdrop alternates between x = 0 and x = -5 on each frame; after
			// 21 frames (tick above 20) the shake ends.
			if(this.shaking)
			{
				this.shakeTick++;
				if(this.shakeTick % 2 == 0)
					g.drawImage(this.battleImages[0], 0, 0, 0);
				else
					g.drawImage(this.battleImages[0], -5, 0, 0);
				if(this.shakeTick > 20)
				{
					this.shakeTick = 0;
					this.shaking = false;
				}
			} else
			{
				this.shakeTick = 0;
				g.drawImage(this.battleImages[0], 0, 0, 0);
			}
			// During a blink, a full-screen fill is drawn on two of every three frames (tick % 3
			// != 0). When both tint flags are set, the red colour is set last and wins.
			if(this.blinking)
			{
				this.blinkTick++;
				if(this.blinkTick % 3 != 0)
				{
					if(this.blackFlash)
						g.setColor(0);
					if(this.redFlash)
						g.setColor(0xff0000);
					g.fillRect(0, 0, 320, 240);
				}
				// After 11 blink frames all three flags are cleared; mode 7 step 1 waits for
				// exactly this.
				if(this.blinkTick > 10)
				{
					this.blinkTick = 0;
					this.blinking = false;
					this.blackFlash = false;
					this.redFlash = false;
				}
			} else
			{
				// Outside a blink, a set tint flag covers the whole screen on each frame. Skill
				// code sets blackFlash before the effect animation, so the field stays dark until
				// the later blink clears it.
				this.blinkTick = 0;
				if(this.blackFlash)
				{
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
				}
				if(this.redFlash)
				{
					g.setColor(0xff0000);
					g.fillRect(0, 0, 320, 240);
				}
			}
			// Units and effects are drawn ordered by their y coordinate
			GraphicsUtil.resetClip(g);
			// The draw list holds allies first, then enemies, then pooled effects, and order[]
			// keeps each entry's place in that list through the sort.
			int length = this.allyCount + this.enemyCount;
			if(this.effects != null)
				length += this.effectCount;
			Actor[] actors = new Actor[length];
			int[] sortY = new int[length];
			int[] order = new int[length];
			for(int i = 0; i < length; i++)
				if(i < this.allyCount)
				{
					actors[i] = this.allyUnits[i];
					// The +3 puts an ally above units up to 2 px lower on screen. Example: an ally
					// at y 155 sorts as 158, so an enemy at y 157 is drawn first and sits under
					// the ally.
					sortY[i] = this.allyUnits[i].y + 3;
					order[i] = i;
				} else
					if(i < this.allyCount + this.enemyCount)
					{
						actors[i] = this.enemyUnits[i - this.allyCount];
						sortY[i] = this.enemyUnits[i - this.allyCount].y;
						order[i] = i;
					} else
					{
						// Effect slots below effectCount are filled by spawnEffect, so these reads
						// get non-null actors; hidden effects stay in the list and are only
						// skipped when drawn.
						actors[i] = this.effects[i - this.allyCount - this.enemyCount];
						sortY[i] = this.effects[i - this.allyCount - this.enemyCount].y;
						order[i] = i;
					}

			// Exchange sort on y with order carried along; fine for at most 108 entries.
			for(int i = 0; i < length; i++)
			{
				for(int j = i + 1; j < length; j++)
				{
					if(sortY[i] <= sortY[j])
						continue;
					int temp = sortY[i];
					sortY[i] = sortY[j];
					sortY[j] = temp;
					temp = order[i];
					order[i] = order[j];
					order[j] = temp;
				}

			}

			for(int i = 0; i < length; i++)
			{
				// Hidden units still run their popup timer below; only the sprite is skipped.
				if(actors[order[i]] == null)
					continue;
				if(actors[order[i]].visible)
					actors[order[i]].draw(g, 0, 0);
				// The popup rises 2 px per frame from 50 px above the unit and ends once
				// damageTick passes 20, which takes 11 frames.
				if(actors[order[i]].showDamage)
				{
					actors[order[i]].damageTick += 2;
					int damage = actors[order[i]].damage;
					int px = actors[order[i]].x;
					int py = (actors[order[i]].y - 50) - actors[order[i]].damageTick;
					GraphicsUtil.resetClip(g);
					int nx = px - 20;
					// The style comes from the shared hitResult, so every active popup shows the
					// latest roll's kind.
					if(this.hitResult == 0)
						GraphicsUtil.drawNumberString(g, (new StringBuffer()).append("-").append(damage).toString(), this.battleImages[15], nx, py);
					else
					if(this.hitResult == 1)
						g.drawImage(this.battleImages[16], nx, py, 0);
					else
					if(this.hitResult == 2)
						GraphicsUtil.drawNumberString(g, (new StringBuffer()).append("-").append(damage).toString(), this.battleImages[17], nx, py);
					else
					if(this.hitResult == 3)
						GraphicsUtil.drawNumberString(g, (new StringBuffer()).append("+").append(damage).toString(), this.battleImages[15], nx, py);
					if(actors[order[i]].damageTick > 20)
					{
						actors[order[i]].damageTick = 0;
						actors[order[i]].showDamage = false;
						// When the popup ends, units that are not poisoned snap back to their home
						// x, undoing the 5 px push-back from the hit. Allies sit at list positions
						// 0..allyCount-1 and enemies after them, which is why enemies subtract
						// allyCount. States 0 and 1 are the values createSprites gave to ally and
						// enemy actors.
						if(actors[order[i]].poisonTurns <= 0)
						{
							if(actors[order[i]].state == 0)
								actors[order[i]].x = this.allyPositions[order[i]][0];
							else
							if(actors[order[i]].state == 1)
								actors[order[i]].x = this.enemyPositionsOnField[order[i] - this.allyCount][0];
						}
					}
				} else
				{
					actors[order[i]].damageTick = 0;
				}
			}

			// Anchor 36 is Graphics.BOTTOM | LEFT, so the bottom bar is drawn with its bottom edge
			// at y 240.
			g.drawImage(this.battleImages[1], 0, 0, 0);
			g.drawImage(this.battleImages[2], 0, 240, 36);
			switch(this.mode)
			{
			case 0:
				GraphicsUtil.resetClip(g);
				// Anchor 33 is BOTTOM | HCENTER: the marker sits centred just above the unit's
				// head, at the home y minus the sprite's frame height.
				g.drawImage(this.battleImages[3], this.allyPositions[this.selectedUnit][0], this.allyPositions[this.selectedUnit][1] - this.allyUnits[this.selectedUnit].sprite.frameHeight(), 33);
				drawHeroPanel(g, this.selectedUnit);
				break;

			case 7:
				drawAllyPanels(g);
				break;

			// While an enemy is still choosing (aiStep 0 or 1) its own panel shows; once it moves
			// or casts, the party bars show instead.
			case 8:
				if(this.aiStep == 0 || this.aiStep == 1)
					drawEnemyPanel(g, this.actingEnemy);
				else
					drawAllyPanels(g);
				break;

			// The five wheel labels are cells of images 4 and 5, each width / 5 wide. Slot 0 is in
			// the centre at (160, 120), slot 1 at left, 2 at top, 3 at bottom using cell 4, and 4
			// at right using cell 3. The highlighted label comes from image 5.
			case 1:
				GraphicsUtil.resetClip(g);
				drawHeroPanel(g, this.selectedUnit);
				g.drawImage(this.battleImages[7], 160, 120, 3);
				// Source offsets take the cell width from the other strip, so images 4 and 5 must
				// have the same width for the cells to line up. Anchor 3 centres each cell on its
				// point.
				if(this.subCursor == 0)
					GraphicsUtil.drawAlignedImage(g, this.battleImages[5], 160, 120, 0, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
				else
					GraphicsUtil.drawAlignedImage(g, this.battleImages[4], 160, 120, 0, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
				if(this.subCursor == 1)
					GraphicsUtil.drawAlignedImage(g, this.battleImages[5], 130, 120, this.battleImages[4].getWidth() / 5, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
				else
					GraphicsUtil.drawAlignedImage(g, this.battleImages[4], 130, 120, this.battleImages[5].getWidth() / 5, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
				if(this.subCursor == 2)
					GraphicsUtil.drawAlignedImage(g, this.battleImages[5], 160, 90, (this.battleImages[4].getWidth() / 5) << 1, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
				else
					GraphicsUtil.drawAlignedImage(g, this.battleImages[4], 160, 90, (this.battleImages[5].getWidth() / 5) << 1, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
				if(this.subCursor == 3)
					GraphicsUtil.drawAlignedImage(g, this.battleImages[5], 160, 150, (this.battleImages[4].getWidth() / 5) << 2, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
				else
					GraphicsUtil.drawAlignedImage(g, this.battleImages[4], 160, 150, (this.battleImages[5].getWidth() / 5) << 2, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
				if(this.subCursor == 4)
					GraphicsUtil.drawAlignedImage(g, this.battleImages[5], 190, 120, (this.battleImages[4].getWidth() / 5) * 3, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
				else
					GraphicsUtil.drawAlignedImage(g, this.battleImages[4], 190, 120, (this.battleImages[5].getWidth() / 5) * 3, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
				if(this.subCursor == 6)
				{
					GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x8ca1b4, 40, 103, 240, 35);
					g.setColor(0);
					g.drawString("\u5F53\u524D\u6218\u6597\u4E0D\u80FD\u7528\u706D", 160, 114, 17);
				}
				break;

			// subCursor 0 is target selection, with a marker over the chosen enemy; subCursor 1 is
			// the attack itself, during which the party bars show.
			case 2:
				GraphicsUtil.resetClip(g);
				if(this.subCursor == 0)
				{
					g.drawImage(this.battleImages[3], this.enemyPositionsOnField[this.targetIndex][0], this.enemyPositionsOnField[this.targetIndex][1] - this.enemyUnits[this.targetIndex].sprite.frameHeight(), 33);
					drawEnemyPanel(g, this.targetIndex);
				} else
					if(this.subCursor == 1)
					{
						drawAllyPanels(g);
					}

				break;

			// Modes 6, 7, 8 and 12 with no panel here draw only the field. Modes 10 and 11 draw a
			// fixed one-line notice panel.
			default:
				if(this.mode == 3)
					drawSkillPanel(g);
				else
				if(this.mode == 4)
					drawShopPanel(g);
				else
				if(this.mode == 5)
					drawItemPanel(g);
				else if(this.mode == 9)
					drawResultPanel(g);
				else if(this.mode == 10)
				{
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
					g.setColor(0);
					g.drawString("\u6218\u6597\u5931\u8D25", 160, 110, 17);
				} else if(this.mode == 11)
				{
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
					g.setColor(0);
					g.drawString("\u6218\u6597\u80DC\u5229", 160, 110, 17);
				}
				break;
			}
		}
		catch(RuntimeException e)
		{
			// A failure in one frame is logged and the rest of that frame is skipped; the next
			// paint call starts over.
			GraphicsUtil.log((new StringBuffer()).append("\u753B\u51FA\u9519").append(e).toString());
		}
	}

	/**
	 * Draws the selected ally's portrait, name, HP and Qi bars with numbers, and the vertical rage
	 * gauge along the bottom of the screen.
	 */
	private void drawHeroPanel(Graphics g, int n)
	{
		GraphicsUtil.resetClip(g);
		// A new Position and Actor are built on every call, and modes 0 and 1 call this on every
		// frame. Action 7 is the pose used for the portrait, drawn at (0, 235).
		Actor actor = new Actor(new Position(heroSpritePaths(this.allyIds[n])[0], heroSpritePaths(this.allyIds[n])[1]), 4, 0, 235);
		actor.setAction(7);
		actor.draw(g, 0, 0);
		g.setColor(0xffffff);
		g.drawString(this.playerData.heroNames[this.allyIds[n]], 30, 8, 20);
		g.drawImage(this.battleImages[10], 93, 231 + 4, 36);
		// The "hp/" part is right-aligned (anchor 24, TOP | RIGHT) and the max is left-aligned
		// (20) at the same x, so the slash meets the centre of the bar.
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append(playerData.getHp(allyIds[n])).append("/").toString(), battleImages[6], 128 + (battleImages[11].getWidth() >> 1), (220 - (battleImages[11].getHeight() / 3)) - 7, 24);
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.playerData.getMaxHp(this.allyIds[n])).toString(), this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), (220 - (this.battleImages[11].getHeight() / 3)) - 7, 20);
		// Image 11 holds three equal rows: HP fill at the top, Qi fill in the middle, and the
		// empty bar at the bottom. The empty row is drawn at full width first, then the fill is
		// cropped to width * value / max. Example: width 90 and HP 60 of 120 give a 45 px fill. A
		// max of 0 throws ArithmeticException, which paint logs.
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220, 0, (this.battleImages[11].getHeight() / 3) << 1, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220, 0, 0, (this.battleImages[11].getWidth() * this.playerData.getHp(this.allyIds[n])) / this.playerData.getMaxHp(this.allyIds[n]), this.battleImages[11].getHeight() / 3, 36);
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append(playerData.getQi(allyIds[n])).append("/").toString(), battleImages[6], 128 + (battleImages[11].getWidth() >> 1), (220 + 20 - (battleImages[11].getHeight() / 3)) - 7, 24);
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.playerData.getMaxQi(this.allyIds[n])).toString(), this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), (220 + 20 - (this.battleImages[11].getHeight() / 3)) - 7, 20);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220 + 20, 0, (this.battleImages[11].getHeight() / 3) << 1, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220 + 20, 0, this.battleImages[11].getHeight() / 3, (this.battleImages[11].getWidth() * this.playerData.getQi(this.allyIds[n])) / this.playerData.getMaxQi(this.allyIds[n]), this.battleImages[11].getHeight() / 3, 36);
		// The rage number is right-aligned at x 215, just left of the gauge drawn below.
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.playerData.getRage(this.allyIds[n])).toString(), this.battleImages[6], 190 + 25, 220 + 4, 24);
		g.drawImage(this.battleImages[12], 190, 224, 36);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[13], 148 + 72, 220 + 12, this.battleImages[13].getWidth() / 2, 0, this.battleImages[13].getWidth() / 2, this.battleImages[13].getHeight(), 36);
		// Image 13 has two columns: the right half is the empty gauge and the left half is the
		// full one. The full part is cropped from the bottom, height * rage / 100 px tall, so rage
		// is expected in 0..100. Example: height 40 and rage 25 show the bottom 10 px.
		GraphicsUtil.drawAlignedImage(g, this.battleImages[13], 148 + 72, 220 + 12, 0, this.battleImages[13].getHeight() - ((this.battleImages[13].getHeight() * this.playerData.getRage(this.allyIds[n])) / 100), this.battleImages[13].getWidth() / 2, (this.battleImages[13].getHeight() * this.playerData.getRage(this.allyIds[n])) / 100, 36);
	}

	/**
	 * Name, HP numbers and HP bar for one enemy. It uses the same bar geometry as drawHeroPanel,
	 * so the two panels line up.
	 */
	private void drawEnemyPanel(Graphics g, int index)
	{
		GraphicsUtil.resetClip(g);
		g.setColor(0xffffff);
		// Boss battles show only the name; otherwise the enemy's level is appended after a label.
		if(this.isBossBattle)
			g.drawString(this.enemies[index].displayName, 10, 8, 20);
		else
			g.drawString((new StringBuffer()).append(this.enemies[index].displayName).append(" \u7B49\u7EA7").append(this.enemies[index].level).toString(), 10, 8, 20);
		// Only the top half of image 10 is drawn here, as the HP label.
		GraphicsUtil.drawAlignedImage(g, this.battleImages[10], 48 + 45, 202 + 11, 0, 0, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() >> 1, 36);
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append(this.enemies[index].hp).append("/").toString(), this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), (220 - (this.battleImages[11].getHeight() / 3)) - 7, 24);
		GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.enemies[index].maxHp).toString(), this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), (220 - (this.battleImages[11].getHeight() / 3)) - 7, 20);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220, 0, (this.battleImages[11].getHeight() / 3) << 1, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
		GraphicsUtil.drawAlignedImage(g, this.battleImages[11], 128, 220, 0, 0, (this.battleImages[11].getWidth() * this.enemies[index].hp) / this.enemies[index].maxHp, this.battleImages[11].getHeight() / 3, 36);
	}

	/**
	 * One compact column per ally, 80 px apart from x 10. Each uses image 14, which has the same
	 * three-row layout as image 11: HP, then Qi, then the empty bar.
	 */
	private void drawAllyPanels(Graphics g)
	{
		GraphicsUtil.resetClip(g);
		for(int i = 0; i < this.allyCount; i++)
		{
			// Numbers sit above their bar, right- and left-aligned around the bar's centre so the
			// slash lines up as in drawHeroPanel.
			GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append(playerData.getHp(allyIds[i])).append("/").toString(), battleImages[6], (10 + (i * 80)) + (battleImages[14].getWidth() >> 1), (235 - battleImages[14].getHeight()) - 7, 24);
			GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.playerData.getMaxHp(this.allyIds[i])).toString(), this.battleImages[6], (10 + (i * 80)) + (battleImages[14].getWidth() >> 1), (235 - battleImages[14].getHeight()) - 7, 20);
			GraphicsUtil.drawAlignedImage(g, this.battleImages[14], 10 + (i * 80), 235 - ((battleImages[14].getHeight() << 1) / 3), 0, (battleImages[14].getHeight() << 1) / 3, battleImages[14].getWidth(), battleImages[14].getHeight() / 3, 36);
			GraphicsUtil.drawAlignedImage(g, this.battleImages[14], 10 + (i * 80), 235 - ((battleImages[14].getHeight() << 1) / 3), 0, 0, (battleImages[14].getWidth() * this.playerData.getHp(this.allyIds[i])) / this.playerData.getMaxHp(this.allyIds[i]), battleImages[14].getHeight() / 3, 36);
			GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append(playerData.getQi(allyIds[i])).append("/").toString(), battleImages[6], (10 + (i * 80)) + (battleImages[14].getWidth() >> 1), (235 - (battleImages[14].getHeight() / 3)) - 7, 24);
			GraphicsUtil.drawAlignedNumbers(g, (new StringBuffer()).append("").append(this.playerData.getMaxQi(this.allyIds[i])).toString(), this.battleImages[6], (10 + (i * 80)) + (battleImages[14].getWidth() >> 1), (235 - (battleImages[14].getHeight() / 3)) - 7, 20);
			GraphicsUtil.drawAlignedImage(g, this.battleImages[14], 10 + (i * 80), 235, 0, (battleImages[14].getHeight() << 1) / 3, battleImages[14].getWidth(), battleImages[14].getHeight() / 3, 36);
			GraphicsUtil.drawAlignedImage(g, this.battleImages[14], 10 + (i * 80), 235, 0, battleImages[14].getHeight() / 3, (this.battleImages[14].getWidth() * this.playerData.getQi(this.allyIds[i])) / this.playerData.getMaxQi(this.allyIds[i]), this.battleImages[14].getHeight() / 3, 36);
		}

	}

	/**
	 * One result page per subCursor value: 0 gold and drops, 1 experience per ally, 2 the level-up
	 * at upgradeIndex.
	 */
	private void drawResultPanel(Graphics g)
	{
		switch(this.subCursor)
		{
		case 0:
			// With two or fewer drops, the panel grows with the row count: top = 120 - (10 + (1 +
			// n) * 10) and height = 20 + (2 + n) * 20. Example: n = 2 gives top 80 and height 100.
			if(this.rewardCount <= 2)
			{
				GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 60, 120 - (10 + ((1 + rewardCount) * 10)), 200, 20 + ((2 + rewardCount) * 20));
				GraphicsUtil.drawOutlinedString(g, "\u6218\u6597\u5956\u52B1", 160, 120 - (10 + ((1 + rewardCount) * 10)) + 5, 0xffffff, 0, 17);
				g.setColor(0);
				g.drawString((new StringBuffer()).append("\u83B7\u5F97\u91D1\u94B1:").append(this.goldReward).toString(), 160, (120 - (10 + ((1 + rewardCount) * 10))) + 15 + 20, 17);
				if(!this.isBossBattle)
				{
					for(int i = 0; i < this.rewardCount; i++)
						if(this.drops[i][0] != 50)
						{
							Drug drug = new Drug(this.drops[i][0], 0);
							g.setColor(0);
							g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:").append(drug.displayName).append("x").append(this.drops[i][1]).toString(), 160, (120 - (10 + ((1 + rewardCount) * 10))) + 15 + (20 * (2 + i)), 17);
						} else
						{
							g.setColor(0);
							g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:\u5F3A\u5316\u77F3\u5934x").append(this.drops[i][1]).toString(), 160, (120 - (10 + ((1 + rewardCount) * 10))) + 15 + (20 * (2 + i)), 17);
						}

				}
			} else
			{
				// With more than two drops, a fixed 120 px panel shows three lines. At
				// rewardScroll 0 these are gold plus drops 0 and 1. At rewardScroll r > 0 they are
				// drops r - 1, r and r + 1; for example, r = 1 shows drops 0, 1 and 2.
				GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 60, 80, 200, 120);
				GraphicsUtil.drawOutlinedString(g, "\u6218\u6597\u5956\u52B1", 160, 85, 0xffffff, 0, 17);
				for(int i = 0; i < 3; i++)
					if(this.rewardScroll == 0)
					{
						g.setColor(0);
						g.drawString((new StringBuffer()).append("\u83B7\u5F97\u91D1\u94B1:").append(this.goldReward).toString(), 160, 80 + 35, 17);
						if(!this.isBossBattle)
						{
							if(this.drops[0][0] != 50)
							{
								Drug drug = new Drug(this.drops[0][0], 0);
								g.setColor(0);
								g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:").append(drug.displayName).append("x").append(this.drops[0][1]).toString(), 160, 80 + 35 + 20, 17);
							} else
							{
								g.setColor(0);
								g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:\u5F3A\u5316\u77F3\u5934x").append(this.drops[0][1]).toString(), 160, 80 + 35 + 20, 17);
							}
							if(this.drops[1][0] != 50)
							{
								Drug drug = new Drug(this.drops[1][0], 0);
								g.setColor(0);
								g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:").append(drug.displayName).append("x").append(this.drops[1][1]).toString(), 160, 80 + 35 + (20 * 2), 17);
							} else
							{
								g.setColor(0);
								g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:\u5F3A\u5316\u77F3\u5934x").append(this.drops[1][1]).toString(), 160, 80 + 35 + (20 * 2), 17);
							}
						}
					} else if(!this.isBossBattle)
					{
						if(this.drops[i + this.rewardScroll - 1][0] != 50)
						{
							Drug drug = new Drug(this.drops[i + this.rewardScroll - 1][0], 0);
							g.setColor(0);
							g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:").append(drug.displayName).append("x").append(this.drops[i + this.rewardScroll - 1][1]).toString(), 160, 95 + (20 * ((2 + i) - 1)), 17);
						} else
						{
							g.setColor(0);
							g.drawString((new StringBuffer()).append("\u83B7\u5F97\u7269\u54C1:\u5F3A\u5316\u77F3\u5934x").append(this.drops[i + this.rewardScroll - 1][1]).toString(), 160, 95 + (20 * ((2 + i) - 1)), 17);
						}
					}

			}
			break;

		case 1:
			// gainedExp was set by collectRewards after the division by party size and the
			// multiplier, so these are the final amounts each ally received.
			GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 60, 120 - (10 + ((1 + allyCount) * 10)), 200, 20 + ((2 + allyCount) * 20));
			GraphicsUtil.drawOutlinedString(g, "\u6218\u6597\u83B7\u5F97\u7ECF\u9A8C", 160, 120 - (10 + ((1 + allyCount) * 10)) + 5, 0xffffff, 0, 17);
			for(int i = 0; i < this.allyCount; i++)
			{
				g.setColor(0);
				g.drawString((new StringBuffer()).append(this.playerData.heroNames[this.allyIds[i]]).append("\u83B7\u5F97:").append(this.allyUnits[i].gainedExp).toString(), 160, (120 - (10 + ((1 + allyCount) * 10))) + 15 + (20 * (1 + i)), 17);
			}

			break;

		case 2:
			// One extra line when the level-up also brings a skill change
			int lines = 0;
			// Only skill-change values other than -1 get the extra line; the level line is always
			// shown.
			if(this.upgradeQueue[this.upgradeIndex][1] != -1)
				lines++;
			GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 60, 120 - (10 + ((1 + lines) * 10)), 200, 20 + ((2 + lines) * 20));
			GraphicsUtil.drawOutlinedString(g, (new StringBuffer()).append(this.playerData.heroNames[this.allyIds[this.upgradeQueue[this.upgradeIndex][0]]]).append("\u5347\u7EA7").toString(), 160, 120 - (10 + ((1 + lines) * 10)) + 5, 0xffffff, 0, 17);
			g.setColor(0);
			g.drawString((new StringBuffer()).append(this.allyUnits[this.upgradeQueue[this.upgradeIndex][0]].oldLevel).append("\u7EA7->").append(this.playerData.getLevel(this.allyIds[this.upgradeQueue[this.upgradeIndex][0]])).append("\u7EA7").toString(), 160, (120 - (10 + ((1 + lines) * 10))) + 15 + 20, 17);
			if(this.upgradeQueue[this.upgradeIndex][1] == 0)
			{
				// Skill change 0 prints the learned skill, and 1 prints a skill whose level rose.
				// Both look up the skill id in GameData.skillIds[hero][slot] together with the
				// hero's current level for that slot.
				Skill skill = new Skill(GameData.skillIds[this.allyIds[this.upgradeQueue[this.upgradeIndex][0]]][this.upgradeQueue[this.upgradeIndex][2]], this.playerData.skillLevels[this.allyIds[this.upgradeQueue[this.upgradeIndex][0]]][this.upgradeQueue[this.upgradeIndex][2]]);
				g.setColor(0);
				g.drawString((new StringBuffer()).append("\u4E60\u5F97").append(skill.displayName).toString(), 160, (120 - (10 + ((1 + lines) * 10))) + 15 + 40, 17);
			} else
				if(this.upgradeQueue[this.upgradeIndex][1] == 1)
				{
					Skill skill = new Skill(GameData.skillIds[this.allyIds[this.upgradeQueue[this.upgradeIndex][0]]][this.upgradeQueue[this.upgradeIndex][2]], this.playerData.skillLevels[this.allyIds[this.upgradeQueue[this.upgradeIndex][0]]][this.upgradeQueue[this.upgradeIndex][2]]);
					g.setColor(0);
					g.drawString((new StringBuffer()).append(skill.displayName).append("\u7B49\u7EA7\u63D0\u5347").toString(), 160, (120 - (10 + ((1 + lines) * 10))) + 15 + 40, 17);
				}
			break;
		}
	}

	/**
	 * Shop pages by menuMode: 0 item list, 1 quantity and price, 2 purchase result.
	 */
	private void drawShopPanel(Graphics g)
	{
		g.setColor(0xffffff);
		g.drawString("\u6218\u6597\u5546\u5E97", 30, 8, 20);
		switch(this.menuMode)
		{
		case 0:
			GraphicsUtil.resetClip(g);
			g.setColor(0x30768a);
			g.fillRect(40, 60, 240, 123);
			// Three rows are always drawn, so the shop list must have at least scrollOffset + 3
			// items.
			for(int i = 0; i < 3; i++)
			{
				g.setColor(0x65c2cb);
				g.drawString(this.shopList.items[i + this.scrollOffset].displayName, 160, 70 + (30 * i), 17);
			}

			g.setColor(0x89e9df);
			// The highlight bar is 30 px per row, matching the 30 px row spacing used above.
			g.fillRect(40, (70 + (30 * this.subCursor)) - 3, 240, 25);
			g.setColor(0);
			g.drawString(this.shopList.items[this.subCursor + this.scrollOffset].displayName, 160, 70 + (30 * this.subCursor), 17);
			g.setColor(0x12304d);
			g.fillRect(40, 157, 240, 25);
			g.setColor(0x5bb8d3);
			g.drawString((new StringBuffer()).append(this.shopList.items[this.subCursor + this.scrollOffset].price).append(" \u4E24").toString(), 160, 160, 17);
			// Text width is estimated at 23 px per character. Longer than 320 px, the line scrolls
			// left 1 px per frame and, once past its full width plus 20, wraps to -320 so it
			// enters again from the right. Example: 20 characters is 460 px, so the wrap happens
			// when scrollPixels passes 160.
			if(this.shopList.items[this.subCursor + this.scrollOffset].description.length() * 23 > 320)
			{
				this.scrollPixels++;
				if(this.scrollPixels > ((this.shopList.items[this.subCursor + this.scrollOffset].description.length() * 23) - 320) + 20)
					this.scrollPixels = -320;
				g.setColor(0xffffff);
				g.drawString(this.shopList.items[this.subCursor + this.scrollOffset].description, 20 - this.scrollPixels, 210, 20);
			} else
			{
				g.setColor(0xffffff);
				g.drawString(this.shopList.items[this.subCursor + this.scrollOffset].description, 160, 210, 17);
			}
			GraphicsUtil.drawFrameTiles(g, this.resultImages, 40, 60, 240, 123);
			break;

		case 1:
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 45, 240, 155);
			g.setColor(0x99ffff);
			g.drawString(this.shopList.items[this.subCursor + this.scrollOffset].displayName, 160, 45 + 10, 17);
			g.setColor(0x89e9df);
			g.fillRect(40, 45 + 10 + 27, 240, 25);
			g.setColor(0x12304d);
			g.drawString((new StringBuffer()).append(this.quantity).append("\u4E2A").toString(), 160, (45 + 10 + 27 + 3), 17);
			g.setColor(0x99ffff);
			// The total shown is price * quantity, the same product that update checks against
			// gold.
			g.drawString((new StringBuffer()).append("\u603B\u4EF7\uFF1A").append(this.shopList.items[this.subCursor + this.scrollOffset].price * this.quantity).append("\u4E24").toString(), 160, 115, 17);
			g.setColor(0x99ffff);
			g.drawString((new StringBuffer()).append("\u91D1\u94B1\uFF1A").append(this.playerData.gold).append("\u4E24").toString(), 160, 145, 17);
			g.drawString("\u786E\u5B9A", 45, 175, 20);
			g.drawString("\u53D6\u6D88", 275, 175, 24);
			g.setColor(0xffffff);
			g.drawString(this.shopList.items[this.subCursor + this.scrollOffset].description, 160, 210, 17);
			break;

		case 2:
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
			g.setColor(0);
			// The message is chosen by shopResult, as set in update: 0 bought, 1 short of gold, 2
			// over the carry cap.
			if(this.shopResult == 0)
				g.drawString("\u8D2D\u4E70\u6210\u529F", 160, 110, 17);
			else
				if(this.shopResult == 1)
					g.drawString("\u91D1\u94B1\u4E0D\u591F", 160, 110, 17);
				else
					if(this.shopResult == 2)
						g.drawString("\u8D85\u8FC7\u6700\u5927\u643A\u5E26\u6570\u91CF", 160, 110, 17);
			break;
		}
	}

	/**
	 * Item menu. menuMode 0 list, 1 pick target (one ally or all, by targetsAll), 4 escape done, 5
	 * cannot use.
	 */
	private void drawItemPanel(Graphics g)
	{
		GraphicsUtil.resetClip(g);
		if(this.menuMode == 0)
		{
			g.setColor(0xffffff);
			g.drawString("\u4F7F\u7528\u836F\u54C1", 30, 8, 20);
			GraphicsUtil.resetClip(g);
			g.setColor(0x30768a);
			g.fillRect(40, 60, 240, 123);
			// Nothing is listed when the backpack has no drug array; only the frame is drawn.
			if(this.playerData.backpack.drugs != null)
			{
				// With three or fewer drugs all rows show and scrollOffset stays 0. Otherwise a
				// three-row window starts at scrollOffset.
				if(this.playerData.backpack.drugs.length <= 3)
				{
					for(int i = 0; i < this.playerData.backpack.drugs.length; i++)
					{
						g.setColor(0x65c2cb);
						g.drawString(this.playerData.backpack.drugs[i].displayName, 160, 70 + (30 * i), 17);
					}

					g.setColor(0x89e9df);
					g.fillRect(40, (70 + (30 * this.subCursor)) - 3, 240, 30);
					g.setColor(0);
					g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].displayName, 160, 70 + (30 * this.subCursor), 17);
					g.setColor(0x12304d);
					g.fillRect(40, 152, 240, 30);
					g.setColor(0x5bb8d3);
					g.drawString((new StringBuffer()).append(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].count).append("\u4E2A").toString(), 160, 155, 17);
					if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description.length() * 23 > 320)
					{
						this.scrollPixels++;
						if(this.scrollPixels > ((this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description.length() * 23) - 320) + 20)
							this.scrollPixels = -320;
						g.setColor(0xffffff);
						g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description, 20 - this.scrollPixels, 210, 20);
					} else
					{
						g.setColor(0xffffff);
						g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description, 160, 210, 17);
					}
				} else
				{
					for(int i = 0; i < 3; i++)
					{
						g.setColor(0x65c2cb);
						g.drawString(this.playerData.backpack.drugs[i + this.scrollOffset].displayName, 160, 70 + (30 * i), 17);
					}

					g.setColor(0x89e9df);
					g.fillRect(40, (70 + (30 * this.subCursor)) - 3, 240, 30);
					g.setColor(0);
					g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].displayName, 160, 70 + (30 * this.subCursor), 17);
					g.setColor(0x12304d);
					g.fillRect(40, 152, 240, 30);
					g.setColor(0x5bb8d3);
					g.drawString((new StringBuffer()).append(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].count).append("\u4E2A").toString(), 160, 155, 17);
					if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description.length() * 23 > 320)
					{
						this.scrollPixels++;
						if(this.scrollPixels > ((this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description.length() * 23) - 320) + 20)
							this.scrollPixels = -320;
						g.setColor(0xffffff);
						g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description, 20 - this.scrollPixels, 210, 20);
					} else
					{
						g.setColor(0xffffff);
						g.drawString(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].description, 160, 210, 17);
					}
				}
			}
			GraphicsUtil.drawFrameTiles(g, this.resultImages, 40, 60, 240, 123);
		} else
			if(this.menuMode == 1)
			{
				// targetsAll 0 marks only the chosen ally and shows its full panel; any other
				// value marks every ally and shows the party bars.
				if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].targetsAll == 0)
				{
					g.drawImage(this.battleImages[3], this.allyPositions[this.targetIndex][0], this.allyPositions[this.targetIndex][1] - this.allyUnits[this.targetIndex].sprite.frameHeight(), 33);
					drawHeroPanel(g, this.targetIndex);
				} else
				{
					for(int i = 0; i < this.allyCount; i++)
						g.drawImage(this.battleImages[3], this.allyPositions[i][0], this.allyPositions[i][1] - this.allyUnits[i].sprite.frameHeight(), 33);

					drawAllyPanels(g);
				}
			} else if(this.menuMode == 4)
			{
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 33);
				g.setColor(0);
				g.drawString("\u9003\u8DD1\u6210\u529F", 160, 110, 17);
			} else if(this.menuMode == 5)
			{
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
				g.setColor(0);
				g.drawString("\u4E0D\u80FD\u4F7F\u7528", 160, 110, 17);
			}
	}

	/**
	 * Skill menu pages by menuMode: 0 list, 1 enemy targets, 2 ally targets, 3 and 4 notices for
	 * lacking Qi or rage.
	 */
	private void drawSkillPanel(Graphics g)
	{
		GraphicsUtil.resetClip(g);
		if(this.menuMode == 0)
		{
			g.setColor(0xffffff);
			g.drawString("\u4F7F\u7528\u6280\u80FD", 30, 8, 20);
			GraphicsUtil.resetClip(g);
			g.setColor(0x30768a);
			g.fillRect(40, 60, 240, 123);
			// This refresh of skillCount is what update's skill-list key handling reads.
			this.skillCount = this.playerData.skills[this.allyIds[this.selectedUnit]].length;
			if(this.skillCount != 0)
			{
				// Three or fewer skills are listed in full; more use the same three-row window as
				// the item list.
				if(this.skillCount <= 3)
				{
					for(int i = 0; i < this.skillCount; i++)
					{
						g.setColor(0x65c2cb);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][i].displayName, 160, 70 + (30 * i), 17);
					}

					g.setColor(0x89e9df);
					g.fillRect(40, (70 + (30 * this.subCursor)) - 3, 240, 25);
					g.setColor(0);
					g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].displayName, 160, 70 + (30 * this.subCursor), 17);
					g.setColor(0x12304d);
					g.fillRect(40, 157, 240, 25);
					g.setColor(0x5bb8d3);
					g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].costText, 160, 160, 17);
					if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText.length() * 23 > 320)
					{
						this.scrollPixels++;
						if(this.scrollPixels > ((this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText.length() * 23) - 320) + 20)
							this.scrollPixels = -320;
						g.setColor(0xffffff);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText, 20 - this.scrollPixels, 210, 20);
					} else
					{
						g.setColor(0xffffff);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText, 160, 210, 17);
					}
				} else
				{
					for(int i = 0; i < 3; i++)
					{
						g.setColor(0x65c2cb);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][i + this.scrollOffset].displayName, 160, 70 + (30 * i), 17);
					}

					g.setColor(0x89e9df);
					g.fillRect(40, (70 + (30 * this.subCursor)) - 3, 240, 25);
					g.setColor(0);
					g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].displayName, 160, 70 + (30 * this.subCursor), 17);
					g.setColor(0x12304d);
					g.fillRect(40, 157, 240, 25);
					g.setColor(0x5bb8d3);
					g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].costText, 160, 160, 17);
					if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText.length() * 23 > 320)
					{
						this.scrollPixels++;
						if(this.scrollPixels > ((this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText.length() * 23) - 320) + 20)
							this.scrollPixels = -320;
						g.setColor(0xffffff);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText, 20 - this.scrollPixels, 210, 20);
					} else
					{
						g.setColor(0xffffff);
						g.drawString(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectText, 160, 210, 17);
					}
				}
			}
			GraphicsUtil.drawFrameTiles(g, this.resultImages, 40, 60, 240, 123);
		} else
			if(this.menuMode == 1)
			{
				// Markers appear over every target only while targets are still being chosen
				// (subPhase 0). The panel shows the first target throughout.
				if(this.subPhase == 0)
					for(int i = 0; i < this.affectedCount; i++)
						g.drawImage(this.battleImages[3], this.enemyPositionsOnField[this.affectedUnits[i]][0], this.enemyPositionsOnField[this.affectedUnits[i]][1] - this.enemyUnits[this.affectedUnits[i]].sprite.frameHeight(), 33);

				drawEnemyPanel(g, this.affectedUnits[0]);
			} else if(this.menuMode == 2)
			{
				if(this.subPhase == 0)
					for(int i = 0; i < this.affectedCount; i++)
						g.drawImage(this.battleImages[3], this.allyPositions[this.affectedUnits[i]][0], this.allyPositions[this.affectedUnits[i]][1] - this.allyUnits[this.affectedUnits[i]].sprite.frameHeight(), 33);

				drawAllyPanels(g);
			} else if(this.menuMode == 3)
			{
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
				g.setColor(0);
				g.drawString("\u771F\u6C14\u4E0D\u8DB3", 160, 110, 17);
			} else
				if(this.menuMode == 4)
				{
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawTiledPanel(g, this.resultImages, 0x30768a, 40, 105, 240, 35);
					g.setColor(0);
					g.drawString("\u6012\u6C14\u4E0D\u8DB3", 160, 110, 17);
				}
	}

	/**
	 * Advances one battle tick. It animates units and effects, holds everything while a death
	 * effect runs, checks for defeat or revive, then runs the handler for the current mode. Errors
	 * are logged and the tick is dropped.
	 */
	public final void update()
	{
		try
		{
			// Each actor's own animation is advanced before any rule reads isAnimationEnd this
			// tick.
			for(int i = 0; this.allyCount > i; i++)
				this.allyUnits[i].update();

			for(int i = 0; this.enemyCount > i; i++)
				this.enemyUnits[i].update();

			// A running death effect holds the battle logic until it ends
			boolean deathEffectRunning = false;
			if(this.effects != null)
			{
				// Status markers (kind 4) follow their owner each tick, so a marker stays on a
				// unit that is walking or being pushed back; onAlly says which unit list owner
				// indexes.
				for(int i = 0; i < this.effectCount; i++)
					if(this.effects[i].visible)
					{
						if(this.effects[i].kind == 4 && this.effects[i].onAlly)
						{
							this.effects[i].x = this.allyUnits[this.effects[i].owner].x;
							this.effects[i].y = this.allyUnits[this.effects[i].owner].y;
						} else
							if(this.effects[i].kind == 4 && !this.effects[i].onAlly)
							{
								this.effects[i].x = this.enemyUnits[this.effects[i].owner].x;
								this.effects[i].y = this.enemyUnits[this.effects[i].owner].y;
							} else
								if(this.effects[i].kind == 2)
									deathEffectRunning = true;
						this.effects[i].update();
					}

			}
			// While any kind-2 effect is still visible, no input, AI or defeat check runs this
			// tick.
			if(deathEffectRunning)
				return;
			// Defeat is judged from GameData HP of the allies in this battle, not from their
			// poses.
			boolean allAlliesDown = true;
			for(int i = 0; i < this.allyUnits.length; i++)
				if(this.playerData.getHp(this.allyIds[i]) > 0)
					allAlliesDown = false;

			if(allAlliesDown)
			{
				// The revive runs only if GameCanvas.reviveDisabled is false and
				// GameCanvas.hasRevive is set. It refills HP, Qi and rage for the whole
				// game.gameData.party list and clears every ally's status. hasRevive is then
				// cleared, so it works once.
				if(!GameCanvas.reviveDisabled)
				{
					if(GameCanvas.hasRevive)
					{
						for(int i = 0; i < this.game.gameData.party.length; i++)
						{
							this.game.gameData.setHp(this.game.gameData.party[i], this.game.gameData.getMaxHp(this.game.gameData.party[i]));
							this.game.gameData.setQi(this.game.gameData.party[i], this.game.gameData.getMaxQi(this.game.gameData.party[i]));
							this.game.gameData.setRage(this.game.gameData.party[i], 100);
						}

						for(int i = 0; i < this.allyCount; i++)
						{
							this.allyUnits[i].setAction(0);
							resetAllyStatus(i);
						}

						this.needRefresh = true;
						this.subCursor = 0;
						// The revive counts as a passed enemy round: enemy statuses tick down and
						// readiness is rebuilt for both sides.
						tickEnemyStatus();
						refreshEnemyReady();
						for(int i = 0; i < this.allyReady.length; i++)
							this.allyReady[i] = true;

						// Ally status markers are hidden because resetAllyStatus above cleared the
						// statuses they show.
						for(int i = 0; i < this.effectCount; i++)
							if(this.effects[i].onAlly)
								this.effects[i].visible = false;

						this.selectedUnit = 0;
						this.selectedUnit = nextReadyIndex(this.allyReady, 0, this.allyCount);
						this.phaseStep = 0;
						// Mode 12 looks for confused allies first. Statuses were just cleared, so
						// it finds none and falls back to mode 0 with this selectedUnit.
						this.mode = 12;
						GameCanvas.hasRevive = false;
					} else
					{
						this.mode = 10;
					}
				} else
				{
					this.mode = 10;
				}
			}
			// An outside request jumps straight to the annihilate sequence from any mode and
			// starts it at step 0.
			if(GameCanvas.annihilateRequested)
			{
				this.mode = 7;
				this.subCursor = 0;
				GameCanvas.annihilateRequested = false;
			}
			switch(this.mode)
			{
			// Up and down move only among ready allies, wrapping at both ends. Example: with ally
			// 1 not ready, pressing up at 2 tries 1, then lands on 0.
			case 0:
				if(GameCanvas.keyUp)
				{
					GameCanvas.clearKeys();
					this.selectedUnit--;
					this.selectedUnit = prevReadyIndex(this.allyReady, this.selectedUnit, this.allyCount);
				}
				if(GameCanvas.keyDown)
				{
					GameCanvas.clearKeys();
					this.selectedUnit++;
					this.selectedUnit = nextReadyIndex(this.allyReady, this.selectedUnit, this.allyCount);
				}
				// Fire or the left soft key opens the command wheel for the selected ally,
				// starting on attack.
				if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
				{
					GameCanvas.clearKeys();
					this.mode = 1;
					this.subCursor = 0;
				}
				break;
			
			// Command wheel. 0 attack, 1 skill, 2 shop, 3 item, 4 defend. The direction keys move
			// around the wheel. 5 and 6 are the annihilate entry and its notice.
			case 1:
				// The right soft key returns to ally selection and restarts it at the first ready
				// ally.
				if(GameCanvas.keySoftRight)
				{
					GameCanvas.clearKeys();
					this.selectedUnit = 0;
					this.selectedUnit = nextReadyIndex(this.allyReady, this.selectedUnit, this.allyCount);
					this.mode = 0;
				}
				if(this.subCursor == 0)
				{
					if(GameCanvas.keyUp)
					{
						GameCanvas.clearKeys();
						this.subCursor = 2;
					}
					if(GameCanvas.keyDown)
					{
						GameCanvas.clearKeys();
						this.subCursor = 3;
					}
					if(GameCanvas.keyLeft)
					{
						GameCanvas.clearKeys();
						this.subCursor = 1;
					}
					if(GameCanvas.keyRight)
					{
						GameCanvas.clearKeys();
						this.subCursor = 4;
					}
					// Attack starts target selection on the first ready enemy.
					if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
					{
						GameCanvas.clearKeys();
						this.mode = 2;
						this.subCursor = 0;
						this.targetIndex = 0;
						this.targetIndex = nextReadyIndex(this.enemyReady, this.targetIndex, this.enemyCount);
					}
				} else
					if(this.subCursor == 1)
					{
						if(GameCanvas.keyUp)
						{
							GameCanvas.clearKeys();
							this.subCursor = 2;
						}
						if(GameCanvas.keyDown)
						{
							GameCanvas.clearKeys();
							this.subCursor = 3;
						}
						if(GameCanvas.keyLeft)
						{
							GameCanvas.clearKeys();
							this.subCursor = 4;
						}
						if(GameCanvas.keyRight)
						{
							GameCanvas.clearKeys();
							this.subCursor = 0;
						}
						// The skill menu opens at the top of the list with the marquee reset.
						if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
						{
							GameCanvas.clearKeys();
							this.mode = 3;
							this.scrollPixels = 0;
							this.subCursor = 0;
							this.scrollOffset = 0;
							this.menuMode = 0;
						}
					} else
						if(this.subCursor == 2)
						{
							if(GameCanvas.keyUp)
							{
								GameCanvas.clearKeys();
								this.subCursor = 3;
							}
							if(GameCanvas.keyDown)
							{
								GameCanvas.clearKeys();
								this.subCursor = 0;
							}
							if(GameCanvas.keyLeft)
							{
								GameCanvas.clearKeys();
								this.subCursor = 1;
							}
							if(GameCanvas.keyRight)
							{
								GameCanvas.clearKeys();
								this.subCursor = 4;
							}
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								// A new shop list is built on each visit.
								this.shopList = new DropTable(11, 6);
								this.mode = 4;
								this.scrollPixels = 0;
								this.subCursor = 0;
								this.scrollOffset = 0;
								this.menuMode = 0;
							}
						} else
							if(this.subCursor == 3)
							{
								if(GameCanvas.keyUp)
								{
									GameCanvas.clearKeys();
									this.subCursor = 0;
								}
								if(GameCanvas.keyDown)
								{
									GameCanvas.clearKeys();
									this.subCursor = 2;
								}
								if(GameCanvas.keyLeft)
								{
									GameCanvas.clearKeys();
									this.subCursor = 1;
								}
								if(GameCanvas.keyRight)
								{
									GameCanvas.clearKeys();
									this.subCursor = 4;
								}
								// The item menu opens at the top of the list with the marquee
								// reset.
								if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
								{
									GameCanvas.clearKeys();
									this.mode = 5;
									this.scrollPixels = 0;
									this.subCursor = 0;
									this.scrollOffset = 0;
									this.menuMode = 0;
								}
							} else
								if(this.subCursor == 4)
								{
									if(GameCanvas.keyUp)
									{
										GameCanvas.clearKeys();
										this.subCursor = 2;
									}
									if(GameCanvas.keyDown)
									{
										GameCanvas.clearKeys();
										this.subCursor = 3;
									}
									if(GameCanvas.keyLeft)
									{
										GameCanvas.clearKeys();
										this.subCursor = 0;
									}
									if(GameCanvas.keyRight)
									{
										GameCanvas.clearKeys();
										this.subCursor = 1;
									}
									// Defend acts at once: no target is chosen and the turn ends
									// inside defend().
									if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
									{
										GameCanvas.clearKeys();
										defend();
									}
								} else if(this.subCursor == 5)
								{
									if(GameCanvas.keyUp)
									{
										GameCanvas.clearKeys();
										this.subCursor = 3;
									}
									if(GameCanvas.keyDown)
									{
										GameCanvas.clearKeys();
										this.subCursor = 2;
									}
									if(GameCanvas.keyLeft)
									{
										GameCanvas.clearKeys();
										this.subCursor = 1;
									}
									if(GameCanvas.keyRight)
									{
										GameCanvas.clearKeys();
										this.subCursor = 4;
									}
									if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
									{
										GameCanvas.clearKeys();
										if(!this.annihilateAllowed)
											this.subCursor = 6;
									}
								} else
									if(this.subCursor == 6 && (GameCanvas.keyFire || GameCanvas.keySoftLeft))
									{
										GameCanvas.clearKeys();
										this.subCursor = 5;
									}
				break;

			default:
				if(this.mode == 2)
				{
					// subCursor 0 is choosing the target; fire starts the walk (action 1), and
					// subCursor 1 then runs attackEnemy once per tick until it ends the turn.
					if(this.subCursor == 0)
					{
						if(GameCanvas.keyUp)
						{
							GameCanvas.clearKeys();
							this.targetIndex--;
							this.targetIndex = prevReadyIndex(this.enemyReady, this.targetIndex, this.enemyCount);
						}
						if(GameCanvas.keyDown)
						{
							GameCanvas.clearKeys();
							this.targetIndex++;
							this.targetIndex = nextReadyIndex(this.enemyReady, this.targetIndex, this.enemyCount);
						}
						if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
						{
							GameCanvas.clearKeys();
							this.subCursor = 1;
							this.moveStep = 0;
							this.allyUnits[this.selectedUnit].setAction(1);
						}
						// Backing out returns to the command wheel and does not clear the target.
						if(GameCanvas.keySoftRight)
						{
							GameCanvas.clearKeys();
							this.subCursor = 0;
							this.moveStep = 0;
							this.mode = 1;
						}
					} else
						if(this.subCursor == 1)
							attackEnemy(this.selectedUnit, this.targetIndex);
				} else
					if(this.mode == 3)
					{
						switch(this.menuMode)
						{
						case 0:
							// The cursor stays on rows 0..2, and moving up from row 0 scrolls the
							// window back by one.
							if(GameCanvas.keyUp)
							{
								GameCanvas.clearKeys();
								this.subCursor--;
								if(this.subCursor < 0)
								{
									if(this.scrollOffset > 0)
										this.scrollOffset--;
									this.subCursor = 0;
								}
								this.scrollPixels = 0;
							}
							if(GameCanvas.keyDown)
							{
								GameCanvas.clearKeys();
								this.subCursor++;
								// Example with 5 skills: at row 2 and offset 0, down gives row 3;
								// since 3 + 0 < 5 the offset becomes 1 and the row returns to 2,
								// selecting skill 3. At offset 2, 3 + 2 is not below 5, so the
								// last skill stays selected. With two or fewer skills, the row is
								// clamped to the last one.
								if(this.skillCount > 2)
								{
									if(this.subCursor > 2)
										if(this.subCursor + this.scrollOffset < this.skillCount)
										{
											this.scrollOffset++;
											this.subCursor = 2;
										} else
										{
											this.subCursor = 2;
										}
								} else if(this.subCursor > this.skillCount - 1)
									this.subCursor = this.skillCount - 1;
								this.scrollPixels = 0;
							}
							if(GameCanvas.keyLeft)
								GameCanvas.clearKeys();
							if(GameCanvas.keyRight)
								GameCanvas.clearKeys();
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								// targetCount sets how many units the skill hits. The cost is only
								// checked here and is paid on confirm through paySkillCost, so
								// backing out of target selection costs nothing.
								this.affectedCount = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].targetCount;
								// costType 0 spends Qi and 1 spends rage. If Qi is short, menuMode
								// 3 shows a notice; if rage is short, menuMode 4 does.
								int costKind = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].costType;
								if(costKind == 0)
								{
									int cost = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].totalCost;
									if(this.playerData.getQi(this.allyIds[this.selectedUnit]) >= cost)
									{
										// Skill kind 0 hits enemies and goes to enemy targeting
										// (menuMode 1); every other kind targets allies (menuMode
										// 2).
										if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].kind == 0)
										{
											this.menuMode = 1;
											this.affectedUnits = null;
											this.affectedUnits = new int[this.affectedCount];
											// Each target slot starts at its own index, moves to
											// the next ready enemy, and steps past any earlier
											// slot it equals. Example: enemy 0 down and 1 and 2
											// ready gives slot 0 = 1, then slot 1 starts at 1,
											// meets slot 0, and moves to 2.
											for(int i = 0; i < this.affectedUnits.length; i++)
											{
												this.affectedUnits[i] = i;
												this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
												for(int j = 0; j < i; j++)
												{
													if(this.affectedUnits[i] != this.affectedUnits[j])
														continue;
													this.affectedUnits[i]++;
													this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
												}

											}

										} else
										{
											this.menuMode = 2;
											this.affectedUnits = null;
											// Heal or buff skills cover at most the party size.
											if(this.affectedCount > this.allyCount)
												this.affectedCount = this.allyCount;
											this.affectedUnits = new int[this.affectedCount];
											for(int i = 0; i < this.affectedUnits.length; i++)
												this.affectedUnits[i] = i;

										}
										this.subPhase = 0;
									} else
									{
										this.menuMode = 3;
										this.subPhase = 0;
									}
								} else if(costKind == 1)
								{
									int cost = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].totalCost;
									if(this.playerData.getRage(this.allyIds[this.selectedUnit]) < cost)
									{
										this.menuMode = 4;
									} else
										if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].kind == 0)
										{
											this.menuMode = 1;
											this.affectedUnits = null;
											this.affectedUnits = new int[this.affectedCount];
											for(int i = 0; i < this.affectedUnits.length; i++)
											{
												this.affectedUnits[i] = i;
												this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
												for(int j = 0; j < i; j++)
												{
													if(this.affectedUnits[i] != this.affectedUnits[j])
														continue;
													this.affectedUnits[i]++;
													this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
												}

											}

										} else
										{
											this.menuMode = 2;
											this.affectedUnits = null;
											if(this.affectedCount > this.allyCount)
												this.affectedCount = this.allyCount;
											this.affectedUnits = new int[this.affectedCount];
											for(int i = 0; i < this.affectedUnits.length; i++)
												this.affectedUnits[i] = i;

										}
									this.subPhase = 0;
								}
							}
							// Backing out returns to the command wheel with the skill list reset.
							if(GameCanvas.keySoftRight)
							{
								GameCanvas.clearKeys();
								this.menuMode = 0;
								this.subCursor = 0;
								this.scrollOffset = 0;
								this.subPhase = 0;
								this.mode = 1;
								this.subCursor = 0;
							}
							break;

						case 1:
							switch(this.subPhase)
							{
							case 0:
								// Up and down shift all targets together, keeping them on ready
								// enemies and apart from the targets already placed.
								if(GameCanvas.keyUp)
								{
									GameCanvas.clearKeys();
									for(int i = 0; i < this.affectedUnits.length; i++)
									{
										this.affectedUnits[i]--;
										this.affectedUnits[i] = prevReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
										for(int j = 0; j < i; j++)
										{
											if(this.affectedUnits[i] != this.affectedUnits[j])
												continue;
											this.affectedUnits[i]--;
											this.affectedUnits[i] = prevReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
										}

									}

								}
								if(GameCanvas.keyDown)
								{
									GameCanvas.clearKeys();
									for(int i = 0; i < this.affectedUnits.length; i++)
									{
										this.affectedUnits[i]++;
										this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
										for(int j = 0; j < i; j++)
										{
											if(this.affectedUnits[i] != this.affectedUnits[j])
												continue;
											this.affectedUnits[i]++;
											this.affectedUnits[i] = nextReadyIndex(this.enemyReady, this.affectedUnits[i], this.enemyCount);
										}

									}

								}
								// Confirming pays the cost, plays the cast pose (action 2) and
								// starts effect 28 on the caster.
								if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
								{
									GameCanvas.clearKeys();
									this.paySkillCost();
									this.allyUnits[this.selectedUnit].setAction(2);
									spawnEffect(this.selectedUnit, 5, 28, this.allyUnits[this.selectedUnit].x, this.allyUnits[this.selectedUnit].y, true);
									this.subPhase = 1;
								}
								if(GameCanvas.keySoftRight)
								{
									GameCanvas.clearKeys();
									this.menuMode = 0;
									this.subPhase = 0;
									this.targetIndex = 0;
								}
								break;

							// After the cast animation, the caster's pose is reset from its HP.
							// Multi-target skills darken the screen, and each target gets the
							// skill's effect animation as a kind-3 effect.
							case 1:
								if(this.allyUnits[this.selectedUnit].isAnimationEnd())
								{
									if(this.playerData.getHp(this.allyIds[this.selectedUnit]) <= 0)
									{
										this.allyUnits[this.selectedUnit].setAction(5);
										this.allyReady[this.selectedUnit] = false;
									} else if(this.playerData.getHp(this.allyIds[this.selectedUnit]) <= (this.playerData.getMaxHp(this.allyIds[this.selectedUnit]) * 3) / 10)
									{
										this.allyUnits[this.selectedUnit].setAction(4);
									} else
									{
										this.allyUnits[this.selectedUnit].setAction(0);
									}
									if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].targetCount > 1)
										this.blackFlash = true;
									for(int i = 0; i < this.affectedUnits.length; i++)
										spawnEffect(this.affectedUnits[i], 3, this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectAnimation, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);

									this.subPhase = 2;
								}
								break;

							// When the skill effect ends, multi-target skills start the blink, and
							// rage-cost ones also shake the backdrop.
							case 2:
								if(effectFinished(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectAnimation))
								{
									this.subPhase = 3;
									if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].targetCount > 1)
									{
										if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].costType == 1)
											this.shaking = true;
										this.blinking = true;
									}
								}
								break;

							// Damage is applied to every target in one tick, and each target is
							// pushed 5 px left for the hit.
							case 3:
								for(int i = 0; i < this.affectedCount; i++)
								{
									this.enemyUnits[this.affectedUnits[i]].x = this.enemyPositionsOnField[this.affectedUnits[i]][0] - 5;
									// Skills pass 0 as the dodge rate, and the crit rate comes
									// from the caster.
									this.hitResult = rollAttackKind(0, this.playerData.getCritRate(this.allyIds[this.selectedUnit]));
									int rolled = GraphicsUtil.randomInt(this.playerData.getAttackMin(this.allyIds[this.selectedUnit]), this.playerData.getAttackMax(this.allyIds[this.selectedUnit]));
									int defValue;
									// Element 4 ignores turnValue percent of the target's
									// defense. Example: defense 40 and value 25 gives 30.
									if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].element == 4)
										defValue = (this.enemies[this.affectedUnits[i]].defense * (100 - this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].turnValue)) / 100;
									else
										defValue = this.enemies[this.affectedUnits[i]].defense;
									// Damage = rolled * (100 + attackBonus) * percentValue / 100 /
									// 100, minus defence, floored at 0 and then raised to 1.
									// Example: rolled 80, bonus 25 and percent 150 give 80 * 125 *
									// 150 / 10000 = 150; against defence 40 the damage is 110.
									this.enemyUnits[this.affectedUnits[i]].damage = subtractClamped(((rolled * (100 + this.allyUnits[this.selectedUnit].attackBonus)) * this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].percentValue) / 100 / 100, defValue);
									if(this.enemyUnits[this.affectedUnits[i]].damage == 0)
										this.enemyUnits[this.affectedUnits[i]].damage = 1;
									// Elements 1, 2 and 3 freeze, poison or confuse a target whose
									// resistance roll (out of 1000) fails. Each first clears the
									// target's other statuses, so a unit holds one status at a
									// time. Effect actions 26, 25 and 27 mark them.
									if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].element == 1)
									{
										if(!GraphicsUtil.rollPercent(this.enemies[this.affectedUnits[i]].resistances[0], 1000))
										{
											this.clearEnemyStatus(this.affectedUnits[i]);
											this.enemyUnits[this.affectedUnits[i]].frozenTurns = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].turnValue;
											spawnEffect(this.affectedUnits[i], 4, 26, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);
										}
									} else
										if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].element == 2)
										{
											if(!GraphicsUtil.rollPercent(this.enemies[this.affectedUnits[i]].resistances[1], 1000))
											{
												this.clearEnemyStatus(this.affectedUnits[i]);
												this.enemyUnits[this.affectedUnits[i]].poisonTurns = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].turnValue;
												// Poison per tick is 30% of this hit's base damage
												// before crit or miss: base 110 gives 33.
												this.enemyUnits[this.affectedUnits[i]].poisonDamage = (this.enemyUnits[this.affectedUnits[i]].damage * 30) / 100;
												spawnEffect(this.affectedUnits[i], 4, 25, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);
											}
										} else
											if(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].element == 3)
												if(!GraphicsUtil.rollPercent(this.enemies[this.affectedUnits[i]].resistances[2], 1000))
												{
													this.clearEnemyStatus(this.affectedUnits[i]);
													this.enemyUnits[this.affectedUnits[i]].chaosTurns = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].turnValue;
													spawnEffect(this.affectedUnits[i], 4, 27, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);
												}
									// Only the shown damage and HP loss change here; status rolls
									// above have already happened.
									if(this.hitResult == 1)
										this.enemyUnits[this.affectedUnits[i]].damage = 0;
									else if(this.hitResult == 2)
										this.enemyUnits[this.affectedUnits[i]].damage += this.enemyUnits[this.affectedUnits[i]].damage;
									// HP is floored at 0; deaths are handled after the pause in
									// subPhase 4.
									this.enemies[this.affectedUnits[i]].hp = subtractClamped(this.enemies[this.affectedUnits[i]].hp, this.enemyUnits[this.affectedUnits[i]].damage);
									spawnEffect(this.affectedUnits[i], 5, 31, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);
									this.enemyUnits[this.affectedUnits[i]].showDamage = true;
								}

								this.timer = 0;
								this.subPhase = 4;
								break;

							// After three ticks (timer above 2), targets go back to their home x,
							// and any target at 0 HP gets death effect 14, is hidden and loses its
							// turn.
							case 4:
								this.timer++;
								if(this.timer > 2)
								{
									for(int i = 0; i < this.affectedCount; i++)
										this.enemyUnits[this.affectedUnits[i]].x = this.enemyPositionsOnField[this.affectedUnits[i]][0];

									for(int i = 0; i < this.affectedCount; i++)
										if(this.enemies[this.affectedUnits[i]].hp <= 0)
										{
											this.clearEnemyStatus(this.affectedUnits[i]);
											spawnEffect(this.affectedUnits[i], 2, 14, this.enemyUnits[this.affectedUnits[i]].x, this.enemyUnits[this.affectedUnits[i]].y, false);
											this.enemyUnits[this.affectedUnits[i]].visible = false;
											this.enemyReady[this.affectedUnits[i]] = false;
										}

									this.timer = 0;
									this.subPhase = 5;
								}
								break;

							// The caster is marked done, and endAllyTurn picks the next actor or
							// hands over to the enemies.
							case 5:
								this.allyReady[this.selectedUnit] = false;
								endAllyTurn(this.selectedUnit);
								this.menuMode = 0;
								this.subPhase = 0;
								break;
							}
							break;

						case 2:
							switch(this.subPhase)
							{
							case 0:
								// Ally targets wrap around the whole party, including downed
								// allies; they move together without the uniqueness check used for
								// enemies.
								if(GameCanvas.keyUp)
								{
									GameCanvas.clearKeys();
									for(int i = 0; i < this.affectedUnits.length; i++)
									{
										this.affectedUnits[i]--;
										if(this.affectedUnits[i] < 0)
											this.affectedUnits[i] = this.allyCount - 1;
									}

								}
								if(GameCanvas.keyDown)
								{
									GameCanvas.clearKeys();
									for(int i = 0; i < this.affectedUnits.length; i++)
									{
										this.affectedUnits[i]++;
										if(this.affectedUnits[i] > this.allyCount - 1)
											this.affectedUnits[i] = 0;
									}

								}
								if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
								{
									GameCanvas.clearKeys();
									this.paySkillCost();
									spawnEffect(this.selectedUnit, 5, 28, this.allyUnits[this.selectedUnit].x, this.allyUnits[this.selectedUnit].y, true);
									this.allyUnits[this.selectedUnit].setAction(2);
									this.subPhase = 1;
								}
								if(GameCanvas.keySoftRight)
								{
									GameCanvas.clearKeys();
									this.menuMode = 0;
									this.subPhase = 0;
									this.targetIndex = 0;
								}
								break;

							// For support skills the caster returns to the default pose, and the
							// effect plays on each chosen ally as a kind-5 effect.
							case 1:
								if(this.allyUnits[this.selectedUnit].isAnimationEnd())
								{
									this.allyUnits[this.selectedUnit].setAction(0);
									for(int i = 0; i < this.affectedUnits.length; i++)
										spawnEffect(this.affectedUnits[i], 5, this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectAnimation, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y, true);

									this.subPhase = 2;
								}
								break;

							case 2:
								if(effectFinished(this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].effectAnimation))
									this.subPhase = 3;
								break;

							// Kind 1 heals living allies, kind 2 grants an attack buff, and kind 4
							// heals every target, including downed ones.
							case 3:
								int type = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].kind;
								if(type == 1)
								{
									// Allies in the downed pose (action 5) are skipped, so this
									// heal does not revive.
									for(int i = 0; i < this.affectedCount; i++)
										if(this.allyUnits[this.affectedUnits[i]].action != 5)
										{
											this.allyUnits[this.affectedUnits[i]].showDamage = true;
											this.hitResult = 3;
											// The heal is percentValue% of max HP, capped at max,
											// and the popup shows the real gain. Example: max 200,
											// HP 150 and percent 40 give 150 + 80 capped to 200,
											// shown as +50.
											int hp = clampAdd(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]), (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].percentValue) / 100, this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]));
											this.allyUnits[this.affectedUnits[i]].damage = hp - this.playerData.getHp(this.allyIds[this.affectedUnits[i]]);
											this.playerData.setHp(this.allyIds[this.affectedUnits[i]], hp);
											if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) > (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * 3) / 10)
												this.allyUnits[this.affectedUnits[i]].setAction(0);
											else if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) <= (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * 3) / 10 && this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) > 0)
												this.allyUnits[this.affectedUnits[i]].setAction(4);
										}

								} else if(type == 2)
								{
									for(int i = 0; i < this.affectedCount; i++)
									{
										resetAllyStatus(this.affectedUnits[i]);
										// attackBonus is added as a percentage in the ally damage
										// formulas; endAllyTurn clears it after turnValue ally
										// rounds.
										this.allyUnits[this.affectedUnits[i]].attackBonus = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].percentValue;
										this.allyUnits[this.affectedUnits[i]].attackBuffTurns = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].turnValue;
									}

								} else if(type != 3 && type == 4)
								{
									for(int i = 0; i < this.affectedCount; i++)
									{
										this.allyUnits[this.affectedUnits[i]].showDamage = true;
										this.hitResult = 3;
										int hp = clampAdd(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]), (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].percentValue) / 100, this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]));
										this.allyUnits[this.affectedUnits[i]].damage = hp - this.playerData.getHp(this.allyIds[this.affectedUnits[i]]);
										this.playerData.setHp(this.allyIds[this.affectedUnits[i]], hp);
										if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) > (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * 3) / 10)
											this.allyUnits[this.affectedUnits[i]].setAction(0);
										else if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) <= (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * 3) / 10 && this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) > 0)
											this.allyUnits[this.affectedUnits[i]].setAction(4);
									}

								}
								this.subPhase = 4;
								break;

							// Waits three ticks before ending the turn.
							case 4:
								this.timer++;
								if(this.timer > 2)
								{
									this.timer = 0;
									this.subPhase = 5;
								}
								break;

							case 5:
								this.subCursor = 0;
								this.moveStep = 0;
								this.phaseStep = 0;
								this.allyReady[this.selectedUnit] = false;
								endAllyTurn(this.selectedUnit);
								this.menuMode = 0;
								this.subPhase = 0;
								break;
							}
							break;

						// Dismissing either notice returns to the skill list.
						case 3:
							if(GameCanvas.keyLeft)
								GameCanvas.clearKeys();
							if(GameCanvas.keyRight)
								GameCanvas.clearKeys();
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								this.menuMode = 0;
								this.subPhase = 0;
							}
							break;

						case 4:
							if(GameCanvas.keyLeft)
								GameCanvas.clearKeys();
							if(GameCanvas.keyRight)
								GameCanvas.clearKeys();
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								this.menuMode = 0;
								this.subPhase = 0;
							}
							break;
						}
					} else if(this.mode == 4)
					{
						switch(this.menuMode)
						{
						// The window scrolls while subCursor + scrollOffset is below the list
						// length. Example: with 6 items, the offset stops at 3, which selects item
						// 5.
						case 0:
							if(GameCanvas.keyUp)
							{
								GameCanvas.clearKeys();
								this.subCursor--;
								if(this.subCursor < 0)
								{
									if(this.scrollOffset > 0)
										this.scrollOffset--;
									this.subCursor = 0;
								}
								this.scrollPixels = 0;
							}
							if(GameCanvas.keyDown)
							{
								GameCanvas.clearKeys();
								this.subCursor++;
								if(this.subCursor > 2)
								{
									if(this.subCursor + this.scrollOffset < this.shopList.items.length)
										this.scrollOffset++;
									this.subCursor = 2;
								}
								this.scrollPixels = 0;
							}
							if(GameCanvas.keyLeft)
								GameCanvas.clearKeys();
							if(GameCanvas.keyRight)
								GameCanvas.clearKeys();
							// Choosing an item opens the quantity page starting at one unit.
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								this.menuMode = 1;
								this.quantity = 1;
							}
							if(GameCanvas.keySoftRight)
							{
								GameCanvas.clearKeys();
								this.menuMode = 0;
								this.subCursor = 0;
								this.scrollOffset = 0;
								this.mode = 1;
								this.subCursor = 0;
							}
							break;

						// Quantity stays at 1 or more. Upward it is capped at 99 minus the count
						// already carried: holding 95 allows at most 4.
						case 1:
							if(GameCanvas.keyUp)
							{
								this.quantity--;
								if(this.quantity <= 0)
									this.quantity = 1;
							}
							if(GameCanvas.keyDown)
							{
								this.quantity++;
								if(this.playerData.backpack.indexOfDrug(this.shopList.items[this.subCursor + this.scrollOffset].id) != -1)
								{
									if(this.quantity > 99 - this.playerData.backpack.drugs[this.playerData.backpack.indexOfDrug(this.shopList.items[this.subCursor + this.scrollOffset].id)].count)
										this.quantity = 99 - this.playerData.backpack.drugs[this.playerData.backpack.indexOfDrug(this.shopList.items[this.subCursor + this.scrollOffset].id)].count;
								} else
									if(this.quantity > 99)
										this.quantity = 99;
							}
							if(GameCanvas.keyLeft)
								GameCanvas.clearKeys();
							if(GameCanvas.keyRight)
								GameCanvas.clearKeys();
							// The cap is checked again before gold. A purchase takes price *
							// quantity gold and adds the units through addDrug.
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								if(this.playerData.backpack.indexOfDrug(this.shopList.items[this.subCursor + this.scrollOffset].id) != -1)
								{
									if(this.quantity + this.playerData.backpack.drugs[this.playerData.backpack.indexOfDrug(this.shopList.items[this.subCursor + this.scrollOffset].id)].count > 99)
										this.shopResult = 2;
									else
										if(this.playerData.gold >= this.shopList.items[this.subCursor + this.scrollOffset].price * this.quantity)
										{
											this.playerData.gold -= this.shopList.items[this.subCursor + this.scrollOffset].price * this.quantity;
											this.playerData.backpack.addDrug(this.shopList.items[this.subCursor + this.scrollOffset].id, this.quantity);
											this.shopResult = 0;
										} else
										{
											this.shopResult = 1;
										}
								} else if(this.playerData.gold >= this.shopList.items[this.subCursor + this.scrollOffset].price * this.quantity)
								{
									this.playerData.gold -= this.shopList.items[this.subCursor + this.scrollOffset].price * this.quantity;
									this.playerData.backpack.addDrug(this.shopList.items[this.subCursor + this.scrollOffset].id, this.quantity);
									this.shopResult = 0;
								} else
								{
									this.shopResult = 1;
								}
								this.menuMode = 2;
							}
							if(GameCanvas.keySoftRight)
							{
								GameCanvas.clearKeys();
								this.menuMode = 0;
							}
							break;

						// Dismissing the result returns to the list; a purchase that failed for
						// gold also sets pendingScreen on the game object.
						case 2:
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								if(this.shopResult == 1)
									this.game.pendingScreen = 11;
								this.menuMode = 0;
								this.quantity = 0;
							}
							break;
						}
					} else if(this.mode == 5)
						updateItemMenu();
					else if(this.mode == 6)
						defend();
					else if(this.mode == 7)
					{
						// Annihilate sequence: start the effects, wait, kill every living enemy,
						// wait for the death effect, then end the turn.
						switch(this.subCursor)
						{
						// Step 0 starts the red blink and the shake together; paint clears all
						// three flags when they end.
						case 0:
							this.redFlash = true;
							this.blinking = true;
							this.shaking = true;
							this.subCursor = 1;
							break;

						// Once paint has cleared the flags, every enemy still alive is set to 0
						// HP, cleared of status, hidden, and given death effect 14.
						case 1:
							if(!this.shaking && !this.blinking && !this.redFlash)
							{
								for(int i = 0; i < this.enemies.length; i++)
									if(this.enemies[i].hp > 0)
									{
										this.enemies[i].hp = 0;
										clearEnemyStatus(i);
										this.enemyUnits[i].visible = false;
										spawnEffect(i, 2, 14, this.enemyUnits[i].x, this.enemyUnits[i].y, false);
									}

								this.subCursor = 2;
							}
							break;

						case 2:
							if(effectFinished(14))
								this.subCursor = 3;
							break;

						// Every enemy now has 0 HP, so endAllyTurn takes the victory branch into
						// mode 11.
						case 3:
							this.subCursor = 0;
							endAllyTurn(this.selectedUnit);
							break;
						}
					} else if(this.mode == 8)
						updateEnemyAi();
					else if(this.mode == 9)
					{
						// Page 0 shows drops; with more than two drops, up and down scroll them.
						// Fire or either soft key moves on to the experience page.
						if(this.subCursor == 0)
						{
							if(this.rewardCount > 2)
							{
								if(GameCanvas.keyUp)
								{
									GameCanvas.clearKeys();
									this.rewardScroll--;
									if(this.rewardScroll < 0)
										this.rewardScroll = 0;
								}
								if(GameCanvas.keyDown)
								{
									GameCanvas.clearKeys();
									this.rewardScroll++;
									// Three lines show gold and the drops; the limit
									// rewardCount-2 brings the last drop into the bottom line.
									if(this.rewardScroll > this.rewardCount - 2)
										this.rewardScroll = this.rewardCount - 2;
								}
							}
							if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
							{
								GameCanvas.clearKeys();
								this.subCursor = 1;
							}
							if(GameCanvas.keySoftRight)
							{
								GameCanvas.clearKeys();
								this.subCursor = 1;
							}
						} else
							if(this.subCursor == 1)
							{
								if(GameCanvas.keyUp)
									GameCanvas.clearKeys();
								if(GameCanvas.keyDown)
									GameCanvas.clearKeys();
								// From the experience page, fire shows the level-ups if any exist,
								// or ends the battle by setting gameState to 47.
								if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
								{
									GameCanvas.clearKeys();
									if(this.upgradeCount > 0)
										this.subCursor = 2;
									else
									{
										this.subCursor = 0;
										GameCanvas.gameState = 47;
									}
								}
								if(GameCanvas.keySoftRight)
									GameCanvas.clearKeys();
							} else
								if(this.subCursor == 2)
								{
									if(GameCanvas.keyUp)
										GameCanvas.clearKeys();
									if(GameCanvas.keyDown)
										GameCanvas.clearKeys();
									// Only keyFire moves to the next level-up page; the soft key
									// is ignored here.
									if(GameCanvas.keyFire)
									{
										GameCanvas.clearKeys();
										this.upgradeIndex++;
										if(this.upgradeIndex >= this.upgradeCount)
										{
											this.subCursor = 0;
											this.upgradeIndex = 0;
											GameCanvas.gameState = 47;
										}
									}
									if(GameCanvas.keySoftRight)
										GameCanvas.clearKeys();
								}
					} else if(this.mode == 10)
					{
						// The defeat notice stays for 31 ticks before the loss is reported and
						// gameState is set to 47.
						this.defeatTick++;
						if(this.defeatTick > 30)
						{
							this.defeatTick = 0;
							this.battleLost = true;
							GameCanvas.battleWon = false;
							GameCanvas.gameState = 47;
						}
					} else if(this.mode == 11)
					{
						// The rewards are counted once, and collectRewards switches to mode 9
						// itself.
						collectRewards();
					} else if(this.mode == 12)
					{
						// Allies under chaos act on their own
						switch(this.phaseStep)
						{
						// Takes the first ready ally that is confused and marks it done at once,
						// so it acts only once this round. When none is left, control returns to
						// normal ally selection.
						case 0:
							boolean found = false;
							for(int i = 0; i < this.allyUnits.length; i++)
								if(this.allyReady[i] && this.allyUnits[i].chaosTurns > 0)
								{
									this.confusedAlly = i;
									this.allyReady[i] = false;
									found = true;
									break;
								}

							if(found)
							{
								this.phaseStep = 1;
							} else
							{
								this.confusedAlly = 0;
								this.confusedTarget = 0;
								this.phaseStep = 0;
								this.mode = 0;
								break;
							}
							break;

						// Mostly a random living ally other than the actor is chosen; only when
						// randomInt(0, 5) returns 0 does it try a random enemy. A dead or invalid
						// pick leaves phaseStep at 1, so another pick is made next tick.
						case 1:
							if(GraphicsUtil.randomInt(0, 5) == 0)
							{
								this.confusedTarget = GraphicsUtil.randomInt(0, this.enemyCount - 1);
								if(this.enemies[this.confusedTarget].hp > 0)
								{
									this.phaseStep = 2;
									this.moveStep = 0;
								}
							} else
							{
								this.confusedTarget = GraphicsUtil.randomInt(0, this.allyCount - 1);
								if(this.playerData.getHp(this.allyIds[this.confusedTarget]) > 0 && this.confusedTarget != this.confusedAlly)
								{
									this.phaseStep = 3;
									this.moveStep = 0;
								}
								// When the actor is the only living ally it has no ally to hit, so
								// it gives up its action and the search starts over.
								int alivetotal = 0;
								for(int i = 0; i < this.allyUnits.length; i++)
									if(this.playerData.getHp(this.allyIds[i]) > 0)
										alivetotal++;

								if(alivetotal == 1)
								{
									this.allyReady[this.confusedAlly] = false;
									this.phaseStep = 0;
								}
							}
							break;

						// Both attack helpers end with endAllyTurn, which chooses between this
						// mode and the next ally or the enemy turn.
						case 2:
							attackEnemy(this.confusedAlly, this.confusedTarget);
							break;

						case 3:
							attackAlly(this.confusedAlly, this.confusedTarget);
							break;
						}
					}
				break;
			}
			if(GameCanvas.keyCheat)
			{
				GameCanvas.clearKeys();
				this.mode = 7;
			}
		}
		catch(RuntimeException e)
		{
			// An error in one tick is logged and the rest of that tick is skipped.
			GraphicsUtil.log((new StringBuffer()).append("\u903B\u8F91\u51FA\u9519").append(e).toString());
		}
	}

	/**
	 * Casts enemy skill slot index for actingEnemy through subPhase: 0 pick targets, 1 wait for
	 * the effect, 2 apply damage, 3 pause and update poses, 4 return to aiStep 0.
	 */
	private void updateEnemySkill(int index)
	{
		switch(this.subPhase)
		{
		case 0:
			// Enemy skills are built at level 0.
			Skill skill = new Skill(this.enemies[this.actingEnemy].skills[index], 0);
			this.affectedCount = skill.targetCount;
			// An enemy skill can hit no more units than there are allies.
			if(this.affectedCount > this.allyCount)
				this.affectedCount = this.allyCount;
			if(skill.kind == 0)
			{
				this.affectedUnits = null;
				this.affectedUnits = new int[this.affectedCount];
				// Each target starts at a random ally, moves to the next ready one, and steps past
				// earlier targets, so only allies able to act are picked.
				for(int i = 0; i < this.affectedUnits.length; i++)
				{
					this.affectedUnits[i] = GraphicsUtil.randomInt(0, this.allyCount - 1);
					this.affectedUnits[i] = nextReadyIndex(this.allyReady, this.affectedUnits[i], this.allyCount);
					for(int j = 0; j < i; j++)
					{
						if(this.affectedUnits[i] != this.affectedUnits[j])
							continue;
						this.affectedUnits[i]++;
						this.affectedUnits[i] = nextReadyIndex(this.allyReady, this.affectedUnits[i], this.allyCount);
					}

				}

				for(int i = 0; i < this.affectedUnits.length; i++)
					spawnEffect(this.affectedUnits[i], 3, skill.effectAnimation, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y, false);

				// Hitting more than one ally darkens the screen, as ally multi-target skills do.
				if(this.affectedCount > 1)
					this.blackFlash = true;
			}
			this.subPhase = 1;
			break;

		case 1:
			if(effectFinished(new Skill(this.enemies[this.actingEnemy].skills[index], 0).effectAnimation))
			{
				this.subPhase = 2;
				if(this.affectedCount > 1)
					this.blinking = true;
			}
			break;

		// The enemy's attack stat is used as-is, with no random roll. The ally's defence includes
		// the defend bonus, and element 4 ignores turnValue percent of it.
		case 2:
			Skill castSkill = new Skill(this.enemies[this.actingEnemy].skills[index], 0);
			for(int i = 0; i < this.affectedCount; i++)
			{
				spawnEffect(this.affectedUnits[i], 5, 30, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y + 1, true);
				this.allyUnits[this.affectedUnits[i]].x = this.allyPositions[this.affectedUnits[i]][0] + 5;
				this.allyUnits[this.affectedUnits[i]].showDamage = true;
				// Enemy skills pass 0 as the dodge rate, so only the crit roll affects the hit
				// kind.
				this.hitResult = rollAttackKind(0, this.enemies[this.actingEnemy].critRate);
				int attack = this.enemies[this.actingEnemy].attack;
				int defense;
				if(castSkill.element == 4)
					defense = ((this.playerData.getDefense(this.allyIds[this.affectedUnits[i]]) + this.allyUnits[this.affectedUnits[i]].defenseBonus) * (100 - castSkill.turnValue)) / 100;
				else
					defense = this.playerData.getDefense(this.allyIds[this.affectedUnits[i]]) + this.allyUnits[this.affectedUnits[i]].defenseBonus;
				// Element 1 freezes, 2 poisons and 3 confuses when the ally's resistance roll out
				// of 1000 fails; each clears the ally's other statuses first.
				if(castSkill.element == 1)
				{
					if(!GraphicsUtil.rollPercent(this.playerData.getResist(this.allyIds[this.affectedUnits[i]], 0), 1000))
					{
						resetAllyStatus(this.affectedUnits[i]);
						this.allyUnits[this.affectedUnits[i]].frozenTurns = castSkill.turnValue;
						spawnEffect(this.affectedUnits[i], 4, 26, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y, true);
					}
				} else if(castSkill.element == 2)
				{
					if(!GraphicsUtil.rollPercent(this.playerData.getResist(this.allyIds[this.affectedUnits[i]], 1), 1000))
					{
						resetAllyStatus(this.affectedUnits[i]);
						this.allyUnits[this.affectedUnits[i]].poisonTurns = castSkill.turnValue;
						this.allyUnits[this.affectedUnits[i]].poisonDamage = (this.allyUnits[this.affectedUnits[i]].damage * 30) / 100;
						spawnEffect(this.affectedUnits[i], 4, 25, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y, true);
					}
				} else if(castSkill.element == 3 && !GraphicsUtil.rollPercent(this.playerData.getResist(this.allyIds[this.affectedUnits[i]], 2), 1000))
				{
					resetAllyStatus(this.affectedUnits[i]);
					this.allyUnits[this.affectedUnits[i]].chaosTurns = castSkill.turnValue;
					spawnEffect(this.affectedUnits[i], 4, 27, this.allyUnits[this.affectedUnits[i]].x, this.allyUnits[this.affectedUnits[i]].y, true);
				}
				// Example: attack 60, bonus 0 and percent 200 give 60 * 100 * 200 / 100 / 100 =
				// 120. Against defence 30 plus a 15 defend bonus, the ally takes 75.
				this.allyUnits[this.affectedUnits[i]].damage = subtractClamped((((attack * (100 + this.enemyUnits[this.actingEnemy].attackBonus)) * castSkill.percentValue) / 100) / 100, defense);
				if(this.allyUnits[this.affectedUnits[i]].damage == 0)
					this.allyUnits[this.affectedUnits[i]].damage = 1;
				if(this.hitResult == 1)
					this.allyUnits[this.affectedUnits[i]].damage = 0;
				else if(this.hitResult == 2)
					this.allyUnits[this.affectedUnits[i]].damage += this.allyUnits[this.affectedUnits[i]].damage;
				this.playerData.setHp(this.allyIds[this.affectedUnits[i]], subtractClamped(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]), this.allyUnits[this.affectedUnits[i]].damage));
				// Each targeted ally gains 10 rage, capped at 100, even when the hit missed.
				this.playerData.setRage(this.allyIds[this.affectedUnits[i]], clampAdd(this.playerData.getRage(this.allyIds[this.affectedUnits[i]]), 10, 100));
			}

			this.timer = 0;
			this.subPhase = 3;
			break;

		// After three ticks the allies return home, the downed and low-HP poses are set, and the
		// caster is marked done.
		case 3:
			this.timer++;
			if(this.timer > 2)
			{
				for(int i = 0; i < this.affectedCount; i++)
					this.allyUnits[this.affectedUnits[i]].x = this.allyPositions[this.affectedUnits[i]][0];

				for(int i = 0; i < this.affectedCount; i++)
					if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) <= 0)
					{
						this.allyUnits[this.affectedUnits[i]].setAction(5);
						this.allyReady[this.affectedUnits[i]] = false;
					} else if(this.playerData.getHp(this.allyIds[this.affectedUnits[i]]) <= (this.playerData.getMaxHp(this.allyIds[this.affectedUnits[i]]) * 3) / 10)
						this.allyUnits[this.affectedUnits[i]].setAction(4);

				this.timer = 0;
				this.enemyReady[this.actingEnemy] = false;
				this.subPhase = 4;
			}
			break;

		// Returning to aiStep 0 lets updateEnemyAi pick the next ready enemy or end the enemy
		// round.
		case 4:
			this.aiStep = 0;
			this.menuMode = 0;
			this.subPhase = 0;
			break;
		}
	}

	/**
	 * Item menu by menuMode: 0 list, 1 choose target and use, 2 wait for the effect, 3 consume and
	 * end the turn, 4 escape done, 5 cannot use.
	 */
	private void updateItemMenu()
	{
		switch(this.menuMode)
		{
		case 0:
			// Back is handled before the empty-backpack check, so it still works when there are no
			// drugs.
			if(GameCanvas.keySoftRight)
			{
				GameCanvas.clearKeys();
				this.menuMode = 0;
				this.subCursor = 0;
				this.scrollOffset = 0;
				this.mode = 1;
				this.subCursor = 0;
			}
			if(this.playerData.backpack.drugs == null)
				break;
			if(GameCanvas.keyUp)
			{
				GameCanvas.clearKeys();
				this.subCursor--;
				if(this.subCursor < 0)
				{
					if(this.scrollOffset > 0)
						this.scrollOffset--;
					this.subCursor = 0;
				}
				this.scrollPixels = 0;
			}
			if(GameCanvas.keyDown)
			{
				GameCanvas.clearKeys();
				// The scrolling matches the skill list; with two or fewer drugs the cursor is
				// clamped to the last one.
				this.subCursor++;
				if(this.playerData.backpack.drugs.length > 2)
				{
					if(this.subCursor > 2)
						if(this.subCursor + this.scrollOffset < this.playerData.backpack.drugs.length)
						{
							this.scrollOffset++;
							this.subCursor = 2;
						} else
						{
							this.subCursor = 2;
						}
				} else if(this.subCursor > this.playerData.backpack.drugs.length - 1)
					this.subCursor = this.playerData.backpack.drugs.length - 1;
				this.scrollPixels = 0;
			}
			if(GameCanvas.keyLeft)
				GameCanvas.clearKeys();
			if(GameCanvas.keyRight)
				GameCanvas.clearKeys();
			if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
			{
				GameCanvas.clearKeys();
				this.menuMode = 1;
				this.quantity = 1;
				this.targetIndex = 0;
			}
			break;

		case 1:
			// Targets wrap over the whole party, downed allies included.
			if(GameCanvas.keyUp)
			{
				GameCanvas.clearKeys();
				this.targetIndex--;
				if(this.targetIndex < 0)
					this.targetIndex = this.allyCount - 1;
			}
			if(GameCanvas.keyDown)
			{
				GameCanvas.clearKeys();
				this.targetIndex++;
				if(this.targetIndex > this.allyCount - 1)
					this.targetIndex = 0;
			}
			if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
			{
				GameCanvas.clearKeys();
				// An escape item (type 3) works only when allowRun is set; it is consumed at once
				// and the escape notice follows.
				if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].type == 3)
				{
					if(this.allowRun)
					{
						this.playerData.backpack.removeDrug(this.subCursor + this.scrollOffset, 1);
						this.menuMode = 4;
					} else
					{
						this.menuMode = 5;
					}
				} else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].type == 2)
				{
					// Type 2 items cure status, and healPercent selects how: 1 only thaws, while
					// 2, 3 and 4 all end in resetAllyStatus, which clears every status. No effect
					// plays; the item is consumed in menuMode 3.
					if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].targetsAll == 0)
					{
						switch(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent)
						{
						case 1:
							this.allyUnits[this.targetIndex].frozenTurns = 0;
							break;

						case 2:
							this.allyUnits[this.targetIndex].frozenTurns = 0;
							// fall through

						case 3:
							this.allyUnits[this.targetIndex].frozenTurns = 0;
							// fall through

						case 4:
							resetAllyStatus(this.targetIndex);
							break;
						}
						this.menuMode = 3;
					} else
					{
						for(int i = 0; i < this.allyCount; i++)
							switch(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent)
							{
							case 1:
								this.allyUnits[i].frozenTurns = 0;
								break;

							case 2:
								this.allyUnits[i].frozenTurns = 0;
								// fall through

							case 3:
								this.allyUnits[i].frozenTurns = 0;
								// fall through

							case 4:
								resetAllyStatus(i);
								break;

							default:
								break;
							}

						this.menuMode = 3;
					}
				} else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].targetsAll == 0)
				{
					// A single-target item is applied first. If the ally is then alive, the effect
					// plays. If the ally is still down and the item lacks either an HP or a Qi
					// part, menuMode 5 shows the notice and nothing is consumed.
					this.hitResult = 3;
					applyItemEffect(this.targetIndex);
					if(this.playerData.getHp(this.allyIds[this.targetIndex]) > 0)
					{
						spawnEffect(this.targetIndex, 5, 19, this.allyUnits[this.targetIndex].x, this.allyUnits[this.targetIndex].y, true);
						this.menuMode = 2;
					} else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent <= 0 || this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent <= 0)
					{
						this.menuMode = 5;
					} else
					{
						spawnEffect(this.targetIndex, 5, 19, this.allyUnits[this.targetIndex].x, this.allyUnits[this.targetIndex].y, true);
						this.menuMode = 2;
					}
				} else
				{
					// An all-target item is applied to every ally, and the effect plays on those
					// alive afterwards.
					for(int i = 0; i < this.allyCount; i++)
					{
						this.hitResult = 3;
						applyItemEffect(i);
						if(this.playerData.getHp(this.allyIds[i]) > 0)
							spawnEffect(i, 5, 19, this.allyUnits[i].x, this.allyUnits[i].y, true);
					}

					this.menuMode = 2;
				}
			}
			if(GameCanvas.keySoftRight)
			{
				GameCanvas.clearKeys();
				this.menuMode = 0;
				this.targetIndex = 0;
			}
			break;

		case 2:
			// When effect 19 ends, the + popups show on every living target, using the amounts
			// applyItemEffect stored in damage.
			if(effectFinished(19))
			{
				if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].targetsAll == 0)
				{
					this.hitResult = 3;
					if(this.playerData.getHp(this.allyIds[this.targetIndex]) > 0)
						this.allyUnits[this.targetIndex].showDamage = true;
				} else
				{
					for(int i = 0; i < this.allyCount; i++)
					{
						this.hitResult = 3;
						if(this.playerData.getHp(this.allyIds[i]) > 0)
							this.allyUnits[i].showDamage = true;
					}

				}
				this.menuMode = 3;
			}
			break;

		case 3:
			// Items with special set leave the ally ready to act again.
			if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].special == 0)
				this.allyReady[this.selectedUnit] = false;
			// One unit of the selected drug is removed, by its list index.
			this.playerData.backpack.removeDrug(this.subCursor + this.scrollOffset, 1);
			endAllyTurn(this.selectedUnit);
			break;

		// After an escape, fire ends the battle through gameState 47; battleWon is not set here.
		case 4:
			if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
			{
				GameCanvas.clearKeys();
				GameCanvas.gameState = 47;
			}
			break;

		// Dismissing the notice returns to target selection with the same item still selected.
		case 5:
			if(GameCanvas.keyFire || GameCanvas.keySoftLeft)
			{
				GameCanvas.clearKeys();
				this.menuMode = 1;
			}
			break;
		}
	}

	// Halves incoming damage by raising defense for two turns
	private void defend()
	{
		// The bonus is half the base defence, rounded down: defence 45 gives 22. Enemy attacks,
		// enemy skills and confused allies all add it to defence.
		this.allyUnits[this.selectedUnit].defenseBonus = this.playerData.getDefense(this.allyIds[this.selectedUnit]) >> 1;
		// endAllyTurn counts this down once per ally round and clears the bonus when it reaches 0.
		this.allyUnits[this.selectedUnit].defenseBuffTurns = 2;
		// Effect 29 plays on the defender; the turn then ends at once.
		spawnEffect(this.selectedUnit, 5, 29, this.allyUnits[this.selectedUnit].x, this.allyUnits[this.selectedUnit].y, true);
		this.allyReady[this.selectedUnit] = false;
		endAllyTurn(this.selectedUnit);
	}

	/**
	 * Returns true once any effect with this action has ended its animation. Kinds 2 and 5 count
	 * even when hidden, while other kinds must still be visible.
	 */
	private boolean effectFinished(int action)
	{
		boolean finished = false;
		for(int i = 0; i < this.effectCount; i++)
			if(this.effects[i].action == action)
				if(this.effects[i].kind == 2 || this.effects[i].kind == 5)
				{
					if(this.effects[i].isAnimationEnd())
					{
						finished = true;
						break;
					}
				} else if(this.effects[i].visible && this.effects[i].isAnimationEnd())
				{
					finished = true;
					break;
				}

		// On success, every effect using this action is hidden, including ones still running, so
		// multi-target effects finish with the first one to end.
		if(finished)
		{
			for(int i = 0; i < this.effectCount; i++)
				if(this.effects[i].action == action)
					this.effects[i].visible = false;

			return true;
		} else
		{
			return false;
		}
	}

	// End of an ally's turn
	private void endAllyTurn(int unit)
	{
		// Poison hurts the acting ally at the end of its own action, and its popup uses the
		// normal-hit style.
		if(this.allyUnits[unit].poisonTurns > 0)
		{
			this.allyUnits[unit].showDamage = true;
			this.allyUnits[unit].damageTick = 0;
			this.hitResult = 0;
			this.allyUnits[unit].damage = this.allyUnits[unit].poisonDamage;
			this.playerData.setHp(this.allyIds[unit], subtractClamped(this.playerData.getHp(this.allyIds[unit]), this.allyUnits[unit].damage));
			if(this.playerData.getHp(this.allyIds[unit]) <= 0)
			{
				this.allyUnits[unit].setAction(5);
				this.allyReady[unit] = false;
			} else if(this.playerData.getHp(this.allyIds[unit]) <= (this.playerData.getMaxHp(this.allyIds[unit]) * 3) / 10)
			{
				this.allyUnits[unit].setAction(4);
			}
		}
		// needRefresh is reused here as "another ally still acts"; it is set below when one is
		// found.
		this.needRefresh = false;
		boolean allEnemiesDead = true;
		for(int j = 0; j < this.enemies.length; j++)
			if(this.enemies[j].hp > 0)
				allEnemiesDead = false;

		// Victory is checked before the next actor is chosen, so a final kill goes straight to the
		// reward tally.
		if(allEnemiesDead)
		{
			this.subCursor = 0;
			GameCanvas.battleWon = true;
			this.mode = 11;
			return;
		}
		// The first ready ally takes the next turn; a confused one sends control to mode 12
		// instead of player selection.
		for(int j = 0; j < this.allyReady.length; j++)
			if(this.allyReady[j])
			{
				if(this.allyUnits[j].chaosTurns > 0)
				{
					this.needRefresh = true;
					this.phaseStep = 0;
					this.mode = 12;
				} else
				{
					this.needRefresh = true;
					this.selectedUnit = j;
					this.mode = 0;
				}
				break;
			}

		// No ally is left to act, so the ally round ends: buffs and statuses count down, readiness
		// is rebuilt for both sides, and the enemy turn starts.
		if(!this.needRefresh)
		{
			this.subCursor = 0;
			this.selectedUnit = 0;
			for(int i = 0; i < this.allyCount; i++)
			{
				if(this.allyUnits[i].attackBuffTurns > 0)
				{
					this.allyUnits[i].attackBuffTurns--;
					if(this.allyUnits[i].attackBuffTurns == 0)
					{
						this.allyUnits[i].attackBonus = 0;
						if(findAllyStatusEffect(i) >= 0 && this.effects[findAllyStatusEffect(i)].kind == 4 && this.effects[findAllyStatusEffect(i)].onAlly)
							this.effects[findAllyStatusEffect(i)].visible = false;
					}
				}
				if(this.allyUnits[i].defenseBuffTurns > 0)
				{
					this.allyUnits[i].defenseBuffTurns--;
					if(this.allyUnits[i].defenseBuffTurns == 0)
					{
						this.allyUnits[i].defenseBonus = 0;
						if(findAllyStatusEffect(i) >= 0 && this.effects[findAllyStatusEffect(i)].kind == 4 && this.effects[findAllyStatusEffect(i)].onAlly)
							this.effects[findAllyStatusEffect(i)].visible = false;
					}
				}
				if(this.allyUnits[i].frozenTurns > 0)
				{
					this.allyUnits[i].frozenTurns--;
					if(this.allyUnits[i].frozenTurns == 0 && findAllyStatusEffect(i) >= 0 && this.effects[findAllyStatusEffect(i)].kind == 4 && this.effects[findAllyStatusEffect(i)].onAlly)
						this.effects[findAllyStatusEffect(i)].visible = false;
				}
				if(this.allyUnits[i].poisonTurns > 0)
				{
					this.allyUnits[i].poisonTurns--;
					// Poison weakens by a third each round, rounded down: 30, then 20, then 13.
					this.allyUnits[i].poisonDamage = (this.allyUnits[i].poisonDamage << 1) / 3;
					if(this.allyUnits[i].poisonTurns == 0)
					{
						this.allyUnits[i].poisonDamage = 0;
						if(findAllyStatusEffect(i) >= 0 && this.effects[findAllyStatusEffect(i)].kind == 4 && this.effects[findAllyStatusEffect(i)].onAlly)
							this.effects[findAllyStatusEffect(i)].visible = false;
					}
				}
				if(this.allyUnits[i].chaosTurns > 0)
				{
					this.allyUnits[i].chaosTurns--;
					if(this.allyUnits[i].chaosTurns == 0 && findAllyStatusEffect(i) >= 0 && this.effects[findAllyStatusEffect(i)].kind == 4 && this.effects[findAllyStatusEffect(i)].onAlly)
						this.effects[findAllyStatusEffect(i)].visible = false;
				}
			}

			// Frozen and downed allies become not ready, and hidden or frozen enemies likewise.
			refreshAllyReady();
			refreshEnemyReady();
			this.aiStep = 0;
			this.mode = 8;
		}
	}

	/**
	 * Drives the enemy turn one tick at a time. It picks each ready enemy in index order, waits,
	 * applies its poison, chooses an action, and runs the walk, hit or skill stages until no enemy
	 * is ready.
	 */
	private void updateEnemyAi()
	{
		switch(this.aiStep)
		{
		case 0:
		{
			boolean isNext = false;
			int i;
			for(i = 0; i < this.enemyReady.length; i++)
				if(this.enemyReady[i])
				{
					isNext = true;
					this.actingEnemy = i;
					break;
				}

			// No enemy is ready, so the enemy round ends: enemy statuses tick and readiness is
			// rebuilt for both sides.
			if(!isNext)
			{
				this.needRefresh = true;
				this.subCursor = 0;
				tickEnemyStatus();
				refreshAllyReady();
				refreshEnemyReady();
				isNext = true;
				for(i = 0; i < this.enemies.length; i++)
					if(this.enemies[i].hp > 0)
					{
						isNext = false;
						break;
					}

				// While enemies remain and an ally can act, control goes to mode 12, which runs
				// confused allies and otherwise returns to mode 0.
				if(!isNext)
				{
					isNext = false;
					for(i = 0; i < this.allyReady.length; i++)
						if(this.allyReady[i])
						{
							isNext = true;
							break;
						}

					if(isNext)
					{
						this.selectedUnit = 0;
						this.selectedUnit = nextReadyIndex(this.allyReady, 0, this.allyCount);
						this.phaseStep = 0;
						this.mode = 12;
						break;
					}
				}
				// Reached when all enemies are dead or no ally is ready. endAllyTurn(0) then
				// either declares victory or closes another ally round and comes back here.
				this.subCursor = 0;
				this.moveStep = 0;
				this.phaseStep = 0;
				endAllyTurn(0);
				this.menuMode = 0;
				this.subPhase = 0;
				break;
			}
			// Waits 11 ticks before each enemy acts, so the player can see whose turn it is.
			this.timer++;
			if(this.timer > 10)
			{
				this.timer = 0;
				// Poison ticks at the start of the enemy's turn; if it kills the enemy, that enemy
				// loses its action, and the next tick picks the next ready enemy.
				if(this.enemyUnits[this.actingEnemy].poisonTurns > 0)
				{
					this.enemyUnits[this.actingEnemy].showDamage = true;
					this.enemyUnits[this.actingEnemy].damageTick = 0;
					this.hitResult = 0;
					this.enemyUnits[this.actingEnemy].damage = this.enemyUnits[this.actingEnemy].poisonDamage;
					this.enemies[this.actingEnemy].hp = subtractClamped(this.enemies[this.actingEnemy].hp, this.enemyUnits[this.actingEnemy].poisonDamage);
					if(this.enemies[this.actingEnemy].hp <= 0)
					{
						clearEnemyStatus(this.actingEnemy);
						spawnEffect(this.actingEnemy, 2, 14, this.enemyUnits[this.actingEnemy].x, this.enemyUnits[this.actingEnemy].y, false);
						this.enemyUnits[this.actingEnemy].visible = false;
						this.enemyReady[this.actingEnemy] = false;
					} else
					{
						this.aiStep = 1;
					}
				} else
				{
					this.aiStep = 1;
				}
			}
			break;
		}

		case 1:
		{
			// A confused enemy mostly targets another living enemy, and only when randomInt(0, 5)
			// returns 0 a ready ally. A bad pick is retried next tick.
			if(this.enemyUnits[this.actingEnemy].chaosTurns > 0)
			{
				if(GraphicsUtil.randomInt(0, 5) == 0)
				{
					this.aiTarget = GraphicsUtil.randomInt(0, this.allyCount - 1);
					if(this.allyReady[this.aiTarget])
						this.aiStep = 2;
				} else
				{
					this.aiTarget = GraphicsUtil.randomInt(0, this.enemyCount - 1);
					if(this.enemies[this.aiTarget].hp > 0 && this.aiTarget != this.actingEnemy)
						this.aiStep = 3;
					// Enemies left alive are counted by visibility. If the actor is the only one,
					// it cannot hit an ally of its own and loses its turn.
					int alivetotal = 0;
					for(int i = 0; i < this.enemyUnits.length; i++)
						if(this.enemyUnits[i].visible)
							alivetotal++;

					if(alivetotal == 1)
					{
						this.enemyReady[this.actingEnemy] = false;
						this.aiStep = 0;
					}
				}
				break;
			}
			// Only when randomInt(0, 4) returns 0 does the enemy try a skill. A negative id marks
			// an empty slot; with two skills, a second roll picks the slot, and with none the
			// enemy falls back to a basic attack.
			if(GraphicsUtil.randomInt(0, 4) == 0)
			{
				if(this.enemies[this.actingEnemy].skills[0] >= 0)
				{
					if(this.enemies[this.actingEnemy].skills[1] >= 0)
					{
						if(GraphicsUtil.randomInt(0, 1) != 0)
							this.aiStep = 5;
						else
							this.aiStep = 4;
					} else
					{
						this.aiStep = 4;
					}
				} else
				{
					this.aiTarget = GraphicsUtil.randomInt(0, this.allyCount - 1);
					if(this.allyReady[this.aiTarget])
						this.aiStep = 2;
				}
			} else
			{
				// A basic attack needs a ready ally; an unready pick leaves aiStep at 1 for a new
				// pick next tick.
				this.aiTarget = GraphicsUtil.randomInt(0, this.allyCount - 1);
				if(this.allyReady[this.aiTarget])
					this.aiStep = 2;
			}
			break;
		}

		case 2:
			boolean reachedX = false;
			boolean reachedY = false;
			// The step per tick is one fifth of the distance between the home positions. Example:
			// enemy home x 70 and ally x 230 give (230 - 90) / 5 = 28 px per tick.
			int dx = (allyPositions[aiTarget][0] - (enemyPositionsOnField[actingEnemy][0] + 20)) / 5;
			int dy = Math.abs(allyPositions[aiTarget][1] - (enemyPositionsOnField[actingEnemy][1] + 1)) / 5;
			// The walk ends when the enemy is within 20 px left of the ally, and vertically within
			// dy of the ally's y.
			if(this.enemyUnits[this.actingEnemy].x + 20 < this.allyUnits[this.aiTarget].x)
				this.enemyUnits[this.actingEnemy].x += dx;
			else
				reachedX = true;
			if(this.enemyUnits[this.actingEnemy].y + 1 > this.allyUnits[this.aiTarget].y + dy)
				this.enemyUnits[this.actingEnemy].y -= dy;
			else if(this.enemyUnits[this.actingEnemy].y + 1 < this.allyUnits[this.aiTarget].y - dy)
				this.enemyUnits[this.actingEnemy].y += dy;
			else
				reachedY = true;
			// After arriving it waits 6 ticks, then lands the hit.
			if(reachedX && reachedY)
			{
				this.timer++;
				if(this.timer > 5)
				{
					spawnEffect(this.aiTarget, 5, 30, this.allyUnits[this.aiTarget].x, this.allyUnits[this.aiTarget].y + 1, true);
					// Being targeted gives the ally 10 rage, capped at 100, before dodge is even
					// rolled.
					this.playerData.setRage(this.allyIds[this.aiTarget], clampAdd(this.playerData.getRage(this.allyIds[this.aiTarget]), 10, 100));
					this.allyUnits[this.aiTarget].x = this.allyPositions[this.aiTarget][0] + 5;
					this.allyUnits[this.aiTarget].showDamage = true;
					// Basic damage = attack - (defence + defend bonus), floored and then raised to
					// 1. Example: attack 50 against 30 + 15 gives 5.
					this.allyUnits[this.aiTarget].damage = subtractClamped(this.enemies[this.actingEnemy].attack, this.playerData.getDefense(this.allyIds[this.aiTarget]) + this.allyUnits[this.aiTarget].defenseBonus);
					if(this.allyUnits[this.aiTarget].damage == 0)
						this.allyUnits[this.aiTarget].damage = 1;
					this.hitResult = rollAttackKind(this.playerData.getDodgeRate(this.allyIds[this.aiTarget]), this.enemies[this.actingEnemy].critRate);
					if(this.hitResult == 1)
						this.allyUnits[this.aiTarget].damage = 0;
					else if(this.hitResult == 2)
						this.allyUnits[this.aiTarget].damage += this.allyUnits[this.aiTarget].damage;
					this.playerData.setHp(this.allyIds[this.aiTarget], subtractClamped(this.playerData.getHp(this.allyIds[this.aiTarget]), this.allyUnits[this.aiTarget].damage));
					// The low-HP test here is hp * 10 / 3 <= max: HP 30 of 100 gives 100, which
					// counts as low.
					if(this.playerData.getHp(this.allyIds[this.aiTarget]) <= 0)
					{
						this.allyUnits[this.aiTarget].setAction(5);
						this.allyReady[this.aiTarget] = false;
					} else if((this.playerData.getHp(this.allyIds[this.aiTarget]) * 10) / 3 <= this.playerData.getMaxHp(this.allyIds[this.aiTarget]))
						this.allyUnits[this.aiTarget].setAction(4);
					// The attacker snaps back to its home position and is marked done.
					this.aiStep = 0;
					this.enemyUnits[this.actingEnemy].x = this.enemyPositionsOnField[this.actingEnemy][0];
					this.enemyUnits[this.actingEnemy].y = this.enemyPositionsOnField[this.actingEnemy][1];
					this.enemyReady[this.actingEnemy] = false;
					this.timer = 0;
				}
			}
			break;

		// Same walk and hit as step 2, but against another enemy, using that enemy's defence and
		// dodge; a kill there is handled like any other enemy death.
		case 3:
			boolean reachedEnemyX = false;
			boolean reachedEnemyY = false;
			int enemyDx = (enemyPositionsOnField[aiTarget][0] - (enemyPositionsOnField[actingEnemy][0] + 20)) / 5;
			int enemyDy = Math.abs(enemyPositionsOnField[aiTarget][1] - enemyPositionsOnField[actingEnemy][1]) / 5;
			if(this.enemyUnits[this.actingEnemy].x + 20 < this.enemyUnits[this.aiTarget].x)
				this.enemyUnits[this.actingEnemy].x += enemyDx;
			else
				reachedEnemyX = true;
			if(this.enemyUnits[this.actingEnemy].y > this.enemyUnits[this.aiTarget].y + enemyDy)
				this.enemyUnits[this.actingEnemy].y -= enemyDy;
			else if(this.enemyUnits[this.actingEnemy].y < this.enemyUnits[this.aiTarget].y - enemyDy)
				this.enemyUnits[this.actingEnemy].y += enemyDy;
			else
				reachedEnemyY = true;
			if(reachedEnemyX && reachedEnemyY)
			{
				this.timer++;
				if(this.timer > 5)
				{
					spawnEffect(this.aiTarget, 5, 30, this.enemyUnits[this.aiTarget].x, this.enemyUnits[this.aiTarget].y + 1, false);
					this.enemyUnits[this.aiTarget].x = this.enemyPositionsOnField[this.aiTarget][0] + 5;
					this.enemyUnits[this.aiTarget].showDamage = true;
					this.enemyUnits[this.aiTarget].damage = subtractClamped(this.enemies[this.actingEnemy].attack, this.enemies[this.aiTarget].defense);
					if(this.enemyUnits[this.aiTarget].damage == 0)
						this.enemyUnits[this.aiTarget].damage = 1;
					this.hitResult = rollAttackKind(this.enemies[this.aiTarget].dodgeRate, this.enemies[this.actingEnemy].critRate);
					if(this.hitResult == 1)
						this.enemyUnits[this.aiTarget].damage = 0;
					else if(this.hitResult == 2)
						this.enemyUnits[this.aiTarget].damage += this.enemyUnits[this.aiTarget].damage;
					this.enemies[this.aiTarget].hp = subtractClamped(this.enemies[this.aiTarget].hp, this.enemyUnits[this.aiTarget].damage);
					if(this.enemies[this.aiTarget].hp <= 0)
					{
						clearEnemyStatus(this.aiTarget);
						spawnEffect(this.aiTarget, 2, 14, this.enemyUnits[this.aiTarget].x, this.enemyUnits[this.aiTarget].y, false);
						this.enemyUnits[this.aiTarget].visible = false;
						this.enemyReady[this.aiTarget] = false;
					}
					this.aiStep = 0;
					this.enemyUnits[this.actingEnemy].x = this.enemyPositionsOnField[this.actingEnemy][0];
					this.enemyUnits[this.actingEnemy].y = this.enemyPositionsOnField[this.actingEnemy][1];
					this.enemyReady[this.actingEnemy] = false;
					this.timer = 0;
				}
			}
			break;

		// Steps 4 and 5 both run updateEnemySkill, for skill slot 0 or 1.
		case 4:
			updateEnemySkill(0);
			break;

		case 5:
			updateEnemySkill(1);
			break;
		}
	}

	/**
	 * Counts gold, item and stone drops, and experience; applies them to GameData; queues the
	 * level-up pages; then switches to mode 9. It runs once per victory from mode 11.
	 */
	private void collectRewards()
	{
		this.goldReward = 0;
		this.drops = null;
		// Ten rows of {id, count}, all starting at -1.
		this.drops = new int[10][2];
		this.rewardCount = 0;
		for(int i = 0; i < this.drops.length; i++)
		{
			this.drops[i][0] = -1;
			this.drops[i][1] = -1;
		}

		for(int i = 0; i < this.enemies.length; i++)
			this.goldReward += this.enemies[i].baseGold;

		// The gold credited is multiplied by game.goldMultiplier, but the panel shows goldReward
		// before it. Example: base gold 20 and 35 make 55, so a multiplier of 2 adds 110 while the
		// panel shows 55.
		this.playerData.gold += this.goldReward * this.game.goldMultiplier;
		// Only non-boss battles roll drops.
		if(!this.isBossBattle)
		{
			for(int i = 0; i < this.enemies.length; i++)
			{
				// Each enemy rolls a 5-in-100 item drop from its level band: level 29 uses row 0,
				// 45 row 1, and 60 or above row 2.
				if(GraphicsUtil.rollPercent(5, 100))
				{
					int band;
					int pick;
					if(this.enemies[i].level / 30 == 0)
					{
						band = 0;
						pick = GraphicsUtil.randomInt(0, dropTable[0].length - 1);
					} else
						if(this.enemies[i].level / 30 == 1)
						{
							band = 1;
							pick = GraphicsUtil.randomInt(0, dropTable[1].length - 1);
						} else
						{
							band = 2;
							pick = GraphicsUtil.randomInt(0, dropTable[2].length - 1);
						}
					// A repeated item id raises the count of its existing row instead of adding a
					// new one.
					boolean newDrop = true;
					for(int j = 0; j < this.rewardCount; j++)
					{
						if(this.drops[j][0] != dropTable[band][pick])
							continue;
						this.drops[j][1]++;
						newDrop = false;
						break;
					}

					if(newDrop)
					{
						this.drops[this.rewardCount][0] = dropTable[band][pick];
						this.drops[this.rewardCount][1] = 1;
						this.rewardCount++;
					}
				}
				// When GameCanvas.stoneDropEnabled is set, each enemy also rolls 5 in 100 for a
				// stone (id 50), merged into a single row.
				if(GameCanvas.stoneDropEnabled && GraphicsUtil.rollPercent(5, 100))
				{
					boolean stoneListed = false;
					for(int j = 0; j < this.rewardCount; j++)
					{
						if(this.drops[j][0] != 50)
							continue;
						this.drops[j][1]++;
						stoneListed = true;
						break;
					}

					if(!stoneListed)
					{
						this.drops[this.rewardCount][0] = 50;
						this.drops[this.rewardCount][1] = 1;
						this.rewardCount++;
					}
				}
			}

			for(int i = 0; i < drops.length; i++)
				if(this.drops[i][0] != 50)
					this.playerData.backpack.addDrug(this.drops[i][0], this.drops[i][1]);
				else
					this.playerData.crystals += this.drops[i][1];

		}
		// oldLevel is kept for every ally so the level-up page can show the old and new levels;
		// only living allies gain experience.
		for(int i = 0; i < this.allyUnits.length; i++)
		{
			this.allyUnits[i].oldLevel = this.playerData.getLevel(this.allyIds[i]);
			if(this.playerData.getHp(this.allyIds[i]) > 0)
			{
				this.allyUnits[i].gainedExp = 0;
				if(!this.isBossBattle)
				{
					// Enemy at or above the hero's level gives base + 10% per level of difference:
					// base 40, enemy 12 and hero 10 give 8 + 40 = 48. An enemy 1 to 7 levels below
					// gives 30% of base (12), and more than 7 below gives 5% (2).
					for(int j = 0; j < this.enemies.length; j++)
						if(this.enemies[j].level >= this.playerData.getLevel(this.allyIds[i]))
							this.allyUnits[i].gainedExp += (((this.enemies[j].level - this.playerData.getLevel(this.allyIds[i])) * 10) * this.enemies[j].baseExp) / 100 + this.enemies[j].baseExp;
						else if(this.playerData.getLevel(this.allyIds[i]) - this.enemies[j].level > 7)
							this.allyUnits[i].gainedExp += (5 * this.enemies[j].baseExp) / 100;
						else if(this.playerData.getLevel(this.allyIds[i]) - this.enemies[j].level <= 7 && this.playerData.getLevel(this.allyIds[i]) > this.enemies[j].level)
							this.allyUnits[i].gainedExp += (30 * this.enemies[j].baseExp) / 100;

				} else
				{
					// Boss battles give the full base experience of every enemy, whatever the
					// level.
					for(int j = 0; j < this.enemies.length; j++)
						allyUnits[i].gainedExp += this.enemies[j].baseExp;

				}
				// The total is divided by the party size, downed allies included, then multiplied
				// by game.expMultiplier: 48 over 3 allies with multiplier 1 gives 16.
				this.allyUnits[i].gainedExp = (this.allyUnits[i].gainedExp / this.allyCount) * this.game.expMultiplier;
				this.allyUnits[i].pendingExp = this.allyUnits[i].gainedExp;
				gainExp(i);
			}
		}

		// Every living ally whose level changed gets one page; three rows cover the largest party.
		this.upgradeCount = 0;
		this.upgradeQueue = new int[3][3];
		for(int i = 0; i < this.allyUnits.length; i++)
			if(this.playerData.getHp(this.allyIds[i]) > 0 && this.allyUnits[i].oldLevel != this.playerData.getLevel(this.allyIds[i]))
			{
				this.upgradeQueue[this.upgradeCount][0] = i;
				// getLevelUpSkill returns {change kind, skill slot}, stored as columns 1 and 2 of
				// the page row.
				int[] skillChange = this.playerData.getLevelUpSkill(this.allyIds[i]);
				this.upgradeQueue[this.upgradeCount][1] = skillChange[0];
				this.upgradeQueue[this.upgradeCount][2] = skillChange[1];
				this.upgradeCount++;
			}

		// Results start on the drop page.
		this.subCursor = 0;
		this.mode = 9;
	}

	/**
	 * Applies the drug at subCursor + scrollOffset to ally index and stores any HP or Qi gain in
	 * damage for the + popup. Type 0 restores HP and/or Qi, type 1 adds healPercent as rage
	 * points, and type 2 resets a cooldown.
	 */
	private void applyItemEffect(int index)
	{
		if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].type == 0)
		{
			// Items with both an HP and a Qi part are the only type-0 items that also work on a
			// downed ally.
			if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent > 0 && this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent > 0)
			{
				// The 100/100 item restores HP, Qi and rage in full and sets the default pose; the
				// popup shows the HP gained.
				if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent == 100 && this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent == 100)
				{
					this.allyUnits[index].damage = clampAdd(this.playerData.getHp(this.allyIds[index]), this.playerData.getMaxHp(this.allyIds[index]), this.playerData.getMaxHp(this.allyIds[index])) - this.playerData.getHp(this.allyIds[index]);
					this.playerData.setHp(this.allyIds[index], this.playerData.getMaxHp(this.allyIds[index]));
					this.playerData.setQi(this.allyIds[index], this.playerData.getMaxQi(this.allyIds[index]));
					this.playerData.setRage(this.allyIds[index], 100);
					this.allyUnits[index].setAction(0);
				} else
				{
					// HP gain is healPercent% of max plus a flat lifeBonus, capped at max.
					// Example: max 300, HP 100, percent 20 and bonus 50 give 60 + 50 = 110, so HP
					// becomes 210.
					this.allyUnits[index].damage = clampAdd(
							this.playerData.getHp(this.allyIds[index]),
							(this.playerData.getMaxHp(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].lifeBonus,
							this.playerData.getMaxHp(this.allyIds[index])) - this.playerData.getHp(this.allyIds[index]);
					this.playerData.setHp(
							this.allyIds[index],
							clampAdd(
									this.playerData.getHp(this.allyIds[index]),
									(this.playerData.getMaxHp(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].lifeBonus,
									this.playerData.getMaxHp(this.allyIds[index])));
					this.playerData.setQi(
							this.allyIds[index],
							clampAdd(
									this.playerData.getQi(this.allyIds[index]),
									(this.playerData.getMaxQi(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiBonus,
									this.playerData.getMaxQi(this.allyIds[index])));
					// The pose is reset from the new HP, which can lift a downed ally back to
					// action 0 or 4.
					if(this.playerData.getHp(this.allyIds[index]) > (this.playerData.getMaxHp(this.allyIds[index]) * 3) / 10)
						this.allyUnits[index].setAction(0);
					else
						this.allyUnits[index].setAction(4);
				}
			} else if(this.playerData.getHp(this.allyIds[index]) > 0)
				if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent > 0 && this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent == 0)
				{
					// HP-only items need a living target, as the branch above requires.
					this.allyUnits[index].damage = clampAdd(
							this.playerData.getHp(this.allyIds[index]),
							(this.playerData.getMaxHp(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].lifeBonus,
							this.playerData.getMaxHp(this.allyIds[index])) - this.playerData.getHp(this.allyIds[index]);
					this.playerData.setHp(
							this.allyIds[index],
							clampAdd(
									this.playerData.getHp(this.allyIds[index]),
									(this.playerData.getMaxHp(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].lifeBonus,
									this.playerData.getMaxHp(this.allyIds[index])));
					if(this.playerData.getHp(this.allyIds[index]) > (this.playerData.getMaxHp(this.allyIds[index]) * 3) / 10)
						this.allyUnits[index].setAction(0);
					else
						this.allyUnits[index].setAction(4);
				} else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent == 0 && this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent > 0)
				{
					// Qi-only items show the Qi gained in the popup, since damage holds the gain.
					this.allyUnits[index].damage = clampAdd(
							this.playerData.getQi(this.allyIds[index]),
							(this.playerData.getMaxQi(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiBonus,
							this.playerData.getMaxQi(this.allyIds[index])) - this.playerData.getQi(this.allyIds[index]);
					this.playerData.setQi(
							this.allyIds[index],
							clampAdd(
									this.playerData.getQi(this.allyIds[index]),
									(this.playerData.getMaxQi(this.allyIds[index]) * this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiPercent) / 100 + this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].qiBonus,
									this.playerData.getMaxQi(this.allyIds[index])));
				}
		} else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].type == 1 && this.playerData.getHp(this.allyIds[index]) > 0)
			this.playerData.setRage(this.allyIds[index], clampAdd(this.playerData.getRage(this.allyIds[index]), this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent, 100));
		else if(this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].type == 2 && this.allyCooldown[index] == this.playerData.backpack.drugs[this.subCursor + this.scrollOffset].healPercent + 1)
			this.allyCooldown[index] = 0;
	}

	/**
	 * Moves ally unit to enemy target and hits it over several ticks, driven by moveStep. Both the
	 * normal attack (mode 2) and a confused ally's enemy attack (mode 12) use it.
	 */
	private void attackEnemy(int unit, int target)
	{
		switch(this.moveStep)
		{
		case 0:
			boolean reachedX = false;
			boolean reachedY = false;
			// The step per tick is one fifth of the distance between home positions. Example: ally
			// x 230 and enemy x 70 give (230 - 90) / 5 = 28 px per tick.
			int dx = (allyPositions[unit][0] - (enemyPositionsOnField[target][0] + 20)) / 5;
			int dy = Math.abs(allyPositions[unit][1] - (enemyPositionsOnField[target][1] + 1)) / 5;
			// The ally walks left until it is within 20 px right of the enemy, then lines up with
			// the enemy's y plus 1.
			if(this.allyUnits[unit].x > this.enemyUnits[target].x + 20)
				this.allyUnits[unit].x -= dx;
			else
				reachedX = true;
			if(this.allyUnits[unit].y > this.enemyUnits[target].y + 1 + dy)
				this.allyUnits[unit].y -= dy;
			else if(this.allyUnits[unit].y < this.enemyUnits[target].y + 1)
				this.allyUnits[unit].y += dy;
			else
				reachedY = true;
			// After arriving it waits 6 ticks, pushes the target 5 px left and starts the swing
			// (action 2).
			if(reachedX && reachedY)
			{
				this.timer++;
				if(this.timer > 5)
				{
					this.enemyUnits[target].x = this.enemyPositionsOnField[target][0] - 5;
					this.allyUnits[unit].setAction(2);
					this.moveStep = 1;
					this.timer = 0;
				}
			}
			break;

		case 1:
			if(this.allyUnits[unit].isAnimationEnd())
			{
				spawnEffect(target, 5, 31, this.enemyUnits[target].x, this.enemyUnits[target].y, false);
				this.enemyUnits[target].showDamage = true;
				// The enemy's dodge and the ally's crit decide the hit kind; the effect and popup
				// start together with the hit.
				this.hitResult = rollAttackKind(this.enemies[target].dodgeRate, this.playerData.getCritRate(this.allyIds[unit]));
				int rolled = GraphicsUtil.randomInt(this.playerData.getAttackMin(this.allyIds[unit]), this.playerData.getAttackMax(this.allyIds[unit]));
				// Damage = a roll between attackMin and attackMax, times (100 + attackBonus) /
				// 100, minus defence, with a minimum of 1 before miss or crit. Example: roll 50
				// and bonus 20 give 60; against defence 25 that is 35, or 70 on a crit.
				this.enemyUnits[target].damage = subtractClamped((rolled * (100 + this.allyUnits[unit].attackBonus)) / 100, this.enemies[target].defense);
				if(this.enemyUnits[target].damage == 0)
					this.enemyUnits[target].damage = 1;
				if(this.hitResult == 1)
					this.enemyUnits[target].damage = 0;
				else if(this.hitResult == 2)
					this.enemyUnits[target].damage += this.enemyUnits[target].damage;
				this.enemies[target].hp = subtractClamped(this.enemies[target].hp, this.enemyUnits[target].damage);
				if(this.playerData.getHp(this.allyIds[unit]) <= (this.playerData.getMaxHp(this.allyIds[unit]) * 3) / 10)
					this.allyUnits[unit].setAction(4);
				else
					this.allyUnits[unit].setAction(0);
				// The attacker returns home at once; the target's push-back is undone when its
				// popup ends in paint.
				this.allyUnits[unit].x = this.allyPositions[unit][0];
				this.allyUnits[unit].y = this.allyPositions[unit][1];
				this.moveStep = 2;
			}
			break;

		// After a three-tick pause, a killed target gets its death effect and is removed from
		// play.
		case 2:
			this.timer++;
			if(this.timer > 2)
			{
				if(this.enemies[target].hp <= 0)
				{
					clearEnemyStatus(target);
					spawnEffect(target, 2, 14, this.enemyUnits[target].x, this.enemyUnits[target].y, false);
					this.enemyUnits[target].visible = false;
					this.enemyReady[target] = false;
				}
				this.timer = 0;
				this.moveStep = 3;
			}
			break;

		// Sub-states are reset before endAllyTurn, so the next attack starts from the walk.
		case 3:
			this.subCursor = 0;
			this.moveStep = 0;
			this.phaseStep = 0;
			this.allyReady[unit] = false;
			endAllyTurn(unit);
			break;
		}
	}

	/**
	 * Confused ally unit walks to ally target and hits it, using ally dodge, the target's defend
	 * bonus and the attacker's crit.
	 */
	private void attackAlly(int unit, int target)
	{
		switch(this.moveStep)
		{
		case 0:
			boolean reachedX = false;
			boolean reachedY = false;
			// The step is one fifth of the home distance, computed as for attackEnemy.
			int dx = (allyPositions[unit][0] - (allyPositions[target][0] + 20)) / 5;
			int dy = Math.abs(allyPositions[unit][1] - (allyPositions[target][1])) / 5;

			if(this.allyUnits[unit].x > this.allyUnits[target].x + 20)
				this.allyUnits[unit].x -= dx;
			else
				reachedX = true;

			if(this.allyUnits[unit].y > this.allyPositions[target][1] + dy)
				this.allyUnits[unit].y -= dy;
			else if(this.allyUnits[unit].y < this.allyPositions[target][1] - dy)
				this.allyUnits[unit].y += dy;
			else
				reachedY = true;

			if(this.allyUnits[unit].x > this.allyUnits[target].x + 20)
				this.allyUnits[unit].x -= dx;
			else
				reachedX = true;

			if(this.allyUnits[unit].y > this.allyUnits[target].y + dy)
				this.allyUnits[unit].y -= dy;
			else if(this.allyUnits[unit].y < this.allyUnits[target].y - dy)
				this.allyUnits[unit].y += dy;
			else
				reachedY = true;

			if(reachedX && reachedY)
			{
				this.timer++;
				if(this.timer > 5)
				{
					// The target is pushed 5 px left when the swing starts, and paint restores it
					// after the popup.
					this.allyUnits[target].x = this.allyPositions[target][0] - 5;
					this.allyUnits[unit].setAction(2);
					this.moveStep = 1;
					this.timer = 0;
				}
			}
			break;

		case 1:
			if(this.allyUnits[unit].isAnimationEnd())
			{
				spawnEffect(target, 5, 30, this.allyUnits[target].x, this.allyUnits[target].y + 1, true);
				this.allyUnits[target].showDamage = true;
				// The target can dodge; the damage formula matches attackEnemy but uses the ally's
				// defence plus its defend bonus.
				this.hitResult = rollAttackKind(this.playerData.getDodgeRate(this.allyIds[target]), this.playerData.getCritRate(this.allyIds[unit]));
				int rolled = GraphicsUtil.randomInt(this.playerData.getAttackMin(this.allyIds[unit]), this.playerData.getAttackMax(this.allyIds[unit]));
				this.allyUnits[target].damage = subtractClamped((rolled * (100 + this.allyUnits[unit].attackBonus)) / 100, this.playerData.getDefense(this.allyIds[target]) + this.allyUnits[target].defenseBonus);
				if(this.allyUnits[target].damage == 0)
					this.allyUnits[target].damage = 1;
				if(this.hitResult == 1)
					this.allyUnits[target].damage = 0;
				else if(this.hitResult == 2)
					this.allyUnits[target].damage += this.allyUnits[target].damage;
				this.playerData.setHp(this.allyIds[target], subtractClamped(this.playerData.getHp(this.allyIds[target]), this.allyUnits[target].damage));
				if(this.playerData.getHp(this.allyIds[target]) <= 0)
				{
					this.allyUnits[target].setAction(5);
					this.allyReady[target] = false;
				} else if(this.playerData.getHp(this.allyIds[target]) <= (this.playerData.getMaxHp(this.allyIds[target]) * 3) / 10)
					this.allyUnits[target].setAction(4);
				if(this.playerData.getHp(this.allyIds[unit]) <= (this.playerData.getMaxHp(this.allyIds[unit]) * 3) / 10)
					this.allyUnits[unit].setAction(4);
				else
					this.allyUnits[unit].setAction(0);
				this.allyUnits[unit].x = this.allyPositions[unit][0];
				this.allyUnits[unit].y = this.allyPositions[unit][1];
				this.moveStep = 2;
			}
			break;

		// No death effect plays for allies; the downed pose was already set when HP reached 0.
		case 2:
			this.timer++;
			if(this.timer > 2)
			{
				this.timer = 0;
				this.moveStep = 3;
			}
			break;

		case 3:
			this.subCursor = 0;
			this.moveStep = 0;
			this.phaseStep = 0;
			this.allyReady[unit] = false;
			endAllyTurn(unit);
			break;
		}
	}

	/**
	 * Index of the first visible status marker (kind 4) on ally index, or -1 when there is none.
	 * Errors are logged and give -1.
	 */
	private int findAllyStatusEffect(int index)
	{
		try
		{
			for(int i = 0; i < this.effectCount; i++)
				if(this.effects[i].visible && this.effects[i].onAlly && this.effects[i].kind == 4 && this.effects[i].owner == index)
					return i;

			return -1;
		}
		catch(Exception e)
		{
			GraphicsUtil.log((new StringBuffer()).append("roleskilld").append(e).toString());
		}
		return -1;
	}

	/**
	 * Same as findAllyStatusEffect, for markers on enemies (onAlly false).
	 */
	private int findEnemyStatusEffect(int index)
	{
		try
		{
			for(int i = 0; i < this.effectCount; i++)
				if(this.effects[i].visible && !this.effects[i].onAlly && this.effects[i].kind == 4 && this.effects[i].owner == index)
					return i;

			return -1;
		}
		catch(Exception e)
		{
			GraphicsUtil.log((new StringBuffer()).append("enemykilld").append(e).toString());
		}
		return -1;
	}

	/**
	 * Deducts the cost without a floor. The skill menu already checked that the ally had enough
	 * when the skill was picked.
	 */
	private void paySkillCost()
	{
		int costKind;
		if((costKind = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].costType) == 0)
		{
			int cost = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].totalCost;
			this.playerData.setQi(this.allyIds[this.selectedUnit], this.playerData.getQi(this.allyIds[this.selectedUnit]) - cost);
		} else if(costKind == 1)
		{
			int cost = this.playerData.skills[this.allyIds[this.selectedUnit]][this.subCursor + this.scrollOffset].totalCost;
			this.playerData.setRage(this.allyIds[this.selectedUnit], this.playerData.getRage(this.allyIds[this.selectedUnit]) - cost);
		}
	}

	/**
	 * Clears freeze, poison and confusion only. Attack and defence buffs, and the status markers,
	 * are left alone.
	 */
	private void resetAllyStatus(int index)
	{
		this.allyUnits[index].frozenTurns = 0;
		this.allyUnits[index].poisonDamage = 0;
		this.allyUnits[index].poisonTurns = 0;
		this.allyUnits[index].chaosTurns = 0;
	}

	/**
	 * Counts enemy buffs and statuses down once per enemy round, in the same way endAllyTurn does
	 * for allies, and hides a marker when its status runs out.
	 */
	private void tickEnemyStatus()
	{
		for(int i = 0; i < this.enemyCount; i++)
		{
			if(this.enemyUnits[i].attackBuffTurns > 0)
			{
				this.enemyUnits[i].attackBuffTurns--;
				if(this.enemyUnits[i].attackBuffTurns == 0)
				{
					this.enemyUnits[i].attackBonus = 0;
					if(findEnemyStatusEffect(i) >= 0 && this.effects[findEnemyStatusEffect(i)].kind == 4 && !this.effects[findEnemyStatusEffect(i)].onAlly)
						this.effects[findEnemyStatusEffect(i)].visible = false;
				}
			}
			if(this.enemyUnits[i].defenseBuffTurns > 0)
			{
				this.enemyUnits[i].defenseBuffTurns--;
				if(this.enemyUnits[i].defenseBuffTurns == 0)
				{
					this.enemyUnits[i].defenseBonus = 0;
					if(findEnemyStatusEffect(i) >= 0 && this.effects[findEnemyStatusEffect(i)].kind == 4 && !this.effects[findEnemyStatusEffect(i)].onAlly)
						this.effects[findEnemyStatusEffect(i)].visible = false;
				}
			}
			if(this.enemyUnits[i].frozenTurns > 0)
			{
				this.enemyUnits[i].frozenTurns--;
				if(this.enemyUnits[i].frozenTurns == 0 && findEnemyStatusEffect(i) >= 0 && this.effects[findEnemyStatusEffect(i)].kind == 4 && !this.effects[findEnemyStatusEffect(i)].onAlly)
					this.effects[findEnemyStatusEffect(i)].visible = false;
			}
			if(this.enemyUnits[i].poisonTurns > 0)
			{
				this.enemyUnits[i].poisonTurns--;
				// Enemy poison also weakens by a third each round, rounded down.
				this.enemyUnits[i].poisonDamage = (this.enemyUnits[i].poisonDamage << 1) / 3;
				if(this.enemyUnits[i].poisonTurns == 0)
				{
					this.enemyUnits[i].poisonDamage = 0;
					if(findEnemyStatusEffect(i) >= 0 && this.effects[findEnemyStatusEffect(i)].kind == 4 && !this.effects[findEnemyStatusEffect(i)].onAlly)
						this.effects[findEnemyStatusEffect(i)].visible = false;
				}
			}
			if(this.enemyUnits[i].chaosTurns > 0)
			{
				this.enemyUnits[i].chaosTurns--;
				if(this.enemyUnits[i].chaosTurns == 0 && findEnemyStatusEffect(i) >= 0 && this.effects[findEnemyStatusEffect(i)].kind == 4 && !this.effects[findEnemyStatusEffect(i)].onAlly)
					this.effects[findEnemyStatusEffect(i)].visible = false;
			}
		}

	}

	/**
	 * Used whenever an enemy dies or gains a new status, so stale markers and poison do not carry
	 * over.
	 */
	private void clearEnemyStatus(int index)
	{
		this.enemyUnits[index].frozenTurns = 0;
		this.enemyUnits[index].poisonDamage = 0;
		this.enemyUnits[index].poisonTurns = 0;
		this.enemyUnits[index].chaosTurns = 0;
		if(findEnemyStatusEffect(index) >= 0)
			this.effects[findEnemyStatusEffect(index)].visible = false;
	}

	/**
	 * Applies pendingExp to ally index, levelling up as many times as it covers.
	 */
	private void gainExp(int index)
	{
		int level = this.playerData.getLevel(this.allyIds[index]);
		// Each level-up uses up what was left to reach the next level, refills HP and Qi, and
		// resets exp to 0 before recursing. Example: exp 80 of 100 with 50 pending gives a
		// level-up with 30 left; if the next level needs 120, exp becomes 30.
		if(this.playerData.getExp(this.allyIds[index]) + this.allyUnits[index].pendingExp >= this.playerData.getNextLevelExp(this.allyIds[index]))
		{
			this.allyUnits[index].pendingExp = this.allyUnits[index].pendingExp - (this.playerData.getNextLevelExp(this.allyIds[index]) - this.playerData.getExp(this.allyIds[index]));
			level++;
			this.playerData.setLevel(this.allyIds[index], level);
			this.playerData.setHp(this.allyIds[index], this.playerData.getMaxHp(this.allyIds[index]));
			this.playerData.setQi(this.allyIds[index], this.playerData.getMaxQi(this.allyIds[index]));
			this.playerData.setExp(this.allyIds[index], 0);
			// The recursion relies on getNextLevelExp reflecting the newly set level.
			gainExp(index);
		} else
		{
			this.playerData.setExp(this.allyIds[index], this.playerData.getExp(this.allyIds[index]) + this.allyUnits[index].pendingExp);
		}
	}

	/**
	 * Nearest ready index at or before first, wrapping past 0. Recurses forever if no entry in
	 * ready is true.
	 */
	private int prevReadyIndex(boolean[] ready, int first, int size)
	{
		// A first below 0 wraps to the last index, so a caller can decrement and pass the result
		// in directly.
		int i = first;
		if(first < 0)
			i = size - 1;
		if(!ready[i])
		{
			i--;
			if(i < 0)
				i = size - 1;
			i = prevReadyIndex(ready, i, size);
		}
		return i;
	}

	/**
	 * Nearest ready index at or after index, wrapping past the end. Recurses forever if no entry
	 * in ready is true.
	 */
	public final int nextReadyIndex(boolean[] ready, int index, int size)
	{
		int i = index;
		// An index past the end wraps to 0. Example: ready {false, false, true} with index 3 tries
		// 0, then 1, then returns 2.
		if(index > size - 1)
			i = 0;
		if(!ready[i])
		{
			i++;
			if(i > size - 1)
				i = 0;
			i = nextReadyIndex(ready, i, size);
		}
		return i;
	}

	// 1 = miss, 2 = critical hit, 0 = normal hit
	private static int rollAttackKind(int dodgeRate, int critRate)
	{
		// Dodge is rolled before crit, so a dodged hit can never crit. Skills pass a dodge rate of
		// 0.
		if(GraphicsUtil.rollPercent(dodgeRate, 100))
			return 1;
		if(GraphicsUtil.rollPercent(critRate, 100))
			return 2;
		else
			return 0;
	}

	/**
	 * value - amount, never below 0.
	 */
	private static int subtractClamped(int value, int amount)
	{
		// Used for both damage and HP, so a big hit leaves HP at 0 rather than below it.
		int result = 0;
		if(value - amount >= 0)
			result = value - amount;
		return result;
	}

	/**
	 * value + amount capped at max.
	 */
	private static int clampAdd(int value, int amount, int max)
	{
		// Example: rage 95 plus 10 with max 100 gives 100. The class uses this for heals, rage
		// gains and item restores.
		int result;
		if(value + amount >= max)
			result = max;
		else
			result = value + amount;
		return result;
	}

	// Refresh which of your units is ready to act.
	public final void refreshAllyReady()
	{
		// Downed and frozen allies sit out the round; only these two conditions decide readiness.
		for(int i = 0; i < this.allyReady.length; i++)
			if(this.playerData.getHp(this.allyIds[i]) > 0 && this.allyUnits[i].frozenTurns <= 0)
				this.allyReady[i] = true;
			else
				this.allyReady[i] = false;

	}

	// Same but in battle for enemies.
	public final void refreshEnemyReady() 
	{
		// Dead enemies are hidden when they die, so visibility stands in for being alive here.
		for(int i = 0; i < this.enemyReady.length; i++)
			if(this.enemyUnits[i].visible && this.enemyUnits[i].frozenTurns <= 0)
				this.enemyReady[i] = true;
			else
				this.enemyReady[i] = false;

	}

	// Reuses a hidden effect slot with the same action before appending a new one
	private void spawnEffect(int owner, int kind, int action, int x, int y, boolean onAlly)
	{
		// Effects draw from the shared sprite with the owner index, kind and onAlly that the
		// update, status and effectFinished code filter on.
		Actor effect = new Actor(this.effectSprite, owner, kind, x, y);
		effect.owner = owner;
		effect.kind = kind;
		effect.x = x;
		// The +1 sorts an effect just after a unit at the same y. An enemy at y 144 gets its
		// effect at 145, drawn over it, while an ally at y 155 sorts at 158 and stays over its own
		// effect at 156.
		effect.y = y + 1;
		effect.onAlly = onAlly;
		effect.setAction(action);
		effect.visible = true;
		boolean found = false;
		// A hidden slot with the same action is replaced first, which keeps effectCount from
		// growing every time an animation repeats.
		for(int i = 0; i < this.effectCount; i++)
			if(this.effects[i].action == action && !this.effects[i].visible)
			{
				this.effects[i] = effect;
				found = true;
				break;
			}

		// With no slot to reuse, the effect is appended and effectCount grows.
		if(!found)
			this.effects[this.effectCount++] = effect;
	}
}
