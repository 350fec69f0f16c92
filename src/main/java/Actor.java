/*
 * Holds one game actor's stats, position and animation, driving a Position object for sprite
 * frames and an optional effect sprite. Callers build an actor with one of the constructors, then
 * per frame call update to advance the sprite and tick, and draw to render at an origin. Movement
 * helpers change x and y by stepX and stepY in four directions: 0 decreases y, 1 increases y, 2
 * decreases x and 3 increases x. faceTarget sets direction the same way, and collidesWith tests
 * the sprite's rectangle against another actor's frame box. Battle fields such as damage and buff
 * turns are read and written by outside code.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean alive = false;
    public int speedLevel = 0;
    public int moveDelay = 0;
    public int attackDelay = 0;
    public int hitDelay = 0;
    /**
     * update hides the actor once its animation finishes while state is 2 or 5.
     */
    public int state = 0;
    public int stunTimer = 0;
    public int cooldown = 0;
    public int hitPoints = 0;
    public int maxHitPoints = 0;
    public int attackPower = 0;
    public int defense = 0;
    public int level = 0;
    public int exp = 0;
    public int frameCounter = 0;
    public int type = 0;
    public boolean invincible = false;
    public static int IDLE = 0;
    public static int WALK = 1;
    public static int RUN = 2;
    public static int JUMP = 3;
    public static int ATTACK = 4;
    public static int HURT = 5;
    public static int DIE = 6;
    public static int SKILL = 7;
    public static int CAST = 8;
    public static int GUARD = 9;
    public static int CHARGE = 10;
    public static int STUN = 11;
    public int offsetX = 0;
    public int offsetY = 0;
    public int hitboxLeft;
    public int action;
    public int velocityX;
    public int velocityY;
    public int x;
    public int y;
    public int frameWidth;
    public int frameHeight;
    public int altFrameWidth;
    public int altFrameHeight;
    /**
     * Frame counter advanced by update and reset by setAction; it stays in the range 0 to 500.
     */
    public int tick;
    public int kind;
    public int stepX;
    public int stepY;
    /**
     * Uses the same 0 to 3 codes as stepInDirection and moveBy, as set by faceTarget and the kind
     * constructor.
     */
    public int direction;
    public int anim = 0;
    public boolean visible = false;
    public Position sprite = null;
    public int attackTimer = 0;
    public int comboIndex = 0;
    public boolean isBoss;
    public int hitCount = 0;
    public int deathTimer = 0;
    int spawnIndex = 0;
    int rest = 0;
    int shield = 0;
    int rage = 0;
    int luck = 0;
    // 战斗中由 BattleScene 读写的状态
    int damage, damageTick, owner;
    int frozenTurns, poisonTurns, poisonDamage, chaosTurns;
    int attackBonus, attackBuffTurns, defenseBonus, defenseBuffTurns;
    int gainedExp, pendingExp, oldLevel;
    boolean showDamage, onAlly;

    Position effectSprite = null;

    static {
        // this table is built but not stored anywhere
        int[] thresholds = new int[]{10, 20, 40, 80, 160, 320, 520, 780, 1180, 1580, 2200, 2700, 3200, 3700, 4100, 4500, 4900, 5300, 5700, 6100, 6500, 6900, 7300, 7800, 8800, 9800, 11000, 13500, 18000};
    }

    public int[] skillCooldowns;
    public int[] skillDamage;

    /**
     * Builds a new Position from source, starts it at animation 0 and frame 0 and leaves alive
     * false; frameWidth and frameHeight stay 0 here.
     */
    public Actor(Position source, int type, int state, int x, int y) {
        this.action = 0;
        this.type = type;
        this.state = state;
        this.visible = true;
        this.x = x;
        this.y = y;
        this.attackDelay = 0;
        this.hitDelay = 0;
        this.moveDelay = 0;
        this.stunTimer = 0;
        this.sprite = new Position(source);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.alive = false;
        this.tick = 0;
    }

    public Actor(Position source, int state, int x, int y) {
        this.action = 0;
        this.state = state;
        this.visible = true;
        this.x = x;
        this.y = y;
        this.hitDelay = 0;
        this.moveDelay = 0;
        this.attackDelay = 0;
        this.stunTimer = 0;
        this.sprite = null;
        this.sprite = new Position(source);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.alive = false;
        this.tick = 0;
    }

    /**
     * Frame sizes come from the new sprite's rectangles 0 and 1, so they track the sprite data
     * rather than fixed numbers.
     */
    public Actor(Position source) {
        this.rest = 0;
        this.kind = -1;
        this.action = 0;
        this.comboIndex = 0;
        this.sprite = null;
        this.sprite = new Position(source);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.resetPosition(0, 0);
        this.frameWidth = this.sprite.getRectWidth(0);
        this.frameHeight = this.sprite.getRectHeight(0);
        this.altFrameWidth = this.sprite.getRectWidth(1);
        this.altFrameHeight = this.sprite.getRectHeight(1);
        this.tick = 0;
    }

    /**
     * Builds a sprite-less actor whose sizes and steps depend on kind: kinds 0, 32 and 33 get
     * fixed frame sizes and steps of 4 facing direction 1, and kind 63 only gets steps of 2. Any
     * other kind keeps steps of 0, so the step-based moves leave it in place. The two skill arrays
     * hold 12 entries each.
     */
    public Actor(int kind) {
        this.skillCooldowns = null;
        this.skillDamage = null;
        this.skillCooldowns = new int[12];
        this.skillDamage = new int[12];
        this.offsetX = 0;
        this.offsetY = 0;
        this.sprite = null;
        this.spawnIndex = 0;
        this.hitCount = 0;
        this.deathTimer = 0;
        this.kind = kind;
        this.isBoss = false;
        this.visible = true;
        switch (kind) {
            case 0:
                this.visible = true;
                this.frameWidth = 15;
                this.frameHeight = 8;
                this.altFrameWidth = 16;
                this.altFrameHeight = 8;
                this.stepX = 4;
                this.stepY = 4;
                this.direction = 1;
                break;
            case 32:
                this.visible = true;
                this.frameWidth = 16;
                this.frameHeight = 8;
                this.altFrameWidth = 16;
                this.altFrameHeight = 8;
                this.stepX = 4;
                this.stepY = 4;
                this.direction = 1;
                break;
            case 33:
                this.visible = true;
                this.frameWidth = 16;
                this.frameHeight = 8;
                this.altFrameWidth = 16;
                this.altFrameHeight = 8;
                this.stepX = 4;
                this.stepY = 4;
                this.direction = 1;
                break;
            case 63:
                this.stepX = 2;
                this.stepY = 2;
        }

        this.resetPosition(0, 0);
        this.tick = 0;
    }

    public Actor(int kind, Position source) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.action = 0;
        this.sprite = null;
        this.sprite = new Position(source);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.kind = kind;
        this.resetPosition(0, 0);
        this.frameWidth = this.sprite.getRectWidth(0);
        this.frameHeight = this.sprite.getRectHeight(0);
        this.altFrameWidth = this.sprite.getRectWidth(1);
        this.altFrameHeight = this.sprite.getRectHeight(1);
        this.effectSprite = null;
        this.tick = 0;
    }

    public final int getFrameCount() {
        int count;
        count = this.sprite.getFrameCount();
        return count;
    }

    /**
     * Axis-aligned overlap test between this sprite's rectangle rectIndex, shifted by x and y, and
     * a box at targetX, targetY sized by target's frameWidth and frameHeight. Strict comparisons
     * mean touching edges don't count: a rectangle from 5 to 15 against a box starting at 15 fails
     * 15 > 15. A hidden actor never collides, and any exception while reading the rectangle is
     * reported as no collision.
     */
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

    public final void update() {
        if (this.visible) {
            this.sprite.update();
            ++this.tick;
            // Wraps the counter so it never grows without bound: 500 becomes 501, which is then
            // reset to 0.
            if (this.tick > 500) {
                this.tick = 0;
            }

            if (this.effectSprite != null) {
                this.effectSprite.update();
            }

            // States 2 and 5 are one-shot: the actor becomes invisible on the last frame, so later
            // update and draw calls do nothing for it.
            if ((this.state == 2 || this.state == 5) && this.isAnimationEnd()) {
                this.visible = false;
            }
        }

    }

    public final boolean isAnimationEnd() {
        boolean ended = false;
        // Ends on the last frame index or beyond; with 4 frames, frame 3 counts as ended.
        if (this.sprite.frame >= this.sprite.getFrameCount() - 1) {
            ended = true;
        }

        return ended;
    }

    public final void setDirection(byte newDirection) {
        this.direction = newDirection;
    }

    private void resetPosition(int startX, int startY) {
        this.x = 0;
        this.velocityX = 0;
        this.y = 0;
        this.velocityY = 0;
    }

    /**
     * Only a change of action restarts the animation at frame 0, so calling this every frame with
     * the same action lets the animation keep running.
     */
    public final void setAction(int newAction) {
        if (this.action != newAction) {
            this.action = newAction;
            this.sprite.setAnimation(newAction);
            this.sprite.setFrame(0);
            this.tick = 0;
        }
    }

    /**
     * velocityX and velocityY work as travel counters bounded by the 320 by 240 area: a step is
     * taken only while the counter is inside its bound, so moving down stops once velocityY
     * reaches 240 and moving up stops at 0.
     */
    public final void moveInDirection(int dir, int arg1, int arg2, int arg3, int arg4) {
        switch (dir) {
            case 0:
                if (this.velocityY > 0) {
                    this.velocityY -= this.stepY;
                    this.stepInDirection(dir);
                }
                break;
            case 1:
                if (this.velocityY < 240) {
                    this.velocityY += this.stepY;
                    this.stepInDirection(dir);
                }
                break;
            case 2:
                if (this.velocityX > 0) {
                    this.velocityX -= this.stepX;
                    this.stepInDirection(dir);
                }
                break;
            case 3:
                if (this.velocityX < 320) {
                    this.velocityX += this.stepX;
                    this.stepInDirection(dir);
                }
        }

    }

    public final void stepInDirection(int dir) {
        switch (dir) {
            case 0:
                this.y -= this.stepY;
                break;
            case 1:
                this.y += this.stepY;
                break;
            case 2:
                this.x -= this.stepX;
                break;
            case 3:
                this.x += this.stepX;
        }

    }

    /**
     * Like stepInDirection but with caller-given distances: dy is used only for directions 0 and
     * 1, dx only for 2 and 3.
     */
    public final void moveBy(int dir, int dx, int dy) {
        switch (dir) {
            case 0:
                this.y -= dy;
                break;
            case 1:
                this.y += dy;
                break;
            case 2:
                this.x -= dx;
                break;
            case 3:
                this.x += dx;
        }

    }

    public final void moveByDirection() {
        switch (this.direction) {
            case 0:
                this.y -= this.stepY;
                break;
            case 1:
                this.y += this.stepY;
                break;
            case 2:
                this.x -= this.stepX;
                break;
            case 3:
                this.x += this.stepX;
        }

    }

    /**
     * The actor's x and y are relative to the origin, so the same actor can be drawn under a
     * scrolling view.
     */
    public final void draw(Graphics g, int originX, int originY) {
        if (this.visible) {
            int drawX = originX + this.x;
            int drawY = originY + this.y;
            this.sprite.draw(g, drawX, drawY);
        }

    }

    /**
     * Loads the effect sprite from fixed resources on first use. It restarts at frame 0 only when
     * the effect changes, so repeated calls with the same effect don't reset it.
     */
    public final void setEffect(int effect) {
        if (this.effectSprite == null) {
            this.effectSprite = new Position("/spr/bq.sprite", "/spr/bq.png");
        }

        if (this.effectSprite.animation != effect) {
            this.effectSprite.setAnimation(effect);
            this.effectSprite.setFrame(0);
        }

    }

    public final void drawEffect(Graphics g, int drawX, int drawY) {
        if (this.effectSprite != null) {
            this.effectSprite.draw(g, drawX, drawY);
        }

    }

    /**
     * Faces along the axis with the larger offset and prefers horizontal on a tie. For example,
     * from (0,0) to (10,3) the vertical offset 3 is not larger than the horizontal 10, and x is
     * smaller, so direction becomes 3. If both positions are equal, direction is left unchanged.
     */
    public final void faceTarget(Actor target) {
        if (this.y < target.y) {
            if (Math.abs(this.x - target.x) < Math.abs(this.y - target.y)) {
                this.direction = 1;
            } else if (Math.abs(this.x - target.x) >= Math.abs(this.y - target.y)) {
                if (this.x < target.x) {
                    this.direction = 3;
                }

                if (this.x > target.x) {
                    this.direction = 2;
                }
            }
        } else if (this.y > target.y) {
            if (Math.abs(this.x - target.x) < Math.abs(this.y - target.y)) {
                this.direction = 0;
            } else if (Math.abs(this.x - target.x) >= Math.abs(this.y - target.y)) {
                if (this.x < target.x) {
                    this.direction = 3;
                }

                if (this.x > target.x) {
                    this.direction = 2;
                }
            }
        } else if (this.y == target.y) {
            if (this.x < target.x) {
                this.direction = 3;
            }

            if (this.x > target.x) {
                this.direction = 2;
            }
        }

    }
}
