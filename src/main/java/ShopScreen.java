/*
 * Runs the shop as a small state machine. update reads the canvas's static key flags and moves
 * between five states: a main menu, a four-row scrolling goods list, a quantity dialog, a
 * purchase-result popup and, for shopType 5, a picture detail page. paint draws what the current
 * state needs on a 320x240 screen. Both methods share the cursor fields (selectedRow plus
 * scrollOffset index the goods array), the quantity and the description lines. paint also advances
 * the description scroll and popup animations, while a confirmed purchase moves gold into the
 * backpack held by game.gameData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Goods come from a DropTable built from the player level and shop type. shopType 0 lists items
 * and any other value lists equipments, and every entry lookup below uses selectedRow +
 * scrollOffset into that array.
 */
public final class ShopScreen {
    private int selectedRow = 0;   // 当前选中行（0-3）
    /**
     * Index of the entry shown on screen row 0; it only grows when the cursor is already on the
     * last visible row and more entries lie below.
     */
    private int scrollOffset = 0;  // 滚动偏移
    /**
     * Kept between 1 and 99 minus the count already in the backpack, so owning 95 of an entry
     * allows at most 4.
     */
    private int quantity = 1;      // 买入数量
    /**
     * Shared by two animations: in states 1 and 4 it counts frames before a description line
     * scrolls, and in state 3 it grows by 10 per frame as the popup width.
     */
    private int animTimer = 0;    // 滚动动画帧计数
    /**
     * Screen row (0-3) that drawItemRow paints with highlight colours; update copies selectedRow
     * into it after each cursor move.
     */
    private int highlightIndex = 0;
    /**
     * Main menu option, clamped by update to 0..menuLabels.length - 1.
     */
    private int menuIndex = 0;
    /**
     * Read by index in paint, so it must hold at least one line; it is reloaded whenever the
     * selected entry changes.
     */
    private String[] descLines = null;// 名称/描述
    private int width = 160, height = 152;// 整体面板尺寸
    /**
     * Field initialisers run in declaration order, so width and height are already set: left =
     * (320 - 160) >> 1 = 80 and top = (240 - 152) >> 1 = 44, which centres the panel.
     */
    private int left = (320 - width) >> 1, top = (240 - height) >> 1;// 面板位置
    /**
     * Set in the constructor from left and top: itemsX = 90 and itemsY = 64.
     */
    private int itemsX; // 道具列表区域
    private int itemsY;
    private int rowHeight = 24;    // 每行高度
    /**
     * Depends on top being declared above it: 44 + 128 = 172, just below the four 24-pixel rows.
     */
    private int textY = top + 128;  // 描述框Y
    /**
     * lineIndex is the description line shown on top; lineOffset moves from 0 to -20 while the
     * following line slides up into the 20-pixel clip.
     */
    private int lineIndex = 0; // 描述当前行与滚动偏移
    private int lineOffset = 0;
    /**
     * Order matters: update opens the list for index 0 and leaves the shop for index 1.
     */
    private static final String[] menuLabels = {
            "购买商品", "退出商店"
    };

    /**
     * Indices 3 and 4 build the title bar, 5 holds both arrows (top half up, bottom half down), 6
     * to 8 decorate the footer, and the whole array is passed to drawTiledPanel.
     */
    private Image[] images = null;        // 资源图片
    private Image iconSheet = null;
    /**
     * Picture for the detail page, loaded on first draw and set back to null by update when the
     * page is left, so the next visit loads the picture for its own index.
     */
    private Image goodsImage = null;

    private DropTable shopData = null;
    /**
     * Source of gameData.gold and gameData.backpack, which purchases change, and of pendingScreen,
     * set after a failed purchase.
     */
    private GameCanvas game = null;

    /**
     * result is set by the purchase in state 2: 0 when gold covered price * quantity and 1
     * otherwise; state 3 picks its message from it.
     */
    private int state = 0, result = 0; // 0:主菜单 1：列表 2:购买数量 3:购买结果 4：显示详情

    /**
     * Builds the goods table for the given level and shop type and loads the first entry's
     * description; the screen starts in state 0 on the main menu.
     */
    ShopScreen(GameCanvas game, Image[] images, Image iconSheet,
               int playerLevel, int shopType) {
        this.itemsX = this.left + 10;
        this.itemsY = this.top + 20;
        this.game = game;
        this.images = images;
        this.iconSheet = iconSheet;
        this.shopData = new DropTable(playerLevel, shopType);

        // Loads the first entry's description, so the list must not be empty; shopType 0 reads
        // items and every other value reads equipments.
        if (shopData.shopType == 0) {
            descLines = GraphicsUtil.splitText(shopData.items[0].description, 100);
        } else {
            descLines = GraphicsUtil.splitText(shopData.equipments[0].description, 100);
        }
        this.lineIndex = 0;
        this.lineOffset = 0;
        this.animTimer = 0;
        this.highlightIndex = 0;
    }

    /**
     * Draws in a fixed order so that later layers cover earlier ones: panel and list, description
     * box, the detail page in state 4, the quantity dialog in states 2 and 3, and the result popup
     * in state 3. State 0 draws only the menu and returns. Because the scroll and popup animations
     * advance here, their speed follows how often paint is called.
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            drawMenu(g, menuLabels, menuIndex, menuLabels.length);
            return;
        }
        // *****************************面板****************************/
        GraphicsUtil.drawTiledPanel(g, images, 9275017, left - 10, top - 35, width + 20, height + 60);

        drawTitleBar(g, left, top - 25, width);
        GraphicsUtil.drawBorderedString(g, "商店", 160, top - 25 + 2, 0x732712, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);

        // Footer baseline is top - 35 + height + 60 = 221. Anchor 36 is BOTTOM | LEFT and 40 is
        // BOTTOM | RIGHT, so the icons sit on that line and the coin picture is raised 3 pixels.
        g.drawImage(images[6], left - 10 + 5, top - 35 + height + 60 - 2, 36);
        g.drawImage(images[7], left - 10 + 5 + width + 15, top - 35 + height + 60 - 2, 40);
        g.drawImage(images[8], left - 10 + 5 + images[6].getWidth() + 5, top - 35 + height + 60 - 5, 36);

        g.setColor(15527137);
        // Gold amount is right-aligned just left of the icon at the footer's right end.
        g.drawString("" + game.gameData.gold, left + 15 + width - images[7].getWidth() - 15, top - 35 + height + 60, 40);
        g.setColor(0);
        g.drawLine(left, top - 3, left + width, top - 3);
        // ***************************绘制细节***************************/
        int i;
        GraphicsUtil.drawBox(g, left, top, width, height, 15527137, 15527137, 0, 0);
        // Four row frames are drawn even when fewer entries exist, so empty rows still show their
        // icon, name and price boxes.
        for (i = 0; i < 4; i++) {
            GraphicsUtil.drawBox(g, itemsX, itemsY + i * rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
            GraphicsUtil.drawBox(g, itemsX + 16 + 4 + 2, itemsY + i * rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
            GraphicsUtil.drawBox(g, itemsX + 16 + 4 + 2 + 75 + 4 + 2, itemsY + i * rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
        }

        // With more than four entries only the window from scrollOffset to scrollOffset + 3 is
        // drawn; for example, 6 items with scrollOffset 2 show items 2 to 5. Otherwise every entry
        // is drawn starting at scrollOffset.
        if (shopData.shopType == 0) {
            if (shopData.items.length > 4) {
                // Every item uses icon frame 6, and the last argument is the price shown in the
                // third column.
                for (i = 0; i < 4; i++) drawItemRow(g, itemsX, itemsY + i * rowHeight, i, shopData.items[scrollOffset + i].displayName, iconSheet, 6, shopData.items[scrollOffset + i].price);
            } else
                for (i = 0; i < shopData.items.length; i++)
                    drawItemRow(g, itemsX, itemsY + i * rowHeight, i, shopData.items[scrollOffset + i].displayName, iconSheet, 6, shopData.items[scrollOffset + i].price);

        } else {
            // Equipment rows choose their icon frame as type + accuracy and show name and price.
            if (shopData.equipments.length > 4) {
                for (i = 0; i < 4; i++)
                    drawItemRow(g, itemsX, itemsY + i * rowHeight, i, shopData.equipments[scrollOffset + i].name, iconSheet, shopData.equipments[scrollOffset + i].type + shopData.equipments[scrollOffset + i].accuracy, shopData.equipments[scrollOffset + i].price);
            } else
                for (i = 0; i < shopData.equipments.length; i++)
                    drawItemRow(g, itemsX, itemsY + i * rowHeight, i, shopData.equipments[scrollOffset + i].name, iconSheet, shopData.equipments[scrollOffset + i].type + shopData.equipments[scrollOffset + i].accuracy, shopData.equipments[scrollOffset + i].price);
        }
        // The up arrow appears only when entries are hidden above. The down arrow is always drawn
        // at itemsY + 4 * 24 = 160.
        if (scrollOffset > 0) GraphicsUtil.drawAlignedImage(g, images[5], 160, top + 5, 0, 0, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawAlignedImage(g, images[5], 160, itemsY + 4 * rowHeight, 0, images[5].getHeight() >> 1, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        if (this.state != 4) {
            g.setColor(0xB9B2B5);
            g.fillRect(left + 2, textY - 2, width - 4, 24);
            g.setClip(left, textY, width, 20);
            g.setColor(0);
            g.drawString(descLines[lineIndex], 160, textY + lineOffset, Graphics.HCENTER | Graphics.TOP);
            if (lineIndex < descLines.length - 1)
                g.drawString(descLines[lineIndex + 1], 160, textY + 20 + lineOffset, Graphics.HCENTER | Graphics.TOP);
            else if (lineIndex == descLines.length - 1)
                g.drawString(descLines[0], 160, textY + 20 + lineOffset, Graphics.HCENTER | Graphics.TOP);
        }
        // In the list, a line holds until animTimer passes 20. lineOffset then drops 1 per frame
        // and, once it passes -20 after 21 steps, the next line becomes the top. Each line
        // therefore takes 41 paint calls, and the sequence wraps to 0 after the last line.
        if (this.state == 1) {
            animTimer++;
            if (animTimer > 20) {
                lineOffset--;
                if (lineOffset < -20) {
                    lineIndex++;
                    animTimer = 0;
                    lineOffset = 0;
                    if (lineIndex > descLines.length - 1) lineIndex = 0;
                }
            }
        }
        // Restores the full clip so the layers below are not cut to the description strip.
        GraphicsUtil.resetClip(g);
        // The detail page fills the panel black, frames it and shows the selected entry's picture
        // above the description. It repeats the same bordered scroll animation, because the plain
        // description box above is skipped in this state.
        if (this.state == 4) {

            g.setColor(0);
            g.fillRect(left, top, width, height);
            GraphicsUtil.drawGradientFrame(g, left, top, width, height, 0x354DFA, 0x080508, 5);
            int curGoods = selectedRow + scrollOffset;
            drawGoodsImage(g, curGoods, left + width / 2, top + 5);
            g.setClip(left, textY, width, 20);
            GraphicsUtil.drawBorderedString(g, descLines[lineIndex], 160, textY + lineOffset, 0x354DFA, 0x080508, Graphics.HCENTER | Graphics.TOP);
            if (lineIndex < descLines.length - 1) {
                GraphicsUtil.drawBorderedString(g, descLines[lineIndex + 1], 160, textY + 20 + lineOffset, 0x354DFA, 0x080508, Graphics.HCENTER | Graphics.TOP);
            } else if (lineIndex == descLines.length - 1) {
                GraphicsUtil.drawBorderedString(g, descLines[0], 160, textY + 20 + lineOffset, 0x354DFA, 0x080508, Graphics.HCENTER | Graphics.TOP);
            }

            animTimer++;
            if (animTimer > 20) {
                lineOffset--;
                if (lineOffset < -20) {
                    lineIndex++;
                    animTimer = 0;
                    lineOffset = 0;
                    if (lineIndex > descLines.length - 1) lineIndex = 0;
                }
            }
        }
        GraphicsUtil.resetClip(g);
        // Drawn in both states 2 and 3, so the dialog stays visible under the result popup. Its
        // fixed rectangle 100..220 is centred on x = 160.
        if (state == 2 || state == 3) {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawTiledPanel(g, images, 0xECECE1, 100, 53, 120, 125);

            if (shopData.shopType == 0) {
                GraphicsUtil.drawBox(g, 110, 70, 100, 27, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBorderedString(g, shopData.items[selectedRow + scrollOffset].displayName, 160, 73, 0x732712, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);

                GraphicsUtil.drawBox(g, 110, 97, 100, 27, 3756386, 3756386, 11450269, 3756386);
                // Shows quantity over maximum, where the maximum is 99 minus what the backpack
                // already holds; owning 95 shows "1/4".
                GraphicsUtil.drawBorderedString(g, "" + this.quantity + "/" + (99 - ownedItemCount(selectedRow + scrollOffset)), 157, 100, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                // The up arrow appears only while quantity can still go down; the down arrow is
                // always drawn.
                if (quantity > 1)
                    GraphicsUtil.drawAlignedImage(g, images[5], 117, 103, 0, 0, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawAlignedImage(g, images[5], 160, 103, 0, images[5].getHeight() >> 1, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawBox(g, 170, 100, 35, 20, 0xECECE1, 3756386, 11450269, 3756386);
                // For drugs, the total is price * quantity.
                GraphicsUtil.drawBorderedString(g, "" + shopData.items[selectedRow + scrollOffset].price, 200, 102, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);

                GraphicsUtil.drawBox(g, 110, 124, 100, 27, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBorderedString(g, "总价：", 117, 127, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                // Total price, for example 30 * 3 = 90; update compares this same product against
                // gold.
                GraphicsUtil.drawBorderedString(g, "" + shopData.items[selectedRow + scrollOffset].price * quantity, 205, 127, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                // Confirm is on the left and cancel on the right, matching update, where
                // keySoftLeft or fire buys and keySoftRight goes back.
                GraphicsUtil.drawBorderedString(g, "确定", 110, 155, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawBorderedString(g, "取消", 210, 155, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
            } else {
                GraphicsUtil.drawBox(g, 110, 70, 100, 27, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBorderedString(g, shopData.equipments[selectedRow + scrollOffset].name, 160, 73, 0x732712, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);

                GraphicsUtil.drawBox(g, 110, 97, 100, 27, 3756386, 3756386, 11450269, 3756386);
                // Same cap as for items, but counting backpack equipment that matches both
                // resourceIndex and enhanceLevel.
                GraphicsUtil.drawBorderedString(g, "" + this.quantity + "/" + (99 - ownedSlotCount(selectedRow + scrollOffset)), 157, 100, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                if (quantity > 1)
                    GraphicsUtil.drawAlignedImage(g, images[5], 117, 103, 0, 0, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawAlignedImage(g, images[5], 160, 103, 0, images[5].getHeight() >> 1, images[5].getWidth(), images[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawBox(g, 170, 100, 35, 20, 0xECECE1, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBorderedString(g, "" + shopData.equipments[selectedRow + scrollOffset].price, 200, 102, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);

                GraphicsUtil.drawBox(g, 110, 124, 100, 27, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBorderedString(g, "总价：", 117, 127, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawBorderedString(g, "" + shopData.equipments[selectedRow + scrollOffset].price * quantity, 205, 127, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
                GraphicsUtil.drawBorderedString(g, "确定", 110, 155, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawBorderedString(g, "取消", 210, 155, 0x732712, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The popup is animTimer + 40 wide and centred on x = 160. animTimer carries over from the
        // list: from 0, the first frame makes it 10, giving a 50-wide panel at x = 135. Once it
        // reaches 136 or more it is held at 136, a 176-wide panel at x = 72.
        if (state == 3) {
            switch (result) {
                case 0:
                    if (animTimer >= 136) animTimer = 136;
                    else animTimer += 10;
                    GraphicsUtil.drawTiledPanel(g, images, 0xECECE1, 160 - (animTimer + 40) / 2, 105, animTimer + 40, 30);
                    g.setColor(0);
                    g.drawString("购买成功", 160, 110, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 1:
                    if (animTimer >= 136) animTimer = 136;
                    else animTimer += 10;
                    GraphicsUtil.drawTiledPanel(g, images, 0xECECE1, 160 - (animTimer + 40) / 2, 105, animTimer + 40, 30);
                    g.setColor(0);
                    g.drawString("金钱不足", 160, 110, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
        }
    }

    // 主菜单：标题、分隔线和选项列表
    private void drawMenu(Graphics g, String[] labels, int selected, int count) {
        // With the two menu labels, boxHeight = 25 * 4 + 15 = 115 and menuTop = 120 - 57 + 10 =
        // 73. The options sit at 103 and 128.
        int boxHeight = 25 * (count + 2) + 15;
        int menuTop = 120 - boxHeight / 2 + 10;
        GraphicsUtil.drawTiledPanel(g, images, 15527137, 85, 120 - boxHeight / 2, 150, boxHeight);
        g.setColor(0);
        g.drawString("欢迎光临", 160, menuTop, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(95, menuTop + 27, 225, menuTop + 27);
        // Only the selected option gets the boxed, bordered style; the loop below skips it so it
        // is not drawn twice.
        GraphicsUtil.drawBox(g, 110, menuTop + 30 + selected * 25, 100, 25, 3756386, 3756386, 11450269, 3756386);
        GraphicsUtil.drawBorderedString(g, labels[selected], 160, menuTop + 30 + selected * 25 + 5, 0x732712, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < count; i++) {
            if (selected != i) {
                g.setColor(0);
                g.drawString(labels[i], 160, menuTop + 30 + i * 25 + 5, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // 标题栏：中间平铺，左端头，右端头为镜像
    private void drawTitleBar(Graphics g, int x, int y, int barWidth) {
        GraphicsUtil.resetClip(g);
        // Integer division draws whole tiles only. The end caps are drawn after the tiles, so they
        // sit on top at both ends.
        int tiles = barWidth / images[4].getWidth();
        for (int t = 0; t < tiles; t++) {
            g.drawImage(images[4], x + images[4].getWidth() * t, y, 0);
        }
        g.drawImage(images[3], x, y, 0);
        // The right cap is placed so that its right edge meets x + barWidth.
        GraphicsUtil.drawTransformedImage(g, images[3], (byte) 2, x + barWidth - images[3].getWidth(), y);
        GraphicsUtil.resetClip(g);
    }

    // 详情页的神兵图片，首次显示时按序号加载
    private void drawGoodsImage(Graphics g, int index, int x, int y) {
        GraphicsUtil.resetClip(g);
        // Loads once per visit to the detail page; indices 0 to 7 each pick a fixed picture, and
        // any other index leaves goodsImage unchanged.
        if (goodsImage == null) {
            switch (index) {
                case 0:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/zixiayi.png");
                    break;
                case 1:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/xingyunxue.png");
                    break;
                case 2:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/shixuejie.png");
                    break;
                case 3:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/chengying.png");
                    break;
                case 4:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/qixinglongyuan.png");
                    break;
                case 5:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/moxie.png");
                    break;
                case 6:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/qicaifengyubian.png");
                    break;
                case 7:
                    goodsImage = GraphicsUtil.loadImage("/goldpic/taishanbaohuandao.png");
                    break;
                default:
                    break;
            }
        }
        g.drawImage(goodsImage, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Returns the count of the first backpack equipment entry whose resourceIndex and enhanceLevel
     * both match the selected equipment. It returns 0 when none matches or the array is null,
     * which makes the quantity cap a full 99.
     */
    private int ownedSlotCount(int selectedIndex) {
        int resId = shopData.equipments[selectedIndex].resourceIndex;
        int enhanceLevel = shopData.equipments[selectedIndex].enhanceLevel;
        if (game.gameData.backpack.equipment != null) {
            for (int i = 0; i < game.gameData.backpack.equipment.length; i++) {
                if (game.gameData.backpack.equipment[i].resourceIndex == resId &&
                        game.gameData.backpack.equipment[i].enhanceLevel == enhanceLevel)
                    return game.gameData.backpack.equipment[i].count;
            }
        }
        return 0;
    }

    /**
     * Returns the count of the first backpack drug with the selected item's id, or 0 when none
     * matches or the array is null.
     */
    private int ownedItemCount(int selectedItemIndex) {
        int itemId = shopData.items[selectedItemIndex].id;

        if (game.gameData.backpack.drugs != null) {
            for (int i = 0; i < game.gameData.backpack.drugs.length; i++) {
                if (game.gameData.backpack.drugs[i].id == itemId)
                    return game.gameData.backpack.drugs[i].count;
            }
        }
        return 0;
    }

    /**
     * Draws one row as an icon box, a name box and a price box, using highlight colours when index
     * equals highlightIndex. The icon sheet is a strip of 15-pixel frames: clipping to a 15x16
     * window at x + 2 and shifting the sheet left by iconFrame * 15 shows that frame, so frame 6
     * draws the sheet at x - 88.
     */
    private void drawItemRow(Graphics g, int x, int y, int index, String name, Image iconSheet, int iconFrame, int count) {
        // highlightIndex is the highlighted screen row (0-3), so only that row gets the highlight
        // colours.
        if (this.highlightIndex != index) {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 16 + 3, 20, 3756386, 3756386, 11450269, 3756386);
            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(iconSheet, x + 2 - iconFrame * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);

            GraphicsUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 3756386, 3756386, 11450269, 3756386);
            g.setColor(0xF6C870);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 3756386, 3756386, 11450269, 3756386);
            g.setColor(0xffffff);
            g.drawString("" + count, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
            // Restores the full 320x240 clip for the next row.
            g.setClip(0, 0, 320, 240);
        } else {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 16 + 3, 20, 12484957, 12484957, 3756386, 11450269);
            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(iconSheet, x + 2 - iconFrame * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);

            GraphicsUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 12484957, 12484957, 3756386, 11450269);
            g.setColor(0xFFECA9);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 12484957, 12484957, 3756386, 11450269);
            g.setColor(0xffffff);
            g.drawString("" + count, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Handles one input step for the current state, clearing the key flags once they are acted on.
     * Changes made here appear on the next paint.
     */
    public final void update() {
        switch (state) {
            case 0:
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    menuIndex--;
                    if (menuIndex <= 0) {
                        menuIndex = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    menuIndex++;
                    if (menuIndex >= menuLabels.length - 1) {
                        menuIndex = menuLabels.length - 1;
                    }
                }
                // The right soft key leaves the shop just like the second menu option, after
                // resetting the cursor.
                if (GameCanvas.keySoftRight) {
                    GameCanvas.clearKeys();
                    selectedRow = 0;
                    scrollOffset = 0;
                    quantity = 1;
                    // gameState 1 asks the canvas to leave the shop; the cursor is reset first so
                    // the next visit starts at the top.
                    GameCanvas.gameState = 1;
                }
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    // Opening the list resets the cursor, highlight and quantity, and restarts the
                    // description animation.
                    if (menuIndex == 0) {
                        state = 1;
                        selectedRow = 0;
                        scrollOffset = 0;
                        this.highlightIndex = 0;
                        quantity = 1;
                        // The list opens on its first entry, so the description is that entry's.
                        if (shopData.shopType == 0) {
                            descLines = GraphicsUtil.splitText(shopData.items[0].description, 100);
                        } else descLines = GraphicsUtil.splitText(shopData.equipments[0].description, 100);
                        this.lineIndex = 0;
                        this.lineOffset = 0;
                        this.animTimer = 0;
                    } else if (menuIndex == 1) {
                        selectedRow = 0;
                        scrollOffset = 0;
                        quantity = 1;
                        GameCanvas.gameState = 1;
                    }
                }
                break;
            case 1:
                // Confirming an entry goes to the picture page for shopType 5 and straight to the
                // quantity dialog for every other type.
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    // shopType 5 opens the detail page with a picture first; other shop types go
                    // straight to the quantity dialog.
                    if (shopData.shopType != 5) {
                        quantity = 1;
                        state = 2;
                    } else
                        state = 4;

                }
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    // Moving up from row 0 scrolls the window up if possible; at the very first
                    // entry nothing moves. Either way the description is reloaded and its
                    // animation restarted.
                    if (selectedRow == 0) {
                        if (scrollOffset == 0) {
                            selectedRow = 0;
                        } else scrollOffset--;
                    } else selectedRow--;
                    this.lineIndex = 0;
                    this.lineOffset = 0;
                    this.animTimer = 0;
                    if (shopData.shopType == 0) {
                        descLines = GraphicsUtil.splitText(shopData.items[selectedRow + scrollOffset].description, 100);
                    } else {
                        descLines = GraphicsUtil.splitText(shopData.equipments[selectedRow + scrollOffset].description, 100);
                    }
                    highlightIndex = selectedRow;
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    // Visible rows are min(4, ids.length). On the last visible row the cursor
                    // stays put and the window scrolls while entries remain below. With 6 entries,
                    // row 3 and scrollOffset 1 gives 3 + 1 < 5, so scrollOffset becomes 2; after
                    // that the cursor is on entry 5 and stays.
                    int visibleRows = this.shopData.ids.length > 4 ? 4 : this.shopData.ids.length;
                    if (selectedRow >= visibleRows - 1) {
                        selectedRow = visibleRows - 1;
                        if (selectedRow + scrollOffset < this.shopData.ids.length - 1)
                            scrollOffset++;
                    } else
                        selectedRow++;
                    lineIndex = 0;
                    lineOffset = 0;
                    animTimer = 0;
                    if (shopData.shopType == 0) {
                        descLines = GraphicsUtil.splitText(shopData.items[selectedRow + scrollOffset].description, 100);
                    } else descLines = GraphicsUtil.splitText(shopData.equipments[selectedRow + scrollOffset].description, 100);
                    highlightIndex = selectedRow;
                }
                // Back to the main menu with the cursor reset.
                if (GameCanvas.keySoftRight) {
                    GameCanvas.clearKeys();
                    selectedRow = 0;
                    scrollOffset = 0;
                    quantity = 1;
                    state = 0;
                }
                break;
            case 2:
                // Buys only when price * quantity is no more than gold. It then adds that quantity
                // to the backpack, subtracts the same total and sets result 0. Otherwise nothing
                // changes and result is 1. Either way state 3 shows the popup over the dialog.
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    if (shopData.shopType == 0) {
                        if (shopData.items[selectedRow + scrollOffset].price * quantity <= game.gameData.gold) {
                            game.gameData.backpack.addDrug(shopData.items[selectedRow + scrollOffset].id, quantity);
                            game.gameData.gold -= shopData.items[selectedRow + scrollOffset].price * quantity;
                            result = 0;
                        } else result = 1;
                    } else {
                        if (shopData.equipments[selectedRow + scrollOffset].price * quantity <= game.gameData.gold) {
                            game.gameData.backpack.addEquipment(shopData.equipments[selectedRow + scrollOffset].resourceIndex, shopData.equipments[selectedRow + scrollOffset].enhanceLevel, quantity);
                            game.gameData.gold -= shopData.equipments[selectedRow + scrollOffset].price * quantity;
                            result = 0;
                        } else result = 1;
                    }
                    state = 3;
                }
                // Quantity never drops below 1.
                if (GameCanvas.keyUp) {
                    if (shopData.shopType == 0) {
                        if (quantity > 1) {
                            quantity--;
                        }
                    } else {
                        if (quantity > 1) quantity--;
                    }
                }
                // The cap is recomputed from the backpack on every press, so owning 98 or more
                // stops quantity at 1.
                if (GameCanvas.keyDown) {
                    if (shopData.shopType == 0) {
                        if (quantity < 99 - ownedItemCount(selectedRow + scrollOffset)) quantity++;
                    } else if (quantity < 99 - ownedSlotCount(selectedRow + scrollOffset)) quantity++;
                }
                // Cancel returns to the list and keeps the cursor where it was.
                if (GameCanvas.keySoftRight) {
                    GameCanvas.clearKeys();
                    state = 1;
                }
                break;
            case 3:
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    // After a failed purchase, closing the popup sets pendingScreen on the canvas.
                    if (result == 1) game.pendingScreen = 40;
                    // Both outcomes return to the list with the cursor unchanged.
                    state = 1;
                }
                break;
            case 4:
                // Buying from the detail page opens the quantity dialog at 1 and releases the
                // picture. Going back returns to the main menu with the cursor reset.
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    quantity = 1;
                    goodsImage = null;
                    state = 2;
                }
                if (GameCanvas.keySoftRight) {
                    GameCanvas.clearKeys();
                    goodsImage = null;
                    selectedRow = 0;
                    scrollOffset = 0;
                    quantity = 1;
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the references to images, description and goods data, then calls System.gc() so their
     * memory can be reclaimed.
     */
    public final void dispose() {
        this.images = null;        // 图片引用
        this.iconSheet = null;
        this.descLines = null;
        this.shopData = null;
        System.gc();
    }
}
