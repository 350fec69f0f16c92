/*
 * Holds the key flags that every screen reads, runs a loop that updates and repaints the current
 * screen about every 60 ms, and switches screens through the static gameState. openScreen builds
 * the object for a menu entry and sets gameState to that screen. The screen's own update later
 * sets gameState to 1, 11 or 47. update then calls leaveScreen, which frees the screen objects,
 * clears the keys and goes back to the menu. Images loaded once in the constructor are handed to
 * each screen that is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：按键状态、主循环和画面切换。世界地图不在这份代码里，这里用一个简单菜单代替，
 * 菜单的每一项打开一个画面；画面自己离开时（gameState 设为 1、11 或 47）回到菜单。
 */
public final class GameCanvas extends Canvas implements Runnable {
	// 按键状态：keyPressed 置位，keyReleased 和 clearKeys() 清除
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyFire = false;//中键
	static boolean keySoftLeft = false;//左软键 确定
	static boolean keySoftRight = false;//右软键 取消
	static boolean keyCheat = false;//没有按键设置它

	// 0 菜单 2 战斗 3 人物 4 商店 5 强化 6 宝箱
	static int gameState = 0;
	/**
	 * startBattle resets this to false; since it is static, it keeps the last battle's outcome
	 * until the next battle starts.
	 */
	static boolean battleWon = false;
	// 复活、灭、金钱经验加倍和晶石掉落原是购买的功能，这里不出售，始终未购买
	static boolean hasRevive = false;
	static boolean reviveDisabled = false;
	static boolean annihilateRequested = false;
	static boolean stoneDropEnabled = false;
	static Font font = null;

	GameData gameData = null;
	int pendingScreen = 0;
	int goldMultiplier = 1;
	int expMultiplier = 1;
	/**
	 * run checks this once per frame; iApp.destroyApp sets it false, which ends the loop after the
	 * current frame.
	 */
	boolean running = true;

	/**
	 * Each screen object is non-null only while its screen is open. update and paint use the one
	 * that matches gameState, and leaveScreen sets them all back to null.
	 */
	BattleScene battle = null;
	EquipPanel panel = null;
	ShopScreen shop = null;
	EnhanceScreen enhance = null;
	LootBox box = null;
	private IconSet frames = null;
	private Image[] panelIcons = null;
	private Image slotIcon = null;
	private Image iconSheet = null;
	int menuIndex = 0;
	/**
	 * openBox is given boxCount % 8, so loot ids cycle from 0 to 7: the ninth box opens loot 0
	 * again.
	 */
	private int boxCount = 0;
	private static final int BOX_TOTAL = 8;
	/**
	 * The order matters to openScreen: entries 0 and 1 are battles, 2 is the character panel, 3 to
	 * 8 are shops, 9 is enhance and 10 is the box.
	 */
	private static final String[] menuLabels = { "战斗", "首领战", "人物", "药店", "兵器铺一", "兵器铺二",
			"兵器铺三", "防具店", "神兵阁", "强化", "宝箱" };

	/**
	 * Also resets the static gameState to 0 and replaces the static font, so a new canvas always
	 * starts at the menu.
	 */
	GameCanvas() {
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		gameData = new GameData();
		gameState = 0;
		frames = new IconSet(this, 0);
		panelIcons = new Image[11];
		for (int i = 0; i < panelIcons.length; i++)
			panelIcons[i] = GraphicsUtil.loadImage("/ui/p" + i + ".png");
		slotIcon = GraphicsUtil.loadImage("/ui/slot.png");
		iconSheet = GraphicsUtil.loadImage("/ui/icons.png");
	}

	/**
	 * Clears every direction, fire and soft-key flag but not keyCheat. It is called after a key
	 * has acted, so a key still held does not act again in the next frame.
	 */
	static void clearKeys() {
		keyUp = keyDown = keyLeft = keyRight = false;
		keyFire = keySoftLeft = keySoftRight = false;
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	/**
	 * Raw codes are checked first: -6 and -7 set the soft keys, and number keys 2, 8, 4, 6 and 5
	 * act as the arrows and fire. Only codes that none of these match go through getGameAction,
	 * and codes that match neither leave every flag unchanged.
	 */
	private void setKey(int keyCode, boolean down) {
		switch (keyCode) {
		case -6:
			keySoftLeft = down;
			return;
		case -7:
			keySoftRight = down;
			return;
		case KEY_NUM2:
			keyUp = down;
			return;
		case KEY_NUM8:
			keyDown = down;
			return;
		case KEY_NUM4:
			keyLeft = down;
			return;
		case KEY_NUM6:
			keyRight = down;
			return;
		case KEY_NUM5:
			keyFire = down;
			return;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			keyUp = down;
			break;
		case DOWN:
			keyDown = down;
			break;
		case LEFT:
			keyLeft = down;
			break;
		case RIGHT:
			keyRight = down;
			break;
		case FIRE:
			keyFire = down;
			break;
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			update();
			repaint();
			// serviceRepaints blocks until paint has finished, so drawing never overlaps the next
			// update and the measured frame time includes it.
			serviceRepaints();
			// Example: 45 ms of work gives a 15 ms sleep. Work of 60 ms or more still sleeps 1 ms.
			long wait = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 每帧一次：当前画面的输入与逻辑，画面离开后做清理并回到菜单。
	 */
	final void update() {
		switch (gameState) {
		case 0:
			updateMenu();
			break;
		case 2:
			battle.update();
			break;
		case 3:
			panel.handleInput();
			break;
		case 4:
			shop.update();
			break;
		case 5:
			enhance.update();
			break;
		case 6:
			// The box screen has no object of its own; fire or either soft key closes it.
			if (keyFire || keySoftLeft || keySoftRight) {
				clearKeys();
				gameState = 1;
			}
			break;
		}
		// This is checked after the switch, so a screen that leaves during its own update is torn
		// down in the same frame, and paint then draws the menu.
		if (gameState == 1 || gameState == 11 || gameState == 47)
			leaveScreen();
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		// 占位图是透明的，先清屏
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (gameState) {
		case 2:
			battle.paint(g);
			break;
		case 3:
			panel.render(g);
			break;
		case 4:
			shop.paint(g);
			break;
		case 5:
			enhance.paint(g);
			break;
		case 6:
			paintBox(g);
			break;
		// The menu and any other state, the leave states included, draw the menu.
		default:
			paintMenu(g);
		}
	}

	private void updateMenu() {
		if (keyUp) {
			clearKeys();
			// Adding the length first keeps the left operand non-negative, because Java's % of a
			// negative number is negative. From 0, (0 + 11 - 1) % 11 = 10 wraps to the last entry.
			menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
		}
		if (keyDown) {
			clearKeys();
			menuIndex = (menuIndex + 1) % menuLabels.length;
		}
		if (keyFire || keySoftLeft) {
			clearKeys();
			openScreen(menuIndex);
		}
	}

	/**
	 * 打开菜单第 index 项的画面。
	 */
	final void openScreen(int index) {
		if (index == 0 || index == 1) {
			boolean boss = index == 1;
			// Enemies take the level of hero 0.
			int level = gameData.getLevel(0);
			// 普通战斗 1-3 个常见敌人（0-7 号），首领战一个首领（28-31 号），等级同主角
			int[][] enemies = new int[boss ? 1 : GraphicsUtil.randomInt(1, 3)][];
			for (int i = 0; i < enemies.length; i++)
				enemies[i] = new int[] { boss ? GraphicsUtil.randomInt(28, 31) : GraphicsUtil.randomInt(0, 7), level };
			startBattle(enemies, boss);
		} else if (index == 2) {
			panel = new EquipPanel(this, frames.images, panelIcons, slotIcon);
			gameState = 3;
		} else if (index <= 8) {
			shop = new ShopScreen(this, frames.images, iconSheet, 5, index - 3);
			gameState = 4;
		} else if (index == 9) {
			enhance = new EnhanceScreen(this, frames.images, iconSheet);
			gameState = 5;
		} else {
			openBox(boxCount++ % BOX_TOTAL);
		}
	}

	/**
	 * 开始一场战斗，enemies 每行 {敌人编号, 等级}；出战的是 battleSlots 里的英雄。
	 */
	final void startBattle(int[][] enemies, boolean boss) {
		// Two passes over battleSlots: the first counts the entries that are >= 0, and the second
		// copies those hero ids in slot order. For example, {0, 2, -1} gives fighters {0, 2}.
		int count = 0;
		for (int i = 0; i < gameData.battleSlots.length; i++)
			if (gameData.battleSlots[i] >= 0)
				count++;
		int[] fighters = new int[count];
		for (int i = 0, n = 0; i < gameData.battleSlots.length; i++)
			if (gameData.battleSlots[i] >= 0)
				fighters[n++] = gameData.battleSlots[i];
		battleWon = false;
		battle = new BattleScene(this, fighters, enemies, !boss, !boss, boss);
		battle.initBattle(gameData, fighters.length, enemies.length);
		battle.createSprites();
		battle.loadImages(0);
		battle.refreshAllyReady();
		battle.refreshEnemyReady();
		battle.selectedUnit = battle.nextReadyIndex(battle.allyReady, 0, battle.allyCount);
		// gameState is set last, so update and paint only reach the BattleScene after every setup
		// call above has run.
		gameState = 2;
	}

	/**
	 * 打开宝箱：金钱和每一项奖励加给玩家。
	 */
	final void openBox(int lootId) {
		// Rewards are granted here, before the box screen is shown; closing the box only returns
		// to the menu. Each entry is {row of rewardTable, count}, and the row's type decides where
		// the count goes. Types outside 0 to 3 are ignored.
		box = new LootBox(lootId);
		gameData.gold += box.gold;
		for (int i = 0; i < box.rewardEntries.length; i++) {
			int[] reward = GameData.rewardTable[box.rewardEntries[i][0]];
			int count = box.rewardEntries[i][1];
			switch (reward[0]) {
			case 0:
				gameData.gold += count;
				break;
			case 1:
				gameData.backpack.addDrug(reward[1], count);
				break;
			case 2:
				gameData.backpack.addEquipment(reward[1], 0, count);
				break;
			case 3:
				gameData.crystals += count;
				break;
			}
		}
		gameState = 6;
	}

	/**
	 * Frees whichever screen objects exist, not only the one that was shown. battleLost must be
	 * read before battle is set to null.
	 */
	private void leaveScreen() {
		if (battle != null) {
			battle.releaseSprites();
			battle.unloadImages();
			// 战斗失败即游戏结束，重新开始
			if (battle.battleLost)
				gameData = new GameData();
			battle = null;
		}
		if (shop != null) {
			shop.dispose();
			shop = null;
		}
		if (enhance != null) {
			enhance.release();
			enhance = null;
		}
		panel = null;
		box = null;
		clearKeys();
		gameState = 0;
	}

	private void paintMenu(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("金钱：" + gameData.gold + "  晶石：" + gameData.crystals, 160, 4, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menuLabels.length; i++) {
			// Rows are 19 px apart from y 24. For example, row 2 sits at y 62, and its highlight
			// bar covers x 100 to 220 from y 61.
			int y = 24 + i * 19;
			if (i == menuIndex) {
				g.setColor(0x3060a0);
				g.fillRect(100, y - 1, 120, 18);
			}
			g.setColor(0xffffff);
			g.drawString(menuLabels[i], 160, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintBox(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("打开宝箱", 160, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("得到金钱：" + box.gold, 160, 44, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < box.rewardTexts.length; i++)
			g.drawString(box.rewardTexts[i], 160, 64 + i * 20, Graphics.TOP | Graphics.HCENTER);
	}
}
