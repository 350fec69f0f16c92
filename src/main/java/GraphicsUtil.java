/*
 * Static helpers for a MIDP game that draw text, digits, images and frames onto a Graphics and
 * load images and string tables from resources. Many drawing methods set a clip for a piece and
 * then reset it to the fixed 320 by 240 area, so any clip the caller had set is lost. The number
 * methods read a strip image of 13 equal cells: digits 0 to 9, then '/', '+' and '-'. The only
 * shared state is one Random and the switch that gates log output.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil {
    /**
     * Shared by randomInt, so rollPercent and every other random draw use this one sequence.
     */
    private static Random random = new Random();
    /**
     * When false, log prints nothing, including the messages the image helpers write before
     * throwing.
     */
    private static boolean logEnabled = true;

    public GraphicsUtil() {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static int randomInt(int min, int max) {
        // The unsigned shift clears the sign bit so the remainder is never negative; for min=0,
        // max=99 it yields 0..99. max - min + 1 must not be zero, or the modulo throws
        // ArithmeticException.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    public static void drawOutlinedString(Graphics graphics, String s, int x, int y, int outlineColor, int textColor, int anchor) {
        // The text is stamped in the outline colour one pixel left, right, up and down, then in
        // the text colour on top, which leaves a one-pixel outline.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    public static void log(String s) {
        if (logEnabled) {
            System.out.println(s);
        }
    }

    public static void resetClip(Graphics graphics) {
        // The clip is always reset to the fixed 320 by 240 area from the origin, whatever the
        // Graphics target's real size.
        graphics.setClip(0, 0, 320, 240);
    }

    // Splits text into lines no wider than the given width; '*' and '#' count as a wide glyph, '@' as zero width
    public static String[] splitText(String s, int width) {
        int lineStart = 0;
        // The first line's running width starts one wide glyph below zero, so it can hold that
        // much more than later lines, which restart at zero.
        int lineWidth = -GameCanvas.font.charWidth('\u9676');
        Vector lines = new Vector();
        int charWidth = 0;
        // The appended newline makes the loop's break test fire on the last character, so the
        // final line is always emitted; an empty input yields one empty line.
        s = new StringBuffer().append(s).append('\n').toString();
        for (int ci = 0; ci < s.length(); ci++) {
            if (s.charAt(ci) != '*' && s.charAt(ci) != '#' && s.charAt(ci) != '@') {
                charWidth = GameCanvas.font.charWidth(s.charAt(ci));
            } else if (s.charAt(ci) != '*' && s.charAt(ci) != '#') {
                if (s.charAt(ci) == '@') {
                    charWidth = 0;
                }
            } else {
                charWidth = GameCanvas.font.charWidth('\u9676');
            }

            // Characters are added until the running width reaches the limit or a newline is met;
            // only then is a line cut, before the current character.
            if ((lineWidth += charWidth) < width && s.charAt(ci) != '\n') {
                continue;
            }
            // If the character before the break point is '@', the line ends before the '@', and
            // the '@' starts the next line.
            if (ci > 0 && s.charAt(ci - 1) == '@') {
                String piece = s.substring(lineStart, ci - 1);
                lines.addElement(new String(piece));
                lineStart = ci - 1;
                // A newline is consumed and not carried into the next line; a character that
                // overflows the width is carried.
                if (s.charAt(ci) == '\n') {
                    lineStart++;
                }
            } else {
                lines.addElement(new String(s.substring(lineStart, ci)));
                lineStart = ci;
                if (s.charAt(ci) == '\n') {
                    lineStart++;
                }
            }
            lineWidth = 0;
        }

        String[] result = new String[lines.size()];
        for (int idx = 0; idx < lines.size(); idx++) {
            result[idx] = (String) lines.elementAt(idx);
        }
        return result;
    }

    public static Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    public static void drawTransformedImage(Graphics graphics, Image image, byte transform, int x, int y) {
        int flip;
        switch (transform) {
            case 0: flip = Sprite.TRANS_NONE; break;
            case 1: flip = Sprite.TRANS_MIRROR_ROT180; break;
            case 2: flip = Sprite.TRANS_MIRROR; break;
            case 3: flip = Sprite.TRANS_ROT180; break;
            case 4: flip = Sprite.TRANS_MIRROR_ROT270; break;
            case 5: flip = Sprite.TRANS_ROT90; break;
            case 6: flip = Sprite.TRANS_ROT270; break;
            case 7: flip = Sprite.TRANS_MIRROR_ROT90; break;
            default: flip = Sprite.TRANS_NONE; break;
        }
        // Drawing the full image as one region lets the Sprite transform apply; anchor 0 places
        // the transformed image's top-left at x, y.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, 0);
    }

    /**
     * Reads a resource laid out as an int count followed by that many modified-UTF strings and
     * returns the entry at index. The whole table is parsed on each call. Any failure, including a
     * missing resource or an index out of range, prints a stack trace and returns null.
     */
    public static String readStringTable(String s, int index) {
        try {
            InputStream in = iApp.app.getClass().getResourceAsStream(s);
            DataInputStream stream = new DataInputStream(in);
            String[] table = new String[stream.readInt()];
            int count = table.length;
            for (int i = 0; i < count; i++) {
                table[i] = stream.readUTF();
            }
            stream.close();
            return table[index];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The chance is an integer percentage, and the roll is drawn from 0..99, which is 100 values.
     * For value=1, total=4 the chance is 25, and rolls 0..24 succeed, so 25 of 100. A zero total
     * throws ArithmeticException.
     */
    public static boolean rollPercent(int value, int total) {
        int chance = value * 100 / total;
        if (randomInt(0, 99) < chance) {
            return true;
        }
        return false;
    }

    public static void drawNumberString(Graphics graphics, String s, Image image, int x, int y) {
        int height = image.getHeight();
        // The strip width is divided into 13 cells; integer division drops any leftover pixels.
        int digitWidth = image.getWidth() / 13;
        for (int index = 0; index < s.length(); index++) {
            int digit;
            if (s.charAt(index) == '/') {
                digit = 10;
            } else if (s.charAt(index) == '+') {
                digit = 11;
            } else if (s.charAt(index) == '-') {
                digit = 12;
            } else {
                // Any other character is taken as a digit by its offset from '0'.
                digit = s.charAt(index) - '0';
            }
            // The clip is one cell wide at the output slot, and the strip is shifted left by digit
            // cells so that cell lands in it. With cells 8 wide, '7' at index 0 puts the strip at
            // x - 56, so its pixels 56..63 fill x..x+7.
            graphics.setClip(x + index * digitWidth, y, digitWidth, height);
            graphics.drawImage(image, x + (index - digit) * digitWidth, y, 0);
            resetClip(graphics);
        }
    }

    /**
     * Only anchor 20 (TOP|LEFT) and 24 (TOP|RIGHT) draw; any other value draws nothing but still
     * resets the clip after each character.
     */
    public static void drawAlignedNumbers(Graphics graphics, String s, Image image, int x, int y, int align) {
        int height = image.getHeight();
        int digitWidth = image.getWidth() / 13;
        for (int index = 0; index < s.length(); index++) {
            int digit;
            if (s.charAt(index) == '/') {
                digit = 10;
            } else if (s.charAt(index) == '+') {
                digit = 11;
            } else if (s.charAt(index) == '-') {
                digit = 12;
            } else {
                digit = s.charAt(index) - '0';
            }
            switch (align) {
                case 20:
                    graphics.setClip(x + index * digitWidth, y, digitWidth, height);
                    graphics.drawImage(image, x + (index - digit) * digitWidth, y, 0);
                    break;
                case 24:
                    // For the right anchor, every slot is moved left by the whole string width, so
                    // the last cell ends at x. Three cells 8 wide put index 0 at x - 24.
                    graphics.setClip(x + index * digitWidth - s.length() * digitWidth, y, digitWidth, height);
                    graphics.drawImage(image, x + (index - digit) * digitWidth - s.length() * digitWidth, y, 0);
                    break;
                default:
                    break;
            }
            resetClip(graphics);
        }
    }

    /**
     * Draws a clipW by clipH window of the image whose top-left is at offsetX, offsetY in the
     * image, placed so the window sits at x, y by the given Graphics anchor. Accepted anchors are
     * the eight HCENTER, LEFT or RIGHT with VCENTER, TOP or BOTTOM combinations other than LEFT
     * with VCENTER; any other value logs and throws IllegalArgumentException.
     */
    public static void drawAlignedImage(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int clipW, int clipH, int align) {
        switch (align) {
            case 3:
            case 10:
            case 17:
            case 20:
            case 24:
            case 33:
            case 36:
            case 40:
                switch (align) {
                    case 3:
                        graphics.setClip(x - clipW / 2, y - clipH / 2, clipW, clipH);
                        // The image is drawn with the same anchor, so each position adds back the
                        // part of the image's size the anchor subtracts. Here the centre lands at
                        // x + w/2 - clipW/2 - offsetX, which puts the image's left edge at x -
                        // clipW/2 - offsetX, the clip's left edge minus the offset.
                        graphics.drawImage(image, x + image.getWidth() / 2 - clipW / 2 - offsetX, y + image.getHeight() / 2 - clipH / 2 - offsetY, align);
                        break;
                    case 10:
                        graphics.setClip(x - clipW, y - clipH / 2, clipW, clipH);
                        graphics.drawImage(image, x + image.getWidth() - clipW - offsetX, y + image.getHeight() / 2 - clipH / 2 - offsetY, align);
                        break;
                    case 17:
                        graphics.setClip(x - clipW / 2, y, clipW, clipH);
                        graphics.drawImage(image, x + image.getWidth() / 2 - clipW / 2 - offsetX, y - offsetY, align);
                        break;
                    case 20:
                        graphics.setClip(x, y, clipW, clipH);
                        graphics.drawImage(image, x - offsetX, y - offsetY, align);
                        break;
                    case 24:
                        graphics.setClip(x - clipW, y, clipW, clipH);
                        graphics.drawImage(image, x + image.getWidth() - clipW - offsetX, y - offsetY, align);
                        break;
                    case 33:
                        graphics.setClip(x - clipW / 2, y - clipH, clipW, clipH);
                        graphics.drawImage(image, x + image.getWidth() / 2 - clipW / 2 - offsetX, y + image.getHeight() - offsetY - clipH, align);
                        break;
                    case 36:
                        graphics.setClip(x, y - clipH, clipW, clipH);
                        graphics.drawImage(image, x - offsetX, y + image.getHeight() - offsetY - clipH, align);
                        break;
                    case 40:
                        graphics.setClip(x - clipW, y - clipH, clipW, clipH);
                        graphics.drawImage(image, x + image.getWidth() - clipW - offsetX, y + image.getHeight() - offsetY - clipH, align);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 320, 240);
                return;
            default:
                log("\u6b64\u51fd\u6570\u672a\u652f\u6301\u5176\u4ed6\u5bf9\u9f50\u65b9\u5f0f");
                throw new IllegalArgumentException();
        }
    }

    /**
     * Draws a frame at fixed screen coordinates, 40 to 280 across and 60 to 183 down. images[0] is
     * the corner, images[1] the horizontal edge and images[2] the vertical edge; the other sides
     * are mirrored or rotated copies.
     */
    public static void drawFrameTiles(Graphics graphics, Image[] images, int x, int y, int w, int h) {
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        int tileHeight = images[1].getHeight();
        // Fifteen 16-pixel tiles span 40 to 280; the bottom row uses the 180-degree mirrored form
        // of the tile.
        for (int i = 0; i < 15; i++) {
            graphics.drawImage(images[1], 40 + i * 16, 60, 0);
            drawTransformedImage(graphics, images[1], (byte) 1, 40 + i * 16, 183 - tileHeight);
        }
        for (int i = 0; i < 7; i++) {
            graphics.drawImage(images[2], 40, 60 + (i << 4), 20);
            drawTransformedImage(graphics, images[2], (byte) 2, 280 - tileHeight, 60 + (i << 4));
        }
        // Seven 16-pixel tiles end at 172, so one more tile at 167 overlaps the last one to reach
        // the bottom edge.
        graphics.drawImage(images[2], 40, 167, 20);
        drawTransformedImage(graphics, images[2], (byte) 2, 280 - tileHeight, 167);
        // Corners come last so they cover the ends of the edge tiles.
        graphics.drawImage(images[0], 40, 60, 0);
        drawTransformedImage(graphics, images[0], (byte) 2, 280 - width, 60);
        drawTransformedImage(graphics, images[0], (byte) 1, 40, 183 - height);
        drawTransformedImage(graphics, images[0], (byte) 3, 280 - width, 183 - height);
    }

    public static void drawTiledPanel(Graphics graphics, Image[] images, int color, int x, int y, int w, int h) {
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        int tileHeight = images[1].getHeight();
        int panelW = w;
        int panelH = h;
        // The border size is clamped to 32..320 across and 32..240 down; the fill still uses the
        // unclamped w and h.
        if (w < 32) {
            panelW = 32;
        } else if (w > 320) {
            panelW = 320;
        }
        if (h <= 32) {
            panelH = 32;
        } else if (h > 240) {
            panelH = 240;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        for (int i = 0; i < panelW / 16; i++) {
            graphics.drawImage(images[1], x + i * 16, y, 0);
            graphics.drawImage(images[1], x + i * 16, y + panelH - tileHeight, 0);
        }
        // A partial tile is shifted back so it ends flush with the edge. For panelW 40, tiles sit
        // at 0 and 16, and the extra tile at 24 covers 24..40.
        if (panelW % 16 != 0) {
            graphics.drawImage(images[1], x + 16 * (panelW / 16) - (16 - panelW % 16), y, 0);
            graphics.drawImage(images[1], x + 16 * (panelW / 16) - (16 - panelW % 16), y + panelH - tileHeight, 0);
        }
        for (int i = 0; i < panelH / 16; i++) {
            graphics.drawImage(images[2], x, y + (i << 4), 20);
            drawTransformedImage(graphics, images[2], (byte) 2, x + panelW - tileHeight, y + (i << 4));
        }
        if (panelH % 16 != 0) {
            graphics.drawImage(images[2], x, y + (panelH / 16 << 4) - (16 - panelH % 16), 20);
            drawTransformedImage(graphics, images[2], (byte) 2, x + panelW - tileHeight, y + (panelH / 16 << 4) - (16 - panelH % 16));
        }
        graphics.drawImage(images[0], x, y, 0);
        drawTransformedImage(graphics, images[0], (byte) 2, x + panelW - width, y);
        drawTransformedImage(graphics, images[0], (byte) 1, x, y + panelH - height);
        drawTransformedImage(graphics, images[0], (byte) 3, x + panelW - width, y + panelH - height);
    }

    public static void drawBorderedString(Graphics graphics, String s, int x, int y, int outlineColor, int textColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(outlineColor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.setColor(outlineColor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    private static void drawRectOutline(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, x + w - 1, y);
        graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        graphics.drawLine(x, y + 1, x, y + h - 1);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    }

    /**
     * Fills the area two pixels in from each side, then draws three outlines at insets 2, 1 and 0;
     * w and h below 4 give a negative fill size.
     */
    public static void drawBox(Graphics graphics, int x, int y, int w, int h, int fillColor, int innerColor, int midColor, int outerColor) {
        resetClip(graphics);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        drawRectOutline(graphics, x + 2, y + 2, w - 4, h - 4, innerColor);
        drawRectOutline(graphics, x + 1, y + 1, w - 2, h - 2, midColor);
        drawRectOutline(graphics, x, y, w, h, outerColor);
    }

    public static Image loadImageWithAlpha(String s, int alpha) {
        Image image = null;
        if (s == null) {
            log("\u56fe\u7247\u8def\u5f84\u4e3a\u7a7a!");
            throw new NullPointerException();
        }
        try {
            image = Image.createImage(s);
        } catch (IOException e) {
            // On failure, image is still null when the code below reads its width.
            log(new StringBuffer().append("\u521b\u5efa\u56fe\u7247").append(s).append("\u51fa\u9519! ").append(e).toString());
        }
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 100) {
            alpha = 100;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Alpha 0..100 is scaled to 0..255 and put in the top byte, with all colour bits set. For
        // alpha 50, 50 * 255 / 100 = 127, giving mask 0x7FFFFFFF. The AND keeps colours and sets
        // opaque pixels' alpha to the scaled value; other alphas are bitwise ANDed with it.
        int alphaMask = alpha * 255 / 100 << 24 | 0xffffff;
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = pixels[index] & alphaMask;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void tileImageArea(Graphics graphics, Image image, int x, int y, int w, int h) {
        // An image at least as large as the area gives a single tile clipped to w by h; otherwise
        // only whole tiles are counted here.
        int rows = image.getHeight() >= h ? 1 : h / image.getHeight();
        int cols = image.getWidth() >= w ? 1 : w / image.getWidth();
        int tileW = image.getWidth() >= w ? w : image.getWidth();
        int tileH = image.getHeight() >= h ? h : image.getHeight();
        resetClip(graphics);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                drawAlignedImage(graphics, image, x + image.getWidth() * col, y + image.getHeight() * row, 0, 0, tileW, tileH, 20);
            }
        }
        // A bottom strip of h % height rows is drawn under each column of whole tiles. For a 16 by
        // 16 image and w 40, h 20, two tiles fill 0..32 across, and a strip 4 high sits at y + 16.
        if (h > image.getHeight() && h % image.getHeight() != 0) {
            for (int col = 0; col < cols; col++) {
                drawAlignedImage(graphics, image, x + image.getWidth() * col, y + h - h % image.getHeight(), 0, 0, tileW, h % image.getHeight(), 20);
            }
        }
        // A right strip of w % width columns is drawn beside each row of whole tiles; in the 40 by
        // 20 example it is 8 wide at x + 32.
        if (w > image.getWidth() && w % image.getWidth() != 0) {
            for (int row = 0; row < rows; row++) {
                drawAlignedImage(graphics, image, x + w - w % image.getWidth(), y + image.getHeight() * row, 0, 0, w % image.getWidth(), tileH, 20);
            }
        }
        resetClip(graphics);
    }

    public static void drawGradientFrame(Graphics graphics, int x, int y, int w, int h, int unused1, int unused2, int unused3) {
        resetClip(graphics);
        for (byte b = 0; b < 5; b++) {
            // Each of the five rectangles is one pixel further in and darker, from RGB 53, 77, 250
            // at the edge to 17, 21, 58 at the innermost.
            graphics.setColor(53 + b * -9, 77 + b * -14, 250 + b * -48);
            graphics.drawRect(x + b, y + b, w - (b << 1), h - (b << 1));
        }
    }
}
