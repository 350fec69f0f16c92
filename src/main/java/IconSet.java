import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads a fixed set of 14 icon images for a GameCanvas owner and records a 320 by 240 screen size.
 */
public final class IconSet {
    GameCanvas owner = null;
    Image[] images = null;
    int frame = 0;
    int offsetX = 0;
    int screenWidth = 0;
    int screenHeight = 0;
    int variant = 0;

    public IconSet(GameCanvas owner, int index) {
        // variant is set to 1 before the checks, so the images are loaded by the second loop.
        this.variant = 1;
        this.owner = owner;
        this.images = new Image[14];
        if (this.variant == 0) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = loadImage(new StringBuffer().append("/j/j").append(i).append(".png").toString());
            }
        }

        if (this.variant == 1) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = loadImage(new StringBuffer().append("/jx/j").append(i).append(".png").toString());
            }
        }

        this.frame = 0;
        this.offsetX = 0;
        this.screenWidth = 320;
        this.screenHeight = 240;
    }

    /**
     * On an IOException the path is printed and null is returned, so slots in images may be null.
     */
    private static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("createImage is failed!").append(path).toString());
        }

        return image;
    }
}
