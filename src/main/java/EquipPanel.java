/*
 * Draws and drives a four-page party screen on a 320×240 area: hero stats with equipment and skill
 * sub-pages, bag equipment, bag consumables and the battle lineup, all read from and written to
 * game.gameData. render paints the shared frame, tab strip and gold, then the page chosen by tab,
 * and handleInput turns the GameCanvas key flags into changes to the same fields. The two sides
 * share cursor, scroll and state fields: tab picks the page, and menuState, panelState,
 * actionState, teamState and resultFlag step each page through its dialogs. Descriptions are
 * wrapped into wrappedLines when the selection changes and are scrolled one line at a time by the
 * render pass, whose tickCounter also times the result pop-ups.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout fields below are computed once, when the object is built, from width and height.
 * Changing those two moves the frame, the list rows and the description bar together, but the
 * dialogs use fixed coordinates such as x = 160, x = 110 and y = 120 and do not follow.
 */
public final class EquipPanel {
    /**
     * Java runs instance initialisers in textual order, so width and height must stay above the
     * fields that read them; otherwise those fields would be computed from 0. The tab spacing in
     * render, (width + 20) / 5 = 36, also comes from this value.
     */
    private int width = 160;             // 容器的宽
    private int height = 152;            // 容器的高
    /**
     * (320 − 160) >> 1 = 80 centres the panel in the 320-wide area that setClip(0, 0, 320, 240)
     * restores elsewhere. The outer frame drawn by render starts 10 pixels further left, at x =
     * 70.
     */
    private int originX = (320 - this.width) >> 1;        // 容器的横坐标
    /**
     * (240 − 152) >> 1 = 44. render draws the outer frame from originY − 35 = 9 down to 9 + 212 =
     * 221, which leaves room above the panel for the tab strip and below it for the gold footer.
     */
    private int originY = (240 - this.height) >> 1;        // 容器的纵坐标
    /**
     * With the default size these are 90 and 64: the top-left corner of the first list row. Each
     * further row is rowSpacing lower, and the hero sub-pages indent their rows by another 25
     * pixels.
     */
    private int contentX = this.originX + 10;  // 容器内容的横坐标
    private int contentY = this.originY + 20;  // 容器内容的纵坐标
    /**
     * List cells are 20 pixels tall, so a spacing of 24 leaves a 4-pixel gap. Four rows end at 64
     * + 3 · 24 + 20 = 156, above the grey description bar that starts at 167.
     */
    private int rowSpacing = 24;   // 内容的行间距
    /**
     * Every menu and picker of this width is centred on x = 160, so its left edge is 160 − 75 = 85
     * and its right edge is 235.
     */
    private static final int DIALOG_WIDTH = 150;        // 对话框的宽
    /**
     * 44 + 128 = 172 is the top of the 20-pixel clip in which description lines scroll. It sits
     * inside the grey bar that the pages fill from originY + 123 = 167 to 192.
     */
    private int detailY = this.originY + 128;     // 物品栏描述文本的纵坐标
    /**
     * Entry 0 leads to the hero picker, or straight to the result for some consumables. Entry 1
     * leads to the sell-quantity dialog. The bag menus clamp menuCursor to these two entries and
     * do not wrap around.
     */
    private static final String[] itemActions = {"装备使用", "淘汰出售"};   // 使用物品时显示的命令
    /**
     * In handleInput, menuCursor 0, 1 and 2 on this menu switch menuState to 2, 3 and 4. This menu
     * wraps around at both ends, unlike the bag menus.
     */
    private static final String[] heroMenuItems = {"详细属性", "更换装备", "查看技能"};

    /**
     * Set together with levelEnough when a hero is picked for a bag item. It is read while
     * panelState is 4 to choose the result text and is cleared when that result is dismissed, so
     * every pick is judged from false.
     */
    private boolean canEquip = false;      // 英雄是否能装备此装备
    /**
     * Same lifecycle as canEquip. renderEquipmentTab reads both flags to choose the result text.
     */
    private boolean levelEnough = false;   // 英雄等级是否足够高

    /**
     * This is an index into the visible window, not into the array. The entry it selects is
     * rowIndex + scrollOffset. The candidate dialog of the equipment sub-page shows up to five
     * rows, and its row 0 is the unequip entry rather than an item.
     */
    private int rowIndex = 0;              // 当前选项索引（相对于显示窗口顶端）
    /**
     * The number of entries scrolled off the top. The bag lists stop it at length − 4, so with six
     * items it reaches 2 and entry 5 is the last one reachable.
     */
    private int scrollOffset = 0;            // 显示范围偏移量
    /**
     * Dialog frame pieces are passed whole to GraphicsUtil.drawTiledPanel. Entries 5 to 9 are also
     * drawn directly: 5 as a two-half indicator, 6 to 8 as footer pieces and 9 as a left/right
     * pair beside the hero cell.
     */
    private Image[] frameImages = null;           // 对话框边框图像
    /**
     * The render methods read indexes 2 to 10. Index 3 is a 4×2 tab sheet, 8 a bar sheet cut into
     * four horizontal bands, 9 the digit sheet given to drawAlignedNumbers, and 10 a sheet of five
     * stacked per-hero bands.
     */
    private Image[] iconImages = null;              // 显示图标的图像
    /**
     * A horizontal strip of 15-pixel icon cells. renderSlot shows cell pos by shifting the whole
     * image left by pos · 15 behind a 15×16 clip.
     */
    private Image slotIcon = null;       // 物品栏图标
    /**
     * renderSlot draws the row whose index equals this value with the highlight colours. The bag
     * and skill lists set it equal to rowIndex. On the equipment-change page it instead chooses
     * the hero's slot, 0 to 3, and on the team page the party position.
     */
    private int selectedSlot = 0;        // 选中的物品栏位置
    /**
     * A position in gameData.party, not a hero id. Every lookup goes through party[heroIndex], and
     * up/down or left/right wrap it within 0..party.length − 1.
     */
    private int heroIndex = 0;               // 当前操作的英雄索引
    /**
     * This counter serves two animations. It times the description scroll, and once a result
     * pop-up is showing it sets that pop-up's width. Selection changes and resetCursor set it back
     * to 0.
     */
    private int tickCounter = 0;              // 动画计数器
    /**
     * Counts 1 to 10, then back to 0. Each frame it moves the two hero-switch indicators apart by
     * that many pixels, so they pulse outward.
     */
    private int arrowPhase = 0;              // 箭头动画的相位
    private int textIndex = 0;               // 滚动文本的当前行索引
    private int textScroll = 0;              // 滚动文本的偏移量
    private int menuState = 0;           // 人物页操作状态（0=浏览，1=操作菜单，2=详细属性，3=更换装备，4=查看技能）
    private int panelState = 0;      // 物品面板操作状态（0=浏览列表，1=动作菜单，2=英雄选择，3=确认对话框，4=结果提示）
    private int menuCursor = 0;              // 菜单光标位置
    /**
     * At 0, party[heroCursor] is drawn in the upper box with the next hero below it. At 1, it is
     * drawn in the lower box with the previous hero above it. Up sets 0 and down sets 1.
     */
    private int heroSlot = 0;            // 英雄选择框中高亮的行（0=上行，1=下行）
    /**
     * The party position of the picked hero. Up and down clamp it to 0..party.length − 1 without
     * wrapping. Single-target consumables and bag equipment are applied to party[heroCursor].
     */
    private int heroCursor = 0;              // 英雄选择光标索引
    private int actionState = 0;     // 更换装备阶段（0=选择栏位，1=选择装备，2=属性对比，3=执行更换）
    private int teamState = 0;          // 队伍状态（0=正常，1=队伍已满，2=主角不能离队，3=队友体力不足）
    private int resultFlag = 0;  // 使用物品的结果阶段（0=等待确认，1=显示结果）
    private int tab = 0;               // 当前显示的标签页（0=人物，1=装备，2=物品，3=队伍）
    /**
     * Starts at 1 when the sell dialog opens and stays between 1 and the stack count from
     * getStackCount or getDrugStackCount. The credited gold is price · quantity / 4.
     */
    private int quantity = 0;               // 选择数量（用于出售）
    private String[] wrappedLines = null;      // 滚动文本自动换行后的行数组

    /**
     * The owner of the shared game data. Every read and write of party, bag, equipment, skills,
     * battle slots and gold goes through game.gameData.
     */
    private GameCanvas game;
    /**
     * Keeps the three image sources by reference and starts on the hero page with the first row
     * selected. wrappedLines stays null, so no description scrolls until a key press loads one.
     */
    EquipPanel(GameCanvas game , Image[] frameImages , Image[] iconImages , Image slotIcon) {
        this.game = game;
        this.rowIndex = 0;
        this.scrollOffset = 0;
        this.selectedSlot = 0;
        this.frameImages = frameImages;
        this.slotIcon = slotIcon;
        this.iconImages = iconImages;
    }

    /**
     * 渲染面板
     *
     * @param g 用于绘制图形的 Graphics 对象
     */
    public final void render(Graphics g) {
        // The outer frame is 180×212 from (70, 9) with the default size. It is drawn first so the
        // panel, tabs and footer all sit on top of it.
        g.setColor(0x8D8689);
        g.fillRect(this.originX - 10, this.originY - 35, this.width + 20, this.height + 60);
        g.setColor(0x00);
        g.drawRect(this.originX - 10, this.originY - 35, this.width + 20, this.height + 60);
        g.setColor(0xECECE1);
        // The light inner panel at (80, 44), 160×152. The pages draw their rows and description
        // bar inside it.
        g.fillRect(this.originX, this.originY, this.width, this.height);
        // The strip image is tiled across the full frame width at the frame's top, one
        // image-height tall. The tab sheet is then drawn over it.
        GraphicsUtil.tileImageArea(g, this.iconImages[2], this.originX - 10, this.originY - 35, this.width + 20, this.iconImages[2].getHeight());
        GraphicsUtil.resetClip(g);
        g.setColor(0);
        // Divider lines at originY − 5 = 39 and originY + height + 4 = 200 mark off the tab strip
        // above and the footer below the panel.
        g.drawLine(this.originX - 10, this.originY - 5, this.originX + this.width + 10, this.originY - 5);
        g.drawLine(this.originX - 10, this.originY + this.height + 5 - 1, this.originX + this.width + 10, this.originY + this.height + 5 - 1);
        g.setColor(0);
        g.drawRect(this.originX, this.originY, this.width, this.height);
        // Four tabs start at x = 90 and are spaced (width + 20) / 5 = 36 apart, so they sit at 90,
        // 126, 162 and 198. The sheet has four columns and two rows: the current tab takes its
        // column from the top row and the other tabs from the bottom row.
        for (int i = 0; i < 4; i++) {
            if (this.tab == i) {
                GraphicsUtil.drawAlignedImage(g, this.iconImages[3], this.originX - 10 + 20 + (this.width + 20) / 5 * i, this.originY - 25, (this.iconImages[3].getWidth() >> 2) * i, 0, this.iconImages[3].getWidth() >> 2, this.iconImages[3].getHeight() / 2, g.TOP | g.LEFT);
            } else {
                GraphicsUtil.drawAlignedImage(g, this.iconImages[3], this.originX - 10 + 20 + (this.width + 20) / 5 * i, this.originY - 25, (this.iconImages[3].getWidth() >> 2) * i, this.iconImages[3].getHeight() / 2, this.iconImages[3].getWidth() >> 2, this.iconImages[3].getHeight() / 2, g.TOP | g.LEFT);
            }
        }
        GraphicsUtil.resetClip(g);

        // The footer pieces hang from y = originY − 35 + height + 60 − 2 = 219, just inside the
        // frame's bottom edge. frameImages[8] is placed 5 pixels to the right of frameImages[6]
        // and sits 3 pixels higher.
        g.drawImage(this.frameImages[6], this.originX - 5, this.originY - 35 + this.height + 60 - 2, g.LEFT | g.BOTTOM);
        g.drawImage(this.frameImages[7], this.originX - 15 + this.width + 20, this.originY - 35 + this.height + 60 - 2, g.RIGHT | g.BOTTOM);
        g.drawImage(this.frameImages[8], this.originX - 10 + 5 + frameImages[6].getWidth() + 5, this.originY - 35 + this.height + 60 - 5, g.LEFT | g.BOTTOM);
        g.setColor(0xffffff);
        // The gold total is right-aligned at originX + width − frameImages[7] width. With the
        // defaults that is 240 minus that width, so the number ends just left of the right footer
        // piece.
        g.drawString(this.game.gameData.gold + "", this.originX + 15 + this.width - frameImages[7].getWidth() - 15, this.originY - 35 + this.height + 60, g.RIGHT | g.BOTTOM);

        // Only the current tab's page is painted. Each page then draws, on top of its list, the
        // sub-dialog its state fields select.
        switch (this.tab) {
            case 0:
                renderHeroTab(g);
                break;
            case 1:
                renderEquipmentTab(g);
                break;
            case 2:
                renderDrugTab(g);
                break;
            case 3:
                renderTeamTab(g);
                break;
            default:
        }
    }

    // 渲染人物属性页
    private void renderHeroTab(Graphics g) {
        // 重置裁剪区域
        GraphicsUtil.resetClip(g);
        // The Actor is built at (originX, originY + height) = (80, 196), and this clip keeps the
        // sprite inside the left 74 pixels of the panel.
        g.setClip(this.originX, this.originY, 74, this.height);
        // 绘制人物形象
        Position pos = new Position(BattleScene.heroSpritePaths(this.game.gameData.party[this.heroIndex])[0], BattleScene.heroSpritePaths(this.game.gameData.party[this.heroIndex])[1]);
        Actor hero = new Actor(pos, 4, this.originX, this.originY + this.height);
        hero.setAction(7);
        hero.draw(g, 0, 0);
        GraphicsUtil.resetClip(g);
        g.setColor(0);
        // The 13-pixel column between the sprite and the stats holds iconImages[4] near its top
        // and a transformed copy drawn at y = originY + 106.
        g.drawRect(this.originX + 74, this.originY, 13, this.height);
        g.drawImage(this.iconImages[4], this.originX + 75, this.originY + 27, g.TOP | g.LEFT);
        GraphicsUtil.drawTransformedImage(g, this.iconImages[4], (byte) 1, this.originX + 75, this.originY + 106);
        // 绘制顶部栏
        GraphicsUtil.drawAlignedImage(g, this.iconImages[5], this.originX, this.originY + 5, this.iconImages[5].getWidth() * this.game.gameData.party[this.heroIndex] / 5, 0, this.iconImages[5].getWidth() / 5, this.iconImages[5].getHeight(), g.TOP | g.LEFT);
        // The header strip above takes one of five equal columns of iconImages[5] by hero id; for
        // example, id 2 starts at two fifths of the width. The top half of frameImages[5] is shown
        // unless the first party member is displayed, and the bottom half whenever the party has
        // more than one member.
        if (this.heroIndex != 0) {
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], this.originX + 60, this.originY + 3, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() / 2, g.TOP | g.LEFT);
        }
        if (this.game.gameData.party.length > 1) {
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], this.originX + 60, this.originY + 17, 0, this.frameImages[5].getHeight() / 2, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() / 2, g.TOP | g.LEFT);
        }
        g.drawImage(this.iconImages[6], this.originX + 90, this.originY + 3, 0);
        // The level is right-aligned at x = 225 using the digit sheet, so numbers of any length
        // end at the same place.
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getLevel(this.game.gameData.party[this.heroIndex]) + "", this.iconImages[9], this.originX + 145, this.originY + 12, g.TOP | g.RIGHT);
        // Label sheet split into 3 rows: HP, qi and experience, in that order down the page. Each stat
        // block is 42 pixels below the previous one.
        GraphicsUtil.drawAlignedImage(g, this.iconImages[7], this.originX + 110, this.originY + 26, 0, 0, this.iconImages[7].getWidth(), this.iconImages[7].getHeight() / 3, g.TOP | g.LEFT);
        // The current value is right-aligned with a trailing slash, and the maximum is
        // left-aligned at the same x = 210, so the slash always sits at the join whatever the
        // digit counts.
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getHp(this.game.gameData.party[this.heroIndex]) + "/", this.iconImages[9], this.originX + 130, this.originY + 47, g.TOP | g.RIGHT);
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getMaxHp(this.game.gameData.party[this.heroIndex]) + "", this.iconImages[9], this.originX + 130, this.originY + 47, g.TOP | g.LEFT);
        // The track comes first, from the bar sheet's fourth band, then the HP fill from the first
        // band, cut to width · hp / maxHp. A 60-pixel bar at 30 of 120 HP fills 15 pixels.
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56, 0, this.iconImages[8].getHeight() * 3 / 4, this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 4, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56, 0, 0, this.iconImages[8].getWidth() * this.game.gameData.getHp(this.game.gameData.party[this.heroIndex]) / this.game.gameData.getMaxHp(this.game.gameData.party[this.heroIndex]), this.iconImages[8].getHeight() / 4, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[7], this.originX + 110, this.originY + 26 + 42, 0, this.iconImages[7].getHeight() / 3, this.iconImages[7].getWidth(), this.iconImages[7].getHeight() / 3, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getQi(this.game.gameData.party[this.heroIndex]) + "/", this.iconImages[9], this.originX + 130, this.originY + 47 + 42, g.TOP | g.RIGHT);
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getMaxQi(this.game.gameData.party[this.heroIndex]) + "", this.iconImages[9], this.originX + 130, this.originY + 47 + 42, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56 + 42, 0, this.iconImages[8].getHeight() * 3 / 4, this.iconImages[8].getWidth(), this.iconImages[8].getHeight() * 3 / 4, g.TOP | g.LEFT);
        // The qi fill uses the second quarter of the bar sheet; the experience fill below uses the
        // third.
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56 + 42, 0, this.iconImages[8].getHeight() / 4, this.iconImages[8].getWidth() * this.game.gameData.getQi(this.game.gameData.party[this.heroIndex]) / this.game.gameData.getMaxQi(this.game.gameData.party[this.heroIndex]), this.iconImages[8].getHeight() / 4, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[7], this.originX + 110, this.originY + 26 + 42 + 42, 0, this.iconImages[7].getHeight() * 2 / 3, this.iconImages[7].getWidth(), this.iconImages[7].getHeight() / 3, g.TOP | g.LEFT);
        // Experience is drawn over the amount needed for the next level, with the same slash join,
        // two blocks below HP at y = originY + 131.
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getExp(this.game.gameData.party[this.heroIndex]) + "/", this.iconImages[9], this.originX + 130, this.originY + 47 + 84, g.TOP | g.RIGHT);
        GraphicsUtil.drawAlignedNumbers(g, this.game.gameData.getNextLevelExp(this.game.gameData.party[this.heroIndex]) + "", this.iconImages[9], this.originX + 130, this.originY + 47 + 84, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56 + 42 + 42, 0, this.iconImages[8].getHeight() * 3 / 4, this.iconImages[8].getWidth(), this.iconImages[8].getHeight() * 3 / 4, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedImage(g, this.iconImages[8], this.originX + 96, this.originY + 56 + 42 + 42, 0, this.iconImages[8].getHeight() * 2 / 4, this.iconImages[8].getWidth() * this.game.gameData.getExp(this.game.gameData.party[this.heroIndex]) / this.game.gameData.getNextLevelExp(this.game.gameData.party[this.heroIndex]), this.iconImages[8].getHeight() / 4, g.TOP | g.LEFT);
        // 绘制面板
        switch (this.menuState) {
            // Menu state 1 overlays the three-entry action menu on the stats page, with menuCursor
            // highlighted.
            case 1:
                renderMenu(g, heroMenuItems.length, this.menuCursor, heroMenuItems);
                break;
            case 2:
                // The detail view reuses the comparison dialog with absolute values and with the
                // hero-switch indicators on. While it is open, left and right in handleInput
                // change heroIndex and the values follow.
                renderStatCompare(g, this.game.gameData.party[this.heroIndex], true,
                        (this.game.gameData.getAttackMin(this.game.gameData.party[this.heroIndex]) + "/")
                                + this.game.gameData.getAttackMax(this.game.gameData.party[this.heroIndex]),
                        this.game.gameData.getMaxHp(this.game.gameData.party[this.heroIndex]) + "",
                        this.game.gameData.getMaxQi(this.game.gameData.party[this.heroIndex]) + "",
                        this.game.gameData.getDefense(this.game.gameData.party[this.heroIndex]) + "",
                        this.game.gameData.getCritRate(this.game.gameData.party[this.heroIndex]) + "",
                        this.game.gameData.getDodgeRate(this.game.gameData.party[this.heroIndex]) + "");
                break;
            case 3:
                // The equipment page covers the panel from 20 pixels above its top. It shows the
                // hero's band from the five-band sheet centred at x = 160, where the tab strip
                // would otherwise be.
                GraphicsUtil.drawBox(g, this.originX, this.originY - 20, this.width + 1, this.height + 1 + 20, 0xECECE1, 0xECECE1, 0xECECE1, 0x000000);
                GraphicsUtil.drawAlignedImage(g, this.iconImages[10], 160, this.originY - 10, 0, this.iconImages[10].getHeight() * this.game.gameData.party[this.heroIndex] / 5, this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 5, g.TOP | g.HCENTER);
                // The indicators appear only when there is another hero to switch to. arrowPhase
                // moves each half 0 to 10 pixels away from the centred band.
                if (this.game.gameData.party.length > 1) {
                    arrowPhase++;
                    if (this.arrowPhase > 10) {
                        this.arrowPhase = 0;
                    }
                    GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 - this.iconImages[10].getWidth()) / 2 - 2 - this.arrowPhase, this.originY - 5, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.RIGHT);
                    GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 + this.iconImages[10].getWidth()) / 2 + 2 + this.arrowPhase, this.originY - 5, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.LEFT);
                }
                // Empty frames are drawn first for all four slots, so slots without equipment
                // still show their boxes.
                for (int i = 0; i < 4; i++) {
                    GraphicsUtil.drawBox(g, this.contentX + 25, this.contentY + i * this.rowSpacing, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
                    GraphicsUtil.drawBox(g, this.contentX + 25 + 16 + 4 + 2, this.contentY + i * this.rowSpacing, 79, 20, 0x395162, 0x395162, 0xAEB79D, 0x395162);
                }
                for (int i = 0; i < 4; i++) {
                    // Slot 0 takes its icon cell from the hero's icon base; slots 1 to 3 use cells
                    // 3, 4 and 5 (i + 2). Occupied pieces that are not artifacts show
                    // "+enhanceLevel" after the name. Artifacts and empty slots (resourceIndex −1)
                    // show the name alone.
                    if (this.game.gameData.heroEquipment != null) {
                        if (i == 0) {
                            if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].resourceIndex != -1) {
                                if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].isArtifact != 1) {
                                    renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name + "+" + this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].enhanceLevel, this.slotIcon, i + this.game.gameData.getIconBase(this.game.gameData.party[this.heroIndex]), null);
                                } else {
                                    renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name, this.slotIcon, i + this.game.gameData.getIconBase(this.game.gameData.party[this.heroIndex]), null);
                                }
                            } else {
                                renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name, this.slotIcon, i + this.game.gameData.getIconBase(this.game.gameData.party[this.heroIndex]), null);
                            }
                        } else {
                            if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].resourceIndex != -1) {
                                if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].isArtifact != 1) {
                                    renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name + "+" + this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].enhanceLevel, this.slotIcon, i + 2, null);

                                } else {
                                    renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name, this.slotIcon, i + 2, null);
                                }
                            } else {
                                renderSlot(g, this.contentX + 25, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][i].name, this.slotIcon, i + 2, null);
                            }
                        }
                    }
                }
                // 底部栏
                int barY = this.detailY;
                g.setColor(0xB5AEB1);
                // The grey description bar runs from y = 167 to 192. The text clip starts 5 pixels
                // lower, at detailY.
                g.fillRect(this.originX + 1, this.originY + 123, this.width - 1, 25);
                // The description scrolls only while a slot is being chosen. In the candidate and
                // comparison states the bar stays empty, and the counters are not advanced.
                if (this.actionState == 0 && this.wrappedLines != null) {
                    g.setClip(this.originX, barY, this.width, 20);
                    g.setColor(0);
                    g.drawString(this.wrappedLines[this.textIndex], 160, barY + this.textScroll, g.TOP | g.HCENTER);
                    if (this.textIndex < this.wrappedLines.length - 1) {
                        g.drawString(this.wrappedLines[this.textIndex + 1], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
                    } else if (this.textIndex == this.wrappedLines.length - 1) {
                        g.drawString(this.wrappedLines[0], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
                    }
                    // The counter passes 20 on the 21st frame. textScroll then drops by one per
                    // frame until it reaches −21, when the next line takes over and both values
                    // reset, so each line stays for about 41 frames.
                    this.tickCounter++;
                    if (this.tickCounter > 20) {
                        this.textScroll--;
                        if (this.textScroll < -20) {
                            this.textIndex++;
                            this.tickCounter = 0;
                            this.textScroll = 0;
                            if (this.textIndex > this.wrappedLines.length - 1) {
                                this.textIndex = 0;
                            }
                        }
                    }
                }

                // There are j rows: the unequip entry plus up to four candidates. With six
                // candidates j = 5, the box is 5 · 25 + 15 = 140 tall starting at y = 50, and the
                // rows begin at startY = 55.
                if (this.actionState == 1) {
                    try {
                        int j;
                        if (this.game.gameData.candidateCells != null) {
                            j = this.game.gameData.candidates.length > 4 ? 4 : this.game.gameData.candidates.length;
                        } else {
                            j = 0;
                        }
                        j = j + 1;
                        GraphicsUtil.resetClip(g);
                        int boxHeight = j * 25 + 15;
                        int startY = 120 - boxHeight / 2 + 5;
                        GraphicsUtil.drawTiledPanel(g, frameImages, 0xECECE1, 160 - DIALOG_WIDTH / 2, 120 - boxHeight / 2, DIALOG_WIDTH, j * 25 + 15);
                        // The highlight box is 90 wide from x = 115 and moves down 25 pixels for
                        // each step of rowIndex from startY.
                        GraphicsUtil.drawBox(g, 115, startY + 25 * this.rowIndex, 90, 25, 0xECECE1, 0xCDB075, 0xBC5512, 0x8B4114);
                        for (int i = 0; i < j; i++) {
                            // Row 0 is always the unequip entry. Row i ≥ 1 shows candidates[i − 1
                            // + scrollOffset], with "+enhanceLevel" unless the candidate is an
                            // artifact.
                            if (i == 0) {
                                if (this.rowIndex != i) {
                                    g.setColor(0);
                                    g.drawString("卸下", 160, startY + i * 25 + 5, g.TOP | g.HCENTER);
                                } else {
                                    GraphicsUtil.drawBorderedString(g, "卸下", 160, startY + i * 25 + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
                                }
                            } else {
                                if (this.game.gameData.candidates[i - 1 + this.scrollOffset].isArtifact != 1) {
                                    if (this.rowIndex != i) {
                                        g.setColor(0);
                                        g.drawString(this.game.gameData.candidates[i - 1 + this.scrollOffset].name + "+" + this.game.gameData.candidates[i - 1 + this.scrollOffset].enhanceLevel, 160, startY + i * 25 + 5, g.TOP | g.HCENTER);
                                    } else {
                                        GraphicsUtil.drawBorderedString(g, this.game.gameData.candidates[i - 1 + this.scrollOffset].name + "+" + this.game.gameData.candidates[i - 1 + this.scrollOffset].enhanceLevel, 160, startY + i * 25 + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
                                    }
                                } else {
                                    if (this.rowIndex != i) {
                                        g.setColor(0);
                                        g.drawString(this.game.gameData.candidates[i - 1 + this.scrollOffset].name, 160, startY + i * 25 + 5, g.TOP | g.HCENTER);
                                    } else {
                                        GraphicsUtil.drawBorderedString(g, this.game.gameData.candidates[i - 1 + this.scrollOffset].name, 160, startY + i * 25 + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while building the candidate dialog is logged, and the
                        // rest of the dialog is skipped for this frame without ending the render
                        // call.
                        GraphicsUtil.log("展开装备出错" + e);
                    }
                }
                // Each value is the preview stat with the chosen candidate minus the hero's
                // current stat. candidateCells[rowIndex + scrollOffset − 1] supplies the last two
                // arguments of every preview call; the −1 is there because row 0 is the unequip
                // entry.
                if (this.actionState == 2) {
                    try {
                        if (this.game.gameData.candidateCells != null) {
                            int minAtt = this.game.gameData.previewAttackMin(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getAttackMin(this.game.gameData.party[this.heroIndex]);
                            int maxAtt = this.game.gameData.previewAttackMax(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getAttackMax(this.game.gameData.party[this.heroIndex]);
                            int life = this.game.gameData.previewHp(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getMaxHp(this.game.gameData.party[this.heroIndex]);
                            int qi = this.game.gameData.previewQi(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getMaxQi(this.game.gameData.party[this.heroIndex]);
                            int defense = this.game.gameData.previewDefense(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getDefense(this.game.gameData.party[this.heroIndex]);
                            int crit = this.game.gameData.previewCrit(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getCritRate(this.game.gameData.party[this.heroIndex]);
                            int dodge = this.game.gameData.previewDodge(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]) - this.game.gameData.getDodgeRate(this.game.gameData.party[this.heroIndex]);
                            // The differences pass through formatSigned, so an attack change of +5
                            // minimum and −3 maximum reads "+5/-3".
                            String attChange = (formatSigned(minAtt) + "/") + formatSigned(maxAtt);
                            String lifeChange = formatSigned(life);
                            String power = formatSigned(qi);
                            String defChange = formatSigned(defense);
                            String critChange = formatSigned(crit);
                            String dodgeChange = formatSigned(dodge);
                            renderStatCompare(g, this.game.gameData.party[this.heroIndex], false, attChange, lifeChange, power, defChange, critChange, dodgeChange);
                        }
                    } catch (Exception e) {
                        GraphicsUtil.log("装备属性变化出错" + e);
                    }
                }
                break;
            // The skill page uses the same frame as the equipment page and lists up to four skills
            // starting at scrollOffset. Skills with costType 1 use icon cell 10; the others use
            // cell 7 + kind.
            case 4:
                int skillCount;
                try {
                    int displayCount;
                    skillCount = this.game.gameData.skills[this.game.gameData.party[this.heroIndex]].length;
                    displayCount = skillCount > 4 ? 4 : skillCount;
                    GraphicsUtil.drawBox(g, this.originX, this.originY - 20, this.width + 1, this.height + 1 + 20, 0xECECE1, 0xECECE1, 0xECECE1, 0x000000);
                    GraphicsUtil.drawAlignedImage(g, this.iconImages[10], 160, this.originY - 10, 0, this.iconImages[10].getHeight() * this.game.gameData.party[this.heroIndex] / 5, this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 5, g.TOP | g.HCENTER);
                    if (this.game.gameData.party.length > 1) {
                        arrowPhase++;
                        if (this.arrowPhase > 10) {
                            this.arrowPhase = 0;
                        }
                        GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 - this.iconImages[10].getWidth()) / 2 - 2 - this.arrowPhase, this.originY - 5, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.RIGHT);
                        GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 + this.iconImages[10].getWidth()) / 2 + 2 + this.arrowPhase, this.originY - 5, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.LEFT);
                    }
                    for (int row = 0; row < 4; row++) {
                        GraphicsUtil.drawBox(g, this.contentX + 25, this.contentY + row * this.rowSpacing, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
                        GraphicsUtil.drawBox(g, this.contentX + 25 + 16 + 4 + 2, this.contentY + row * this.rowSpacing, 79, 20, 0x395162, 0x395162, 0xAEB79D, 0x395162);
                    }
                    for (int row = 0; row < displayCount; row++) {
                        if (this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][row + this.scrollOffset].costType == 1) {
                            renderSlot(g, this.contentX + 25, this.contentY + row * this.rowSpacing, row, this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][row + this.scrollOffset].displayName, this.slotIcon, 10, null);
                        } else {
                            renderSlot(g, this.contentX + 25, this.contentY + row * this.rowSpacing, row, this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][row + this.scrollOffset].displayName, this.slotIcon, 7 + this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][row + this.scrollOffset].kind, null);
                        }
                    }
                    // 底部栏
                    barY = this.detailY;
                    g.setColor(0xB5AEB1);
                    g.fillRect(this.originX + 1, this.originY + 123, this.width - 1, 25);
                    // The skill page has no sub-state of its own, so its description scrolls
                    // whenever wrappedLines is set.
                    if (this.wrappedLines != null) {
                        g.setClip(this.originX, barY, this.width, 20);
                        g.setColor(0);
                        g.drawString(this.wrappedLines[this.textIndex], 160, barY + this.textScroll, g.TOP | g.HCENTER);
                        if (this.textIndex < this.wrappedLines.length - 1) {
                            g.drawString(this.wrappedLines[this.textIndex + 1], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
                        } else if (this.textIndex == this.wrappedLines.length - 1) {
                            g.drawString(this.wrappedLines[0], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
                        }
                        this.tickCounter++;
                        if (this.tickCounter > 20) {
                            this.textScroll--;
                            if (this.textScroll < -20) {
                                this.textIndex++;
                                this.tickCounter = 0;
                                this.textScroll = 0;
                                if (this.textIndex > this.wrappedLines.length - 1) {
                                    this.textIndex = 0;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged, and the rest of the skill page is not drawn this
                    // frame.
                    GraphicsUtil.log("查看技能出错" + e);
                }
            default:
        }
    }

    /**
     * Puts "+" in front of zero and positive values so that every stat change shows a sign: 5
     * becomes "+5", 0 becomes "+0" and −3 stays "-3".
     */
    private static String formatSigned(int val) {
        String str;
        if (val >= 0) {
            str = "+" + val;
        } else {
            str = val + "";
        }
        return str;
    }

    /**
     * Centres a 120-wide dialog on (160, 120) with the hero's band, six stat rows and
     * confirm/cancel labels. Rows are one font-width of a wide character plus 3 apart; at width
     * 12, rowHeight is 15, totalHeight is 15 · 7 + 35 = 140, the dialog spans y 50 to 190,
     * contentTop is 55 and the labels rest on y 187. drawArrow adds the pulsing hero-switch
     * indicators and advances arrowPhase.
     */
    private void renderStatCompare(Graphics g, int heroIdx, boolean drawArrow, String attack, String maxHp, String maxQi, String defense, String crit, String dodge) {
        int rowHeight = GameCanvas.font.stringWidth("笑") + 3;
        int totalHeight = rowHeight * 7 + 35;
        int contentTop = 120 - totalHeight / 2 + 5;
        int actionY = 120 + totalHeight / 2 - 3;

        GraphicsUtil.resetClip(g);
        GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 100, 120 - totalHeight / 2, 120, totalHeight);

        // Header strip
        GraphicsUtil.drawAlignedImage(g, this.iconImages[10], 160, contentTop, 0, this.iconImages[10].getHeight() * heroIdx / 5, this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 5, g.TOP | g.HCENTER);
        // The indicators are placed 2 pixels beyond each side of the band, plus arrowPhase, and 5
        // pixels below the band's top.
        if (drawArrow) {
            this.arrowPhase++;
            if (this.arrowPhase > 10) {
                this.arrowPhase = 0;
            }
            GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 - this.iconImages[10].getWidth()) / 2 - 2 - this.arrowPhase, contentTop + 5, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.RIGHT);
            GraphicsUtil.drawAlignedImage(g, this.frameImages[9], (320 + this.iconImages[10].getWidth()) / 2 + 2 + this.arrowPhase, contentTop + 5, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), g.TOP | g.LEFT);
        }

        // Stats list
        GraphicsUtil.drawBorderedString(g, "攻击", 110, contentTop + 18 + 3 + 0 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        // Labels start at x = 110 and values are right-aligned at x = 210. Each value sits 6
        // pixels lower than its label so the digit sheet lines up with the text.
        GraphicsUtil.drawAlignedNumbers(g, attack, this.iconImages[9], 210, contentTop + 18 + 9 + 0 * rowHeight, g.TOP | g.RIGHT);
        GraphicsUtil.drawBorderedString(g, "生命", 110, contentTop + 18 + 3 + 1 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, maxHp, this.iconImages[9], 210, contentTop + 18 + 9 + 1 * rowHeight, g.TOP | g.RIGHT);
        GraphicsUtil.drawBorderedString(g, "真气", 110, contentTop + 18 + 3 + 2 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, maxQi, this.iconImages[9], 210, contentTop + 18 + 9 + 2 * rowHeight, g.TOP | g.RIGHT);
        GraphicsUtil.drawBorderedString(g, "防御", 110, contentTop + 18 + 3 + 3 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, defense, this.iconImages[9], 210, contentTop + 18 + 9 + 3 * rowHeight, g.TOP | g.RIGHT);
        GraphicsUtil.drawBorderedString(g, "暴击", 110, contentTop + 18 + 3 + 4 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, crit, this.iconImages[9], 210, contentTop + 18 + 9 + 4 * rowHeight, g.TOP | g.RIGHT);
        GraphicsUtil.drawBorderedString(g, "闪避", 110, contentTop + 18 + 3 + 5 * rowHeight, 0x732712, 0xffffff, g.TOP | g.LEFT);
        GraphicsUtil.drawAlignedNumbers(g, dodge, this.iconImages[9], 210, contentTop + 18 + 9 + 5 * rowHeight, g.TOP | g.RIGHT);

        // Action buttons
        GraphicsUtil.drawBorderedString(g, "确定", 110, actionY, 0xF7D808, 0x732712, g.BOTTOM | g.LEFT);
        // Both labels rest on actionY, 3 pixels above the dialog's bottom edge, at the dialog's
        // inner left and right margins.
        GraphicsUtil.drawBorderedString(g, "取消", 210, actionY, 0xF7D808, 0x732712, g.BOTTOM | g.RIGHT);
    }

    /**
     * 渲染背包装备列表
     *
     * @param g 用于绘制图形的 Graphics 对象
     */
    private void renderEquipmentTab(Graphics g) {
        // Each row has three cells: icon (20 wide), name (79) and count (38). The count cell
        // starts at contentX + 87 = 177.
        for (int i = 0; i < 4; i++) {
            GraphicsUtil.drawBox(g, this.contentX, this.contentY + i * this.rowSpacing, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, this.contentX + 16 + 4, this.contentY + i * this.rowSpacing, 79, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, (this.contentX + 16 + 4 + 2) + 75 + 4 + 2, this.contentY + i * this.rowSpacing, 38, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
        }
        // The bar is filled before the rows so that rows never overlap it. textY is the clip top
        // used by the scrolling description.
        int textY = this.detailY;
        g.setColor(0xB5AEB1);
        g.fillRect(this.originX + 1, this.originY + 123, this.width - 1, 25);
        // Rows show name, an icon column from type + accuracy, and the stack count in the
        // right cell.
        if (this.game.gameData.backpack.equipment != null) {
            // With more than four entries, exactly four rows are drawn from scrollOffset.
            // Otherwise each entry gets a row; the down key scrolls only lists longer than four.
            if (this.game.gameData.backpack.equipment.length > 4) {
                for (int i = 0; i < 4; i++) {
                    renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.backpack.equipment[this.scrollOffset + i].name, this.slotIcon, this.game.gameData.backpack.equipment[this.scrollOffset + i].type + this.game.gameData.backpack.equipment[this.scrollOffset + i].accuracy, this.game.gameData.backpack.equipment[this.scrollOffset + i].count + "");
                }
            } else {
                for (int i = 0; i < this.game.gameData.backpack.equipment.length; i++) {
                    renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.backpack.equipment[this.scrollOffset + i].name, this.slotIcon, this.game.gameData.backpack.equipment[this.scrollOffset + i].type + this.game.gameData.backpack.equipment[this.scrollOffset + i].accuracy, this.game.gameData.backpack.equipment[this.scrollOffset + i].count + "");
                }
            }
            // The top half of frameImages[5] marks rows scrolled off above. The bottom half is
            // drawn under the fourth row whatever the list length.
            if (this.scrollOffset > 0) {
                GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, this.originY + 5, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.HCENTER);
            }
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, this.contentY + 4 * this.rowSpacing, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.HCENTER);
            // The description is drawn whenever the bag holds equipment. It only advances while
            // the list itself has focus (panelState 0), so it stays still behind the menus.
            g.setClip(this.originX, textY, this.width, 20);
            g.setColor(0);
            g.drawString(this.wrappedLines[this.textIndex], 160, textY + this.textScroll, g.TOP | g.HCENTER);
            if (this.textIndex < this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[this.textIndex + 1], 160, textY + 20 + this.textScroll, g.TOP | g.HCENTER);
            } else if (this.textIndex == this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[0], 160, textY + 20 + this.textScroll, g.TOP | g.HCENTER);
            }
        }
        if (this.panelState == 0 && this.game.gameData.backpack.equipment != null) {
            this.tickCounter++;
            if (this.tickCounter > 20) {
                this.textScroll--;
                if (this.textScroll < -20) {
                    this.textIndex++;
                    this.tickCounter = 0;
                    this.textScroll = 0;
                    if (this.textIndex > this.wrappedLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }

        GraphicsUtil.resetClip(g);
        // Dialogs are drawn in stacking order: the action menu stays visible under the hero picker
        // and under the result pop-up.
        if (this.panelState == 1 || this.panelState == 2 || this.panelState == 4) {
            renderMenu(g, itemActions.length, this.menuCursor, itemActions);
        }

        if (this.panelState == 3) {
            this.renderConfirmDialog(g);
        }
        if (this.panelState == 2 || this.panelState == 4) {
            renderHeroPicker(g);
        }

        // 装备结果提示
        if (this.panelState == 4) {
            // canEquip chooses between "不能使用" and the level check, and levelEnough then chooses
            // between success and "使用级别不够". Both flags are set by the confirm step of panelState 2
            // in handleInput.
            String recoverText = "";
            if (this.canEquip) {
                if (this.levelEnough) {
                    recoverText = "装备成功";
                } else {
                    recoverText = "使用级别不够";
                }
            } else {
                recoverText = "不能使用";
            }
            // Starting from 0, the counter goes 10, 20, … 130, 140 and is then held at 136. The
            // pop-up therefore widens from 50 pixels to its final 176, centred on x = 160.
            if (this.tickCounter >= 136) {
                this.tickCounter = 136;
            } else {
                this.tickCounter += 10;
            }

            // 40 is the width before any growth. Height and position stay fixed at 30 pixels from
            // y = 105, with the text 5 pixels below the top.
            int curWidth = this.tickCounter + 40;
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - curWidth / 2, 105, curWidth, 30);
            g.setColor(0);
            g.drawString(recoverText, 160, 110, g.TOP | g.HCENTER);
        }
    }

    /**
     * 渲染背包物品列表
     *
     * @param g 用于绘制图形的 Graphics 对象
     */
    private void renderDrugTab(Graphics g) {
        // The three cells of each row are drawn before the null check, so an empty bag still shows
        // four blank rows and the grey bar.
        for (int i = 0; i < 4; i++) {
            GraphicsUtil.drawBox(g, this.contentX, this.contentY + i * this.rowSpacing, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, this.contentX + 16 + 4, this.contentY + i * this.rowSpacing, 79, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, (this.contentX + 16 + 4 + 2) + 75 + 4 + 2, this.contentY + i * this.rowSpacing, 38, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
        }
        // 底部栏
        int barY = this.detailY;
        g.setColor(0xB5AEB1);
        g.fillRect(this.originX + 1, this.originY + 123, this.width - 1, 25);
        // With no consumables the method returns here, so neither the description nor any dialog
        // is painted.
        if (this.game.gameData.backpack.drugs == null) {
            return;
        }
        if (this.game.gameData.backpack.drugs.length > 4) {
            for (int i = 0; i < 4; i++) {
                // Every consumable uses icon cell 6 and shows its stack count in the right cell.
                renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.backpack.drugs[this.scrollOffset + i].displayName, this.slotIcon, 6, this.game.gameData.backpack.drugs[this.scrollOffset + i].count + "");
            }
        } else {
            for (int i = 0; i < this.game.gameData.backpack.drugs.length; i++) {
                renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.backpack.drugs[this.scrollOffset + i].displayName, this.slotIcon, 6, this.game.gameData.backpack.drugs[this.scrollOffset + i].count + "");
            }
        }
        if (this.scrollOffset > 0) {
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, this.originY + 5, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.HCENTER);
        }
        GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, this.contentY + 4 * this.rowSpacing, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.HCENTER);
        // 描述文本
        if (this.wrappedLines != null) {
            g.setClip(this.originX, barY, this.width, 20);
            g.setColor(0);
            g.drawString(this.wrappedLines[this.textIndex], 160, barY + this.textScroll, g.TOP | g.HCENTER);
            if (this.textIndex < this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[this.textIndex + 1], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
            } else if (this.textIndex == this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[0], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
            }
        }
        // As on the equipment page, the description advances only while the list has focus.
        if (this.panelState == 0) {
            this.tickCounter++;
            if (this.tickCounter > 20) {
                this.textScroll--;
                if (this.textScroll < -20) {
                    this.textIndex++;
                    this.tickCounter = 0;
                    this.textScroll = 0;
                    if (this.textIndex > this.wrappedLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }

        // The full 320×240 clip is restored before the dialogs so they are not cut to the 20-pixel
        // description bar.
        g.setClip(0, 0, 320, 240);
        if (this.panelState == 1 || this.panelState == 2 || this.panelState == 4) {
            renderMenu(g, itemActions.length, this.menuCursor, itemActions);
        }
        if (this.panelState == 2 || this.panelState == 4) {
            renderHeroPicker(g);
        }
        if (this.panelState == 3) {
            this.renderConfirmDialog(g);
        }
        // 显示使用物品结果
        if (this.panelState == 4) {
            // Types 2 and 3 get the growing "不能使用" pop-up, with the same counter trace as the
            // equipment result. Other items show hero bars instead.
            if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].type == 2 || this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].type == 3) {
                if (this.tickCounter >= 136) {
                    this.tickCounter = 136;
                } else {
                    this.tickCounter += 10;
                }
                int drawWidth = this.tickCounter + 40;
                GraphicsUtil.resetClip(g);
                GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - drawWidth / 2, 105, drawWidth, 30);
                g.setColor(0);
                g.drawString("不能使用", 160, 110, g.TOP | g.HCENTER);
            } else {
                try {
                    // targetsAll == 0 is a single target: only the picked hero's bars are shown.
                    // Otherwise the whole party's bars are shown.
                    if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].targetsAll == 0) {
                        renderHeroBars(g, 1, this.heroCursor);
                    } else {
                        renderHeroBars(g, this.game.gameData.party.length, 0);
                    }
                } catch (Exception e) {
                    // An exception while drawing the bars is printed, and the bars are skipped for
                    // this frame.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 渲染队伍列表
     *
     * @param g 用于绘制图形的 Graphics 对象
     */
    private void renderTeamTab(Graphics g) {
        // The same three-cell rows as the bag pages; the right cell holds the battle status word.
        for (int i = 0; i < 4; i++) {
            GraphicsUtil.drawBox(g, this.contentX, this.contentY + i * this.rowSpacing, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, this.contentX + 16 + 4, this.contentY + i * this.rowSpacing, 79, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBox(g, (this.contentX + 16 + 4 + 2) + 75 + 4 + 2, this.contentY + i * this.rowSpacing, 38, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
        }

        int barY = this.detailY;

        g.setColor(0xB5AEB1);
        g.fillRect(this.originX + 1, this.originY + 123, this.width - 1, 25);
        // Each party member gets a row with the hero's name. The right cell reads "战斗" when
        // getBattleSlot reports a slot, or "待命" when it returns −1.
        for (int i = 0; i < this.game.gameData.party.length; i++) {
            if (this.game.gameData.getBattleSlot(this.game.gameData.party[i]) != -1) {
                renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroNames[this.game.gameData.party[i + this.scrollOffset]], this.slotIcon, 0 + this.game.gameData.getIconBase(this.game.gameData.party[i + this.scrollOffset]), "战斗");
            } else {
                renderSlot(g, this.contentX, this.contentY + i * this.rowSpacing, i, this.game.gameData.heroNames[this.game.gameData.party[i + this.scrollOffset]], this.slotIcon, 0 + this.game.gameData.getIconBase(this.game.gameData.party[i + this.scrollOffset]), "待命");
            }
        }
        // The description scrolls only while no team message is showing.
        if (this.teamState == 0 && this.wrappedLines != null) {
            g.setClip(this.originX, barY, this.width, 20);
            g.setColor(0);
            g.drawString(this.wrappedLines[this.textIndex], 160, barY + this.textScroll, g.TOP | g.HCENTER);
            if (this.textIndex < this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[this.textIndex + 1], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
            } else if (this.textIndex == this.wrappedLines.length - 1) {
                g.drawString(this.wrappedLines[0], 160, barY + 20 + this.textScroll, g.TOP | g.HCENTER);
            }
            tickCounter++;
            if (this.tickCounter > 20) {
                this.textScroll--;
                if (this.textScroll < -20) {
                    this.textIndex++;
                    this.tickCounter = 0;
                    this.textScroll = 0;
                    if (this.textIndex > this.wrappedLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        String showText;
        // Messages 1 to 3 use the same growing pop-up. tickCounter is not reset when teamState
        // changes, so the pop-up starts from whatever value the scroll timer had reached, anywhere
        // from 0 to about 41.
        if (teamState == 1) {
            showText = "队伍不能超过三人";
            if (this.tickCounter >= 136) {
                this.tickCounter = 136;
            } else {
                this.tickCounter += 10;
            }
            int curWidth = this.tickCounter + 40;
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - curWidth / 2, 105, curWidth, 30);
            g.setColor(0);
            g.drawString(showText, 160, 110, g.TOP | g.HCENTER);
        } else if (teamState == 2) {
            showText = "主角不能离队";
            if (this.tickCounter >= 136) {
                this.tickCounter = 136;
            } else {
                this.tickCounter += 10;
            }
            int drawWidth = this.tickCounter + 40;
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - drawWidth / 2, 105, drawWidth, 30);
            g.setColor(0);
            g.drawString(showText, 160, 110, g.TOP | g.HCENTER);
        } else if (teamState == 3) {
            showText = "队友体力不足";
            if (this.tickCounter >= 136) {
                this.tickCounter = 136;
            } else {
                this.tickCounter += 10;
            }
            int drawWidth = this.tickCounter + 40;
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - drawWidth / 2, 105, drawWidth, 30);
            g.setColor(0);
            g.drawString(showText, 160, 110, g.TOP | g.HCENTER);
        }
    }

    /**
     * 绘制英雄的状态条（生命、真气等）。
     *
     * @param g          用于绘制图像的 Graphics 对象
     * @param count      要显示的英雄数量
     * @param startIndex 显示的英雄索引（當 count 為 1 時使用）
     */
    private void renderHeroBars(Graphics g, int count, int startIndex) {
        // Each row is one portrait band plus 3 pixels. The box is rowHeight · count + 20 tall,
        // centred on y = 120, and the rows start 10 pixels inside its top edge.
        int rowHeight = this.iconImages[10].getHeight() / 5 + 3;
        int boxHeight = rowHeight * count + 20;
        int startY = 120 - boxHeight / 2 + 10;
        GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - DIALOG_WIDTH / 2, 120 - boxHeight / 2, DIALOG_WIDTH, rowHeight * count + 20);
        // For a single target, startIndex is a party position and its bars take one row. Otherwise
        // rows 0 to count − 1 show party positions 0 upward, and startIndex is not used.
        if (count == 1) {
            GraphicsUtil.drawAlignedImage(g, this.iconImages[10], 100, startY, 0, this.iconImages[10].getHeight() * this.game.gameData.party[startIndex] / 5, this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 5, g.TOP | g.LEFT);
            g.setColor(0);
            // Three 52-pixel outlines stacked 7 pixels apart hold the HP (red), qi (blue) and rage
            // (green) fills, each up to 51 pixels wide. HP 50 of 200 fills 51 · 50 / 200 = 12.
            // Rage is measured out of 100, so rage 100 fills all 51.
            g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY, 52, 4);
            g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY + 7, 52, 4);
            g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY + 14, 52, 4);
            g.setColor(0xff0000);
            g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + 0, 51 * this.game.gameData.getHp(this.game.gameData.party[startIndex]) / this.game.gameData.getMaxHp(this.game.gameData.party[startIndex]), 3);
            g.setColor(0xff);
            g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + 7, 51 * this.game.gameData.getQi(this.game.gameData.party[startIndex]) / this.game.gameData.getMaxQi(this.game.gameData.party[startIndex]), 3);
            g.setColor(0xff00);
            g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + 14, 51 * this.game.gameData.getRage(this.game.gameData.party[startIndex]) / 100, 3);
        } else {
            for (int i = 0; i < count; i++) {
                GraphicsUtil.drawAlignedImage(g, this.iconImages[10], 100, startY + rowHeight * i, 0, this.iconImages[10].getHeight() * this.game.gameData.party[i] / 5, this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 5, g.TOP | g.LEFT);
                g.setColor(0);
                g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY + rowHeight * i, 52, 4);
                g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY + 7 + rowHeight * i, 52, 4);
                g.drawRect(100 + this.iconImages[10].getWidth() + 10, startY + 14 + rowHeight * i, 52, 4);
                g.setColor(0xff0000);
                g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + rowHeight * i, 51 * this.game.gameData.getHp(this.game.gameData.party[i]) / this.game.gameData.getMaxHp(this.game.gameData.party[i]), 3);
                g.setColor(0xff);
                g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + 7 + rowHeight * i, 51 * this.game.gameData.getQi(this.game.gameData.party[i]) / this.game.gameData.getMaxQi(this.game.gameData.party[i]), 3);
                g.setColor(0xff00);
                g.fillRect(101 + this.iconImages[10].getWidth() + 10, startY + 1 + 14 + rowHeight * i, 51 * this.game.gameData.getRage(this.game.gameData.party[i]) / 100, 3);
            }
        }
    }

    /**
     * A two-row picker in a 150×110 dialog from y = 65. The boxes are 100 wide from x = 110, at y
     * = 93 and y = 120. heroSlot says which box holds party[heroCursor]; the other box shows the
     * neighbouring hero.
     */
    private void renderHeroPicker(Graphics g) {
        GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - DIALOG_WIDTH / 2, 65, DIALOG_WIDTH, 110);
        g.setColor(0);
        g.drawString("选择人物", 160, 70, g.TOP | g.HCENTER);
        g.drawString("确定", 160 - DIALOG_WIDTH / 2 + 5, 170, g.BOTTOM | g.LEFT);
        g.drawString("取消", 160 + DIALOG_WIDTH / 2 - 5, 170, g.BOTTOM | g.RIGHT);
        int x = 160 - DIALOG_WIDTH / 3;
        int y = 93;
        int height = 25;
        // With heroSlot 0 the second name is drawn at y = 125 only when the party has more than
        // one member.
        if (heroSlot == 0) {
            GraphicsUtil.drawBox(g, x, y, (DIALOG_WIDTH << 1) / 3, height, 0xCDB075, 0xCDB075, 0xBC5512, 0x8B4114);
            GraphicsUtil.drawBorderedString(g, this.game.gameData.heroNames[this.game.gameData.party[this.heroCursor]], 160, y + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
            if (this.game.gameData.party.length > 1) {
                g.setColor(0);
                g.drawString(this.game.gameData.heroNames[this.game.gameData.party[this.heroCursor + 1]], 160, 125, g.TOP | g.HCENTER);
            }
        } else if (heroSlot == 1) {
            y = y + height + 2;
            GraphicsUtil.drawBox(g, x, y, (DIALOG_WIDTH << 1) / 3, height, 0xCDB075, 0xCDB075, 0xBC5512, 0x8B4114);
            g.setColor(0);
            g.drawString(this.game.gameData.heroNames[this.game.gameData.party[this.heroCursor - 1]], 160, 98, g.TOP | g.HCENTER);

            GraphicsUtil.drawBorderedString(g, this.game.gameData.heroNames[this.game.gameData.party[this.heroCursor]], 160, y + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
        }
    }

    /**
     * The sell dialog for the selected bag entry: name, quantity over stack count with step
     * indicators, unit price and total, then confirm and cancel. tab decides whether drugs or
     * equipment are read; on other tabs only the empty frame is drawn.
     */
    private void renderConfirmDialog(Graphics g) {
        GraphicsUtil.resetClip(g);
        int y = 53;
        GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 100, y, 120, 125);
        if (tab == 2) {
            GraphicsUtil.drawBox(g, 110, y + 17, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].displayName, 160, y + 20, 0x732712, 0xffffff, g.TOP | g.HCENTER);

            GraphicsUtil.drawBox(g, 110, y + 44, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBorderedString(g, this.quantity + "/" + getDrugStackCount(this.rowIndex + this.scrollOffset), 157, y + 47, 0x732712, 0xffffff, g.TOP | g.RIGHT);
            // The top half of frameImages[5] appears only when quantity can still be lowered. The
            // bottom half is always drawn.
            if (this.quantity > 1) {
                GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 117, y + 50, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.LEFT);
            }
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, y + 50, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.LEFT);

            GraphicsUtil.drawBox(g, 170, y + 47, 35, 20, 0xECECE1, 0x395162, 0xAEB79D, 0x395162);
            // Each sells for price / 4. The total below is price * quantity / 4 with integer
            // division, so price 10 and quantity 3 gives 7.
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].price / 4 + "", 200, y + 49, 0x732712, 0xffffff, g.TOP | g.RIGHT);


            GraphicsUtil.drawBox(g, 110, y + 71, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBorderedString(g, "总价：", 117, y + 74, 0x732712, 0xffffff, g.TOP | g.LEFT);
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].price * this.quantity / 4 + "", 205, y + 74, 0x732712, 0xffffff, g.TOP | g.RIGHT);

            GraphicsUtil.drawBorderedString(g, "确定", 110, y + 102, 0x732712, 0xffffff, g.TOP | g.LEFT);
            GraphicsUtil.drawBorderedString(g, "取消", 210, y + 102, 0x732712, 0xffffff, g.TOP | g.RIGHT);
        } else if (tab == 1) {
            GraphicsUtil.drawBox(g, 110, y + 17, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].name, 160, y + 20, 0x732712, 0xffffff, g.TOP | g.HCENTER);
            GraphicsUtil.drawBox(g, 110, y + 44, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);

            GraphicsUtil.drawBorderedString(g, this.quantity + "/" + getStackCount(this.rowIndex + this.scrollOffset), 157, y + 47, 0x732712, 0xffffff, g.TOP | g.RIGHT);

            if (this.quantity > 1) {
                GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 117, y + 50, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.LEFT);
            }
            GraphicsUtil.drawAlignedImage(g, this.frameImages[5], 160, y + 50, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, g.TOP | g.LEFT);

            GraphicsUtil.drawBox(g, 170, y + 47, 35, 20, 0xECECE1, 0x395162, 0xAEB79D, 0x395162);

            // Equipment sells for price / 4 each; the total is price * quantity / 4.
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].price / 4 + "", 200, y + 49, 0x732712, 0xffffff, g.TOP | g.RIGHT);

            GraphicsUtil.drawBox(g, 110, y + 71, 100, 27, 0x395162, 0x395162, 0xAEB79D, 0x395162);
            GraphicsUtil.drawBorderedString(g, "总价：", 117, y + 74, 0x732712, 0xffffff, g.TOP | g.LEFT);
            // For equipment priced 30, one piece sells for 7, but two total 60 / 4 = 15 rather
            // than 14, because the division comes after the multiplication.
            GraphicsUtil.drawBorderedString(g, this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].price * this.quantity / 4 + "", 205, y + 74, 0x732712, 0xffffff, g.TOP | g.RIGHT);
            GraphicsUtil.drawBorderedString(g, "确定", 110, y + 102, 0x732712, 0xffffff, g.TOP | g.LEFT);
            GraphicsUtil.drawBorderedString(g, "取消", 210, y + 102, 0x732712, 0xffffff, g.TOP | g.RIGHT);
        }
    }

    /**
     * Returns the count field of the first entry with the same resourceIndex and enhanceLevel, or
     * 0 if none matches. It is used as the maximum sell quantity.
     */
    private int getStackCount(int index) {
        // The entry at index matches itself, so the search returns at or before that position. The
        // result is therefore the count of the earliest entry that shares both values.
        int idx = this.game.gameData.backpack.equipment[index].resourceIndex;
        int fold = this.game.gameData.backpack.equipment[index].enhanceLevel;
        int count = 0;
        if (this.game.gameData.backpack.equipment != null) {
            for (int i = 0; i < this.game.gameData.backpack.equipment.length; i++) {
                if (this.game.gameData.backpack.equipment[i].resourceIndex == idx && this.game.gameData.backpack.equipment[i].enhanceLevel == fold) {
                    count = this.game.gameData.backpack.equipment[i].count;
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * The same search keyed on the drug id. Since entry index matches itself, it returns the count
     * of the earliest entry with that id.
     */
    private int getDrugStackCount(int index) {
        int drugId = this.game.gameData.backpack.drugs[index].id;
        int count = 0;
        if (this.game.gameData.backpack.drugs != null) {
            for (int i = 0; i < this.game.gameData.backpack.drugs.length; i++) {
                if (this.game.gameData.backpack.drugs[i].id == drugId) {
                    count = this.game.gameData.backpack.drugs[i].count;
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Draws one list row at (x, y): a 20-pixel icon box, a 79-pixel name box and, when state is
     * non-null, a 38-pixel status box. The row whose index equals selectedSlot gets the brown fill
     * and white text; the others get the dark fill and pale text. The clip is reset around each
     * box, so a clip set by the caller does not survive this call.
     */
    private void renderSlot(Graphics g, int x, int y, int row, String name, Image icon, int pos, String state) {
        if (this.selectedSlot != row) {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 20, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            g.setClip(x + 2, y + 2, 15, 16);
            // The icon strip is shifted left by pos · 15 under a 15×16 clip, so only cell pos
            // shows; pos 6 shifts the strip 90 pixels.
            g.drawImage(icon, x + 2 - pos * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 1, y, 79, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
            g.setColor(0xAEB79D);
            // The name is centred at x + 60, the middle of the name box that runs from x + 20.
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, g.TOP | g.HCENTER);
            if (state != null) {
                GraphicsUtil.resetClip(g);
                GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 0x262C34, 0x395162, 0xAEB79D, 0x395162);
                g.setColor(0xAEB79D);
                g.drawString(state + "", x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, g.TOP | g.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        } else {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 20, 20, 0xBE815D, 0x395162, 0xAEB79D, 0x395162);
            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(icon, x + 2 - pos * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 1, y, 79, 20, 0xBE815D, 0x395162, 0xAEB79D, 0x395162);
            g.setColor(0xffffff);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, g.TOP | g.HCENTER);
            if (state != null) {
                GraphicsUtil.resetClip(g);
                GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 0xBE815D, 0x395162, 0xAEB79D, 0x395162);
                g.setColor(0xffffff);
                g.drawString(state + "", x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, g.TOP | g.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        }
    }

    /**
     * A centred list dialog with count entries spaced 25 pixels apart. For two entries the box is
     * 2 · 25 + 15 = 65 tall from y = 88, with rows from 93; for three it is 90 tall from 75, with
     * rows from 80. Entry stylePos is drawn bordered over a highlight box, and the others in
     * black.
     */
    private void renderMenu(Graphics g, int count, int stylePos, String[] text) {
        int initY = 120 - (count * 25 + 15) / 2 + 5;
        GraphicsUtil.drawTiledPanel(g, this.frameImages, 0xECECE1, 160 - DIALOG_WIDTH / 2, 120 - (count * 25 + 15) / 2, DIALOG_WIDTH, count * 25 + 15);
        GraphicsUtil.drawBox(g, 110, initY + 25 * stylePos, 100, 25, 0xCDB075, 0xCDB075, 0xBC5512, 0x8B4114);
        GraphicsUtil.drawBorderedString(g, text[stylePos], 160, initY + stylePos * 25 + 5, 0x732712, 0xffffff, g.TOP | g.HCENTER);
        for (int i = 0; i < count; i++) {
            if (stylePos != i) {
                g.setColor(0);
                g.drawString(text[i], 160, initY + i * 25 + 5, g.TOP | g.HCENTER);
            }
        }
    }

    /**
     * 处理面板的输入事件。
     * <p>
     * 按当前标签页处理人物属性、装备更换、技能查看、背包物品和队伍编排的按键。
     * </p>
     */
    public final void handleInput() {
        // Input follows the render pass: tab picks the page, and that page's state field decides
        // what each key means. The tabs form a ring. Right goes hero → equipment → consumables →
        // team → hero, and left goes the other way; each switch resets the cursor and loads the
        // new page's first description.
        switch (this.tab) {
            case 0:
                // 处理人物页操作
                switch (this.menuState) {
                    case 0:
                        // 上键：移动到上一个英雄
                        if (GameCanvas.keyUp) {
                            // Every press is cleared with clearKeys() once it is read, so the same
                            // press is not handled again in a new state during this frame.
                            GameCanvas.clearKeys();
                            // Up and down cycle heroIndex with wrap-around; with three heroes, up
                            // from 0 lands on 2.
                            this.heroIndex--;
                            if (this.heroIndex < 0) {
                                this.heroIndex = this.game.gameData.party.length - 1;
                            }
                        }
                        // 下键：移动到下一个英雄
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            this.heroIndex++;
                            if (this.heroIndex > this.game.gameData.party.length - 1) {
                                this.heroIndex = 0;
                            }
                        }
                        // 左键：切换到队伍标签页
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            this.resetCursor();
                            // The team page opens on its first row with heroDescriptions[0]
                            // loaded.
                            this.wrappedLines = GraphicsUtil.splitText(GameData.heroDescriptions[0], 100);
                            this.selectedSlot = 0;
                            this.tab = 3;
                        }
                        // 右键：切换到装备标签页
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            this.resetCursor();
                            // The check is needed because an empty bag has a null equipment array;
                            // wrappedLines then stays null from resetCursor.
                            if (this.game.gameData.backpack.equipment != null) {
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[0].description, 100);
                            }
                            this.selectedSlot = 0;
                            this.tab = 1;
                        }
                        // 确认键或开火键：打开操作菜单
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                            GameCanvas.clearKeys();
                            this.menuState = 1;
                        }
                        // 取消键：退出当前界面
                        if (GameCanvas.keySoftRight) {
                            // Exit sets GameCanvas.gameState to 11 after resetting the cursor. tab
                            // and the page states are left as they are.
                            clearKeys();
                            this.resetCursor();
                            GameCanvas.gameState = 11;
                        }
                        break;
                    case 1:
                        // 上键：移动到上一个操作选项
                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            // The hero menu wraps: up from the first entry moves to the third, and
                            // down from the third moves to the first.
                            this.menuCursor--;
                            if (this.menuCursor < 0) {
                                this.menuCursor = EquipPanel.heroMenuItems.length - 1;
                            }
                        }
                        // 下键：移动到下一个操作选项
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            this.menuCursor++;
                            if (this.menuCursor > EquipPanel.heroMenuItems.length - 1) {
                                this.menuCursor = 0;
                            }
                        }
                        // 取消键：返回上一级菜单
                        if (GameCanvas.keySoftRight) {
                            clearKeys();
                            // Cancel returns to browsing with the menu cursor back on its first
                            // entry.
                            this.resetCursor();
                            this.menuCursor = 0;
                            this.menuState = 0;
                        }
                        // 确认键或开火键：执行选中的操作
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                            clearKeys();
                            if (this.menuCursor == 0) {
                                // 查看详细属性
                                this.menuState = 2;
                            } else if (this.menuCursor == 1) {
                                // 更换装备
                                this.menuState = 3;
                                // The equipment page starts on slot 0. Its description is loaded
                                // only if something is equipped there; otherwise wrappedLines
                                // stays null from resetCursor and the bar is empty.
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.actionState = 0;
                                if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                }
                            } else if (this.menuCursor == 2) {
                                // 查看技能
                                this.menuState = 4;
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.wrappedLines = null;
                                // resetCursor has just set rowIndex and scrollOffset to 0, so this
                                // loads the effect text of the hero's first skill.
                                this.wrappedLines = GraphicsUtil.splitText((this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][this.rowIndex + this.scrollOffset].effectText), 100);
                            }
                        }
                        break;
                    case 2:
                        // 左键：移动到上一个英雄
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            this.heroIndex--;
                            if (this.heroIndex < 0) {
                                this.heroIndex = this.game.gameData.party.length - 1;
                            }
                        }
                        // 右键：移动到下一个英雄
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            this.heroIndex++;
                            if (this.heroIndex > this.game.gameData.party.length - 1) {
                                this.heroIndex = 0;
                            }
                        }
                        // 确认键、开火键或取消键：返回上一级菜单
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire || GameCanvas.keySoftRight) {
                            // Any of the three keys closes the detail view and returns to the
                            // menu, with the cursor on its first entry.
                            clearKeys();
                            this.menuState = 1;
                            this.menuCursor = 0;
                        }
                        break;
                    case 3:
                        // 处理装备更换菜单
                        switch (this.actionState) {
                            // Slot choice. Left and right change hero and reset the cursor; up and
                            // down cycle slots 0 to 3 with wrap-around. After each change the
                            // slot's description is reloaded only if the slot is occupied.
                            case 0:
                                // 左键：移动到上一个英雄，更新描述
                                if (GameCanvas.keyLeft) {
                                    GameCanvas.clearKeys();
                                    this.heroIndex--;
                                    if (this.heroIndex < 0) {
                                        this.heroIndex = this.game.gameData.party.length - 1;
                                    }
                                    this.resetCursor();
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                // 右键：移动到下一个英雄，更新描述
                                if (GameCanvas.keyRight) {
                                    GameCanvas.clearKeys();
                                    this.heroIndex++;
                                    if (this.heroIndex > this.game.gameData.party.length - 1) {
                                        this.heroIndex = 0;
                                    }
                                    this.resetCursor();
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                // 上键：移动到上一个装备槽位，更新描述
                                if (GameCanvas.keyUp) {
                                    GameCanvas.clearKeys();
                                    this.selectedSlot--;
                                    if (this.selectedSlot < 0) {
                                        this.selectedSlot = 3;
                                    }
                                    this.resetCursor();
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                // 下键：移动到下一个装备槽位，更新描述
                                if (GameCanvas.keyDown) {
                                    GameCanvas.clearKeys();
                                    this.selectedSlot++;
                                    if (this.selectedSlot > 3) {
                                        this.selectedSlot = 0;
                                    }
                                    this.resetCursor();
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                // 确认键或开火键：选择装备
                                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                    clearKeys();
                                    // beginEquip is given the slot and the hero id before the
                                    // candidate dialog opens. The next states read candidates and
                                    // candidateCells.
                                    this.game.gameData.beginEquip(this.selectedSlot, this.game.gameData.party[this.heroIndex]);
                                    this.rowIndex = 0;
                                    this.scrollOffset = 0;
                                    this.actionState = 1;
                                }
                                // 取消键：返回上一级菜单
                                if (GameCanvas.keySoftRight) {
                                    clearKeys();
                                    this.resetCursor();
                                    this.menuState = 1;
                                }
                                break;
                            // Candidate list. Up moves the highlight and, at row 0, scrolls back
                            // one step if the list is scrolled. Down moves to row pos = min(4,
                            // candidates), the last visible row, and then scrolls while rowIndex +
                            // scrollOffset < candidateCells.length.
                            case 1:
                                // 上键：移动到上一个装备候选项
                                if (GameCanvas.keyUp) {
                                    clearKeys();
                                    if (this.rowIndex == 0) {
                                        if (this.scrollOffset == 0) {
                                            this.rowIndex = 0;
                                        } else {
                                            this.scrollOffset--;
                                        }
                                    } else {
                                        this.rowIndex--;
                                    }
                                }
                                // 下键：移动到下一个装备候选项
                                if (GameCanvas.keyDown) {
                                    clearKeys();
                                    int pos;
                                    if (this.game.gameData.candidateCells != null) {
                                        pos = this.game.gameData.candidates.length > 4 ? 4 : this.game.gameData.candidates.length;
                                    } else {
                                        pos = 0;
                                    }
                                    if (this.rowIndex >= pos) {
                                        this.rowIndex = pos;
                                        if (this.game.gameData.candidateCells != null && this.rowIndex + this.scrollOffset < this.game.gameData.candidateCells.length) {
                                            this.scrollOffset++;
                                        }
                                    } else {
                                        this.rowIndex++;
                                    }
                                }
                                // 确认键或开火键：卸下或选择装备
                                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                    clearKeys();
                                    // Unequipping happens only when the top row is both
                                    // highlighted and unscrolled. equipItem receives −1, −1 as its
                                    // item arguments, then slot 0 is selected and its description
                                    // reloaded.
                                    if (this.rowIndex == 0 && this.scrollOffset == 0) {
                                        this.actionState = 0;
                                        this.game.gameData.equipItem(this.game.gameData.party[this.heroIndex], this.selectedSlot, -1, -1);
                                        this.selectedSlot = 0;

                                        this.rowIndex = 0;
                                        this.scrollOffset = 0;
                                        this.wrappedLines = null;
                                        if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                            this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                        }
                                    } else {
                                        // Any other row opens the comparison dialog, which reads
                                        // the candidate at rowIndex + scrollOffset − 1.
                                        this.actionState = 2;
                                    }
                                }
                                // 取消键：返回上一级菜单
                                if (GameCanvas.keySoftRight) {
                                    clearKeys();
                                    this.actionState = 0;
                                    this.wrappedLines = null;
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                break;
                            case 2:
                                // 确认键或开火键：确认更换
                                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                    clearKeys();
                                    // Confirming the comparison only moves to state 3. The swap
                                    // itself runs on the next handleInput call, without waiting
                                    // for another key.
                                    this.actionState = 3;
                                }
                                // 取消键：返回上一级菜单
                                if (GameCanvas.keySoftRight) {
                                    clearKeys();
                                    this.actionState = 0;
                                    this.resetCursor();
                                    if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                    }
                                }
                                break;
                            // The swap reads candidateCells[rowIndex + scrollOffset − 1] again, so
                            // rowIndex and scrollOffset must not change between the comparison and
                            // this step. resetCursor runs only after equipItem, and the page then
                            // returns to slot choice.
                            case 3:
                                // 执行装备更换
                                this.game.gameData.equipItem(this.game.gameData.party[this.heroIndex], this.selectedSlot, this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][0], this.game.gameData.candidateCells[this.rowIndex + this.scrollOffset - 1][1]);
                                this.resetCursor();
                                if (this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].resourceIndex != -1) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.heroEquipment[this.game.gameData.party[this.heroIndex]][this.selectedSlot].description, 100);
                                }
                                this.actionState = 0;
                                break;
                        }
                        break;
                    // Skill list. rowIndex stays inside the visible rows, and scrollOffset
                    // advances while more skills follow; with six skills the last reachable entry
                    // is 3 + 2 = 5. Each move resets the scroll timer and reloads that skill's
                    // effect text, and selectedSlot mirrors rowIndex for the highlight.
                    case 4:
                        // 处理查看技能菜单
                        try {
                            // 上键：移动到上一个技能
                            if (GameCanvas.keyUp) {
                                clearKeys();
                                if (this.rowIndex == 0) {
                                    if (this.scrollOffset == 0) {
                                        this.rowIndex = 0;
                                    } else {
                                        this.scrollOffset--;
                                    }
                                } else {
                                    this.rowIndex--;
                                }
                                this.selectedSlot = this.rowIndex;
                                this.wrappedLines = null;
                                this.textIndex = 0;
                                this.textScroll = 0;
                                this.tickCounter = 0;
                                this.wrappedLines = GraphicsUtil.splitText((this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][this.rowIndex + this.scrollOffset].effectText), 100);
                            }
                            // 下键：移动到下一个技能
                            if (GameCanvas.keyDown) {
                                clearKeys();
                                // count is the number of visible rows, min(size, 4). The last row
                                // also scrolls, up to the final skill.
                                int size = this.game.gameData.skills[this.game.gameData.party[this.heroIndex]].length;
                                int count = size > 4 ? 4 : size;
                                if (this.rowIndex >= count - 1) {
                                    this.rowIndex = count - 1;
                                    if (this.rowIndex + this.scrollOffset < size - 1) {
                                        this.scrollOffset++;
                                    }
                                } else {
                                    this.rowIndex++;
                                }
                                this.selectedSlot = this.rowIndex;
                                this.wrappedLines = null;
                                this.textIndex = 0;
                                this.textScroll = 0;
                                this.tickCounter = 0;
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][this.rowIndex + this.scrollOffset].effectText, 100);
                            }
                            // 左键：移动到上一个英雄
                            if (GameCanvas.keyLeft) {
                                // Switching hero restarts at the new hero's first skill, because
                                // resetCursor sets both indexes to 0 before the text is loaded.
                                GameCanvas.clearKeys();
                                this.heroIndex--;
                                if (this.heroIndex < 0) {
                                    this.heroIndex = this.game.gameData.party.length - 1;
                                }
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.wrappedLines = null;
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][this.rowIndex + this.scrollOffset].effectText, 100);
                            }
                            // 右键：移动到下一个英雄
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                                this.heroIndex++;
                                if (this.heroIndex > this.game.gameData.party.length - 1) {
                                    this.heroIndex = 0;
                                }
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.wrappedLines = null;
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.skills[this.game.gameData.party[this.heroIndex]][this.rowIndex + this.scrollOffset].effectText, 100);
                            }
                            // 取消键：返回上一级菜单
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.resetCursor();
                                this.menuState = 1;
                            }
                        } catch (Exception e) {
                            GraphicsUtil.log("运行技能出错" + e);
                        }
                        break;
                }
                break;
            case 1:
                // With no equipment in the bag, only tab switching and exit are handled, plus
                // dismissal of a pending result.
                if (this.game.gameData.backpack.equipment == null) {
                    switch (this.panelState) {
                        case 0:
                            // 左键：切换到人物标签页
                            if (GameCanvas.keyLeft) {
                                clearKeys();
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.tab = 0;
                            }
                            // 右键：切换到物品标签页，并更新描述
                            if (GameCanvas.keyRight) {
                                clearKeys();
                                this.resetCursor();
                                if (this.game.gameData.backpack.drugs != null) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[0].description, 100);
                                }
                                this.selectedSlot = 0;
                                this.tab = 2;
                            }
                            // 取消键：退出当前界面
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.resetCursor();
                                GameCanvas.gameState = 11;
                            }
                            break;
                        // Dismissing a result clears both flags, so the next hero pick starts from
                        // false.
                        case 4:
                            // 确认键或开火键：重置光标
                            if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                clearKeys();
                                this.resetCursor();
                                this.levelEnough = false;
                                this.canEquip = false;
                                this.panelState = 0;
                            }
                            break;
                    }
                } else {
                    switch (this.panelState) {
                        case 0:
                            // 上键：移动到上一个装备，更新描述
                            if (GameCanvas.keyUp) {
                                // Up moves the highlight. At row 0 it scrolls back one step if the
                                // list is scrolled, then the new entry's description is loaded.
                                clearKeys();
                                this.rowIndex--;
                                if (this.rowIndex < 0) {
                                    this.rowIndex = 0;
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    }
                                }
                                this.textIndex = 0;
                                this.textScroll = 0;
                                this.tickCounter = 0;
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].description, 100);
                                this.selectedSlot = this.rowIndex;
                            }
                            // 下键：移动到下一个装备，更新描述
                            if (GameCanvas.keyDown) {
                                clearKeys();
                                this.rowIndex++;
                                // pos is the number of visible rows, min(length, 4). With 6 items
                                // rowIndex stops at 3 and scrollOffset can reach 6 − 4 = 2, so
                                // entry 5 is the last reachable.
                                int pos = 4 >= this.game.gameData.backpack.equipment.length ? this.game.gameData.backpack.equipment.length : 4;
                                if (this.rowIndex > pos - 1) {
                                    this.rowIndex = pos - 1;
                                    if (this.game.gameData.backpack.equipment.length > 4 && this.scrollOffset < this.game.gameData.backpack.equipment.length - 4) {
                                        this.scrollOffset++;
                                    }
                                }
                                this.textIndex = 0;
                                this.textScroll = 0;
                                this.tickCounter = 0;
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].description, 100);
                                this.selectedSlot = this.rowIndex;
                            }
                            // 确认键或开火键：打开操作菜单
                            if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                // Opening the action menu resets the scroll timer and line, so the
                                // description stays still on its first line while the menu is up.
                                clearKeys();
                                this.panelState = 1;
                                this.menuCursor = 0;
                                this.textIndex = 0;
                                this.textScroll = 0;
                                this.tickCounter = 0;
                            }
                            // 左键：切换到人物标签页
                            if (GameCanvas.keyLeft) {
                                clearKeys();
                                this.resetCursor();
                                this.selectedSlot = 0;
                                this.tab = 0;
                            }
                            // 右键：切换到物品标签页
                            if (GameCanvas.keyRight) {
                                clearKeys();
                                this.resetCursor();
                                if (this.game.gameData.backpack.drugs != null) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[0].description, 100);
                                }
                                this.selectedSlot = 0;
                                this.tab = 2;
                            }
                            // 取消键：退出当前界面
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.resetCursor();
                                GameCanvas.gameState = 11;
                            }
                            break;
                        case 1:
                            // 上键：移动到上一个选项
                            if (GameCanvas.keyUp) {
                                // This menu clamps instead of wrapping, so menuCursor stays within
                                // 0..1.
                                clearKeys();
                                this.menuCursor--;
                                if (this.menuCursor <= 0) {
                                    this.menuCursor = 0;
                                }
                            }
                            // 下键：移动到下一个选项
                            if (GameCanvas.keyDown) {
                                clearKeys();
                                this.menuCursor++;
                                if (this.menuCursor >= itemActions.length - 1) {
                                    this.menuCursor = itemActions.length - 1;
                                }
                            }
                            // 取消键：返回列表
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.panelState = 0;
                            }
                            // 确认键或开火键：执行当前选项
                            if (this.menuCursor == 0) {
                                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                    clearKeys();
                                    // Using equipment opens the hero picker with the first party
                                    // member in the upper box.
                                    this.panelState = 2; 
                                    this.heroSlot = 0;
                                    this.heroCursor = 0; 
                                }
                            } else {
                                if (this.menuCursor == 1) {
                                    if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                        clearKeys();
                                        // Selling starts at a quantity of 1, which
                                        // renderConfirmDialog shows over the stack count.
                                        this.quantity = 1; 
                                        this.panelState = 3; 
                                    }
                                }
                            }
                            break;
                        case 2:
                            //上键；选择上一名角色
                            if (GameCanvas.keyUp) {
                                // Up always puts the highlight in the upper box and steps
                                // heroCursor back, stopping at 0. Down, with more than one hero,
                                // uses the lower box and stops at the last party position.
                                clearKeys();
                                this.heroSlot = 0; 
                                this.heroCursor--; 
                                if (this.heroCursor <= 0) {
                                    this.heroCursor = 0;
                                }
                            }
                            // 下键：选择下一名角色
                            if (GameCanvas.keyDown) {
                                clearKeys();
                                if (this.game.gameData.party.length > 1) {
                                    this.heroSlot = 1; 
                                    this.heroCursor++; 
                                    if (this.heroCursor > this.game.gameData.party.length - 1) {
                                        this.heroCursor = this.game.gameData.party.length - 1; // 限制最大索引
                                    }
                                }
                            }
                            // 确认键或开火键：确认选择当前角色
                            if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                // The level check and the type check below are independent. Only
                                // when both pass is the item equipped; otherwise the flags alone
                                // decide the message shown in state 4.
                                clearKeys();
                                // 检查英雄的等级是否达到装备的要求
                                if (this.game.gameData.getLevel(this.game.gameData.party[this.heroCursor]) >=
                                        this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].level) {
                                    // Only true is written here. Both flags are false on entry,
                                    // because dismissing a result clears them.
                                    this.levelEnough = true;
                                }
                                // type 不为 0 时可以装备
                                if (this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].type != 0) {
                                    this.canEquip = true; 
                                } else {
                                    // 否则英雄的图标基础值须等于装备的 accuracy
                                    if (this.game.gameData.getIconBase(this.game.gameData.party[this.heroCursor]) ==
                                            this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].accuracy) {
                                        this.canEquip = true;
                                    }
                                }
                                // 如果英雄等级足够并且可以装备，执行装备操作
                                if (this.levelEnough && this.canEquip) {
                                    // type is passed as the slot argument, followed by the
                                    // item's resourceIndex and enhanceLevel.
                                    this.game.gameData.equipItem(this.game.gameData.party[this.heroCursor],
                                            this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].type,
                                            this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].resourceIndex,
                                            this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].enhanceLevel);
                                }
                                // 重置当前选定的槽位和相关状态
                                this.selectedSlot = 0;
                                // resetCursor returns to the top of the list, so the description
                                // loaded next is that of entry 0.
                                this.resetCursor();
                                // 如果背包中的装备不为空
                                if (this.game.gameData.backpack.equipment != null) {
                                    // 将装备的描述按指定宽度分割成多行
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[0].description, 100);
                                }
                                // 切换到结果提示状态
                                this.panelState = 4;
                                // Starting from 0, the result pop-up grows from 50 pixels wide to
                                // 176 over about 14 frames, drawn over the menu and the picker.
                                this.tickCounter = 0; // 重置动画计数器
                            }
                            // 如果按下取消按钮，返回到上一级操作
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.panelState = 0; // 回到列表
                            }
                            break;
                        // Up lowers quantity to no less than 1. Down raises it only when the stack
                        // holds more than one and caps it at the stack count, so a stack of 3
                        // allows 1, 2 and 3.
                        case 3:
                            // 上键：减少数量
                            if (GameCanvas.keyUp) {
                                this.quantity--;
                                if (this.quantity <= 1) {
                                    this.quantity = 1;
                                }
                            }
                            // 下键：增加数量
                            if (GameCanvas.keyDown) {
                                if (getStackCount(this.rowIndex + this.scrollOffset) > 1) {
                                    this.quantity++;
                                    int remainingStackCount = getStackCount(this.rowIndex + this.scrollOffset);
                                    if (this.quantity > remainingStackCount) {
                                        this.quantity = remainingStackCount;
                                    }
                                }
                            }
                            // 确认键或开火：确认出售
                            if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                clearKeys();
                                this.panelState = 0;
                                // Gold is credited before removeEquipment, so the price is read
                                // from the entry being sold, whatever the removal then does to the
                                // array. Price 30 and quantity 2 add 15.
                                this.game.gameData.gold += this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].price * this.quantity / 4;
                                this.game.gameData.backpack.removeEquipment(this.rowIndex + this.scrollOffset, this.quantity);
                                this.selectedSlot = 0;
                                this.resetCursor();
                                // resetCursor has set rowIndex and scrollOffset to 0, so this
                                // reads entry 0. The null check covers a bag left with no
                                // equipment.
                                if (this.game.gameData.backpack.equipment != null) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[this.rowIndex + this.scrollOffset].description, 100);
                                }
                            }
                            // 取消键：返回列表
                            if (GameCanvas.keySoftRight) {
                                clearKeys();
                                this.panelState = 0;
                            }
                            break;
                        case 4:
                            // Confirming the result returns to the list at entry 0 and clears both
                            // flags.
                            if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                                clearKeys();
                                this.selectedSlot = 0;
                                this.resetCursor();
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[0].description, 100);
                                this.levelEnough = false;
                                this.canEquip = false;
                                this.panelState = 0;
                            }
                            break;
                    }
                }
                break;
            case 2:
                handleDrugTabInput();
                break;
            case 3:
                switch (this.teamState) {
                    // Up and down move selectedSlot within the party without wrapping and load the
                    // description of the hero at that position.
                    case 0:
                        // 上键：移动到上一个位置
                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 0;
                            }
                            this.resetCursor();
                            this.wrappedLines = GraphicsUtil.splitText(GameData.heroDescriptions[this.game.gameData.party[this.selectedSlot]], 100);
                        }
                        // 下键：移动到下一个位置
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            this.selectedSlot++;
                            if (this.selectedSlot > this.game.gameData.party.length - 1) {
                                this.selectedSlot = this.game.gameData.party.length - 1;
                            }
                            this.resetCursor();
                            this.wrappedLines = GraphicsUtil.splitText(GameData.heroDescriptions[this.game.gameData.party[this.selectedSlot]], 100);
                        }
                        // 左键：切换到物品标签页
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            this.resetCursor();
                            if (this.game.gameData.backpack.drugs != null) {
                                this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[0].description, 100);
                            }
                            this.selectedSlot = 0;
                            this.tab = 2;
                        }
                        // 右键：切换到人物标签页
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            this.resetCursor();
                            this.selectedSlot = 0;
                            this.tab = 0;
                        }
                        // 确认键或开火键：切换出战状态
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                            GameCanvas.clearKeys();
                            // toggleBattleSlot returns -1 when no free slot was found. That value
                            // matches no case here, so input is ignored until teamState changes.
                            this.teamState = this.toggleBattleSlot(this.selectedSlot);
                        }
                        // 取消键：退出当前界面
                        if (GameCanvas.keySoftRight) {
                            clearKeys();
                            this.resetCursor();
                            GameCanvas.gameState = 11;
                        }
                        break;
                    // Messages 1 to 3 each wait for confirm and then return to browsing. Message 2
                    // is handled in its own case with the same effect.
                    case 1:
                    case 3:
                        // 确认键或开火键：重置队伍状态
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                            GameCanvas.clearKeys();
                            this.teamState = 0;
                        }
                        break;
                    case 2:
                        if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                            GameCanvas.clearKeys();
                            this.teamState = 0;
                        }
                        break;
                }
        }
    }

    /**
     * Consumables page input. One path is list → action menu → hero picker (single-target items) →
     * result; the other is list → menu → quantity → sale. In state 4, resultFlag 1 means the
     * outcome is only waiting to be dismissed, and 0 means the item has not been used yet.
     */
    private void handleDrugTabInput() {
        if (game.gameData.backpack.drugs == null) {
            switch (panelState) {
                case 0:
                    if (GameCanvas.keyLeft) {
                        clearKeys();
                        resetCursor();
                        if (this.game.gameData.backpack.equipment != null) {
                            this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[0].description, 100);
                        }
                        this.selectedSlot = 0;
                        this.tab = 1;
                    }
                    if (GameCanvas.keyRight) {
                        clearKeys();
                        resetCursor();
                        this.wrappedLines = GraphicsUtil.splitText(GameData.heroDescriptions[0], 100);
                        this.selectedSlot = 0;
                        this.tab = 3;
                    }
                    if (GameCanvas.keySoftRight) {
                        clearKeys();
                        resetCursor();
                        GameCanvas.gameState = 11;
                    }
                    break;
                case 4:
                    // With no consumables, a pending result is dropped at once, without waiting
                    // for a key.
                    resetCursor();
                    panelState = 0;
            }
            return;
        }
        switch (panelState) {
            case 0:
                // 上键：移动到上一个物品，更新描述
                if (GameCanvas.keyUp) {
                    clearKeys();
                    this.rowIndex--;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 0;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    }
                    this.textIndex = 0;
                    this.textScroll = 0;
                    this.tickCounter = 0;
                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].description, 100);
                    this.selectedSlot = this.rowIndex;
                }
                // 下键：移动到下一个物品，更新描述
                if (GameCanvas.keyDown) {
                    clearKeys();
                    this.rowIndex++;
                    // pos is min(length, 4). The list scrolls only when it has more than four
                    // entries, and then at most length − 4 steps, as on the equipment page.
                    int pos = 4 >= this.game.gameData.backpack.drugs.length ? this.game.gameData.backpack.drugs.length : 4;
                    if (this.rowIndex > pos - 1) {
                        this.rowIndex = pos - 1;
                        if (this.game.gameData.backpack.drugs.length > 4 && this.scrollOffset < this.game.gameData.backpack.drugs.length - 4) {
                            this.scrollOffset++;
                        }
                    }
                    this.textIndex = 0;
                    this.textScroll = 0;
                    this.tickCounter = 0;
                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].description, 100);
                    this.selectedSlot = this.rowIndex;
                }

                // 确认键或开火键：进入菜单选择状态
                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                    // Opening the menu resets the scroll timer and line, so the description stays
                    // still on its first line behind the menu.
                    clearKeys();
                    this.panelState = 1;
                    this.menuCursor = 0;
                    this.textIndex = 0;
                    this.textScroll = 0;
                    this.tickCounter = 0;
                }

                // 左键：切换到装备标签页，更新描述
                if (GameCanvas.keyLeft) {
                    clearKeys();
                    this.resetCursor();
                    if (this.game.gameData.backpack.equipment != null) {
                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.equipment[0].description, 100);
                    }
                    this.tab = 1;
                }

                // 右键：切换到队伍标签页，更新描述
                if (GameCanvas.keyRight) {
                    clearKeys();
                    this.resetCursor();
                    this.wrappedLines = GraphicsUtil.splitText(GameData.heroDescriptions[0], 100);
                    this.tab = 3;
                }

                // 取消键：退出当前界面
                if (GameCanvas.keySoftRight) {
                    clearKeys();
                    this.resetCursor();
                    GameCanvas.gameState = 11;
                }
                break;
            case 1:
                // 上键：移动到上一个选项
                if (GameCanvas.keyUp) {
                    clearKeys();
                    this.menuCursor--;
                    if (this.menuCursor <= 0) {
                        this.menuCursor = 0;
                    }
                }

                // 下键：移动到下一个选项
                if (GameCanvas.keyDown) {
                    clearKeys();
                    this.menuCursor++;
                    if (this.menuCursor >= itemActions.length - 1) {
                        this.menuCursor = itemActions.length - 1;
                    }
                }

                // 取消键：返回列表
                if (GameCanvas.keySoftRight) {
                    clearKeys();
                    this.panelState = 0;
                }

                // 确认键或开火键：执行当前选项
                if (this.menuCursor == 0) {
                    if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                        clearKeys();
                        // Types 3 and 2 go straight to state 4 with resultFlag 1, which
                        // renderDrugTab shows as "不能使用". Single-target items (targetsAll 0) open
                        // the hero picker. The rest go to state 4 with resultFlag as it stands,
                        // showing the whole party's bars until confirm.
                        if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].type == 3) {
                            this.panelState = 4;
                            this.resultFlag = 1;
                        } else if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].type == 2) {
                            this.panelState = 4;
                            this.resultFlag = 1;
                        } else if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].targetsAll == 0) {
                            this.panelState = 2;
                        } else {
                            this.panelState = 4;
                        }
                        this.heroSlot = 0;
                        this.heroCursor = 0;
                    }
                } else if (this.menuCursor == 1) {
                    if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                        clearKeys();
                        this.quantity = 1;
                        this.panelState = 3;
                    }
                }
                break;
            case 2:
                // 处理英雄选择界面的输入
                // 点击上
                if (GameCanvas.keyUp) {
                    clearKeys();
                    this.heroSlot = 0;
                    this.heroCursor--;
                    if (this.heroCursor <= 0) {
                        this.heroCursor = 0;
                    }
                }

                // 点击下
                if (GameCanvas.keyDown) {
                    clearKeys();
                    if (this.game.gameData.party.length > 1) {
                        this.heroSlot = 1;
                        this.heroCursor++;
                        if (this.heroCursor > this.game.gameData.party.length - 1) {
                            this.heroCursor = this.game.gameData.party.length - 1;
                        }
                    }
                }

                // 确认键或开火键：确认选择英雄
                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                    // Picking a hero moves to state 4 with resultFlag 0. The picked hero's bars
                    // are shown, and the item is used on the next confirm.
                    clearKeys();
                    this.resultFlag = 0;
                    this.panelState = 4;
                }

                // 取消键：返回列表
                if (GameCanvas.keySoftRight) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            case 3:
                // 处理数量选择界面的输入

                // 点击上
                if (GameCanvas.keyUp) {
                    // Up lowers quantity to no less than 1. Down raises it up to the stack count
                    // from getDrugStackCount, only when that count is above 1.
                    this.quantity--;
                    if (this.quantity <= 1) {
                        this.quantity = 1;
                    }
                }

                // 点击下
                if (GameCanvas.keyDown) {
                    if (getDrugStackCount(this.rowIndex + this.scrollOffset) > 1) {
                        this.quantity++;
                        int remainingStackCount = getDrugStackCount(this.rowIndex + this.scrollOffset);
                        if (this.quantity > remainingStackCount) {
                            this.quantity = remainingStackCount;
                        }
                    }
                }

                // 确认键或开火键：确认出售数量
                if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                    clearKeys();
                    this.panelState = 0;
                    // Gold is credited before removeDrug, so the price comes from the entry being
                    // sold. Then the cursor returns to the top and entry 0's description is loaded
                    // if any consumables remain.
                    this.game.gameData.gold += this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].price * this.quantity / 4;
                    this.game.gameData.backpack.removeDrug(this.rowIndex + this.scrollOffset, this.quantity);
                    this.resetCursor();
                    this.selectedSlot = 0;
                    if (this.game.gameData.backpack.drugs != null) {
                        this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].description, 100);
                    }
                }

                // 取消键：返回列表
                if (GameCanvas.keySoftRight) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            // With resultFlag 1, confirm only dismisses the outcome: the cursor returns to the
            // top, both equipment flags are cleared and the list regains focus.
            case 4:
                // 处理结果界面的输入
                if (this.resultFlag == 1) {
                    if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                        clearKeys();
                        this.resultFlag = 0;
                        this.resetCursor();
                        this.selectedSlot = 0;
                        if (this.game.gameData.backpack.drugs != null) {
                            this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[0].description, 100);
                        }
                        this.levelEnough = false;
                        this.canEquip = false;
                        this.panelState = 0;
                    }
                } else { // 确认键或开火键：执行使用物品的操作
                    if (GameCanvas.keySoftLeft || GameCanvas.keyFire) {
                        GameCanvas.clearKeys();
                        // A single-target item is used when the picked hero has HP above 0. For a
                        // hero at 0 HP or below, it is used only if its healPercent and qiPercent
                        // are both above 0; otherwise nothing is consumed. useItem takes the party
                        // position, then the row and scroll values separately.
                        if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].targetsAll == 0) {
                            if (this.game.gameData.getHp(this.game.gameData.party[this.heroCursor]) > 0) {
                                this.game.gameData.useItem(this.heroCursor, this.rowIndex, this.scrollOffset);
                                this.game.gameData.backpack.removeDrug(this.rowIndex + this.scrollOffset, 1);
                            } else if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].healPercent > 0 && this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].qiPercent > 0) {
                                this.game.gameData.useItem(this.heroCursor, this.rowIndex, this.scrollOffset);
                                this.game.gameData.backpack.removeDrug(this.rowIndex + this.scrollOffset, 1);
                            }
                        } else {
                            // An all-party item calls useItem once for each party position, then
                            // removes a single unit from the stack.
                            for (int i = 0; i < this.game.gameData.party.length; i++) {
                                this.game.gameData.useItem(i, this.rowIndex, this.scrollOffset);
                            }
                            // When removeDrug returns true, the cursor is reset and a description
                            // reloaded straight away; the common reset below follows in both
                            // cases.
                            if (this.game.gameData.backpack.removeDrug(this.rowIndex + this.scrollOffset, 1)) {
                                this.resetCursor();
                                if (this.game.gameData.backpack.drugs != null) {
                                    this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].description, 100);
                                }
                            }
                        }
                        // Either way the cursor returns to the top and resultFlag becomes 1, so
                        // the next confirm dismisses the outcome. The break leaves the switch, so
                        // the cancel check below is skipped on this frame.
                        this.resetCursor();
                        if (this.game.gameData.backpack.drugs != null) {
                            this.wrappedLines = GraphicsUtil.splitText(this.game.gameData.backpack.drugs[0].description, 100);
                        }
                        this.resultFlag = 1;
                        break;
                    }
                    // Cancel before use goes back one step: to the picker for single-target items,
                    // and to the action menu for the rest.
                    if (GameCanvas.keySoftRight) {
                        clearKeys();
                        if (this.game.gameData.backpack.drugs[this.rowIndex + this.scrollOffset].targetsAll == 0) {
                            this.panelState = 2;
                        } else {
                            this.panelState = 1;
                        }
                    }
                }
                break;
        }
    }

    /**
     * 切换英雄的出战状态
     *
     * @param heroIndex 英雄索引
     * @return 0=成功，1=队伍已满，2=主角不能离队，3=队友体力不足，-1=没有空位
     */
    private int toggleBattleSlot(int heroIndex) {
        // newSlot becomes the hero's current battle slot, or stays −1 when the hero has none.
        // slotState stays −1 if an add finds no empty slot.
        int slotState = -1;
        int newSlot = -1;

        //判断英雄是否在战斗槽
        if (this.game.gameData.getBattleSlot(this.game.gameData.party[heroIndex]) != -1) {
            newSlot = this.game.gameData.getBattleSlot(this.game.gameData.party[heroIndex]);
        }
        int slotOccupied = 0;
        // A slot counts as occupied when it holds a value of 0 or more; a negative value marks it
        // empty.
        for (int i = 0; i < this.game.gameData.battleSlots.length; i++) {
            if (this.game.gameData.battleSlots[i] >= 0) {
                slotOccupied++;
            }
        }

        // 根据英雄当前所在的槽位决定如何处理
        if (newSlot == -1) {
            // Adding a hero: with fewer than three occupied slots, the hero id goes into the first
            // empty slot. For example, slots {0, 2, −1} and hero id 4 give {0, 2, 4} and result 0.
            // With three or more occupied, the result is 1 and nothing changes.
            if (slotOccupied < 3) {
                for (int i = 0; i < this.game.gameData.battleSlots.length; i++) {
                    if (this.game.gameData.battleSlots[i] < 0) {
                        this.game.gameData.battleSlots[i] = this.game.gameData.party[heroIndex];
                        slotState = 0;
                        break;
                    }
                }
            } else {
                slotState = 1;
            }
        } else if (newSlot == 0) {
            // A hero in slot 0 is never removed here; the result is 2.
            slotState = 2;
        } else if (this.game.gameData.getHp(0) <= 0) {
            // When getHp(0) is 0 or below, this counts the party members from position 1 upward
            // that are in battle and alive. If this hero is alive and that count is exactly 1,
            // removal is refused with result 3.
            int heroCount = 0;
            for (int i = 1; i < this.game.gameData.party.length; i++) {
                if (this.game.gameData.getBattleSlot(this.game.gameData.party[i]) != -1 && this.game.gameData.getHp(this.game.gameData.party[i]) > 0) {
                    heroCount++;
                }
            }
            if (heroCount == 1 && this.game.gameData.getHp(this.game.gameData.party[heroIndex]) > 0) {
                slotState = 3;
            } else {
                // Otherwise the hero leaves battle: the slot is emptied by storing −1, and the
                // result is 0.
                this.game.gameData.battleSlots[newSlot] = -1;
                slotState = 0;
            }
        } else {
            this.game.gameData.battleSlots[newSlot] = -1;
            slotState = 0;
        }

        return slotState;
    }

    /**
     * 清除所有输入状态
     */
    private static void clearKeys() {
        // handleInput calls both this and GameCanvas.clearKeys. This one sets exactly the seven
        // flags listed to false.
        GameCanvas.keySoftLeft = false;
        GameCanvas.keyUp = false;
        GameCanvas.keyDown = false;
        GameCanvas.keyFire = false;
        GameCanvas.keySoftRight = false;
        GameCanvas.keyLeft = false;
        GameCanvas.keyRight = false;
    }

    /**
     * 重置光标位置和相关状态
     */
    private void resetCursor() {
        // Returns the list position and the description scroll to their start and drops the
        // wrapped text. Callers reload wrappedLines afterwards when there is a description to
        // show. selectedSlot, tab and the page states are left to the caller.
        this.textIndex = 0;
        this.textScroll = 0;
        this.tickCounter = 0;
        this.rowIndex = 0;
        this.scrollOffset = 0;
        this.wrappedLines = null;
    }
}
