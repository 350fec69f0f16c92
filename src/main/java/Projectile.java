/**
 * Represents a positioned sprite with a visibility flag that reuses Actor's rectangle overlap
 * test. The constructor starts its own Position at the given animation, and setFrame switches
 * animation only on a change, restarting at frame 0. collidesWith compares its rectangle, shifted
 * by x and y, with a target actor's frame box using strict edges, and returns false when hidden or
 * when any exception occurs.
 */
public final class Projectile {
    int x;
    int y;
    int width;
    boolean visible;
    Position sprite;

    public Projectile(Position source, int animation) {
        this.sprite = new Position(source);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(animation);
        this.sprite.setFrame(0);
        // Only the width of rectangle 0 is kept, because the height result is read and discarded.
        this.width = this.sprite.getRectWidth(0);
        this.sprite.getRectHeight(0);
        this.visible = true;
    }

    public final void setFrame(int animation) {
        if (this.sprite.animation != animation) {
            this.sprite.setAnimation(animation);
            this.sprite.setFrame(0);
        }

    }

    public final boolean collidesWith(int targetX, int targetY, Actor target, int rectIndex) {
        try {
            int rectX = this.sprite.getRectX(rectIndex);
            int rectY = this.sprite.getRectY(rectIndex);
            int rectWidth = this.sprite.getRectWidth(rectIndex);
            int rectHeight = this.sprite.getRectHeight(rectIndex);
            if (!this.visible) {
                return false;
            } else {
                return rectX + this.x < targetX + target.frameWidth && rectX + rectWidth + this.x > targetX && rectY + this.y < targetY + target.frameHeight && rectY + rectHeight + this.y > targetY;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
