/*
 * Runs a shop-style enhancement screen on a 320x240 canvas. A three-entry menu leads to a weapon
 * list or an equipment list built from the backpack. From a list the player opens a dialog, pays
 * extra gold to raise the success chance, and then sees a result message. Each frame, update reads
 * the GameCanvas key flags and moves between screen and subState, and paint draws whatever those
 * two fields select. Both methods treat cursor + scrollOffset as the index of the selected item.
 * Both also share scrollTimer, which drives the description ticker and also sets the width of the
 * growing result box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no game data of its own: gold, crystals and the backpack are read and changed through
 * game.gameData, and the lists here are rebuilt copies of what the backpack reports.
 */
public final class EnhanceScreen {

    /**
     * Row of the selection inside the visible window, from 0 to 3 at most; the selected item is
     * always weapons or equipments at cursor + scrollOffset, so every reader depends on that sum
     * staying inside the list.
     */
    private int cursor;
    /**
     * Index of the first item shown in the four-row window; it only grows while the cursor sits on
     * the last visible row and items remain below, so for lists of four or fewer it stays 0.
     */
    private int scrollOffset;
    /**
     * Frame counter shared by two uses: the description ticker counts it up and resets it, and
     * paintResult reuses it as the growing width of the message box.
     */
    private int scrollTimer;
    /**
     * Index into textLines of the line currently at the top of the ticker; it wraps back to 0
     * after the last line.
     */
    private int textIndex;
    /**
     * Vertical pixel shift of the ticker text, from 0 down to -21; a new line resets it to 0.
     */
    private int textOffset;
    /**
     * Indices 3 to 8 are read directly here (title bar end cap, title tile, arrow pair, footer
     * pieces); the whole array is also passed on to drawTiledPanel.
     */
    private Image[] images;
    /**
     * Horizontal strip of 15-pixel icon frames; callers shift it left by frame * 15 under a 15x16
     * clip to show one frame.
     */
    private Image iconImage;
    /**
     * Row drawn in the highlight colors by drawItemRow; update sets it to cursor after every move,
     * so the two always match on the list screens.
     */
    private int highlightIndex;
    // 0 = main menu, 1 = weapon list, 2 = equipment list
    private int screen;
    /**
     * Main menu selection, kept between 0 and menuLabels.length - 1 by update; entering a list
     * resets it to 0.
     */
    private int menuIndex;
    // 0 = item list, 1 = enhance dialog, 2 = result message
    private int subState;
    // index into the result messages of paintResult
    private int resultCode;
    /**
     * Success chance in percent from baseSuccessRate for the selected item's enhance level, fixed
     * when the dialog opens.
     */
    private int baseRate;
    /**
     * Extra percentage points bought in the dialog; each point adds 100 gold to the cost, and
     * update keeps baseRate + extraRate at or below 100.
     */
    private int extraRate;
    /**
     * Lines of the selected item's description, split to width 100; paint needs this to be
     * non-null whenever a list is on screen.
     */
    private String[] textLines;
    /**
     * Built by loadWeapons from backpack type 0; null when the backpack reports no items, which
     * paint and update both check.
     */
    private EquipmentInfo[] weapons;
    /**
     * Built by loadEquipments from backpack type 4, with the same null rule as weapons.
     */
    private EquipmentInfo[] equipments;
    private GameCanvas game;
    private int panelWidth = 160;
    private int panelHeight = 152;
    /**
     * The shift binds looser than the minus, so panelX = (320 - 160) >> 1 = 80 and panelY = (240 -
     * 152) >> 1 = 44, centering the panel; from these listX = 90, listY = 64 and textY = 172.
     */
    private int panelX = 320 - this.panelWidth >> 1;
    private int panelY = 240 - this.panelHeight >> 1;
    private int listX = this.panelX + 10;
    private int listY = this.panelY + 20;
    /**
     * Each list row is 20 pixels tall with a 4-pixel gap, so the four rows start at y 64, 88, 112
     * and 136.
     */
    private int rowHeight = 24;
    private int textY = this.panelY + 128;
    /**
     * Three entries; update maps menuIndex 0 to the weapon list, 1 to the equipment list and 2 to
     * leaving the screen.
     */
    private static final String[] menuLabels = new String[]{"\u6b66\u5668\u5f3a\u5316", "\u88c5\u5907\u5f3a\u5316", "\u9000\u51fa\u5546\u5e97"};

    /**
     * Starts on the main menu with no lists or description text loaded; both are built only when
     * update leaves the menu, so a list screen can't be painted before that.
     */
    public EnhanceScreen(GameCanvas game, Image[] images, Image iconImage) {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.scrollTimer = 0;
        this.textIndex = 0;
        this.textOffset = 0;
        this.images = null;
        this.iconImage = null;
        this.highlightIndex = 0;
        this.screen = 0;
        this.menuIndex = 0;
        this.subState = 0;
        this.resultCode = 0;
        this.baseRate = 0;
        this.extraRate = 0;
        this.textLines = null;
        this.weapons = null;
        this.equipments = null;
        this.game = game;
        this.images = images;
        this.iconImage = iconImage;
        this.textIndex = 0;
        this.textOffset = 0;
        this.scrollTimer = 0;
        this.highlightIndex = 0;
    }

    /**
     * Draws one frame for the current screen and subState. It also advances the description ticker
     * as a side effect, so calling it more than once per frame makes the text scroll faster.
     */
    public final void paint(Graphics g) {
        int i;
        switch (this.screen) {
            case 0: {
                // With three labels, menuHeight = 25 * 5 + 15 = 140; the panel top is 120 - 70 =
                // 50 and the title sits at menuTop = 60, so the panel is centered on y 120.
                int menuHeight = 25 * (menuLabels.length + 2) + 15;
                int menuTop = 120 - menuHeight / 2 + 10;
                GraphicsUtil.drawTiledPanel(g, this.images, 15527137, 85, 120 - menuHeight / 2, 150, menuHeight);
                g.setColor(0);
                g.drawString("\u6b22\u8fce\u5149\u4e34", 160, menuTop, 17);
                g.drawLine(95, menuTop + 27, 225, menuTop + 27);
                // The selected label gets a filled box; rows are 25 pixels apart starting 30 below
                // menuTop, so entry 1 sits at y 115.
                GraphicsUtil.drawBox(g, 110, menuTop + 30 + this.menuIndex * 25, 100, 25, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawOutlinedString(g, menuLabels[this.menuIndex], 160, menuTop + 30 + this.menuIndex * 25 + 5, 7546642, 16777215, 17);
                // Every entry except the selected one is drawn plain, because the selected one was
                // already drawn outlined inside its box.
                for (i = 0; i < menuLabels.length; ++i)
                    if (this.menuIndex != i) {
                        g.setColor(0);
                        g.drawString(menuLabels[i], 160, menuTop + 30 + i * 25 + 5, 17);
                    }
                break;
            }
            case 1:
                if (this.subState == 0) {
                    // The frame is 20 wider and 60 taller than the inner panel: x 70, y 9, width
                    // 180, height 212.
                    GraphicsUtil.drawTiledPanel(g, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
                    drawTitleBar(g, this.panelX, this.panelY - 25, this.panelWidth);
                    GraphicsUtil.drawOutlinedString(g, "\u5f3a\u5316\u6b66\u5668", 160, this.panelY - 25 + 2, 7546642, 16777215, 17);
                    // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so the footer images hang
                    // from the frame's bottom edge near y 221, with one at each side and images[8]
                    // just right of images[6].
                    g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
                    g.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
                    g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
                    g.setColor(15527137);
                    // Gold is right-aligned (anchor 40) so that it ends at x 240 minus the width
                    // of images[7], just left of that image.
                    g.drawString((new StringBuffer()).append("").append(this.game.gameData.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
                    g.setColor(0);
                    g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
                    GraphicsUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
                    // All four empty slots are drawn even for shorter lists, so unused rows show
                    // as blank boxes.
                    for (i = 0; i < 4; ++i) {
                        GraphicsUtil.drawBox(g, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
                        GraphicsUtil.drawBox(g, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
                        GraphicsUtil.drawBox(g, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
                    }
                    // Returns before the ticker code, because textLines is only set when a list
                    // was built; the clip set later in this branch is never reached here.
                    if (this.weapons == null) {
                        return;
                    }
                    // With more than four items only the window starting at scrollOffset is drawn;
                    // with four or fewer, scrollOffset stays 0 and every item gets a row.
                    if (this.weapons.length > 4) {
                        for (i = 0; i < 4; ++i)
                            drawItemRow(g, this.listX, this.listY + i * this.rowHeight, i, this.weapons[this.scrollOffset + i].name, this.iconImage, this.weapons[this.scrollOffset + i].type + this.weapons[this.scrollOffset + i].accuracy, this.weapons[this.scrollOffset + i].count);

                    } else {
                        for (i = 0; i < this.weapons.length; ++i)
                            drawItemRow(g, this.listX, this.listY + i * this.rowHeight, i, this.weapons[this.scrollOffset + i].name, this.iconImage, this.weapons[this.scrollOffset + i].type + this.weapons[this.scrollOffset + i].accuracy, this.weapons[this.scrollOffset + i].count);

                    }
                    // The top half of images[5] appears only once the window has scrolled, showing
                    // there are items above; the bottom half is always drawn at y 160 under the
                    // fourth row.
                    if (this.scrollOffset > 0)
                        GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.panelY + 5, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
                    GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 4 * this.rowHeight, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
                    g.setColor(12169909);
                    // The ticker strip background covers y 170 to 194, but the clip is only 20
                    // tall from y 172, so just one line is visible at a time.
                    g.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
                    g.setClip(this.panelX, this.textY, this.panelWidth, 20);
                    g.setColor(0);
                    g.drawString(this.textLines[this.textIndex], 160, this.textY + this.textOffset, 17);
                    if (this.textIndex < this.textLines.length - 1)
                        g.drawString(this.textLines[this.textIndex + 1], 160, this.textY + 20 + this.textOffset, 17);
                    else if (this.textIndex == this.textLines.length - 1)
                        g.drawString(this.textLines[0], 160, this.textY + 20 + this.textOffset, 17);
                    // The ticker waits until scrollTimer passes 20 (the 21st frame) and then moves
                    // the text up one pixel per frame; when the offset reaches -21, about 41
                    // frames after the line started, the next line becomes current and the
                    // counters restart.
                    this.scrollTimer++;
                    if (this.scrollTimer > 20) {
                        this.textOffset--;
                        if (this.textOffset < -20) {
                            ++this.textIndex;
                            this.scrollTimer = 0;
                            this.textOffset = 0;
                            // Wraps to the first line so the description cycles for as long as the
                            // list stays open.
                            if (this.textIndex > this.textLines.length - 1)
                                this.textIndex = 0;
                        }
                    }
                }
                // The dialog replaces the list entirely; in subState 2 the dialog is drawn again
                // with the result box on top, so the player still sees cost and rate.
                if (this.subState == 1) {
                    paintEnhanceDialog(g);
                }
                if (this.subState == 2) {
                    paintEnhanceDialog(g);
                    paintResult(g, this.resultCode);
                }
                break;
            // The equipment screen uses the same layout, drawn by its own method.
            case 2:
                paintEquipment(g);
                break;
        }
    }

    /**
     * Draws the equipment list, dialog or result with the same layout, ticker and subState rules
     * as the weapon case of paint, but reads equipments and uses its own title text.
     */
    private void paintEquipment(Graphics g) {
        int i;
        if (this.subState == 0) {
            GraphicsUtil.drawTiledPanel(g, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
            drawTitleBar(g, this.panelX, this.panelY - 25, this.panelWidth);
            GraphicsUtil.drawOutlinedString(g, "\u5f3a\u5316\u88c5\u5907", 160, this.panelY - 25 + 2, 7546642, 16777215, 17);
            g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
            g.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
            g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
            g.setColor(15527137);
            g.drawString((new StringBuffer()).append("").append(this.game.gameData.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
            g.setColor(0);
            g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
            GraphicsUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
            for (i = 0; i < 4; ++i) {
                GraphicsUtil.drawBox(g, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBox(g, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
                GraphicsUtil.drawBox(g, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
            }
            // Stops before the ticker when there is no list, since textLines is then never set.
            if (this.equipments == null) {
                return;
            }
            // Same windowing as the weapon list: four rows from scrollOffset when longer,
            // otherwise all items from index 0.
            if (this.equipments.length > 4) {
                for (i = 0; i < 4; ++i)
                    drawItemRow(g, this.listX, this.listY + i * this.rowHeight, i, this.equipments[this.scrollOffset + i].name, this.iconImage, this.equipments[this.scrollOffset + i].type + this.equipments[this.scrollOffset + i].accuracy, this.equipments[this.scrollOffset + i].count);

            } else {
                for (i = 0; i < this.equipments.length; ++i)
                    drawItemRow(g, this.listX, this.listY + i * this.rowHeight, i, this.equipments[this.scrollOffset + i].name, this.iconImage, this.equipments[this.scrollOffset + i].type + this.equipments[this.scrollOffset + i].accuracy, this.equipments[this.scrollOffset + i].count);

            }
            // Scroll arrows follow the same rule: top half only when scrolled, bottom half always.
            if (this.scrollOffset > 0)
                GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.panelY + 5, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
            GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 4 * this.rowHeight, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
            g.setColor(12169909);
            g.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            g.setClip(this.panelX, this.textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.textLines[this.textIndex], 160, this.textY + this.textOffset, 17);
            if (this.textIndex < this.textLines.length - 1)
                g.drawString(this.textLines[this.textIndex + 1], 160, this.textY + 20 + this.textOffset, 17);
            else if (this.textIndex == this.textLines.length - 1)
                g.drawString(this.textLines[0], 160, this.textY + 20 + this.textOffset, 17);
            // Ticker timing matches the weapon list: 20 idle frames, then one pixel per frame
            // until -21.
            this.scrollTimer++;
            if (this.scrollTimer > 20) {
                this.textOffset--;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.scrollTimer = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.textLines.length - 1)
                        this.textIndex = 0;
                }
            }
        }
        if (this.subState == 1) {
            paintEnhanceDialog(g);
        }
        if (this.subState == 2) {
            paintEnhanceDialog(g);
            paintResult(g, this.resultCode);
        }
    }

    /**
     * Draws the enhance dialog for the selected item of the current screen. Its rows are a header
     * row at y 54, the cost and rate values at y 88 in highlight colors, the item at y 122 and the
     * crystal count at y 146.
     */
    private void paintEnhanceDialog(Graphics g) {
        GraphicsUtil.drawTiledPanel(g, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
        drawTitleBar(g, this.panelX, this.panelY - 25, this.panelWidth);
        GraphicsUtil.drawOutlinedString(g, "\u5f3a\u5316", 160, this.panelY - 25 + 2, 7546642, 16777215, 17);
        g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
        g.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
        g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
        g.setColor(15527137);
        g.drawString((new StringBuffer()).append("").append(this.game.gameData.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
        g.setColor(0);
        g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
        GraphicsUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
        // The header boxes are shifted 10 pixels up from the first row, and the item rows 10
        // pixels down, to leave a gap around the value row.
        GraphicsUtil.drawBox(g, this.listX, this.listY + 0 * this.rowHeight - 10, 85, 20, 3756386, 3756386, 11450269, 3756386);
        GraphicsUtil.drawBox(g, this.listX + 85 + 2, this.listY + 0 * this.rowHeight - 10, 56, 20, 3756386, 3756386, 11450269, 3756386);
        // The value row uses the same color set that drawItemRow uses for a highlighted row.
        GraphicsUtil.drawBox(g, this.listX, this.listY + 1 * this.rowHeight, 85, 20, 12484957, 12484957, 3756386, 11450269);
        GraphicsUtil.drawBox(g, this.listX + 85 + 2, this.listY + 1 * this.rowHeight, 56, 20, 12484957, 12484957, 3756386, 11450269);
        GraphicsUtil.drawBox(g, this.listX, this.listY + 2 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
        GraphicsUtil.drawBox(g, this.listX + 20 + 2, this.listY + 2 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);
        GraphicsUtil.drawBox(g, this.listX, this.listY + 3 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
        GraphicsUtil.drawBox(g, this.listX + 20 + 2, this.listY + 3 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);
        g.setColor(16173168);
        // Screen 1 reads weapons and screen 2 reads equipments, each at cursor + scrollOffset; any
        // other screen value draws only the empty frame.
        if (this.screen == 1) {
            g.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            g.drawString("几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            // The displayed cost is the amount checked and charged in update:
            // enhanceCost(price, level) + 100 * extraRate.
            g.drawString((new StringBuffer()).append("").append(enhanceCost(this.weapons[this.cursor + this.scrollOffset].price, this.weapons[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate).toString(), this.listX + 42, this.listY + 1 * this.rowHeight + 2, 17);
            // Shows the total chance, baseRate + extraRate; for example, base 80 with 5 bought
            // shows 85%.
            g.drawString((new StringBuffer()).append(this.baseRate + this.extraRate).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, 17);
            // The top half of the arrow image appears while extraRate can still be lowered, and
            // the bottom half while the total is under 100 and can still be raised, matching the
            // limits update enforces.
            if (this.extraRate > 0)
                GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 0 * this.rowHeight + 12, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            if (this.baseRate + this.extraRate < 100)
                GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 1 * this.rowHeight + 22, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            g.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
            // The icon image is a strip of 15-pixel frames. Shifting it left by index * 15 under a
            // 15x16 clip shows one frame. Here the index is type + accuracy, so index 3
            // draws from x - 45.
            g.drawImage(this.iconImage, this.listX + 2 - (this.weapons[this.cursor + this.scrollOffset].type + this.weapons[this.cursor + this.scrollOffset].accuracy) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
            GraphicsUtil.resetClip(g);
            // The name is followed by "+" and the current enhance level, so a level-2 item reads
            // as its name plus "+2".
            g.drawString((new StringBuffer()).append(this.weapons[this.cursor + this.scrollOffset].name).append("+").append(this.weapons[this.cursor + this.scrollOffset].enhanceLevel).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, 17);
            g.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
            // The fixed shift of 180 pixels is frame 180 / 15 = 12 of the icon strip, used as the
            // crystal icon.
            g.drawImage(this.iconImage, this.listX + 2 - 180, this.listY + 3 * this.rowHeight + 10 + 2, 0);
            GraphicsUtil.resetClip(g);
            // The crystal count shown is the live game value, which drops by one on each paid
            // attempt.
            g.drawString((new StringBuffer()).append("强化晶石X").append(this.game.gameData.crystals).toString(), this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, 17);
            g.setColor(12169909);
            g.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            g.setClip(this.panelX, this.textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.textLines[this.textIndex], 160, this.textY + this.textOffset, 17);
            if (this.textIndex < this.textLines.length - 1)
                g.drawString(this.textLines[this.textIndex + 1], 160, this.textY + 20 + this.textOffset, 17);
            else if (this.textIndex == this.textLines.length - 1)
                g.drawString(this.textLines[0], 160, this.textY + 20 + this.textOffset, 17);
            // The ticker only advances in subState 1; in subState 2 scrollTimer belongs to
            // paintResult, and counting it here as well would disturb the box width.
            if (this.subState == 1) {
                this.scrollTimer++;
                if (this.scrollTimer > 20) {
                    this.textOffset--;
                    if (this.textOffset < -20) {
                        ++this.textIndex;
                        this.scrollTimer = 0;
                        this.textOffset = 0;
                        if (this.textIndex > this.textLines.length - 1)
                            this.textIndex = 0;
                    }
                }
            }
        } else if (this.screen == 2) {
            // Same values as the weapon branch, read from equipments; the cost shown uses the same
            // formula that update checks and charges.
            g.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            g.drawString("几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            g.drawString((new StringBuffer()).append("").append(enhanceCost(this.equipments[this.cursor + this.scrollOffset].price, this.equipments[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate).toString(), this.listX + 42, this.listY + 1 * this.rowHeight + 2, 17);
            g.drawString((new StringBuffer()).append(this.baseRate + this.extraRate).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, 17);
            if (this.extraRate > 0)
                GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 0 * this.rowHeight + 12, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            if (this.baseRate + this.extraRate < 100)
                GraphicsUtil.drawAlignedImage(g, this.images[5], 160, this.listY + 1 * this.rowHeight + 22, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            g.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
            g.drawImage(this.iconImage, this.listX + 2 - (this.equipments[this.cursor + this.scrollOffset].type + this.equipments[this.cursor + this.scrollOffset].accuracy) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
            GraphicsUtil.resetClip(g);
            g.drawString((new StringBuffer()).append(this.equipments[this.cursor + this.scrollOffset].name).append("+").append(this.equipments[this.cursor + this.scrollOffset].enhanceLevel).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, 17);
            g.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
            g.drawImage(this.iconImage, this.listX + 2 - 180, this.listY + 3 * this.rowHeight + 10 + 2, 0);
            GraphicsUtil.resetClip(g);
            g.drawString((new StringBuffer()).append("强化晶石X").append(this.game.gameData.crystals).toString(), this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, 17);
            g.setColor(12169909);
            g.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            g.setClip(this.panelX, this.textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.textLines[this.textIndex], 160, this.textY + this.textOffset, 17);
            if (this.textIndex < this.textLines.length - 1)
                g.drawString(this.textLines[this.textIndex + 1], 160, this.textY + 20 + this.textOffset, 17);
            else if (this.textIndex == this.textLines.length - 1)
                g.drawString(this.textLines[0], 160, this.textY + 20 + this.textOffset, 17);
            // Same rule as the weapon branch: no ticker movement while the result box owns
            // scrollTimer.
            if (this.subState == 1) {
                this.scrollTimer++;
                if (this.scrollTimer > 20) {
                    this.textOffset--;
                    if (this.textOffset < -20) {
                        ++this.textIndex;
                        this.scrollTimer = 0;
                        this.textOffset = 0;
                        if (this.textIndex > this.textLines.length - 1)
                            this.textIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the message picked by update, with resultCode 0 for a successful roll, 1 for a failed
     * roll, 2 for too little gold, 3 for no crystals and 4 for the level cap. Each call also grows
     * scrollTimer, which sets the box width.
     */
    private void paintResult(Graphics g, int message) {
        GraphicsUtil.resetClip(g);
        // The order of this array must match the resultCode values that update assigns.
        String[] messages = new String[]{"强化成功", "强化失败", "金钱不足", "强化晶石不够", "达到最大等级"};
        // the message box widens step by step until it reaches full size
        if (this.scrollTimer >= 136) {
            this.scrollTimer = 136;
        } else {
            this.scrollTimer += 10;
        }
        // Width is scrollTimer + 40, growing from whatever value the ticker left. Starting from 0
        // it grows by 10 per frame to 140, giving a width of 180 for one frame, then settles at
        // 136 for a width of 176.
        int boxWidth = this.scrollTimer + 40;
        // The box is centered on x 160 and 30 pixels tall from y 105, with the text drawn 5 pixels
        // below its top.
        GraphicsUtil.drawTiledPanel(g, this.images, 15527137, 160 - boxWidth / 2, 105, boxWidth, 30);
        g.setColor(0);
        g.drawString(messages[message], 160, 110, 17);
    }

    /**
     * Fills width with copies of images[4], then draws images[3] at the left end and a transformed
     * copy of it flush with the right end.
     */
    private void drawTitleBar(Graphics g, int x, int y, int width) {
        GraphicsUtil.resetClip(g);
        // Integer division drops any remainder, so a leftover strip narrower than one tile is not
        // tiled; for example, width 160 with 16-pixel tiles gives exactly 10 copies.
        int tiles = width / this.images[4].getWidth();
        for (int i = 0; i < tiles; ++i) {
            g.drawImage(this.images[4], x + this.images[4].getWidth() * i, y, 0);
        }
        // The end caps are drawn after the tiles so that they cover the tile edges at both ends.
        g.drawImage(this.images[3], x, y, 0);
        GraphicsUtil.drawTransformedImage(g, this.images[3], (byte) 2, x + width - this.images[3].getWidth(), y);
        GraphicsUtil.resetClip(g);
    }

    /**
     * Gold cost for one attempt from the item's price and enhance level, before the 100 per bought
     * point that callers add. Levels up to 3 cost 20% of price * (level + 1), levels 4 and 5 cost
     * 40%, level 6 costs 60% and any higher level costs 0. For example, price 500 at level 2 gives
     * 500 * 3 * 20 / 100 = 300.
     */
    private static int enhanceCost(int price, int level) {
        int cost = 0;
        if (level <= 3) {
            // The multiplication happens before the division, so rounding down applies only once,
            // to the final product.
            cost = price * (level + 1) * 20 / 100;
        } else if (level != 4 && level != 5) {
            if (level == 6) {
                cost = price * (level + 1) * 60 / 100;
            }
        } else {
            cost = price * (level + 1) * 40 / 100;
        }

        return cost;
    }

    /**
     * Handles one frame of input for the current screen and subState. It clears the key flags
     * through GameCanvas.clearKeys before acting on each key, and changes gold, crystals and the
     * backpack only on a paid attempt.
     */
    public final void update() {
        switch (this.screen) {
            case 0:
                // Up and down clamp at the ends instead of wrapping, so pressing up on entry 0
                // stays on entry 0.
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 0;
                    }
                }

                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    ++this.menuIndex;
                    if (this.menuIndex > menuLabels.length - 1) {
                        this.menuIndex = menuLabels.length - 1;
                    }
                }

                // Fire and left soft key both choose the highlighted entry.
                if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                    GameCanvas.clearKeys();
                    switch (this.menuIndex) {
                        case 0:
                            this.screen = 1;
                            // The list is built before the cursor fields are reset; by this point
                            // they are already 0, because every path back to the menu clears them,
                            // so the ticker starts on the first item's description.
                            this.loadWeapons();

                            this.cursor = 0;
                            this.scrollOffset = 0;
                            this.menuIndex = 0;
                            this.highlightIndex = 0;
                            break;
                        case 1:
                            this.screen = 2;
                            this.loadEquipments();
                            this.cursor = 0;
                            this.scrollOffset = 0;
                            this.menuIndex = 0;
                            this.highlightIndex = 0;
                            break;
                        case 2:
                            // Setting gameState hands control back to the canvas; this screen's
                            // own state is not cleared.
                            GameCanvas.gameState = 1;
                            break;
                    }
                }

                // The right soft key leaves the screen the same way as the third menu entry.
                if (GameCanvas.keySoftRight) {
                    GameCanvas.clearKeys();
                    GameCanvas.gameState = 1;
                }
                break;
            case 1:
                if (this.subState == 0) {
                    if (this.weapons != null) {
                        // Opening the dialog is only possible when a list exists, since the base
                        // rate reads the selected item.
                        if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                            GameCanvas.clearKeys();
                            this.subState = 1;
                            // Base rate is taken from the item's current enhance level when the
                            // dialog opens, and the extra rate bought for another item is dropped.
                            this.baseRate = baseSuccessRate(this.weapons[this.cursor + this.scrollOffset].enhanceLevel);
                            this.extraRate = 0;
                        }

                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            // At the top row, up scrolls the window back one item if it can; when
                            // it is already at item 0, nothing moves.
                            if (this.cursor == 0) {
                                if (this.scrollOffset == 0) {
                                    this.cursor = 0;
                                } else {
                                    --this.scrollOffset;
                                }
                            } else {
                                --this.cursor;
                            }

                            // Any cursor move restarts the ticker on the newly selected item's
                            // description, even when the selection did not change.
                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.scrollTimer = 0;
                            this.textLines = GraphicsUtil.splitText(this.weapons[this.cursor + this.scrollOffset].description, 100);
                            this.highlightIndex = this.cursor;
                        }

                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            // Down moves the cursor until the last visible row, then scrolls. For
                            // example, with 6 items and the cursor on row 3, scrollOffset goes 0
                            // to 1 to 2, reaching item 5, and then stops.
                            int visibleRows = this.weapons.length > 4 ? 4 : this.weapons.length;

                            if (this.cursor >= visibleRows - 1) {
                                this.cursor = visibleRows - 1;
                                if (this.cursor + this.scrollOffset < this.weapons.length - 1) {
                                    ++this.scrollOffset;
                                }
                            } else {
                                ++this.cursor;
                            }

                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.scrollTimer = 0;
                            this.textLines = GraphicsUtil.splitText(this.weapons[this.cursor + this.scrollOffset].description, 100);
                            this.highlightIndex = this.cursor;
                        }
                    }

                    // Going back to the menu clears the cursor and window; subState is already 0
                    // here.
                    if (GameCanvas.keySoftRight) {
                        GameCanvas.clearKeys();
                        this.cursor = 0;
                        this.scrollOffset = 0;
                        this.screen = 0;
                    }
                } else if (this.subState == 1) {
                    // Cancelling keeps baseRate and extraRate, but both are set again the next
                    // time the dialog opens.
                    if (GameCanvas.keySoftRight) {
                        GameCanvas.clearKeys();
                        this.subState = 0;
                    }

                    if (GameCanvas.keyLeft) {
                        GameCanvas.clearKeys();
                        // The extra rate never drops below 0; each press takes off one percentage point.
                        --this.extraRate;
                        if (this.extraRate <= 0) {
                            this.extraRate = 0;
                        }
                    }

                    if (GameCanvas.keyRight) {
                        GameCanvas.clearKeys();
                        ++this.extraRate;
                        // Raising stops at a 100% total; with base 80 the extra rate can reach 20
                        // at most, and at base 100 it snaps back to 0.
                        if (this.baseRate + this.extraRate >= 100) {
                            this.extraRate = 100 - this.baseRate;
                        }
                    }

                    if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                        GameCanvas.clearKeys();
                        // The level cap is the item's level divided by 10, rounded down; an item
                        // of level 35 can be enhanced while its enhance level is below 3, and one
                        // below level 10 never can.
                        if (this.weapons[this.cursor + this.scrollOffset].enhanceLevel >= this.weapons[this.cursor + this.scrollOffset].level / 10) {
                            this.resultCode = 4;
                            this.extraRate = 0;
                            this.subState = 2;
                        } else if (this.game.gameData.gold < enhanceCost(this.weapons[this.cursor + this.scrollOffset].price, this.weapons[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate) {
                            this.resultCode = 2;
                            this.extraRate = 0;
                            this.subState = 2;
                        } else if (this.game.gameData.crystals <= 0) {
                            this.resultCode = 3;
                            this.extraRate = 0;
                            this.subState = 2;
                        } else {
                            // Gold and one crystal are taken before the roll, so a failed roll
                            // still costs both.
                            this.game.gameData.gold -= enhanceCost(this.weapons[this.cursor + this.scrollOffset].price, this.weapons[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate;
                            this.game.gameData.crystals--;
                            if (GraphicsUtil.rollPercent(this.baseRate + this.extraRate, 100)) {
                                // On success the item's resourceIndex and its current enhance
                                // level go to backpack.upgradeEquipment; the list here is not
                                // updated until the result is dismissed.
                                this.game.gameData.backpack.upgradeEquipment(this.weapons[this.cursor + this.scrollOffset].resourceIndex, this.weapons[this.cursor + this.scrollOffset].enhanceLevel);
                                this.subState = 2;
                                this.resultCode = 0;
                            } else {
                                this.resultCode = 1;
                                this.subState = 2;
                            }
                        }
                    }
                } else if (this.subState == 2 && (GameCanvas.keyFire || GameCanvas.keySoftLeft)) {
                    GameCanvas.clearKeys();
                    this.subState = 0;
                    this.resultCode = 0;
                    this.loadWeapons();
                    this.extraRate = 0;
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    this.menuIndex = 0;
                    this.highlightIndex = 0;
                }
                break;
            case 2:
                // The equipment branch follows the same rules as the weapon branch, reading
                // equipments in place of weapons.
                if (this.subState == 0) {
                    if (this.equipments != null) {
                        if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                            GameCanvas.clearKeys();
                            this.subState = 1;
                            this.baseRate = baseSuccessRate(this.equipments[this.cursor + this.scrollOffset].enhanceLevel);
                            this.extraRate = 0;
                        }

                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            if (this.cursor == 0) {
                                if (this.scrollOffset == 0) {
                                    this.cursor = 0;
                                } else {
                                    --this.scrollOffset;
                                }
                            } else {
                                --this.cursor;
                            }

                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.scrollTimer = 0;
                            this.textLines = GraphicsUtil.splitText(this.equipments[this.cursor + this.scrollOffset].description, 100);
                            this.highlightIndex = this.cursor;
                        }

                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            int visibleRows = this.equipments.length > 4 ? 4 : this.equipments.length;

                            if (this.cursor >= visibleRows - 1) {
                                this.cursor = visibleRows - 1;
                                if (this.cursor + this.scrollOffset < this.equipments.length - 1) {
                                    ++this.scrollOffset;
                                }
                            } else {
                                ++this.cursor;
                            }

                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.scrollTimer = 0;
                            this.textLines = GraphicsUtil.splitText(this.equipments[this.cursor + this.scrollOffset].description, 100);
                            this.highlightIndex = this.cursor;
                        }
                    }

                    if (GameCanvas.keySoftRight) {
                        GameCanvas.clearKeys();
                        this.cursor = 0;
                        this.scrollOffset = 0;
                        this.screen = 0;
                    }
                } else if (this.subState == 1) {
                    if (GameCanvas.keySoftRight) {
                        GameCanvas.clearKeys();
                        this.subState = 0;
                    }

                    if (GameCanvas.keyLeft) {
                        GameCanvas.clearKeys();
                        --this.extraRate;
                        if (this.extraRate <= 0) {
                            this.extraRate = 0;
                        }
                    }

                    if (GameCanvas.keyRight) {
                        GameCanvas.clearKeys();
                        ++this.extraRate;
                        if (this.baseRate + this.extraRate >= 100) {
                            this.extraRate = 100 - this.baseRate;
                        }
                    }

                    if (GameCanvas.keyFire || GameCanvas.keySoftLeft) {
                        GameCanvas.clearKeys();
                        // Unlike the weapon branch, these failure paths leave extraRate as it was;
                        // it is cleared when the result is dismissed.
                        if (this.equipments[this.cursor + this.scrollOffset].enhanceLevel >= this.equipments[this.cursor + this.scrollOffset].level / 10) {
                            this.resultCode = 4;
                            this.subState = 2;
                        } else if (this.game.gameData.gold < enhanceCost(this.equipments[this.cursor + this.scrollOffset].price, this.equipments[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate) {
                            this.resultCode = 2;
                            this.subState = 2;
                        } else if (this.game.gameData.crystals <= 0) {
                            this.resultCode = 3;
                            this.subState = 2;
                        } else {
                            this.game.gameData.gold -= enhanceCost(this.equipments[this.cursor + this.scrollOffset].price, this.equipments[this.cursor + this.scrollOffset].enhanceLevel) + 100 * this.extraRate;
                            this.game.gameData.crystals--;
                            if (GraphicsUtil.rollPercent(this.baseRate + this.extraRate, 100)) {
                                this.game.gameData.backpack.upgradeEquipment(this.equipments[this.cursor + this.scrollOffset].resourceIndex, this.equipments[this.cursor + this.scrollOffset].enhanceLevel);
                                this.resultCode = 0;
                                this.subState = 2;
                            } else {
                                this.resultCode = 1;
                                this.subState = 2;
                            }
                        }
                    }
                } else if (this.subState == 2 && (GameCanvas.keyFire || GameCanvas.keySoftLeft)) {
                    GameCanvas.clearKeys();
                    // Only the gold-shortage result sets pendingScreen on the game before
                    // returning to the list.
                    if (this.resultCode == 2) {
                        this.game.pendingScreen = 42;
                    }

                    this.subState = 0;
                    this.resultCode = 0;
                    this.extraRate = 0;
                    this.loadEquipments();
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    this.menuIndex = 0;
                    this.highlightIndex = 0;
                }
        }
    }

    /**
     * Rebuilds weapons from backpack items of type 0 and restarts the ticker on the item at cursor
     * + scrollOffset; weapons ends up null when the backpack reports no selection.
     */
    private void loadWeapons() {
        try {
            // collectByType fills backpack.selectedItems, and the first three values of each row
            // are passed to the EquipmentInfo constructor.
            this.game.gameData.backpack.collectByType(0);
            this.weapons = null;
            if (this.game.gameData.backpack.selectedItems != null) {
                this.weapons = new EquipmentInfo[this.game.gameData.backpack.selectedItems.length];

                for (int i = 0; i < this.game.gameData.backpack.selectedItems.length; ++i) {
                    this.weapons[i] = new EquipmentInfo(this.game.gameData.backpack.selectedItems[i][0], this.game.gameData.backpack.selectedItems[i][1], this.game.gameData.backpack.selectedItems[i][2]);
                }

                this.textLines = null;
                this.textIndex = 0;
                this.textOffset = 0;
                this.scrollTimer = 0;
                // The ticker text comes from the entry at cursor + scrollOffset as they stand when
                // this is called, with counters reset so the text starts unscrolled.
                this.textLines = GraphicsUtil.splitText(this.weapons[this.cursor + this.scrollOffset].description, 100);
            }
        } catch (Exception e) {
            GraphicsUtil.log((new StringBuffer()).append("\u521b\u5efa\u6240\u6709\u6b66\u5668\u51fa\u9519").append(e).toString());
        }
    }

    /**
     * Same as loadWeapons but for backpack items of type 4, filling equipments.
     */
    private void loadEquipments() {
        try {
            this.game.gameData.backpack.collectByType(4);
            this.equipments = null;
            if (this.game.gameData.backpack.selectedItems != null) {
                this.equipments = new EquipmentInfo[this.game.gameData.backpack.selectedItems.length];

                for (int i = 0; i < this.game.gameData.backpack.selectedItems.length; ++i) {
                    this.equipments[i] = new EquipmentInfo(this.game.gameData.backpack.selectedItems[i][0], this.game.gameData.backpack.selectedItems[i][1], this.game.gameData.backpack.selectedItems[i][2]);
                }

                this.textLines = null;
                this.textIndex = 0;
                this.textOffset = 0;
                this.scrollTimer = 0;
                this.textLines = GraphicsUtil.splitText(this.equipments[this.cursor + this.scrollOffset].description, 100);
            }
        } catch (Exception e) {
            GraphicsUtil.log((new StringBuffer()).append("\u521b\u5efa\u6240\u6709\u88c5\u5907\u51fa\u9519").append(e).toString());
        }
    }

    /**
     * Success chance in percent, checked against 100 by rollPercent. Levels 0 to 4 always succeed.
     * Levels 5, 6 and 7 give 80, 70 and 60. Any higher level gives 0, so only the extra rate
     * bought with money can make a roll succeed.
     */
    private static int baseSuccessRate(int level) {
        int rate = 0;
        // Negative levels also fall into this first branch and get 100.
        if (level <= 4) {
            rate = 100;
        } else if (level == 5) {
            rate = 80;
        } else if (level == 6) {
            rate = 70;
        } else if (level == 7) {
            rate = 60;
        }

        return rate;
    }

    /**
     * Draws one list row: an icon box showing frame iconIndex of the strip, a name box and a count
     * box. The row is drawn in highlight colors when row equals highlightIndex and in normal
     * colors otherwise.
     */
    private void drawItemRow(Graphics g, int x, int y, int row, String name, Image image, int iconIndex, int count) {
        if (this.highlightIndex != row) {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 19, 20, 3756386, 3756386, 11450269, 3756386);
            g.setClip(x + 2, y + 2, 15, 16);
            // Under the 15x16 clip, shifting the strip left by iconIndex * 15 shows one frame; for
            // example, iconIndex 2 draws the strip from x - 28 (x + 2 - 30).
            g.drawImage(image, x + 2 - iconIndex * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 3756386, 3756386, 11450269, 3756386);
            g.setColor(16173168);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, 17);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 3756386, 3756386, 11450269, 3756386);
            g.setColor(16777215);
            g.drawString((new StringBuffer()).append("").append(count).toString(), x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            // Restores the full 320x240 clip so that drawing after this row is not cut to the last
            // icon box.
            g.setClip(0, 0, 320, 240);
        } else {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x, y, 19, 20, 12484957, 12484957, 3756386, 11450269);
            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(image, x + 2 - iconIndex * 15, y + 2, 0);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 12484957, 12484957, 3756386, 11450269);
            g.setColor(16772265);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, 17);
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 12484957, 12484957, 3756386, 11450269);
            g.setColor(16777215);
            g.drawString((new StringBuffer()).append("").append(count).toString(), x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Drops the lists, images and text so they can be collected; paint reads all of these, so
     * nothing should be drawn after this call.
     */
    public final void release() {
        this.weapons = null;
        this.equipments = null;
        this.images = null;
        this.iconImage = null;
        this.textLines = null;
        System.gc();
    }
}
