import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵动画：读取 .sprite 文件（动画、帧、判定框）和同名 png，按帧绘制。
 * .sprite（大端）：u16 动画数；每个动画 u16 帧数；每帧 s16 sx, sy, w, h（png 中的区域），
 * s16 dx, dy（相对锚点即脚底的绘制偏移），u8 判定框数，每个 s16 x, y, w, h（0 身体框，1 攻击框）。
 */
public final class Position {
    // 加载的数据由副本共享；frames[动画][帧] = {sx, sy, w, h, dx, dy, 框0 x, y, w, h, 框1 ...}
    private Image image = null;
    /**
     * Starts empty, so before or without a successful load, getFrameCount is 0 and draw does
     * nothing.
     */
    private short[][][] frames = new short[0][][];
    public int animation = 0;
    public int frame = 0;
    private int x = 0;
    private int y = 0;

    /**
     * A failed load keeps no frames, so the Position draws nothing and counts 0 frames.
     */
    public Position(String spritePath, String pngPath) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(spritePath));
            short[][][] data = new short[in.readUnsignedShort()][][];
            for (int a = 0; a < data.length; a++) {
                data[a] = new short[in.readUnsignedShort()][];
                for (int f = 0; f < data[a].length; f++) {
                    short[] head = new short[6];
                    for (int k = 0; k < 6; k++) {
                        head[k] = in.readShort();
                    }
                    // A frame with 2 boxes holds 6 + 4 x 2 = 14 shorts.
                    data[a][f] = new short[6 + 4 * in.readUnsignedByte()];
                    System.arraycopy(head, 0, data[a][f], 0, 6);
                    for (int k = 6; k < data[a][f].length; k++) {
                        data[a][f][k] = in.readShort();
                    }
                }
            }
            in.close();
            // frames is set only after the png loads too, so a failed image leaves the Position
            // with no frames.
            this.image = Image.createImage(pngPath);
            this.frames = data;
        } catch (Exception e) {
            // A missing resource also lands here, as the first read from the wrapped null stream
            // throws.
            System.out.println(new StringBuffer().append("sprite load failed! ").append(spritePath).toString());
        }
    }

    /**
     * The image and frame data are shared with the source; the animation, frame and offset are the
     * copy's own.
     */
    public Position(Position source) {
        this.image = source.image;
        this.frames = source.frames;
        this.animation = source.animation;
        this.frame = source.frame;
        this.x = source.x;
        this.y = source.y;
    }

    /**
     * Offset added to the anchor given to draw.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnimation(int animation) {
        this.animation = animation;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Frames in the current animation; 0 when it does not exist.
     */
    public final int getFrameCount() {
        // setAnimation accepts any value; this check is what keeps draw and update within range.
        if (this.animation < 0 || this.animation >= this.frames.length) {
            return 0;
        }
        return this.frames[this.animation].length;
    }

    /**
     * Unlike getFrameCount, there is no guard here: with no frames or a bad animation, this
     * throws.
     */
    public final int frameHeight() {
        return this.frames[this.animation][this.frame][3];
    }

    // 当前帧第 i 个判定框，相对锚点；没有这个框时数组越界
    public final int getRectX(int i) {
        return this.frames[this.animation][this.frame][6 + 4 * i];
    }

    public final int getRectY(int i) {
        return this.frames[this.animation][this.frame][7 + 4 * i];
    }

    public final int getRectWidth(int i) {
        return this.frames[this.animation][this.frame][8 + 4 * i];
    }

    public final int getRectHeight(int i) {
        return this.frames[this.animation][this.frame][9 + 4 * i];
    }

    /**
     * Next frame, back to 0 after the last.
     */
    public final void update() {
        // With no frames this keeps frame at 0.
        if (++this.frame >= this.getFrameCount()) {
            this.frame = 0;
        }
    }

    /**
     * (x, y) is the anchor (the feet point); the frame is drawn at its dx, dy from it.
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.getFrameCount() == 0) {
            return;
        }
        short[] f = this.frames[this.animation][this.frame];
        // Drawn at anchor + offset + (dx, dy), top-left.
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + this.x + f[4], y + this.y + f[5], Graphics.TOP | Graphics.LEFT);
    }
}
